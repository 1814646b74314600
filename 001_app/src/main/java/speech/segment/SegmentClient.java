/*
 * Sends text to a remote word-segmentation HTTP endpoint and parses the JSON reply into a
 * SegmentResult. The request is signed in two steps. First, the type parameter is written as JSON
 * and Base64-encoded into X-Param. Then X-CheckSum is set to the hex MD5 of apiKey + timestamp +
 * that Base64 string, with the timestamp also sent as X-CurTime.
 */
package speech.segment;

import app.util2.HexUtil;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import lombok.SneakyThrows;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;

/**
 * 讯飞云分词
 */
public class SegmentClient {

    public static final String TAG = SegmentClient.class.getSimpleName();

    @SneakyThrows
    public SegmentResult segment(String text) {

        // The time is in seconds. The same string goes into the checksum and into X-CurTime, so
        // the two match.
        String timestamp = System.currentTimeMillis() / 1000L + "";    // 当前时间戳
        String appId = "YOUR_APP_ID";                     // Application ID
        String apiKey = "YOUR_API_KEY";            // Api Key
        String type = "dependent";
        String param = "{\"type\":\"".concat(type).concat("\"}");
        String paramBase64 = "";
        String checkSum = "";

        //使用base64编码
        byte[] paramBytes = param.getBytes("UTF-8");
        byte[] paramEncode = Base64.encodeBase64(paramBytes);
        paramBase64 = new String(paramEncode);
        //拼接
        String checkSumS = apiKey + timestamp + paramBase64;
        //使用MD5加密
        byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(checkSumS.getBytes(Charset.forName("utf-8")));
        //再使用16进制转换
        char[] hexDigits = HexUtil.HEX_DIGITS;
        // Each digest byte becomes two characters, high nibble first, so MD5's 16 bytes give 32
        // characters. For example, 0xA3 uses digit indexes 10 and 3.
        char[] hexChars = new char[md5Bytes.length << 1];
        int pos = 0;
        for (byte b : md5Bytes) {
            hexChars[pos++] = hexDigits[(b & 0xf0) >>> 4];
            hexChars[pos++] = hexDigits[b & 0xf];
        }
        checkSum = new String(hexChars);

        OkHttpClient client = new OkHttpClient();
        Request httpRequest = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .header("X-Param", paramBase64)
                .header("X-CurTime", timestamp)
                .header("X-CheckSum", checkSum)
                .header("X-Appid", appId)
                .url("http://ltpapi.xfyun.cn/v1/cws")
                .post(new FormBody.Builder().add("text", text).build())
                .build();
        // The body text is mapped by Gson onto code and data.word.
        String json = client.newCall(httpRequest).execute().body().string();
        return new Gson().fromJson(json, SegmentResult.class);
    }
}
