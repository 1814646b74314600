/*
 * Lists the videos of one category. Each row is built in code as a VideoItemView that inflates its
 * own layout, shows the title and a formatted duration, and opens the player activity when tapped.
 * The adapter holds no state beyond items. Binding a row only stores the item in the view, and the
 * click handler reads that stored item when it fires.
 */
package f.i.c.k.an.helpvideo;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.videoplay.LKVideoPlay;
import com.ixrilor.fenxiao.bean.helpvideo.HelpVideoStateValueVideoVideoItem;

import app.ui.binding.ImageTextGridBinding;

import java.util.List;

/**
 * 视频子项目Adapter
 */
public class VideoItemAdapter extends RecyclerView.Adapter<VideoItemAdapter.VideoItemHolder> {

    public List<HelpVideoStateValueVideoVideoItem> items = null;

    public VideoItemAdapter() {
        super();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before items are set.
        return (items == null) ? 0 : items.size();
    }

    @Override
    @NonNull
    public VideoItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        VideoItemView view = new VideoItemView(parent.getContext());
        return new VideoItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoItemHolder holder, int position) {
        HelpVideoStateValueVideoVideoItem videoItem = items.get(position);
        holder.view.setVideoItem(videoItem);
    }

    public static class VideoItemHolder extends RecyclerView.ViewHolder {

        public VideoItemView view = null;

        public VideoItemHolder(@NonNull VideoItemView view) {
            super(view);

            this.view = view;
        }
    }

    public static class VideoItemView extends LinearLayout {

        public ImageTextGridBinding binding = null;
        /**
         * Holds the item last bound. The click listener is created once per view, so it must read
         * this field rather than capture a value, or a recycled view would open the wrong video.
         */
        public HelpVideoStateValueVideoVideoItem videoItem = null;

        public VideoItemView(Context context) {
            super(context);

            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.uc_help_video_list_item_video, this, false);
            addView(view);

            binding = ImageTextGridBinding.bind(view);

            binding.detailLayout.setOnClickListener(v ->{
                Intent it = new Intent();
                it.putExtra("video", videoItem);
                // Setting the package and class makes the intent explicit, so it launches the
                // player activity inside this app.
                it.setPackage(getContext().getPackageName());
                it.setClass(getContext(), LKVideoPlay.class);
                getContext().startActivity(it);

            });
        }

        public void setVideoItem(HelpVideoStateValueVideoVideoItem value) {
            videoItem = value;

            binding.thirdText.setText(value.getVersiontitle());
            binding.firstText.setText(value.getVideomark());

            // Splits the seconds into hours, minutes and seconds: 3725 gives hour 1, remain 125,
            // min 2, sec 5, shown as 01:02:05; 125 gives 02:05 with no hour part.
            int seconds = value.getVideotime();
            int hour = seconds / 60 / 60;
            int remain = seconds - hour * 60 * 60;
            int min = remain / 60;
            int sec = remain - min * 60;

            StringBuilder builder = new StringBuilder();
            if (hour > 0) {
                builder.append(String.format("%02d:", hour));
            }
            builder.append(String.format("%02d:%02d", min, sec));

            binding.secondText.setText(builder.toString());

            binding.firstText.setVisibility(View.GONE);
        }
    }
}
