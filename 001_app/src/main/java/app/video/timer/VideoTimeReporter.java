/*
 * Sends one viewing-time report for the video being played. run builds a form with the video's
 * path, title and length, the given interval and the session's user and company ids, then posts it
 * and logs the response body.
 */
package app.video.timer;

import android.util.Log;

import com.ixrilor.fenxiao.activity.videoplay.LKVideoPlay;

import app.config.UserSession;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class VideoTimeReporter implements Runnable {
    public final LKVideoPlay videoPlay;
    public final String intervalTime;

    public VideoTimeReporter(LKVideoPlay videoPlay, String intervalTime) {
        this.videoPlay = videoPlay;
        this.intervalTime = intervalTime;
    }

    @Override
    public void run() {
        // A new client is built on every run.
        OkHttpClient client = new OkHttpClient();
        FormBody body;

            // The form is built outside the try, so a null session id throws out of run instead of
            // being caught.
            body = new FormBody.Builder().add("op", "CalculateTime")
                    .add("helperPath", videoPlay.videoItem.getVideopath())
                    .add("intervalTime", intervalTime)
                    .add("newOP", "1")
                    .add("helpName", videoPlay.videoItem.getVideotitle())
                    .add("videotime", String.valueOf(videoPlay.videoItem.getVideotime()))
                    .add("yhid", UserSession.userId.toString())
                    .add("yhzid",UserSession.currentCheckId.toString())
                    .add("companyguid", UserSession.companyGuid.toString())
                    .build();
            Request request = new okhttp3.Request.Builder()
                    .url("http://api.example/help/Api/DeskTop/DeskTopPageMethods")
                    .method("POST",body)
                    .build();
        try {
            // execute blocks until the server answers, so run must be called off the main thread,
            // where Android rejects network calls.
            Response response = client.newCall(request).execute();
            String res = response.body().string();
            Log.d(LKVideoPlay.TAG, "run: "+res);
        } catch (IOException e) {
            // Network failures are only printed, with no retry.
            e.printStackTrace();
        }
    }
}
