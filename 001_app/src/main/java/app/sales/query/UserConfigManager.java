/*
 * Keeps the current user's print settings in step between the server, the local xt_yh table and
 * the JSON text cached on the user object. queryUserConfig fetches the server copy and stores it
 * locally, falling back to the cached text on failure; saveUserConfig writes locally first and
 * then uploads, printing upload exceptions without rethrowing them. Requests send the user id as
 * yhid in JSON encrypted with DesUtils.
 */
package app.sales.query;

import java.util.concurrent.ExecutionException;
import java.net.UnknownHostException;
import java.net.ConnectException;
import app.config.AppConfig;
import app.config.UserSession;
import app.model.config.PrintSettings;
import app.net.Settings2;
import app.sales.PriceOption;
import app.util2.DbUtils;
import app.util2.DesUtils;

/**
 * 用户配置数据访问
 */
public class UserConfigManager {
    /**
     * Needs a non-null id before any method runs, since every request and update reads it.
     */
    public PriceOption user = null;

    public UserConfigManager(PriceOption u) {
        this.user = u;
    }

    public PrintSettings queryUserConfig() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        com.google.gson.JsonObject jo = new com.google.gson.JsonObject();
        jo.addProperty("yhid", this.user.id.toString());
        PrintSettings config;
        try {
            String des = DesUtils.encrypt(gson.toJson(jo), DesUtils.KEY);
            ArchiveDownloader dl = new ArchiveDownloader();
            Settings2 rs = dl.requestWithTimeout("query_user_config", des);
            if (rs.code == 0) {
                // On success the config text in remark is parsed and written locally, the session
                // profile is reloaded, and the text becomes the cached fallback.
                config = parseUserConfig(rs.remark);
                this.updateUserConfigLocal(config);
                UserSession.loadUserProfile();
                this.user.userConfig = rs.remark;
            }
            else {
                SalesQueries.writeLog("UserConfigData.queryUserConfig 未能正常获取用户配置。", "后台返回：" + rs.name);
                // Failures parse the cached userConfig instead; Gson returns null for null text,
                // so the result may be null.
                config = parseUserConfig(this.user.userConfig);
            }
        }
        catch (Exception e) {
            SalesQueries.writeLog("UserConfigData.queryUserConfig 获取用户配置错误。", e.getMessage());
            config = parseUserConfig(this.user.userConfig);
        }
        return config;
    }

    public static PrintSettings parseUserConfig(String json) {
        return new com.google.gson.Gson().fromJson(json, PrintSettings.class);
    }

    /**
     * 修改本地用户配置信息。
     *
     * @param printSettings 配置内容对象
     */
    public final void updateUserConfigLocal(PrintSettings printSettings) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String sql = "update xt_yh set user_config = ? where id = ? ";
        DbUtils.executeStatement(sql, new String[]{gson.toJson(printSettings, PrintSettings.class), this.user.id.toString()});
    }

    /**
     * 保存用户配置到本地，再上传到后台。
     *
     * @param s 配置内容对象。
     */
    public void saveUserConfig(PrintSettings s) {
        // A non-empty device printer MAC replaces the settings' address when they differ; an empty
        // one leaves it as it is.
        String mac = AppConfig.getPrinterMac();
        if (!mac.isEmpty()) {
            if (s.printMacAddress.isEmpty() || !mac.equals(s.printMacAddress)) {
                s.printMacAddress = mac;
            }
        }
        this.updateUserConfigLocal(s);
        try {
            this.uploadUserConfig(s);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存当前用户配置信息到我们的服务器。
     *
     * @param settings 配置信息对象。
     */
    public final boolean uploadUserConfig(PrintSettings settings) throws UnknownHostException, ConnectException, ExecutionException {
        com.google.gson.JsonObject jo = new com.google.gson.JsonObject();
        jo.addProperty("yhid", this.user.id.toString());
        // config is sent as settings.toString(), whereas the local copy is written as Gson JSON.
        jo.addProperty("config", settings.toString());
        String des = DesUtils.encrypt(jo.toString(), DesUtils.KEY);
        ArchiveDownloader dl = new ArchiveDownloader();
        Settings2 rs = dl.requestWithTimeout("save_user_config", des);
        if (rs.code == 0) {
            return true;
        }
        else {
            SalesQueries.writeLog("在线保存用户配置信息失败！", rs.name);
            return false;
        }
    }
}
