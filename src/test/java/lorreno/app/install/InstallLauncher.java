/*
 * Runs one scripted user session on the real install screen under Robolectric and prints the
 * screen after each step, either as a test or from main. Its device, waitFor and text helpers are
 * shared with InstallActivityTest. The session order is: launch and wait for the delayed checks,
 * tap the permission row and allow it, resume so the checks rerun, wait for the unpack to end,
 * list the files produced, then tap install.
 */
package lorreno.app.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import lorreno.app.install.app.InstallActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动入口：Robolectric 充当手机，运行真实的 InstallActivity（清单、资源、assets 均为发布内容）。
 * 替身：设备（已挂载的模拟外部存储，空间充足）、用户点击、系统权限对话框（选择允许）、系统安装器（只记录 Intent）。
 */
@RunWith(RobolectricTestRunner.class)
public class InstallLauncher {
    /**
     * The check rows, in the order that print lists them.
     */
    static final int[] ROWS = {R.id.activity_main_permission, R.id.activity_main_store,
            R.id.activity_main_adapter, R.id.activity_main_version};

    public static void main(String[] args) {
        // Turns off Robolectric's preinstrumented jars for this run, then exits with 0 only when
        // every test passed.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(InstallLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // 设备：外部存储已挂载（emulated 为模拟存储），剩余 freeBlocks 个 4KB 块
    public static void device(boolean emulated, int freeBlocks) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(emulated);
        // Total, free and available counts are all set to freeBlocks, so free space is freeBlocks
        // times 4096 bytes. The state is always reset to mounted, so a call also undoes an earlier
        // unmount.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks);
    }

    // 推进主线程时间，直到 done 成立或超时
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds. Each round sleeps 10 ms of real time so worker threads can
        // progress, then runs 100 ms of main-looper time, about 3 s real and 30 s simulated at
        // most. A timeout is silent, so callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static String text(Activity activity, int... ids) {
        View view = activity.getWindow().getDecorView();
        for (int id : ids) {
            // Each id is searched inside the previous view, so a row id followed by a child id
            // reads that child within that row, even though all rows share the same child ids.
            view = view.findViewById(id);
        }
        return ((TextView) view).getText().toString();
    }

    static void print(String step, Activity a) {
        System.out.println("== " + step);
        System.out.println(text(a, R.id.activity_main_game_name) + "  " + text(a, R.id.activity_main_qq));
        for (int row : ROWS) {
            System.out.println("  " + text(a, row, R.id.activity_item_title) + "：" + text(a, row, R.id.activity_item_notice)
                    + (a.findViewById(row).isClickable() ? "（未通过，可点击）" : "（通过）"));
        }
        System.out.println("状态：" + text(a, R.id.activity_main_notice));
        System.out.println("提示：" + ShadowToast.getTextOfLatestToast());
        System.out.println("安装按钮：" + (a.findViewById(R.id.activity_main_install).getVisibility() == View.VISIBLE ? "显示" : "隐藏"));
        Intent intent;
        // Draining the started intents here empties the queue, so later checks see no launch.
        while ((intent = shadowOf(a).getNextStartedActivity()) != null) {
            System.out.println("启动的界面：" + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
    }

    @Test
    public void session() throws Exception {
        device(true, 1 << 20);
        // setup() runs create, start and resume and makes the screen visible, all in one call.
        ActivityController<InstallActivity> controller = Robolectric.buildActivity(InstallActivity.class).setup();
        InstallActivity a = controller.get();
        waitFor(() -> !text(a, R.id.activity_main_notice).startsWith("正在检测"));
        print("1. 启动", a);

        a.findViewById(R.id.activity_main_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        System.out.println("== 2. 点击权限行，请求 " + Arrays.toString(request.requestedPermissions)
                + " requestCode=" + request.requestCode + "，对话框选择允许");
        // Grants exactly what was requested, then pauses and resumes so the screen runs its checks
        // again.
        shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        controller.pause().resume();
        print("2. 返回界面", a);

        View install = a.findViewById(R.id.activity_main_install);
        waitFor(() -> install.getVisibility() == View.VISIBLE);
        print("3. 等待解压结束", a);
        for (File dir : new File[]{a.getCacheDir(), Environment.getExternalStorageDirectory()}) {
            try (var files = Files.walk(dir.toPath())) {
                // Lists every regular file in the cache directory and on external storage, with
                // its size.
                files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + f + "  " + f.toFile().length() + "B"));
            }
        }

        // 安装按钮显示后才能点击
        if (install.isClickable()) {
            install.performClick();
            print("4. 点击安装按钮", a);
        }
    }
}
