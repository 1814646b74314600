/*
 * Lists help-video categories. Each row is a VideoTypeItemView that shows the category name, a
 * view-count line and a play-time line, and nests its own two-column grid of that category's
 * videos through a VideoItemAdapter. Rows are built in code, and onBindViewHolder only passes the
 * category to setVideoType. setVideoType rewrites every text and swaps the inner adapter's list,
 * so a recycled row keeps nothing of its earlier category.
 */
package f.i.c.k.an.helpvideo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.bean.helpvideo.HelpVideoStateValueVideoType;

import app.adapter.decoration.SpacingConfig;
import app.ui.binding.RecyclerFooterBinding;

import java.util.List;

/**
 * 视频类别Adapter
 */
public class VideoTypeAdapter extends RecyclerView.Adapter<VideoTypeAdapter.VideoTypeHolder> {

    public List<HelpVideoStateValueVideoType> types = null;

    public VideoTypeAdapter() {
        super();
    }

    @Override
    public int getItemCount() {
        return (types == null) ? 0 : types.size();
    }

    @Override
    @NonNull
    public VideoTypeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        VideoTypeItemView view = new VideoTypeItemView(parent.getContext());
        return new VideoTypeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoTypeHolder holder, int position) {
        HelpVideoStateValueVideoType type = types.get(position);
        holder.view.setVideoType(type);
    }

    public static class VideoTypeHolder extends RecyclerView.ViewHolder {

        public VideoTypeItemView view = null;

        public VideoTypeHolder(@NonNull VideoTypeItemView view) {
            super(view);

            this.view = view;
        }
    }

    public static class VideoTypeItemView extends LinearLayout {

        public RecyclerFooterBinding binding = null;
        public HelpVideoStateValueVideoType videoType = null;
        /**
         * Each row owns one inner adapter for its whole life; rebinding replaces only its items.
         */
        public VideoItemAdapter videoAdapter = new VideoItemAdapter();

        public VideoTypeItemView(Context context) {
            super(context);

            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.uc_help_video_list_item_type, this, false);
            addView(view);

            binding = RecyclerFooterBinding.bind(view);

            // The inner grid has two columns. A SpacingConfig is set up with 5 as its spacing and
            // 5 under the right_decoration key, then added as the grid's item decoration.
            binding.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false));
            binding.recyclerView.setAdapter(videoAdapter);

            SpacingConfig spacingConfig = new SpacingConfig();
            spacingConfig.spacingMap.put("right_decoration", 5);
            spacingConfig.setSpacing(5);
            binding.recyclerView.addItemDecoration(spacingConfig);
        }

        public void setVideoType(HelpVideoStateValueVideoType value) {
            videoType = value;
            binding.thirdText.setText(value.getVideotypename());

            // Both labels share one shape: two leading spaces, four label characters, a space, the
            // value, then two unit characters. The span offsets below depend on that shape, so
            // changing the text means changing them too.
            String strCount = String.format("  累计观看 %s人次", value.getViewcount());
            String strTime = String.format("  累计时长 %s分钟", value.getPlaytime());

            SpannableString spannableString = new SpannableString(strCount);
            Drawable drawable = getResources().getDrawable(R.drawable.video_count);
            // The icon is drawn at half its intrinsic size, e.g. 48 by 48 becomes 24 by 24.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
            ImageSpan imageSpan = new ImageSpan(drawable);
            // The icon replaces the first leading space, at index 0.
            spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Colors from index 6, the space before the value, up to the two unit characters. With
            // a view count of 120 the text is 12 characters long and the span covers 6 to 10, the
            // space and 120.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#f3621b")), 6, strCount.length() - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            binding.firstText.setText(spannableString);

            spannableString = new SpannableString(strTime);
            drawable = getResources().getDrawable(R.drawable.video_time);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
            imageSpan = new ImageSpan(drawable);
            spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#75c219")), 6, strTime.length() - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            binding.secondText.setText(spannableString);

            // Hands this category's videos to the nested grid and refreshes it; a null list just
            // shows no videos.
            videoAdapter.items = value.getVideolist();
            videoAdapter.notifyDataSetChanged();
        }
    }
}
