/*
 * Shows a list of bitmaps in a ViewPager with a row of dot indicators whose enabled state follows
 * the selected page. The constructor adds one bitmap, builds dots for the bitmap count (none when
 * there is one or fewer), installs PageAdapter, registers itself as the page listener and selects
 * the starting position. Auto-scroll sends the next index to scrollHandler, which moves the pager,
 * but it is only armed when autoScroll is true at construction. The adapter inflates one layout
 * per page and keeps the primary page's image view in currentView.
 */
package app.banner;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import app.main.MainActivity;

import com.ixrilor.android.control.PinchImageView;
import com.ixrilor.fenxiao.R;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ImagePager implements ViewPager.OnPageChangeListener {
	public MainActivity context;
	public ViewPager viewPager;
	public ViewGroup dotContainer;
	public ImageView[] dots;
	/**
	 * Backs the adapter's count; the constructor puts the first bitmap here.
	 */
	public List<Bitmap> bitmaps = new ArrayList<Bitmap>(); 
	public PinchImageView currentView;

	public PagerAdapter pagerAdapter = null;
	public Runnable autoScrollTask = null;
	public boolean autoScroll;
	public int currentPosition = 0;
	public long interval = 3000;
	
	@SuppressLint("HandlerLeak")
	public Handler scrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) 
        {               
            viewPager.setCurrentItem(msg.what);
        }               
};

	
	public ImagePager(MainActivity context, ViewPager viewPager, ViewGroup dotContainer,  
			Bitmap firstBitmap, int firstBitmapPosition){
		this.context = context;
		this.viewPager = viewPager;
		this.dotContainer = dotContainer;
		this.bitmaps.add(firstBitmap);
		this.currentPosition = firstBitmapPosition;
		
		// set timer
		this.interval = 3000;		// 3 seconds
		this.autoScroll = false;

		// bound dot container
		if(dotContainer != null){
			int count = bitmaps.size(); 
			dotContainer.removeAllViews();
			dots = null;
			// A single page shows no dots; since the constructor adds exactly one bitmap, the
			// array is empty here.
			if(count <= 1){
				dots = new ImageView[0];
			}else{
				dots = new ImageView[count];
			}

			for(int i=0; i<dots.length; i++){
				ImageView img = new ImageView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				params.setMargins(10, 0, 10, 0);
				img.setLayoutParams(params);			

				dots[i] = img;
				dots[i].setBackgroundResource(R.drawable.background_product_dot);

				// the current one is active
				dots[i].setEnabled(i == currentPosition);

				dotContainer.addView(dots[i]);
			}

			// autoScroll is set false a few lines above, so this does not run from the
			// constructor; each run of the task sends one message and does not post itself again.
			if(autoScroll){
				autoScrollTask = () -> scrollHandler.sendEmptyMessage(viewPager.getCurrentItem()+1);
				scrollHandler.postDelayed(autoScrollTask, interval);
			}
		} 

		// bound image pager
		pagerAdapter = new PageAdapter();
		viewPager.setAdapter((PageAdapter)pagerAdapter);
		viewPager.addOnPageChangeListener(this);
		viewPager.setCurrentItem(currentPosition);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		 
		// dot change
		dots[currentPosition].setEnabled(false);
		this.currentPosition = position;
		dots[position].setEnabled(true);
	}
	
	// pager adapter showing the bitmaps
	public class PageAdapter extends PagerAdapter {  

		@Override
		public int getCount() {  
			return bitmaps.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {  
			return (view == object);
		}

		@Override  
		public Object instantiateItem(ViewGroup container, int position) {  
			// Inflated without attaching, then added by hand; the root view itself is the key that
			// isViewFromObject compares by identity and destroyItem removes.
			View inflateLook = LayoutInflater.from(context).inflate(R.layout.list_item_look, container, false);  
			ImageView currentView = (ImageView) inflateLook.findViewById(R.id.item_look_imageview);  
			currentView.setImageBitmap(bitmaps.get(position)); 

			container.addView(inflateLook);  

			return inflateLook;  
		} 

		@Override  
		public void destroyItem(ViewGroup container, int position, Object object) {  
			container.removeView((View) object);  
		}  

		@Override  
		public int getItemPosition(Object object) {  
			// -2 is PagerAdapter.POSITION_NONE, so every page is rebuilt on notifyDataSetChanged
			// instead of being kept.
			return -2;  
		}  

		@Override  
		public void setPrimaryItem(ViewGroup container, int position, Object object) {  
			// Casts assume the layout's root is a RelativeLayout and its image view is a
			// PinchImageView.
			currentView = (PinchImageView) ((RelativeLayout) object).findViewById(R.id.item_look_imageview); 
		}  
	} 
}
