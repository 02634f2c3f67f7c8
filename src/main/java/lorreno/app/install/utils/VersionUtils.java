/*
 * Builds a lookup from API level to Android release name when the class loads.
 */
package lorreno.app.install.utils;

import android.os.Build;
import android.util.SparseArray;

public class VersionUtils {
    // API 等级 -> Android 版本名
    public static final SparseArray<String> versionMap = new SparseArray<String>();

    static {
        String[] names = {"4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4", "4.4W", "5.0", "5.1",
                "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11", "12", "12L", "13", "14", "15"};
        for (int i = 0; i < names.length; i++) {
            // Names go to consecutive levels from ICE_CREAM_SANDWICH (14), so array order matters:
            // 4.0 is 14, 4.4W is 20, 15 is 35. Inserting or dropping a name shifts every later
            // level.
            versionMap.put(Build.VERSION_CODES.ICE_CREAM_SANDWICH + i, names[i]);
        }
    }
}
