/*
 * Runs a one-screen installer: it checks the device, copies an APK out of the app's assets,
 * extracts a bundled data zip, then hands the APK to the system package installer. onCreate parses
 * config.json into mConfigBean and fills four status rows, and three of those checks write pass
 * flags (adapter_flag, write_flag, storage_flag) back into the bean. onResume repeats the
 * permission and storage checks and calls checkFlag, which calls prepareInstall after 500 ms
 * unless a run has succeeded or is in progress. prepareInstall copies the APK on the main thread,
 * then unZip extracts on a new thread. unZip reports through OnUnZipListener, whose callbacks post
 * UI work back to the main thread through mHandler, with mSuccess and mUnZipping shared between
 * the two threads.
 */
package lorreno.app.install.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import lorreno.app.install.R;
import lorreno.app.install.bean.ConfigBean;
import lorreno.app.install.interfaces.OnUnZipListener;
import lorreno.app.install.utils.FileUtils;
import lorreno.app.install.utils.HandlerUtils;
import lorreno.app.install.utils.Storage;
import lorreno.app.install.utils.StringAssist;
import lorreno.app.install.utils.ToastUtils;
import lorreno.app.install.utils.VersionUtils;

public class InstallActivity extends Activity {
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private ConfigBean mConfigBean;
    private File mApkFile;
    /**
     * 1 MiB, used as the read buffer in copyApk and unZip and as the BufferedOutputStream size for
     * each extracted file.
     */
    private final static int BUFFER = 1024 * 1024;
    private TextView mProgressView;
    private Handler mHandler;
    /**
     * Request code passed to requestPermissions when the permission row is tapped.
     */
    private static final int REQUEST_CODE = 37;
    /**
     * Written from the extraction thread in onSuccess and read on the main thread by checkFlag,
     * hence volatile; once true, checkFlag never schedules another run in this activity instance.
     */
    private volatile boolean mSuccess;
    /**
     * Set true on the main thread just before extraction starts and reset to false only by onFail,
     * so a failed run can be retried on a later resume while a running or finished one is not
     * restarted.
     */
    private volatile boolean mUnZipping;
    private TextView mInstallBtn;

    /**
     * Runs on the main thread from the runnable posted by checkFlag. The three flags are refreshed
     * on every resume except adapter_flag, which is set only in onCreate. If copyApk throws, it
     * returns before mUnZipping is set, so the next resume attempts the copy again.
     */
    private void prepareInstall() {
        // 检查手机是否支持、存储空间是否足够、读取权限是否开启
        if (mConfigBean.adapter_flag
                && mConfigBean.storage_flag
                && mConfigBean.write_flag) {
            try {
                // Copying finishes before extraction begins, so the file at mApkFile is complete
                // by the time onSuccess launches the installer.
                copyApk(this);
            } catch (Exception e) {
                e.printStackTrace();
                mProgressView.setText("apk释放失败!");
                ToastUtils.getIns().showLongToast("apk释放失败!");
                return;
            }
            // 一切正常时开始解压文件
            mUnZipping = true;
            // Extracts the asset named by mConfigBean.data into the external storage root (dirType
            // 1); the empty output string adds no subfolder. These callbacks run on the extraction
            // thread, so each posts its UI work to mHandler.
            unZip(this, mConfigBean.data, "", 1,
                    new OnUnZipListener() {
                        @Override
                        public void onSuccess() {
                            mSuccess = true;
                            // After a one-second wait the installer is launched, and the install
                            // button is shown so the user can open it again after leaving the
                            // system dialog.
                            HandlerUtils.postDelayed(mHandler, new Runnable() {
                                @Override
                                public void run() {
                                    // 进度更新
                                    mProgressView.setText("当前解压进度：100.0%");
                                    ToastUtils.getIns().showLongToast("解压成功,正在安装APK");
                                    installApp(mApkFile.getAbsolutePath());
                                    mInstallBtn.setVisibility(View.VISIBLE);
                                    mInstallBtn.setClickable(true);
                                }
                            }, 1000L);
                        }

                        @Override
                        public void onProgress(final long progress) {
                            // Progress is cumulative uncompressed bytes over totalSize: 52,428,800
                            // of 104,857,600 gives 50.0, printed as "50.0%".
                            HandlerUtils.postDelayed(mHandler, new Runnable() {
                                @Override
                                public void run() {
                                    // 进度更新
                                    mProgressView
                                            .setText(String.format("当前解压进度：%.1f%%",
                                                    (100d * progress)
                                                            / mConfigBean.totalSize));
                                }
                            }, 40);
                        }

                        @Override
                        public void onFail() {
                            // Clearing this lets the next checkFlag start a fresh attempt.
                            mUnZipping = false;
                            HandlerUtils.postDelayed(mHandler, new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.getIns().showLongToast(
                                            "解压失败!请加群123456789");
                                }
                            }, 100);
                        }
                    });
        } else {
            // 其它条件不满足的情况下给出提示
            // 更新状态
            if (!mConfigBean.adapter_flag) {// 不支持的手机不安装
                // Only the first failing check is shown, in the order support, permission,
                // storage.
                mProgressView.setText("不支持当前手机");
            } else if (!mConfigBean.write_flag) {// 内存读取权限未开启
                mProgressView.setText("内存读取权限未开启");
            } else if (!mConfigBean.storage_flag) {// 存储空间不足
                mProgressView.setText("存储空间不足");
            }

        }
    }

    /**
     * Builds a file URI for the APK and requests a VIEW of it as an Android package archive; any
     * exception, including no activity able to handle it, is printed and otherwise ignored.
     */
    public void installApp(String FullPath) {
        try {
            // The file sits in the app's private cache, so it is made readable, not writable, for
            // the package installer, a separate app, before it is asked to open it.
            makeReadable(FullPath);
            File file = new File(FullPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes when the device API level is at least adapter_version: with adapter_version 14 and
     * SDK_INT 19 the flag is true. The label is looked up by adapter_version, with "4.0" passed as
     * the fallback value.
     */
    private void initAdapterInfo() {
        View adapterInfo = findViewById(R.id.activity_main_adapter);
        TextView title = (TextView) adapterInfo
                .findViewById(R.id.activity_item_title);
        title.setText("q群123456789");
        TextView notice = (TextView) adapterInfo
                .findViewById(R.id.activity_item_notice);
        boolean flag = mConfigBean.adapter_version <= Build.VERSION.SDK_INT;
        String text = String.format("Android%s以上",
                VersionUtils.versionMap
                        .get(mConfigBean.adapter_version, "4.0"));
        mConfigBean.adapter_flag = flag;
        setItemTextColor(adapterInfo, title, notice, flag, text);
    }

    /**
     * Below API 23, storage permission is granted at install time, so the row shows as enabled and
     * the flag is true without a runtime check.
     */
    private void initPermissionLayout() {
        View permission = findViewById(R.id.activity_main_permission);
        // Taps only register when the row is clickable, which setItemTextColor allows only while
        // the permission is missing; the new state is read when onResume runs this method again.
        permission.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE);
                }
            }
        });
        TextView title = (TextView) permission
                .findViewById(R.id.activity_item_title);
        title.setText("内存读取权限");
        TextView notice = (TextView) permission
                .findViewById(R.id.activity_item_notice);
        String text = "已开启";
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            text = "未开启";
            flag = false;
        }
        mConfigBean.write_flag = flag;
        setItemTextColor(permission, title, notice, flag, text);
    }

    /**
     * Also binds mProgressView and mInstallBtn, so it must run before any check or callback
     * touches them. The install button stays hidden and unclickable until extraction succeeds.
     */
    private void initQQ() {
        TextView qq = (TextView) findViewById(R.id.activity_main_qq);
        qq.setText("QQ群：123456789" + mConfigBean.qq);
        TextView gameName = (TextView) findViewById(R.id.activity_main_game_name);
        gameName.setText(mConfigBean.gameName);
        mProgressView = (TextView) findViewById(R.id.activity_main_notice);
        mProgressView.setText("正在检测环境中...");
        mInstallBtn = (TextView) findViewById(R.id.activity_main_install);
        mInstallBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                installApp(mApkFile.getAbsolutePath());
            }
        });
        mInstallBtn.setVisibility(View.INVISIBLE);
        mInstallBtn.setClickable(false);
    }

    private void initStoreLayout() {
        View storeInfo = findViewById(R.id.activity_main_store);
        TextView title = (TextView) storeInfo
                .findViewById(R.id.activity_item_title);
        title.setText("存储空间");
        TextView notice = (TextView) storeInfo
                .findViewById(R.id.activity_item_notice);
        boolean flag = false;
        String text = "SD卡不可用，请检测SD卡是否被挂载";
        // Space is only measured when external storage is mounted. Otherwise the check fails with
        // the not-mounted message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The comparison is strict: with totalSize 100 MB and exactly 100 MB free, the check
            // fails.
            long availableSpace = Storage.recordAvailableSpace(this);
            // 检查空间是否足够
            flag = availableSpace > mConfigBean.totalSize;
            text = FileUtils.coverSize2String(mConfigBean.totalSize) + "/本机剩余"
                    + FileUtils.coverSize2String(availableSpace);
        }
        mConfigBean.storage_flag = flag;
        setItemTextColor(storeInfo, title, notice, flag, text);
        // The notice icon is cleared even when the check fails, unlike the failing style that
        // setItemTextColor leaves in place.
        notice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Always shown as passing and sets no flag, so it does not gate prepareInstall.
     */
    private void initVersionInfo() {
        View versionInfo = findViewById(R.id.activity_main_version);
        TextView title = (TextView) versionInfo
                .findViewById(R.id.activity_item_title);
        title.setText("游戏版本");
        TextView notice = (TextView) versionInfo
                .findViewById(R.id.activity_item_notice);
        setItemTextColor(versionInfo, title, notice, true,
                mConfigBean.version_code);
        notice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Styles a check row with a blue dot and gray notice on pass, or a yellow dot and yellow
     * notice on fail; the notice's icon is removed only on pass. The row is clickable only while
     * its check fails, which is what makes the permission row tappable.
     */
    private void setItemTextColor(View container, TextView title,
                                  TextView notice, boolean flag, String text) {
        if (flag) {// 满足
            title.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.point_blue, 0, 0, 0);
            notice.setTextColor(getResources().getColor(
                    R.color.color_text_gray));
            notice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {// 不足
            title.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.point_yellow, 0, 0, 0);
            notice.setTextColor(getResources().getColor(
                    R.color.color_text_yellow));
        }
        notice.setText(text);
        container.setClickable(!flag);
    }

    /**
     * 从assets中解压数据包到目标目录
     * 目录类型：1 外部存储根目录，2 Android/obb，3 Android/data，其它为应用内部数据目录
     */
    public final static void unZip(final Context context, final String data,
                                   final String output, final int dirType,
                                   final OnUnZipListener listener) {
        // All work runs on a new thread, so listener callbacks arrive off the main thread and
        // callers must post UI changes themselves. Any exception while opening, reading or writing
        // ends in onFail. Success ends with one final onProgress followed by onSuccess.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File outputDir;
                if (dirType == 1) {
                    outputDir = android.os.Environment
                            .getExternalStorageDirectory();
                } else if (dirType == 2) {
                    outputDir = new File(
                            android.os.Environment
                                    .getExternalStorageDirectory(),
                            "Android/obb/" + context.getPackageName());
                } else if (dirType == 3) {
                    outputDir = new File(
                            android.os.Environment
                                    .getExternalStorageDirectory(),
                            "Android/data/" + context.getPackageName());
                } else {
                    // Any other dirType uses the parent of the files directory, which is the app's
                    // own data directory.
                    outputDir = context.getFilesDir()
                            .getParentFile();
                }
                if (!TextUtils.isEmpty(output)) {
                    outputDir = new File(outputDir, output);
                }
                ZipInputStream inZip = null;
                BufferedOutputStream bufferOutStream = null;
                try {
                    inZip = new ZipInputStream(context.getAssets().open(data));
                    ZipEntry zipEntry;
                    int size;
                    // sizeCache sums uncompressed bytes across all entries and is never reset per
                    // entry, so progress covers the whole archive. beginTimes starts at 0, so the
                    // first read reports at once.
                    long sizeCache = 0;
                    long beginTimes = 0;
                    byte[] buf = new byte[BUFFER];
                    while ((zipEntry = inZip.getNextEntry()) != null) {
                        File file = new File(outputDir, zipEntry.getName());
                        if (zipEntry.isDirectory()) {
                            // 创建目录
                            if (!file.exists())
                                file.mkdirs();
                        } else {
                            // Parent folders are created here for files whose directory entry
                            // appears later in the archive or not at all.
                            if (!file.getParentFile().exists())
                                file.getParentFile().mkdirs();
                            // 读取出所有压缩包的数据
                            FileOutputStream out = new FileOutputStream(file);
                            bufferOutStream = new BufferedOutputStream(
                                    out, BUFFER);
                            while ((size = inZip.read(buf, 0, buf.length)) != -1) {
                                bufferOutStream.write(buf, 0, size);
                                sizeCache += size;
                                long nowTimes = System.currentTimeMillis();
                                // Reports are throttled to at most one per 40 ms of reading,
                                // matching the 40 ms delay used when posting the update.
                                if ((nowTimes - beginTimes > 40)) {
                                    beginTimes = nowTimes;
                                    listener.onProgress(sizeCache);
                                }
                            }
                            bufferOutStream.flush();
                            // Each entry's stream is closed before the next entry opens a new one.
                            // The field keeps the latest stream so finally can close it if a write
                            // fails midway.
                            bufferOutStream.close();
                        }
                    }
                    // A final report carries the full total, since the throttle may have skipped
                    // the last reads.
                    listener.onProgress(sizeCache);
                    inZip.close();
                    listener.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFail();
                } finally {
                    // 出错时同样关闭数据包和正在写入的文件
                    try {
                        if (bufferOutStream != null)
                            bufferOutStream.close();
                        if (inZip != null)
                            inZip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    public void checkFlag() {
        // Once extraction has succeeded, or while it is running, returning to the screen does not
        // start it again. The 500 ms delay runs the checks after the views refreshed in onResume.
        if (!mSuccess) {
            HandlerUtils.postDelayed(mHandler, new Runnable() {
                @Override
                public void run() {
                    if (!mUnZipping) {
                        prepareInstall();
                    }
                }
            }, 500L);
        }
    }

    /**
     * Delegates unchanged to Activity.
     */
    @Override
    public int checkUriPermission(Uri uri, String readPermission,
                                  String writePermission, int pid, int uid, int modeFlags) {
        return super.checkUriPermission(uri, readPermission, writePermission,
                pid, uid, modeFlags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created here on the main thread, so runnables posted to it from the extraction thread
        // run on the UI thread.
        mHandler = new Handler();
        try {
            // The bean is built from the config.json text returned by StringAssist.getString; a
            // JSONException is only printed.
            JSONObject json = new JSONObject(StringAssist.getString(this,
                    "config.json"));
            mConfigBean = new ConfigBean(json);
            // The APK target is in the cache directory, which is the only place makeReadable will
            // touch.
            mApkFile = new File(InstallActivity.this.getCacheDir(), mConfigBean.apk);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // initQQ runs first because it binds the progress view and install button. The adapter and
        // version rows are set only here, while the permission and storage rows are rebuilt in
        // onResume.
        initQQ();
        // 初始化读取权限
        initPermissionLayout();
        // 存储空间检查
        initStoreLayout();
        // 适配说明
        initAdapterInfo();
        // 版本说明
        initVersionInfo();
    }

    /**
     * Trace for a file in the cache: chmod 755 runs on the file, then on the cache directory
     * itself, whose path still has the cache prefix; the next parent does not, so recursion stops.
     * waitFor makes each chmod finish before moving up, and any exception ends the walk and is
     * only printed.
     */
    public void makeReadable(String dir) {
        // 仅处理缓存目录内的路径，逐级向上改为其它应用可读、不可写
        if (!dir.startsWith(InstallActivity.this.getCacheDir().getAbsolutePath())) {
            return;
        }
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"chmod", "755", dir});
            process.waitFor();
            process.destroy();
            makeReadable(new File(dir).getParent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onCreate and again whenever the screen returns, for example after the permission
     * dialog or the installer closes. Permission and free space are therefore measured fresh
     * before checkFlag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initPermissionLayout();
        // 存储空间检查
        initStoreLayout();
        // 检查通过则开始解压安装
        checkFlag();
    }

    /**
     * Copies the asset named by mConfigBean.apk into mApkFile on the calling thread, replacing any
     * existing file. Both streams are closed in finally, and an IOException propagates to
     * prepareInstall, which reports the failure.
     */
    public final void copyApk(Context context) throws IOException {
        InputStream is = context.getResources().getAssets()
                .open(mConfigBean.apk);
        byte[] buffer = new byte[BUFFER];
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mApkFile);
            int byteCount;
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
        } finally {
            if (fos != null)
                fos.close();
            is.close();
        }
    }
}
