/*
 * Sends a user's feedback message to the server, optionally with a zipped copy of local app data.
 * uploadSuggestion reports through an RxJava emitter. With an attachment, it zips chosen folders
 * into the cache and uploads the zip in 1 MiB Base64 chunks. It then posts the message record
 * naming the uploaded file. reloadData keeps a non-empty draft in AppConfig.suggestionDraft, and
 * onDestroy detaches the keyboard layout listener.
 */
package app.customer.ui;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.config.AppConfig;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.dialog.KeyboardScrollListener;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.FileUtils;
import app.util2.AppUtils;
import app.util2.UiHelper;

import d.t.JsonUtil;

import com.google.gson.JsonObject;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SuggestionFragment extends BaseFragment {


    public static final String TAG = SuggestionFragment.class.getSimpleName();
    public EditText messageInput;
    public LinearLayout container;
    public Button submitButton;
    public CheckBox attachCheckBox;
    public EditText phoneInput;

    public KeyboardScrollListener globalLayoutListener;

    public SuggestionFragment() {
    }

    public static ProblemSuggestionFragment newInstance() {
        return new ProblemSuggestionFragment();
    }

    /**
     * Does file and network I/O synchronously. It finishes with onNext of the server result then
     * onComplete, or with onError on zip or chunk failure; I/O exceptions from opening or reading
     * the zip are thrown instead.
     */
    public void uploadSuggestion(boolean useAttach, String message, String phone, ObservableEmitter emitter) throws Exception {
        String fileName = "";
        String serverFileName = "";
        if (useAttach) {
            // The per-app cache folder is cleared first so each report starts from an empty
            // folder; a failed delete is only logged.
            String attachFolder = ValueHelper.appendStringReturn(new StringBuilder().append(this.activity.getCacheDir().getAbsolutePath()).append("/"), AppUtils.appFolderName, "/");
            try {
                FileUtils.deleteDirectory(new File(attachFolder));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The zip name joins the server domain, UserSession.lastErrorMessage and a 14-digit
            // yyyyMMddHHmmss timestamp, separated by underscores.
            fileName = AppConfig.getServerDomain() + "_" + UserSession.lastErrorMessage + "_" + DateUtils.format2(DateUtils.now(), "yyyyMMddHHmmss") + ".zip";
            try {
                // Only the Attachment and SKPIC folders under AppConfig.baseDir are packed; a zip
                // failure is emitted, logged and ends the method.
                JsonUtil.zipFolders(AppConfig.baseDir, attachFolder + fileName, new String[]{"Attachment", "SKPIC"});

            } catch (Exception ex2) {
                Exception t = ex2;
                Throwable th = new Throwable(ValueHelper.appendExceptionMessage(t, ValueHelper.newBuilder("压缩数据包错误！")));
                emitter.onError(th);
                SalesQueries.writeLog("压缩数据包错误", t.getMessage());
                return;
            }


            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("fileName", fileName);
            jsonObject.addProperty("dlyhm", UserSession.lastErrorMessage);
            jsonObject.addProperty("webSite", AppConfig.getServerDomain());

            File sourceFile = new File(attachFolder + fileName);

            // Each chunk sends its start offset as position and its bytes as Base64 in data. The
            // same JsonObject is reused, so both properties are overwritten on every chunk. For
            // example, a 2.5 MiB zip goes up as three requests at positions 0, 1048576 and
            // 2097152.
            byte[] buffer = new byte[1048576];
            FileInputStream inputStream = new FileInputStream(sourceFile);
            long bytesRead;
            jsonObject.addProperty("fileLength", sourceFile.length());
            ArchiveDownloader archiveDownloader = new ArchiveDownloader();
            long fileLength = sourceFile.length();
            Log.d(TAG, "file name: " + attachFolder + fileName);
            long position = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                jsonObject.addProperty("position", position);
                position += bytesRead;
                jsonObject.addProperty("data", Base64.encodeToString(Arrays.copyOfRange(buffer, 0, (int) bytesRead), Base64.DEFAULT));
                Log.d(TAG, "data : " + attachFolder + fileName);
                // Progress is the share sent after this chunk, so the 2.5 MiB example shows 40%,
                // 80%, then 100%.
                UiHelper.showProgress(String.format("正在传输数据包：%s", ValueHelper.appendIntReturn(new StringBuilder(), (int) (position * 1.0 / fileLength * 100.0), "%")));

                // Each chunk request is encrypted through DesUtils with DesUtils.KEY before it is
                // sent.
                Settings2 fileCommandA = archiveDownloader.fetchFileByName("ServerFileUpload", DesUtils.encrypt(jsonObject.toString(), DesUtils.KEY));
                // A non-zero code stops the upload at that chunk and emits the response name as
                // the error.
                if (fileCommandA.code != 0) {
                    Log.d(TAG, ValueHelper.newBuilder("file upload error ").append(fileCommandA.name).toString());
                    Throwable th2 = new Throwable(fileCommandA.name);
                    emitter.onError(th2);
                    return;
                }
                // The remark of the last successful chunk response becomes the filePath sent with
                // the suggestion.
                serverFileName = fileCommandA.remark;
            }
            inputStream.close();
        }

        // The server call takes a list holding one map; without an attachment, fileName and
        // filePath are sent as empty strings.
        ArrayList<Map<String, String>> reportList = new ArrayList<>();
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("companyGuid", UserSession.companyGuid.toString());
        data.put("yhid", UserSession.userId.toString());
        data.put("dlyhm", UserSession.lastErrorMessage);
        data.put("webSite", AppConfig.getServerDomain());

        data.put("fileName", fileName);
        data.put("filePath", serverFileName);
        data.put("lxdh", phone);

        reportList.add(data);

        String jsonStr = JsonUtil.toJson(reportList);
        ArchiveDownloader archiveDownloader = new ArchiveDownloader();
        Settings2 result = archiveDownloader.requestWithTimeout("put_user_suggestion", (DesUtils.encrypt(jsonStr, DesUtils.KEY)));

        ObservableEmitter resultEmitter = emitter;
        // The result is emitted whatever its code is, leaving success handling to the subscriber.
        resultEmitter.onNext(result);
        resultEmitter.onComplete();
    }

    @Override
    public void reloadData() {
        String text = this.messageInput.getText().toString();

        // Only non-empty text is saved, so clearing the box does not erase an earlier draft.
        if (!TextUtils.isEmpty(text)) {
            AppConfig.suggestionDraft = text;
        }
        super.reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        KeyboardScrollListener scrollListener = this.globalLayoutListener;
        View view = scrollListener.rootView;
        // removeOnGlobalLayoutListener exists only from API 16, hence the version check.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(scrollListener);
        }
    }
}
