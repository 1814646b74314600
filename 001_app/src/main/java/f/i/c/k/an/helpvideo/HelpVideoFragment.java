/*
 * Shows the help-video categories in a vertical list. onCreateView builds the views and starts
 * loadData, which subscribes a HelpVideoFetcher on an IO thread and delivers its result to a
 * HelpVideoSubscriber on the main thread. The fetcher calls back into analyzeContent to parse the
 * JSON, and the subscriber calls back into showData to fill the list. binding is set in
 * onCreateView and must exist before showData runs.
 */
package f.i.c.k.an.helpvideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.bean.helpvideo.HelpVideoState;
import com.ixrilor.fenxiao.bean.helpvideo.HelpVideoStateValue;

import app.dialog.BaseFragment;
import app.ui.binding.RecyclerImageTextBinding;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 帮助视频片段
 */

public class HelpVideoFragment extends BaseFragment {

    public RecyclerImageTextBinding binding = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uc_help_video, null, false);
        binding = RecyclerImageTextBinding.bind(view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        binding.recyclerView.setLayoutManager(layoutManager);

        binding.imageText.setOnClickListener(v -> {
            reloadData();
        });

        loadData();

        return binding.rootLayout;
    }

    void loadData() {
        ObservableOnSubscribe<HelpVideoState> adapter = new HelpVideoFetcher(this);
        Observable<HelpVideoState> observable = Observable.create(adapter);
        // The blocking network work happens on the IO scheduler; observeOn moves every callback to
        // the main thread, since the subscriber changes views.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HelpVideoSubscriber(this));
    }

    /**
     * 分析数据
     */
    HelpVideoState analyzeContent(String strContent) {
        Gson parser = new Gson();
        HelpVideoState value = parser.fromJson(strContent, HelpVideoState.class);

        return value;
    }

    /**
     * 显示数据
     */
    void showData(HelpVideoStateValue helpVideoStateValue) {
        // A fresh adapter is made on each call, so earlier rows are dropped rather than merged;
        // types is assigned after setAdapter, hence the explicit notifyDataSetChanged.
        VideoTypeAdapter videoTypeAdapter = new VideoTypeAdapter();
        binding.recyclerView.setAdapter(videoTypeAdapter);
        videoTypeAdapter.types = helpVideoStateValue.getVideotypelist();
        videoTypeAdapter.notifyDataSetChanged();
    }
}
