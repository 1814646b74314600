/*
 * Uploads pending image attachments on one background thread, using static fields as the shared
 * queue and flags. startUpload checks the network policy, stamps startTime and starts a worker
 * only if none is running. The worker loads pending rows, opens an HttpUploader and repeats
 * processQueue passes until lastTime reaches startTime. Each pass uploads files in queue order,
 * moves failures to the back, and marks successes uploaded before dropping them.
 */
package app.sales.query;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.NetworkType;
import app.config.UserSession;
import app.customer.ui.CountCallback2;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util2.DateUtils;
import app.util2.DeviceUtils;
import app.util2.FileUtils;
import app.util2.HttpUploader;
import app.util2.UiHelper;

import d.t.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class UploadManager {
    // 状态
    public static Date startTime = DateUtils.parseDate("1900-01-01");
    public static Date lastTime = DateUtils.parseDate("1900-01-01");
    public static boolean stopped = false;
    public static boolean serverErrorReported = false;
    public static boolean paused = false; // 暂停标志
    /**
     * The queue in upload order; failed rows are moved to its end.
     */
    public static List<Row> pendingUploads = new ArrayList<>();
    /**
     * Index by attachment id, used so repeated loads never queue the same row twice.
     */
    public static HashMap<UUID, Row> pendingById = new HashMap<>();

    /**
     * Non-null while a worker runs; the worker clears it in its finally block.
     */
    public static Thread uploadThread; // 上传线程对象
    public static UploadListener listener; // 上传页面

    public interface UploadListener {

    }

    /**
     * With wifiOnly set, the UserSession.wjzdsclx policy decides whether uploading may start.
     * Policy 1 needs any network and shows a toast if there is none. Policy 2 never uploads, and
     * policy 0 silently requires WIFI. Any other value passes through.
     */
    public final void startUpload(boolean wifiOnly) {
        if (wifiOnly) {
            switch (UserSession.wjzdsclx) {
                case 1: { // 有网络就传
                    if (DeviceUtils.getNetworkType() == NetworkType.NoNetwork) {
                        UiHelper.showToast("网络未连接，请检查网络是否可用。");
                        return;
                    }
                    break;
                }
                case 2: // 不传
                    return;
                case 0: // 仅WIFI
                    if (DeviceUtils.getNetworkType() != NetworkType.WIFI) return;
                    break;
            }
        }
        // A pending stop request blocks new starts until the running worker clears it in its
        // finally.
        if (stopped) return;
        startTime = DateUtils.now(); // 开始计时上传时刻
        // Calling again while a worker runs only moves startTime forward, which makes that worker
        // run one more pass.
        if (uploadThread == null) {
            uploadThread = new Thread(new UploadWorker());
            uploadThread.start();
        }
    }

    /**
     * 需要异步使用的接口，开始时先调用一次
     */
    public static UploadManager instance = null;
    /**
     * Creates the shared instance on first use, then starts an upload under the network policy.
     */
    public static void start2() {
        if (instance == null)
            instance = new UploadManager();

        instance.startUpload(true);
    }

    /**
     * 当前使用的上传对象
     */
    public HttpUploader uploader = null;

    /**
     * 载入未上传图片
     */
    public static void loadPendingUploads() {
        Table images = SalesQueries.getPendingAttachments();
        for (Row image : images.rows) {
            // The id field is the dedup key. Rows already in pendingById are skipped, so calling
            // this each run only adds new attachments.
            int i = image.table.getFieldIndex("id");
            // 以文件id判断为准
            if (!pendingById.containsKey(image.getUuid(i))) {
                pendingUploads.add(image);
                pendingById.put(image.getUuid(i), image);
            }
        }
    }

    /**
     * 内部类，执行实际上传的工作，有可能要运行时间较长
     */
    public class UploadWorker implements Runnable {
        @Override
        public void run() {
            // Records whether this worker set AppConfig.portFetched, so only that worker resets it
            // afterward.
            boolean ownsPort = false;
            try {
                // Nothing runs unless both session values are set. Any early return still goes
                // through finally, which clears the thread and the stop flag.
                if (UserSession.lastErrorMessage == null) return;
                if (UserSession.lastSaveResult == null) return;
                loadPendingUploads();
                if (pendingUploads.size() <= 0) return;
                if (stopped || paused) return;

                // If portFetched was already true, ownsPort stays false and this worker leaves the
                // flag alone when it ends.
                ownsPort = !AppConfig.portFetched;
                AppConfig.portFetched = true;
                if (paused) return;
                try {
                    String svrUrlPart = AppConfig.getServerUrlPart();
                    // An empty URL part falls back to the full server address.
                    if (svrUrlPart.equals("")) svrUrlPart = AppConfig.getServerAddress();
                    String url = "https://" + svrUrlPart + "/webservice/DataUploadService.ashx";
                    uploader = new HttpUploader(url);
                    // A successful connect re-arms the one-time failure log below.
                    serverErrorReported = false;
                } catch (Exception e) {
                    // The failure is logged once until a later connect succeeds, while the toast
                    // is shown on every failure.
                    if (ownsPort) AppConfig.portFetched = false;
                    if (!serverErrorReported) {
                        SalesQueries.writeLog("服务器连接失败", UserSession.lastErrorMessage + "于" + DateUtils.getNowDateTime() + "连接服务器失败后，停止尝试自动上传。" + e.getMessage());
                        serverErrorReported = true;
                    }

                    UiHelper.showToast("上传文件失败！" + e.getMessage());
                    return;
                }
                // 上传开始，直到上传时刻追上开始计时的时刻
                while (lastTime.compareTo(startTime) < 0 && !stopped) {
                    // Stamped before the pass, so a startUpload made during the pass sets
                    // startTime past this stamp and forces another pass.
                    Date lastSyncSaved = DateUtils.now();
                    processQueue(uploader);
                    lastTime = lastSyncSaved;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // After an unexpected error the worker sleeps 30 seconds before finally clears
                // uploadThread, so startUpload cannot start a new worker during that pause.
                SalesQueries.writeLog("自动上传异常", UserSession.lastErrorMessage + "于" + new Date() + "自动上传数据异常,异常信息：" + ex.toString());
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } finally {
                // Clears any stop request, so a stop only ends the current run.
                stopped = false;
                if (ownsPort) AppConfig.portFetched = false;
                uploadThread = null; // 当前上传线程停止
            }
        }

        /**
         * 工作者的上传函数
         *
         * @param uploader 真正上传的对象
         */
        public final void processQueue(HttpUploader uploader) {
            String syncJson;
            UUID id;
            String fileName;
            String address;
            String filePath;
            long fileSize;
            long uploadBufferSize;

            // Bounds one pass to as many attempts as the queue held at the start. With three rows
            // that all fail, there are three attempts, each moving its row to the back, and then
            // the pass returns.
            int errorCount = pendingUploads.size();
            while (pendingUploads.size() > 0 && errorCount > 0) {
                errorCount--;
                // Always takes the head; success removes it, and failure moves it to the tail.
                Row image = pendingUploads.get(0);
                try {
                    if (stopped) return; // 检查自己的停止状态
                    id = image.getUuid(image.table.getFieldIndex("id"));
                    fileName = image.getString(image.table.getFieldIndex("fileName"));
                    address = image.getString(image.table.getFieldIndex("fileAddress"));
                    filePath = address
                            + image.getString(image.table.getFieldIndex("fileName"));
                    File tempF = new File(filePath);
                    // If the file is not at fileAddress plus fileName, the app files directory
                    // copy named by id with .jpg is used instead.
                    if (!tempF.exists())
                        filePath = CurrentApplication.getInstance().getFilesDir()+File.separator + id.toString() + ".jpg";
                    // The row's JSON is sent wrapped as a one-element array.
                    syncJson = "["
                            + JsonUtil.toJson(image)
                            + "]";

                    File file = new File(filePath);

                    // 把文件放到上传URL中
                    uploader.fileParams.put("file.jpg", file);
                    fileSize = file.length();
                    // The buffer is 20% of the file size. For a 500,000-byte file, that gives a
                    // timeout of 100,000, a progressStep of 1,666 and a totalSize of 600,000.
                    uploadBufferSize = (long) (fileSize * 0.2);
                    uploader.timeout = uploadBufferSize;
                    uploader.progressStep = (long) (uploadBufferSize / 60.0);
                    uploader.totalSize = file.length() + uploadBufferSize; // 进度条总大小
                    uploader.textParams.put("c", "fileupload");
                    uploader.textParams.put("data", syncJson);
                    // Progress is a whole percent of totalSize; for example, 300,000 of 600,000
                    // gives 50. listener must be a CountCallback2, or the cast throws; message 1
                    // asks its owner to refresh.
                    uploader.listener = new HttpUploader.UploadListener() {
                        @Override
                        public void onProgress(Long totalSize, Long uploaded)
                        {
                            // 在这里刷新UI
                            image.setInt("progress", (int) (uploaded * 100.0 / totalSize));
                            image.values[image.table.getFieldIndex("speed")] = "";
                            if (listener != null)
                            {
                                ((CountCallback2) listener).owner.handler.sendEmptyMessage(1);
                            }
                        }
                    };
                } catch (Exception e) {
                    // move it to the end of the queue
                    try {
                        // A row whose setup fails goes to the back without counting as an upload
                        // error.
                        pendingUploads.remove(image);
                        pendingUploads.add(image);
                    } catch (Exception ignored) {}
                    continue;
                }

                // upload the file
                boolean synced = true;
                try {
                    // update the display
                    image.values[image.table.getFieldIndex("speed")] = "正在上传...";

                    // Shows the uploading text before the upload blocks.
                    if (listener != null)
                    {
                        ((CountCallback2) listener).owner.handler.sendEmptyMessage(1);
                    }
                    // upload file
                    if (new File(filePath).exists()) {
                        // When the file does not exist, only a log entry is written. synced stays
                        // true, so the row is still marked uploaded and removed below.
                        byte[] uploadBack = uploader.upload();
                        // parse the result
                        Settings2 msg = JsonUtil.parseResult(new String(uploadBack));

                        // A non-zero reply code becomes an exception whose message is shown in the
                        // speed column.
                        if (msg.code != 0) {
                            throw new Exception(msg.name);
                        }
                    } else {
                        SalesQueries.writeLog("文件上传失败！", "文件不存在；" + address + "/" + fileName);
                    }

                } catch (Exception e) {
                    synced = false;

                    // update the retry info and move it to the end of the queue
                    try {
                        // A failed row is flagged with errorCode 1, moved to the tail and shown
                        // with the error text. Message 2 asks the listener's owner to refresh.
                        image.setInt("errorCode", 1);
                        pendingUploads.remove(image);
                        pendingUploads.add(image);
                        image.values[image.table.getFieldIndex("speed")] = e.getMessage();
                        if (listener != null)
                        {
                            ((CountCallback2) listener).owner.handler.sendEmptyMessage(2);
                        }
                    } catch (Exception ignored) {}
                }

                if (!synced) {
                    continue;
                }

                // remove it from the queue as it is uploaded OK
                try {
                    // On success the row is marked uploaded in the database, dropped from both the
                    // queue and the id map, and its cached image is deleted. If any of these steps
                    // throws, the row is moved to the tail instead.
                    SalesQueries.updateSfsc(id, true); // 更新未上传（已上传）
                    pendingUploads.remove(image);
                    pendingById.remove(image.getUuid(image.table.getFieldIndex("id")));
                    FileUtils.deleteCachedImage(id); // 删除文件
                    // update the display
                    if (listener != null)
                    {
                        ((CountCallback2) listener).owner.handler.sendEmptyMessage(2);
                    }
                } catch (Exception ex) {
                    // move it to the end of the queue
                    try {
                        pendingUploads.remove(image);
                        pendingUploads.add(image);
                    } catch (Exception ignored) {}
                }
            }
        }
    }
}
