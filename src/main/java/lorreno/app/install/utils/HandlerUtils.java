/*
 * Thin wrapper that schedules a task on a given handler's thread after a delay.
 */
package lorreno.app.install.utils;

import android.os.Handler;

public class HandlerUtils {
    // 延迟 delayMillis 毫秒后在 handler 所在线程执行
    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
