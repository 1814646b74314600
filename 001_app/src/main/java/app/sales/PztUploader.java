/*
 * Sends a voucher id and its pzt number as JSON and returns a Settings2 in which code 0 means
 * success and name holds the last error.
 */
package app.sales;

import com.google.gson.JsonObject;

import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.sales.query.ArchiveDownloader;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import comm.packet.Packet;

import java.util.UUID;

/*
 * 上传凭证单号：先走 HTTP 接口，失败时改经 socket 发送
 * */
public class PztUploader {
    public UUID voucherId = GuidHelper.emptyGuid();
    public String pztNo = "";
    public boolean uploaded = false;
    public boolean failed = false;

    public Settings2 upload() {
        JsonObject json = new JsonObject();
        json.addProperty("ckzbid", this.voucherId.toString());
        json.addProperty("pztdh", this.pztNo);
        Settings2 result2 = new Settings2();
        result2.code = -1;

        // The plain JSON is kept because only the HTTP request is DES-encrypted; the socket path
        // sends this text as it is.
        String originalStr = json.toString();
        try {
            String jsonString = DesUtils.encrypt(json.toString(), DesUtils.KEY);
            ArchiveDownloader downloader = new ArchiveDownloader();
            result2 = downloader.requestWithTimeout("upload_pzt_dh", jsonString);
            // An HTTP code of 0 returns at once; any other code or an exception falls through to
            // the socket attempt.
            if (result2.code == 0) return result2;
        } catch (Exception e) {
            e.printStackTrace();
            result2.name = e.getMessage();
        }

        try {
            SocketClient serverConfig = UiHelper.getServerConfig();
            Packet packet = serverConfig.sendQuery(90037, originalStr);
            serverConfig.disconnect();

            // Packet type 0 counts as success. Otherwise code keeps the non-zero value left by the
            // HTTP attempt, and name takes the packet text.
            if (packet.type == 0) {
                result2.code = 0;
            } else {
                result2.name = packet.text;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result2.name = e.getMessage();
        }

        return result2;

    }
}
