/*
 * Eager singleton that shows long toasts through one stored context. init must run before
 * showLongToast, and InstallApplication.onCreate calls it.
 */
package lorreno.app.install.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static final ToastUtils sIns = new ToastUtils();
    private Context mContext;

    public static ToastUtils getIns() {
        return sIns;
    }

    // 应用启动时传入 Application 的 Context
    public void init(Context context) {
        // Keeping the application context rather than an activity means this static instance never
        // holds on to a finished screen.
        mContext = context.getApplicationContext();
    }

    public void showLongToast(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }
}
