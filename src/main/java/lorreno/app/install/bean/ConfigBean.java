/*
 * Holds one install configuration read from a JSON object. It also holds three check results that
 * the JSON never supplies; these stay false until the checking code sets them.
 */
package lorreno.app.install.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * assets/config.json 中的安装配置
 */
public class ConfigBean {
    // apk 和数据包在 assets 中的文件名
    public String apk;
    public String data;
    // 数据包解压后的总字节数
    public long totalSize;
    // 最低支持的 Android API 等级
    public int adapter_version;
    public String version_code;
    public String qq;
    public String gameName;
    // 检测结果：手机是否支持、存储空间是否足够、读写权限是否开启
    public boolean adapter_flag;
    public boolean storage_flag;
    public boolean write_flag;

    /**
     * Every key is required: a missing key or a value of the wrong type throws JSONException, so a
     * half-filled bean is never returned.
     */
    public ConfigBean(JSONObject json) throws JSONException {
        apk = json.getString("apk");
        data = json.getString("data");
        totalSize = json.getLong("totalSize");
        adapter_version = json.getInt("adapter_version");
        version_code = json.getString("version_code");
        qq = json.getString("qq");
        gameName = json.getString("gameName");
    }
}
