/*
 * Holds login credentials and pricing and quantity settings, filled from JSON by the string
 * constructor or left at their defaults by the empty one. login checks that username, password and
 * token are non-empty and posts them as a form on the application thread pool. It then blocks up
 * to ten seconds for the reply, and on a zero status stores the returned token in backToken and
 * the current time in updateTime. toString turns the object back into JSON with Gson.
 */
package app.sales;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import com.ixrilor.fenxiao.bean.PZTResult;

import app.net.Settings2;
import app.util2.ConvertUtils;
import app.util2.DateUtils;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccount {

    /**
     * A null or blank string leaves every field at its default. Keys are compared in lower case,
     * so "YHM" and "yhm" both set username, and unknown keys are skipped. getInt and getBoolean
     * throw JSONException on values org.json cannot convert, and dj_xdj throws
     * NumberFormatException unless its text is a valid decimal.
     */
    public LoginAccount(String loginAccoutJson) throws JSONException {
        if (loginAccoutJson == null) return;
        if (loginAccoutJson.trim().length() == 0) return;

        JSONObject jbRoot = new JSONObject(loginAccoutJson);

        Iterator<String> keys = jbRoot.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            switch (key.toLowerCase())
            {
                case "yhm":
                    username = jbRoot.getString(key);
                    break;

                case "password":
                    password = jbRoot.getString(key);
                    break;

                case "token":
                    token = jbRoot.getString(key);
                    break;

                case "yyzz":
                    jbRoot.getString(key);
                    break;

                case "sl_type":
                    quantityType = jbRoot.getInt(key);
                    break;

                case "sl_xsl":
                    quantityRate = ConvertUtils.toInt(jbRoot.getString(key));
                    break;

                case "dj_type":
                    priceType = jbRoot.getInt(key);
                    break;

                case "dj_xdj":
                    priceAdjust = new BigDecimal(jbRoot.getString(key));
                    break;

                case "sfqy":
                    enabled = jbRoot.getBoolean(key);
                    break;

                case "backtoken":
                    backToken = jbRoot.getString(key);
                    break;

                case "updatetime":
                    updateTime = DateUtils.parseDate(jbRoot.getString(key));
                    break;
            }

        }
    }
    /**
     * Only the four annotated fields use their sl_/dj_ key names; the rest, such as username, are
     * written under their Java names, and dates use the yyyy-MM-dd HH:mm:ss pattern.
     */
    @Override
    public String toString() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(this);
    }

    public LoginAccount()
    {

    }

    public String username = "";

    public String password = "";

    public String token = "";

    @SerializedName("sl_type")
    public int quantityType = 0;
    @SerializedName("sl_xsl")
    public int quantityRate = 0;
    @SerializedName("dj_type")
    public int priceType = 0;
    @SerializedName("dj_xdj")
    public BigDecimal priceAdjust = BigDecimal.ZERO;

    public boolean enabled = false;

    public String backToken = "";//返回的token
    public java.util.Date updateTime = DateUtils.parseDate("2000-01-01");




    /**
     * The checks run in this order, so the first missing value is the one reported.
     */
    public void login() throws Exception {
        if (username == null)
            throw new Exception("yhm 不能为null！");
        if (username.isEmpty())
            throw new Exception("yhm 不能为空！");
        if (password == null)
            throw new Exception("password 不能为null！");
        if (password.isEmpty())
            throw new Exception("password 不能为空！");
        if (token == null)
            throw new Exception("token 不能为null！");
        if (token.isEmpty())
            throw new Exception("token 不能为空！");

        String url = CurrentApplication.getInstance().getResources().getString(R.string.pzt_url_login);

        ExecutorService threadPool = CurrentApplication.threadPool;
        String finalUrl = url;
        Future<Settings2> future = threadPool.submit(() -> {
            String mimeType = "application/x-www-form-urlencoded;charset=UTF-8";
            String resultStr = "";
            // Any network or read failure is only printed here. That leaves resultStr empty, so
            // the code below reports it as code -1 instead of throwing inside the task.
            try {
                okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();
                okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                formBuilder.add("username", username);
                formBuilder.add("password", password);
                formBuilder.add("sysToken", token);
                formBuilder.add("appType", "9");
                formBuilder.add("appVersion", "0");
                okhttp3.FormBody requestBody = formBuilder.build();
                okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                requestBuilder.url(finalUrl);
                requestBuilder.method("POST", requestBody);
                requestBuilder.addHeader("content-type", mimeType);
                okhttp3.Call call = httpClient.newCall(requestBuilder.build());
                resultStr = call.execute().body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Settings2 result = new Settings2();

            // On success the raw body is carried out in remark, to be parsed on the calling
            // thread.
            if (resultStr.equals("")) {
                result.name = "后台返回数据为空！未能正常的返回所需要的数据。";
                result.code = -1;
            } else {
                result.code = 0;
                result.name = "success";
                result.remark = resultStr;
            }

            return result;
        });
        // Blocks the caller: a reply slower than ten seconds surfaces as a TimeoutException from
        // get, and a non-zero code becomes an Exception carrying the empty-response message.
        Settings2 result = future.get(10, TimeUnit.SECONDS);
        if (result.code != 0) throw new Exception(result.name);

        // A non-zero status throws the server's error message. Any parse or status failure is
        // printed and rethrown unchanged, so backToken and updateTime change only on success.
        try {
            PZTResult res = new GsonBuilder().create()
                    .fromJson(result.remark, PZTResult.class);
            if (res.getStatus() == 0) {
                backToken = res.getResult().getToken();
                updateTime = DateUtils.now();
            } else {
                throw new Exception(res.getErrorMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
