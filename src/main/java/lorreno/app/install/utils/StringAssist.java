/*
 * Reads a whole asset file into one string, in 4096-byte chunks.
 */
package lorreno.app.install.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringAssist {
    /**
     * 读取 assets 中文件的全部文本，读取失败时返回空字符串
     */
    public static String getString(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // All bytes are collected before decoding, so a UTF-8 character split across two reads
            // still decodes correctly.
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // A missing file and an empty file both yield the same empty result, so callers cannot
            // tell them apart.
            return "";
        }
    }
}
