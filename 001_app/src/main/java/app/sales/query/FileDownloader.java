/*
 * Downloads the attachment files listed in the unsynced-attachment table to local paths in the
 * background, then marks the ones that arrived as downloaded in the database. startDownload loads
 * the list into the shared static fileList and starts one DownloadTask on the serial executor. The
 * task walks the rows in order and records each outcome in the row's "progress" column. It keeps
 * successCount and failCount up to date and reports them to progressListener through
 * publishProgress. When the loop ends, one transaction writes back every row whose progress is
 * 100, and onPostExecute clears fileList.
 */
package app.sales.query;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.customer.ui.TaskStatsFragment;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 负责下载客户端保存的附件
 *
 */
public class FileDownloader {
    /**
     * Rows being downloaded, shared between startDownload and the running task; null when no
     * download has started or after one has finished.
     */
    public static Table fileList;
    public static TaskStatsFragment progressListener;
    /**
     * Reset by each startDownload call and incremented only by the background loop; the UI reads
     * both through updateSummary.
     */
    public static int successCount;
    public static int failCount;

    /**
     * The most recent task, kept so a second start can be refused while it runs and so
     * stopDownload can reach it.
     */
    public static DownloadTask currentTask;

    /**
     * 开始下载
     * @return 提示信息
     */
    public static String startDownload() {
        successCount = 0;
        failCount = 0;

        // A new download is refused only when fileList is set and the current task is still
        // RUNNING; the counters above are reset even in that case.
        boolean flag = fileList == null || currentTask == null || currentTask.getStatus() != AsyncTask.Status.RUNNING;
        if (!flag) return "文件下载已经开始，请等待下载完成！";

        fileList = SalesQueries.loadUnsyncedAttachments();
        currentTask = new DownloadTask();
        // The serial executor means that, even if tasks overlap in time, their doInBackground
        // bodies never run concurrently.
        currentTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return "开始文件下载！";
    }

    /**
     * 停止下载
     * @return 提示信息
     */
    public static String stopDownload() {
        if (currentTask != null) {
            // Only sets a flag: the loop checks it just before opening a connection for each row
            // still needing download, so a transfer in progress completes and the database update
            // after the loop still runs.
            currentTask.cancelled = true;
        }
        return "停止文件下载！";
    }

    /**
     * Splits on both / and \ and trims each segment, so "a/ ../b" and "a\..\b" both return true,
     * while "a/..b" does not.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) return false;
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) return true;
        }
        return false;
    }

    /**
     * Progress values written to each row: -1 started, 100 done or nothing to fetch, -2 failed or
     * rejected path, -3 cancelled. The published value is the 1-based row index on success and 0
     * otherwise.
     */
    public static class DownloadTask extends AsyncTask<Void,Integer,Boolean> {
        public boolean cancelled = false;

        @Override
        public Boolean doInBackground(Void... params) {
            int rowIndex = 0;
            for (Row row : fileList.rows) {
                rowIndex++;

                AppConfig.getHttpsPrefix();
                StringBuilder serverPath = new StringBuilder().append("https://").append(AppConfig.getServerAddress());
                String urlString = ValueHelper.appendFieldReturn(row.getTable(), "weburl", row, serverPath);
                String webUrl = row.getString(row.getTable().getFieldIndex("WebUrl"));
                String filePath = SalesQueries.prependPath(webUrl);
                // The local path is stored in the row so the update after the loop can read it
                // back from FileAddress.
                row.values[row.getTable().getFieldIndex("FileAddress")] = filePath;
                String fileName = row.getString(row.getTable().getFieldIndex("FileAddress"));
                row.setInt("progress", -1);
                if (TextUtils.isEmpty(fileName)) {
                    // 没有可下载文件
                    row.setInt("progress", 100);
                } else if (hasParentSegment(webUrl)) {
                    // 路径超出附件目录
                    failCount++;
                    row.setInt("progress", -2);
                    publishProgress(0);
                } else {
                    File file = new File(fileName);
                    // An existing local file counts as a success without a request, which is why
                    // failed or empty downloads are deleted below.
                    if (file.exists()) {
                        // 如果文件存在，则已经下载过
                        successCount++;
                        row.setInt("progress", 100);
                        publishProgress(rowIndex);
                    } else {
                        boolean isOk = false;

                        File dir = file.getParentFile();
                        // Creates the directory chain before the output stream is opened, so the
                        // file can be written into a fresh folder.
                        if (!dir.exists()) dir.mkdirs();

                        HttpURLConnection conn = null;
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            if (cancelled) {
                                failCount++;
                                row.setInt("progress", -3); // 已经取消
                                publishProgress(0);
                                continue;
                            }
                            String urlEncoded = URLEncoder.encode(urlString, "utf-8");
                            urlEncoded = urlEncoded.replaceAll("\\+", "%20");
                            urlEncoded = urlEncoded.replaceAll("%3A", ":");
                            urlEncoded = urlEncoded.replaceAll("%2F", "/");
                            conn = (HttpURLConnection) (new URL(urlEncoded).openConnection());
                            conn.setConnectTimeout(20000);
                            conn.setReadTimeout(20000);
                            fos = FileUtils.createOutputStream(file);
                            is = conn.getInputStream();
                            int totalBytesRead = conn.getContentLength();

                            int readBytes = 0;
                            byte[] buf = new byte[4096];
                            int readedBytes = 0;
                            while ((readBytes = is.read(buf)) != -1) {
                                fos.write(buf, 0, readBytes);
                                readedBytes += readBytes;
                                // Percentage of the reported content length, for example 2048 of
                                // 8192 bytes read gives 25.
                                row.setInt("progress", readedBytes * 100 / totalBytesRead);
                                publishProgress(0);
                            }
                            fos.flush();
                            isOk = true;
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isOk = false;
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A zero-length or failed file is removed so the existence check on the
                        // next run does not treat it as downloaded.
                        if (file.length() <= 0 || !isOk) {
                            file.delete();
                            isOk = false;
                        }

                        if (isOk) {
                            successCount++;
                            row.setInt("progress", 100);
                        } else {
                            failCount++;
                            // A failure is recorded as cancelled (-3) if the flag was set while
                            // this file was downloading.
                            row.setInt("progress", cancelled ? -3 : -2);
                        }
                        publishProgress(isOk ? rowIndex : 0);
                    }
                }
            }

            // All database updates commit together; any exception rolls back every update, but the
            // task still returns true.
            try {
                DbUtils.beginTransaction2();
                List<Row> successFiles = fileList.findRows("progress", 100);
                //把下载成功的附件更新为已经下载
                for (Row row : successFiles) {
                    ContentValues cv = new ContentValues();
                    String filePathName = row.getString(row.getTable().getFieldIndex("FileAddress"));
                    // Keeps only the directory, including the trailing separator: "/x/y/a.jpg"
                    // becomes "/x/y/".
                    String filePath = filePathName.substring(0, filePathName.lastIndexOf(File.separator) + 1);
                    cv.put("FileAddress", filePath);
                    cv.put("SFXZ", "1");
                    SalesQueries.updateAttachment(row.getUuid(row.getTable().getFieldIndex("ID")), cv);
                }
                DbUtils.commitTransaction();
            } catch (Exception ex) {
                DbUtils.rollbackTransaction();
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (progressListener != null) {
                // Runs on the UI thread; it reads fileList, which stays non-null until
                // onPostExecute.
                progressListener.updateSummary(values[0], fileList.getRowCount(), successCount, failCount);
            }
        }

        @Override
        public void onPostExecute(Boolean done) {
            if (progressListener != null) {
                progressListener.updateSummary(0, fileList.getRowCount(), successCount, failCount);
            } else {
                Toast.makeText(CurrentApplication.getInstance(), "文件下载完成！", Toast.LENGTH_SHORT).show();
            }
            // Clearing the list lets the next startDownload pass its check even if the finished
            // task object is still referenced.
            fileList = null;
        }
    }
}
