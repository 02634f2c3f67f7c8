/*
 * Application subclass that hands its context to the toast helper when the process starts, before
 * any screen runs.
 */
package lorreno.app.install.app;

import android.app.Application;

import lorreno.app.install.utils.ToastUtils;

public class InstallApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 提示工具使用应用的 Context
        ToastUtils.getIns().init(this);
    }
}
