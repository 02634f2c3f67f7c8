/*
 * Callback contract for an unpack job: repeated byte-count progress, then success or failure.
 */
package lorreno.app.install.interfaces;

/**
 * 解压回调，在解压线程中调用
 */
public interface OnUnZipListener {
    void onSuccess();

    // progress：已解压的字节数
    void onProgress(long progress);

    void onFail();
}
