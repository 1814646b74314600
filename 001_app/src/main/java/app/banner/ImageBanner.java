/*
 * Shows a row list in a ViewPager, one page per row, with dot indicators for the selected page.
 * Each page shows the row's image through ImageLoadHelper. Video rows also get a play icon that
 * starts an inline VideoView. The constructor builds the dots when a container is given, sets the
 * adapter and registers the banner as its own page listener. onPageSelected moves the enabled dot
 * and reports the selection. Any scroll-state change stops the video and cancels the pending
 * auto-advance. videoView and videoCover are set when a video is prepared and read by releaseVideo
 * and onVideoCompletion.
 */
package app.banner;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.ixrilor.android.control.PinchImageView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;
import androidx.viewpager.widget.PagerAdapter;

import app.main.MainActivity;
import app.data.Row;
import app.util2.UiHelper;
import app.image.ImageLoadHelper;

import java.util.List;

public class ImageBanner implements ViewPager.OnPageChangeListener {
    /**
     * One indicator per item, rebuilt by setupDots. It is null when no dot container was given,
     * which onPageSelected checks before touching it.
     */
    public ImageView[] dots;
    public MainActivity context;
    public PagerAdapter adapter = null;
    public Runnable autoPlayRunnable = null;
    /**
     * Index of the selected page and of the single enabled dot; refresh clamps it to the last
     * item.
     */
    public int currentPosition = 0;
    /**
     * Delay before the auto-advance that setupDots posts.
     */
    public long intervalMillis = 3000;
    public OnBannerClickListener clickListener = null;
    public ViewGroup dotContainer;
    public boolean autoPlay;
    /**
     * width and Height are the target size in dp handed to ImageLoadHelper; a negative value there
     * makes the image load at its natural size.
     */
    public int Height;
    public List<Row> items;
    public int width;
    public ViewPager viewPager;
    /**
     * The player and the cover image of the video last prepared, set by playVideo and used to swap
     * the views back in releaseVideo and onVideoCompletion.
     */
    public VideoView videoView = null;
    public ImageView videoCover = null;
    /**
     * Treats msg.what as the page index to show, so the auto-play runnable encodes the next index
     * in the message it sends.
     */
    @SuppressLint({"HandlerLeak"})
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ImageBanner.this.viewPager.setCurrentItem(msg.what);
        }
    };

    public ImageBanner(MainActivity context, ViewPager viewPager, ViewGroup dotContainer, List<Row> items, int currentPosition, long intervalMillis, boolean autoPlay, int width, int Height) {
        this.context = context;
        this.viewPager = viewPager;
        this.dotContainer = dotContainer;
        this.items = items;
        this.currentPosition = currentPosition;
        this.intervalMillis = intervalMillis;
        this.autoPlay = autoPlay;
        this.width = width;
        this.Height = Height;
        // Without a dot container the dots array stays null, and the page-selected callback below
        // then leaves the dots alone.
        if (dotContainer != null) {
            setupDots();
        }
        this.adapter = new BannerAdapter();
        viewPager.setAdapter(this.adapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(this.currentPosition);
    }

    public final void setupDots() {
        // Builds one dot per item and enables only the one at currentPosition. An empty list gives
        // a zero-length array and no dots. If currentPosition is out of range, e.g. -1 after
        // refresh on an empty list, no dot is enabled.
        int size = this.items.size();
        this.dotContainer.removeAllViews();
        this.dots = null;
        if (size < 1) {
            this.dots = new ImageView[0];
        } else {
            this.dots = new ImageView[size];
        }
        for (int i = 0; i < this.dots.length; i++) {
            ImageView imageView = new ImageView(this.context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 0, 10, 0);
            imageView.setLayoutParams(layoutParams);
            this.dots[i] = imageView;
            this.dots[i].setBackgroundResource(R.drawable.background_product_dot);
            ImageView[] imageViewArr = this.dots;
            imageViewArr[i].setEnabled(i == this.currentPosition);
            this.dotContainer.addView(imageView);
        }
        // Each call posts a fresh runnable; autoPlayRunnable keeps only the latest one, which is
        // the one releaseVideo removes.
        if (this.autoPlay) {
            // advances to the next page once after the interval
            this.autoPlayRunnable = () -> this.handler.sendEmptyMessage(this.viewPager.getCurrentItem() + 1);
            this.handler.postDelayed(this.autoPlayRunnable, this.intervalMillis);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Reports the selection first, then moves the enabled dot; the old index must be disabled
        // before currentPosition is overwritten. Example: going from 0 to 2 disables dot 0,
        // enables dot 2 and sets currentPosition to 2.
        OnBannerClickListener onBannerClickListener = this.clickListener;
        if (onBannerClickListener != null) {
            onBannerClickListener.onItemSelected(position);
        }
        ImageView[] imageViewArr = this.dots;
        if (imageViewArr != null) {
            imageViewArr[this.currentPosition].setEnabled(false);
        }
        this.currentPosition = position;
        if (imageViewArr != null) {
            imageViewArr[position].setEnabled(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any scroll-state change, including the start of a drag, stops playback, cancels the
        // pending auto-advance and restores the cover.
        releaseVideo();
    }

    public void refresh() {
        // Clamps the selection to the last index, e.g. 5 becomes 2 when three items remain; an
        // empty list gives -1.
        if (this.currentPosition > this.items.size() - 1) {
            this.currentPosition = this.items.size() - 1;
        }
        setupDots();
        // Pages are rebuilt from the updated list here, since getItemPosition marks every page as
        // gone.
        this.adapter.notifyDataSetChanged();
    }

    public final void releaseVideo() {
        // Exceptions are printed and swallowed, so a page change is not interrupted by the video
        // teardown.
        try {
            if (this.videoView != null && this.videoView.isPlaying()) {
                this.videoView.stopPlayback();
            }
            if (this.autoPlayRunnable != null) {
                this.handler.removeCallbacks(this.autoPlayRunnable);
            }
            if (this.videoView != null && this.videoCover != null) {
                this.videoView.setVisibility(View.GONE);
                this.videoCover.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the prepared listener set in instantiateItem. It closes the loading dialog
     * opened on tap and remembers the player and the image it hides, then starts playback. The
     * image passed in is the page's PinchImageView.
     */
    public void playVideo(VideoView videoView, ImageView imageView, MediaPlayer mediaPlayer) {
        UiHelper.dismissProgress();
        this.videoView = videoView;
        this.videoCover = imageView;
        videoView.start();
        imageView.setVisibility(View.GONE);
    }

    /**
     * Swaps the cover back in but keeps both references, so a later releaseVideo still acts on
     * them.
     */
    public void onVideoCompletion(MediaPlayer mediaPlayer) {
        if (this.videoView != null && this.videoCover != null) {
            this.videoView.setVisibility(View.GONE);
            this.videoCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returning true tells the VideoView the error is handled; the user sees a playback-failed
     * message instead.
     */
    public boolean onVideoError(MediaPlayer mediaPlayer, int i, int i2) {
        UiHelper.dismissProgress();
        releaseVideo();
        UiHelper.showMessage(this.context, "播放失败");
        return true;
    }

    /**
     * onItemClicked fires on taps on a page's image or its container view; onItemSelected fires
     * from onPageSelected.
     */
    public interface OnBannerClickListener {
        void onItemClicked(int position);

        void onItemSelected(int position);
    }

    public class BannerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity is the match.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return ImageBanner.this.items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so no page survives notifyDataSetChanged.
            return -2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflates one page and loads the row's image at the banner size, using "big_bitmap"
            // as the placeholder choice and cache key. It then wires the click handlers; position
            // is captured for the callbacks.
            final Row item = ImageBanner.this.items.get(position);
            View view = LayoutInflater.from(ImageBanner.this.context).inflate(R.layout.list_item_look, container, false);
            View findViewById = view.findViewById(R.id.item_look_view);
            final PinchImageView pinchImageView = (PinchImageView) view.findViewById(R.id.item_look_imageview);
            final ImageView imageView = (ImageView) view.findViewById(R.id.item_look_imageview_video);
            final VideoView videoView = (VideoView) view.findViewById(R.id.item_look_videoview);
            // Draws the video surface above the window so it covers the image while playing.
            videoView.setZOrderOnTop(true);
            ImageLoadHelper.load(ImageBanner.this.context, pinchImageView, item, ImageBanner.this.width, ImageBanner.this.Height, "big_bitmap");
            // For video rows the play icon is shown. Tapping it opens a loading dialog and points
            // the player at a local copy if one exists, otherwise at the server URL built by
            // toFullUrl. Playback starts only in the prepared callback.
            if (JsonUtil.isVideoExtension(item.getString(item.table.getFieldIndex("FileExtension")))) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(v -> {
                    UiHelper.showLoading(ImageBanner.this.context, "正在获取资源", "加载中...");
                    videoView.setVideoPath(ImageLoadHelper.toFullUrl(item.getString(item.table.getFieldIndex("FileAddress")) + item.getString(item.table.getFieldIndex("FileName"))));
                    videoView.setOnPreparedListener(mediaPlayer -> ImageBanner.this.playVideo(videoView, pinchImageView, mediaPlayer));
                    videoView.setOnCompletionListener(mediaPlayer -> ImageBanner.this.onVideoCompletion(mediaPlayer));
                    videoView.setOnErrorListener((mediaPlayer, i, i2) -> ImageBanner.this.onVideoError(mediaPlayer, i, i2));
                    videoView.setVisibility(View.VISIBLE);
                });
            }
            pinchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ImageBanner.this.clickListener != null) {
                        ImageBanner.this.clickListener.onItemClicked(position);
                    }
                }
            });
            findViewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ImageBanner.this.clickListener != null) {
                        ImageBanner.this.clickListener.onItemClicked(position);
                    }
                }
            });
            container.addView(view);
            return view;
        }
    }
}
