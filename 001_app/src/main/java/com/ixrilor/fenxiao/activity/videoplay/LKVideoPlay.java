/*
 * Plays one help video, whose item arrives as a serializable "video" extra, in a VideoView with a
 * MediaController. The layout is inflated by hand and wrapped in VideoLayoutBinding before it
 * becomes the content view. When the activity is destroyed, the playback position is handed off
 * for reporting on the shared single-thread executor.
 */
package com.ixrilor.fenxiao.activity.videoplay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import com.ixrilor.fenxiao.bean.helpvideo.HelpVideoStateValueVideoVideoItem;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.binding.VideoLayoutBinding;
import app.video.timer.VideoTimeReporter;

public class LKVideoPlay extends AppCompatActivity {
    public static final String TAG = LKVideoPlay.class.getSimpleName();
    public HelpVideoStateValueVideoVideoItem videoItem = null;

    public VideoLayoutBinding binding = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_video_play, null, false);

        VideoView v = contentView.findViewById(R.id.videoView);
        // Fails at once with a message naming the view if the layout has no videoView, before the
        // binding is built.
        if (v == null) {
            throw new NullPointerException("Missing required view with ID: ".concat("videoView"));
        }

        binding = new VideoLayoutBinding((ConstraintLayout) contentView, v);
        ConstraintLayout root = binding.rootLayout;
        setContentView(root);

        MediaController mc = new MediaController(LKVideoPlay.this, true);
        binding.videoView.setMediaController(mc);
        Intent i = getIntent();
        if (i != null) {
            // The item's video url is parsed as a Uri, and playback starts straight away.
            videoItem = (HelpVideoStateValueVideoVideoItem) i.getSerializableExtra("video");
            String localurl = videoItem.getVideourl();
            Uri uri = Uri.parse(localurl);
            binding.videoView.setVideoURI(uri);
            binding.videoView.start();
        }

    }

    @Override
    public void onDestroy()
    {
        // The position is read before super.onDestroy, in milliseconds as VideoView reports it,
        // and is sent as a decimal string; the single-thread executor runs these reports one at a
        // time in the order they were submitted.
        int duration = binding.videoView.getCurrentPosition();
        String d = String.valueOf(duration);

        CurrentApplication.singleThreadExecutor.execute(new VideoTimeReporter(this, d));
        super.onDestroy();
    }

}
