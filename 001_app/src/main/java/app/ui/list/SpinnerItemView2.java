/*
 * Builds spinner rows that pair an icon with a text label. obtainView and obtainDropDownView each
 * create a DeviceChooseItemView, with different style attributes, or reuse the convertView. Then
 * bindData loads the icon at the given index from iconIds through Glide and sets the text.
 */
package app.ui.list;

import com.bumptech.glide.Glide;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


/**
 * 为下拉列表条目视图辅助类
 * @see DeviceChooseItemView
 *
 */ 
public class SpinnerItemView2 extends LinearLayout {
	
	/**
	 * bindData uses its index directly as the position in this array, so the index must be 0 to 6
	 * for these seven drawables.
	 */
	public int[] iconIds = new int[] { R.drawable.phone,
			R.drawable.idata95, R.drawable.s300, R.drawable.h900,
			R.drawable.zhiketong,R.drawable.xiaobang,R.drawable.urovoi6310 };
	
	public ImageView ivIcon;
	
	public TextView tvText;

	
	public SpinnerItemView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 普通视图，获取一个View，并绑定有效数据
	 * @param context
	 * @param convertView 视图对象
	 * @param data 要绑定的数据
	 * @param index 获取图片资源
	 * @return
	 */
	public static SpinnerItemView2 obtainView(Context context, View convertView,
									String data, int index){
		
		SpinnerItemView2 v;
		
		if (convertView == null) {
			v = new DeviceChooseItemView(context, null, R.attr.spinner_dropdown_list_item);
			v.onFinishInflate();
		}else
			v = (SpinnerItemView2) convertView;
		
		// When data is null, a new view is left unbound and a recycled view keeps its previous
		// icon and text.
		if (null != data)
			v.bindData(data,index);
		
		return v;
	}
	
	/**
	 * 下拉列表视图对象，条目数据处理，与普通视图处理方法一样
	 * @param context
	 * @param convertView
	 * @param data
	 * @param index
	 * @return
	 */
	public static SpinnerItemView2 obtainDropDownView(Context context, View convertView,
									String data, int index){
		SpinnerItemView2 v;
		
		if (convertView == null) {
			v = new DeviceChooseItemView(context, null, R.attr.spinner_list_item);
			v.onFinishInflate();
		}else
			v = (SpinnerItemView2) convertView;
		
		if (null != data)
		{
			v.bindData(data,index);
		}
		
		return v;
	}

	/**
	 * 绑定数据
	 * @param data 要显示的文本
	 * @param index
	 */
	public void bindData(String data, int index) {
		Glide.with(getContext()).load(Integer.valueOf(iconIds[index])).asBitmap().into(ivIcon);
		tvText.setText(data);
	}
	
}
