/*
 * Runs the help-video list request when an RxJava Observable is subscribed. It POSTs a fixed form
 * to the help service and hands the response text to the owning fragment's analyzeContent for JSON
 * parsing. It then either emits the parsed state and completes, or fails with the server's
 * message.
 */
package f.i.c.k.an.helpvideo;

import com.ixrilor.fenxiao.bean.helpvideo.HelpVideoState;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HelpVideoFetcher implements ObservableOnSubscribe<HelpVideoState> {

    public final HelpVideoFragment fragment;

    public HelpVideoFetcher(HelpVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void subscribe(ObservableEmitter<HelpVideoState> emitter) throws Exception {
        OkHttpClient httpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("op", "GetVideoGroupList")
                .add("search", "")
                .add("type", "1")
                .build();

        Request request = new Request.Builder()
                .url("https://service.example/help/Api/DeskTop/DeskTopPageMethods")
                .method("POST", formBody)
                .build();

        // execute() blocks until the response arrives, so subscribe must run off the main thread;
        // loadData arranges this with Schedulers.io().
        Response response = httpClient.newCall(request).execute();
        String strContent = response.body().string();
        HelpVideoState value = fragment.analyzeContent(strContent);

        // Only the state "ok" counts as success; any other state becomes an error carrying the
        // server's msg text.
        if (value.getState().equals("ok")) {
            emitter.onNext(value);
            emitter.onComplete();
        } else {
            Throwable ex = new Throwable(value.getMsg());
            emitter.onError(ex);
        }
    }
}
