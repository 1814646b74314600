/*
 * Sends a multipart/form-data POST to one URL and returns the raw response body as bytes. Callers
 * fill textParams and fileParams and may set listener before calling upload, which opens the
 * connection, writes each file part and then each text part, closes the body with the final
 * boundary and reads the reply. Progress goes to the listener at fixed stages and after each file
 * chunk, and checked exceptions leave the constructor and upload undeclared through sneakyThrow.
 */
package app.util2;

import app.config.UserSession;
import app.util.bind.ValueHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpUploader {
    public URL url;
    public HttpURLConnection connection;

    public String boundary = "--------httppostboundary";
    public DataOutputStream output;
    public Map<String, String> textParams = new HashMap<String, String>();
    public Map<String, File> fileParams = new HashMap<String, File>();

    public long timeout = 60;
    public long progressStep = 10;    //progress added after each stage
    public long totalSize = 60;   //progress value reported when the upload is complete
    /**
     * Running count: progressStep for each stage plus every file byte written; with no files, five
     * stages reach 50 before the final report of totalSize, 60.
     */
    public long uploaded = 0;
    public HttpUploader.UploadListener listener;

    /**
     * A malformed URL is rethrown as the MalformedURLException itself, not wrapped.
     */
    public HttpUploader(String httpUrl) {
        try
        {
            url = new URL(httpUrl);
        }
        catch(MalformedURLException e)
        {
            throw sneakyThrow(e);
        }
    }

    public byte[] upload(){

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", ValueHelper.newBuilder("multipart/form-data; boundary=").append(boundary).toString());
            connection.addRequestProperty("fxRequest", "android");
            String userIdstr = "";
            // yhid carries the DES-encrypted user id only when one is set and is not the all-zero
            // GUID; otherwise it is sent empty.
            if(UserSession.userId != null && !UserSession.userId.equals(GuidHelper.emptyGuid())){
                userIdstr = DesUtils.encrypt(UserSession.userId.toString(),DesUtils.KEY);
            }
            connection.addRequestProperty("yhid", userIdstr);


            uploaded += progressStep;
            if (listener != null)
                listener.onProgress(totalSize, uploaded);

            try {
                connection.connect();
            } catch (SocketTimeoutException e){
                // A connect timeout becomes a bare RuntimeException with no message or cause,
                // which the outer catch passes on.
                throw new RuntimeException();
            }

            uploaded += progressStep;
            if (listener != null)
                listener.onProgress(totalSize, uploaded);

            output = new DataOutputStream(connection.getOutputStream());

            uploaded += progressStep;
            if (listener != null)
                listener.onProgress(totalSize, uploaded);

            //file
            for (String key : fileParams.keySet())
            {
                // Each file part is the boundary line, a Content-Disposition with the URL-encoded
                // file name, a fixed image/jpg type, a blank line, the raw bytes and a CRLF;
                // HashMap iteration decides the part order.
                File file = fileParams.get(key);
                //RFC822 text
                output.writeBytes(ValueHelper.newBuilder("--").append(boundary).append("\r\n").toString());
                output.writeBytes(ValueHelper.newBuilder("Content-Disposition: form-data; name=\"", key, "\"; filename=\"").append(URLEncoder.encode(file.getName(), "UTF-8")).append("\"\r\n").toString());
                output.writeBytes("Content-Type: image/jpg\r\n");
                output.writeBytes("\r\n");

                int length = -1;
                byte[] buffer = new byte[1024];
                InputStream input = new FileInputStream(file);
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                    // Counts the bytes actually read, so a 2,500-byte file reports after 1024,
                    // 1024 and 452 more bytes.
                    uploaded += length;
                    if (listener != null)
                        listener.onProgress(totalSize, uploaded);
                }
                input.close();
                //输出换行结束文件数据
                output.writeBytes("\r\n");
            }

            //text
            for (String key : textParams.keySet())
            {
                String value = textParams.get(key);
                output.writeBytes(ValueHelper.newBuilder("--").append(boundary).append("\r\n").toString());
                output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                output.writeBytes("\r\n");
                // Values are URL-encoded, so "a b" reaches the server as "a+b".
                output.writeBytes(URLEncoder.encode(value, "UTF-8") + "\r\n");
            }

            uploaded += progressStep;
            if (listener != null)
                listener.onProgress(totalSize, uploaded);

            //输出一个额外的分隔符表示整个流的结束
            output.writeBytes(ValueHelper.newBuilder("--").append(boundary).append("--\r\n").toString());
            output.writeBytes("\r\n");

            uploaded += progressStep;
            if (listener != null)
                listener.onProgress(totalSize, uploaded);

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int read;
            while ((read = input.read()) != -1)
                result.write(read);

            connection.disconnect();

            if (listener != null)
                listener.onProgress(totalSize, totalSize);
            // Reset after a successful response so the next upload counts from zero.
            uploaded = 0;

            return result.toByteArray();
        }
        catch(Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    //rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable is thrown as is without a throws
        // clause; the RuntimeException return type only lets callers write throw sneakyThrow(e) so
        // the compiler sees the path end.
        throw (T) thrown;
    }

    /** Told how far the upload has got. */
    public interface UploadListener{
        void onProgress(Long total, Long uploaded);
    }
}
