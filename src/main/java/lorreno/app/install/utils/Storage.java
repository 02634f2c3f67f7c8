/*
 * Reports the free bytes on external storage, for the storage check.
 */
package lorreno.app.install.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class Storage {
    /**
     * 外部存储中应用可用的剩余空间（字节）
     */
    public static long recordAvailableSpace(Context context) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Casting to long before multiplying keeps block count times block size from overflowing
        // int on large volumes.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }
}
