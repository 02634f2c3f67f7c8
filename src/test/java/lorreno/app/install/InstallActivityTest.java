/*
 * Robolectric tests that run the real install screen against its shipped assets and check each
 * stage. The stages are the permission, storage and API-level rows, copying the APK to the cache
 * directory, unpacking the data pack onto external storage, and launching the system installer.
 * Helpers build the activity in steps: created sets device state and permission and runs only
 * onCreate, settle starts and resumes it and waits for the delayed checks, and installed waits
 * further for the install button. Checks rerun on each resume, so tests change device state or
 * permission and then call pause().resume().
 */
package lorreno.app.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import lorreno.app.install.app.InstallActivity;
import lorreno.app.install.bean.ConfigBean;
import lorreno.app.install.interfaces.OnUnZipListener;

import static lorreno.app.install.InstallLauncher.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
    private static final String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Row ids for the check list. NOTICE is the shared child id of the status text inside each
     * row, so it is always looked up through its row.
     */
    private static final int PERM = R.id.activity_main_permission, STORE = R.id.activity_main_store,
            ADAPTER = R.id.activity_main_adapter, NOTICE = R.id.activity_item_notice;

    /**
     * Only onCreate runs here, so tests can swap config fields or device state before the checks
     * start. 1 << 20 free blocks of 4096 bytes gives 4294967296 bytes, shown as 4.00GB.
     */
    private ActivityController<InstallActivity> created(boolean granted) {
        InstallLauncher.device(true, 1 << 20);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        }
        return Robolectric.buildActivity(InstallActivity.class).create();
    }

    // 显示界面并等待延迟的检测完成
    private InstallActivity settle(ActivityController<InstallActivity> controller) throws Exception {
        InstallActivity a = controller.start().resume().get();
        // The checks run after a delay, so the status keeps its checking text until the looper is
        // advanced past them.
        InstallLauncher.waitFor(() -> !status(a).startsWith("正在检测"));
        return a;
    }

    private ActivityController<InstallActivity> installed() throws Exception {
        ActivityController<InstallActivity> controller = created(true);
        InstallActivity a = settle(controller);
        // The install button appears only at the end of the flow, so waiting for it lets the copy
        // and the unpack finish.
        InstallLauncher.waitFor(() -> a.findViewById(R.id.activity_main_install).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static String status(InstallActivity a) {
        return text(a, R.id.activity_main_notice);
    }

    private static int noticeColor(InstallActivity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(NOTICE)).getCurrentTextColor();
    }

    private static void assertInstallerIntent(InstallActivity a) {
        // Each call consumes the next recorded launch, so a second call checks a second installer
        // start rather than the same one.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(a.getCacheDir(), "game.apk")), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void screenOpensFromShippedConfig() throws Exception {
        // Without the permission the flow stops at the first failing row: the status names the
        // permission and the install button stays INVISIBLE.
        InstallActivity a = settle(created(false));
        assertEquals("示例游戏", text(a, R.id.activity_main_game_name));
        assertEquals("QQ群：123456789", text(a, R.id.activity_main_qq));
        assertEquals("内存读取权限", text(a, PERM, R.id.activity_item_title));
        assertEquals("未开启", text(a, PERM, NOTICE));
        assertEquals(a.getResources().getColor(R.color.color_text_yellow), noticeColor(a, PERM));
        assertTrue(a.findViewById(PERM).isClickable());
        // Both sizes go through coverSize2String: the configured totalSize shows as 204.00KB, and
        // free space is the 4 GB set by created.
        assertEquals("204.00KB/本机剩余4.00GB", text(a, STORE, NOTICE));
        assertEquals("Android4.0以上", text(a, ADAPTER, NOTICE));
        assertEquals("1.0.0", text(a, R.id.activity_main_version, NOTICE));
        assertEquals("内存读取权限未开启", status(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.activity_main_install).getVisibility());
    }

    @Test
    public void permissionTapAsksAndGrantPassesOnResume() throws Exception {
        ActivityController<InstallActivity> controller = created(false);
        InstallActivity a = settle(controller);
        a.findViewById(PERM).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(37, request.requestCode);
        assertArrayEquals(new String[]{PERMISSION}, request.requestedPermissions);
        // Granting through the shadow does not call back into the activity; the pause and resume
        // make it run the checks again.
        shadowOf(a.getApplication()).grantPermissions(PERMISSION);
        controller.pause().resume();
        assertEquals("已开启", text(a, PERM, NOTICE));
        // Passing flips the row to gray and makes it unclickable, the reverse of its failing
        // state.
        assertEquals(a.getResources().getColor(R.color.color_text_gray), noticeColor(a, PERM));
        assertFalse(a.findViewById(PERM).isClickable());
    }

    @Test
    public void storageFailsWhenUnmountedOrNotLarger() throws Exception {
        ActivityController<InstallActivity> controller = created(true);
        // 已挂载的实体 SD 卡（非模拟存储）同样可用
        InstallLauncher.device(false, 1 << 20);
        InstallActivity a = controller.start().resume().get();
        assertEquals("204.00KB/本机剩余4.00GB", text(a, STORE, NOTICE));
        // Unmounting alone is enough to change both the row text and the overall status to the
        // storage failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        controller.pause().resume();
        InstallLauncher.waitFor(() -> status(a).startsWith("存储"));
        assertEquals("SD卡不可用，请检测SD卡是否被挂载", text(a, STORE, NOTICE));
        assertEquals("存储空间不足", status(a));
        // 剩余空间恰好等于 totalSize 仍不足
        InstallLauncher.device(true, 51);
        controller.pause().resume();
        // 51 blocks of 4096 bytes is 208896 bytes, the same 204.00KB as the package, so free space
        // must be strictly larger to pass; the row stays clickable.
        assertEquals("204.00KB/本机剩余204.00KB", text(a, STORE, NOTICE));
        assertTrue(a.findViewById(STORE).isClickable());
        // A failed storage check stops the flow before the APK is copied.
        assertFalse(new File(a.getCacheDir(), "game.apk").exists());
    }

    @Test
    public void deviceBelowAdapterVersionIsNotSupported() throws Exception {
        ActivityController<InstallActivity> controller;
        // SDK_INT is faked only around create and restored in finally, so later tests see the real
        // level. The check still fails after the restore, so the activity reads the level during
        // onCreate.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            controller = created(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
        InstallActivity a = settle(controller);
        // The row keeps showing the required version and stays clickable, and neither the cached
        // APK nor the lorreno folder on external storage is created.
        assertEquals("Android4.0以上", text(a, ADAPTER, NOTICE));
        assertTrue(a.findViewById(ADAPTER).isClickable());
        assertEquals("不支持当前手机", status(a));
        assertFalse(new File(a.getCacheDir(), "game.apk").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "lorreno").exists());
    }

    @Test
    public void installFlowCopiesUnpacksAndStartsInstaller() throws Exception {
        ActivityController<InstallActivity> controller = installed();
        InstallActivity a = controller.get();
        File external = Environment.getExternalStorageDirectory();
        // The cached APK must match the asset byte for byte.
        assertArrayEquals(a.getAssets().open("game.apk").readAllBytes(),
                Files.readAllBytes(new File(a.getCacheDir(), "game.apk").toPath()));
        try (ZipInputStream zip = new ZipInputStream(a.getAssets().open("data.zip"))) {
            // Every archive entry must reappear at the same relative path under the external
            // storage root, directories included.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(external, entry.getName());
                if (entry.isDirectory()) {
                    assertTrue(file.isDirectory());
                } else {
                    assertArrayEquals(zip.readAllBytes(), Files.readAllBytes(file.toPath()));
                }
            }
        }
        assertEquals("当前解压进度：100.0%", status(a));
        assertEquals("解压成功,正在安装APK", ShadowToast.getTextOfLatestToast());
        assertInstallerIntent(a);
        assertTrue(a.findViewById(R.id.activity_main_install).isClickable());
        // 安装器能读取，但其它应用不能改写 APK 和缓存目录
        for (File file : new File[]{new File(a.getCacheDir(), "game.apk"), a.getCacheDir()}) {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file.toPath());
            assertTrue(permissions.contains(PosixFilePermission.OTHERS_READ));
            assertFalse(permissions.contains(PosixFilePermission.OTHERS_WRITE));
        }
        // 成功后回到界面不再解压
        File readme = new File(external, "lorreno/readme.txt");
        // The deleted file never comes back, so waitFor runs all its rounds; this proves that no
        // second unpack starts after a success.
        readme.delete();
        controller.pause().resume();
        InstallLauncher.waitFor(readme::exists);
        assertFalse(readme.exists());
    }

    @Test
    public void returningDuringUnpackDoesNotUnpackTwice() throws Exception {
        ActivityController<InstallActivity> controller = created(true);
        InstallActivity a = controller.start().resume().get();
        // 持有主线程消息队列的锁：解压线程第一次报告进度时停住，相当于解压很慢
        synchronized (Looper.getMainLooper().getQueue()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // A condition that is never true makes waitFor spend all 300 rounds, letting the single
        // unpack finish; after that, exactly one installer launch must be recorded.
        InstallLauncher.waitFor(() -> false);
        assertInstallerIntent(a);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void installButtonStartsInstallerAgain() throws Exception {
        InstallActivity a = installed().get();
        // Discards the launch made automatically after unpacking, so the assertion sees only the
        // one the click causes.
        shadowOf(a).getNextStartedActivity();
        a.findViewById(R.id.activity_main_install).performClick();
        assertInstallerIntent(a);
    }

    @Test
    public void missingApkOrDataPackFails() throws Exception {
        ActivityController<InstallActivity> controller = created(true);
        ((ConfigBean) ReflectionHelpers.getField(controller.get(), "mConfigBean")).apk = "missing.apk";
        InstallActivity a = settle(controller);
        assertEquals("apk释放失败!", status(a));
        assertEquals("apk释放失败!", ShadowToast.getTextOfLatestToast());
        // A full wait then shows that the unpack is never tried after a failed copy: no lorreno
        // folder appears.
        InstallLauncher.waitFor(() -> false);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "lorreno").exists());

        controller = created(true);
        ((ConfigBean) ReflectionHelpers.getField(controller.get(), "mConfigBean")).data = "missing.zip";
        InstallActivity b = settle(controller);
        // The failure toast ends with the qq value from the config, and no installer is launched.
        InstallLauncher.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("解压失败"));
        assertEquals("解压失败!请加群123456789", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    // 直接调用 unZip，返回 "success <最后的进度>" 或 "fail"
    private static String unZip(String data, String output, int type) throws Exception {
        // Arrays hold the results because the anonymous listener can only capture effectively
        // final locals. The latch releases on either final callback.
        CountDownLatch done = new CountDownLatch(1);
        long[] progress = {-1};
        String[] result = {null};
        InstallActivity.unZip(RuntimeEnvironment.getApplication(), data, output, type, new OnUnZipListener() {
            public void onSuccess() {
                result[0] = "success " + progress[0];
                done.countDown();
            }

            public void onProgress(long bytes) {
                progress[0] = bytes;
            }

            public void onFail() {
                result[0] = "fail";
                done.countDown();
            }
        });
        // After 20 seconds without a final callback the wait ends and null is returned; a progress
        // of -1 in a success string would mean no progress was ever reported.
        done.await(20, TimeUnit.SECONDS);
        return result[0];
    }

    @Test
    public void unZipPicksFolderByTypeAndReportsProgress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File external = Environment.getExternalStorageDirectory();
        // Expected output roots for types 2, 3 and 4: the package folders under Android/obb and
        // Android/data on external storage, and the parent of the app's files directory.
        File[] bases = {new File(external, "Android/obb/lorreno.app.install"),
                new File(external, "Android/data/lorreno.app.install"), app.getFilesDir().getParentFile()};
        for (int type = 2; type <= 4; type++) {
            // The last reported progress, 208896, equals the whole unpacked byte count, the same
            // 204.00KB that the storage row shows.
            assertEquals("success 208896", unZip("data.zip", "out", type));
            assertTrue(new File(bases[type - 2], "out/lorreno/readme.txt").isFile());
        }
        // Type 1 with a missing archive reports failure within the wait instead of timing out.
        assertEquals("fail", unZip("missing.zip", "", 1));
    }
}
