/*
 * Shows a customer summary dialog built from public fields that the caller fills in before showing
 * it, because onCreate reads them once to fill the layout. Taps on address, phone and the two
 * buttons are forwarded to a CustomerInfoListener, and every tap then closes the dialog. When
 * animated is true, onStart plays a pop-in on the content view and dismiss plays a fade-and-shrink
 * instead of closing at once. Closing then depends on the listener attached to that animation, and
 * dismissDirectly is the way to skip it.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;

import app.sales.Customer;

import java.math.BigDecimal;

/**
 * 客户信息弹窗
 */
public class CustomerInfoDialog2 extends Dialog implements View.OnClickListener {

	/**
	 * 标题名称
	 */
	public CharSequence title = "";
	/**
	 * 客户头像Url
	 */
	public String photoUrl = "";
	/**
	 * 头像默认图片
	 */
	public int defaultPhotoResId = R.drawable.infowindow_picture;
	/**
	 * 客户名称
	 */
	public CharSequence customerName = "";
	/**
	 * Left empty, the phone row is disabled and shows a hint instead; the listener receives this
	 * raw value, never the hint.
	 */
	public String phoneNumber = "";
	/**
	 * 客户拜访周期
	 */
	public int cycleDays = 0;
	/**
	 * 客户地址
	 */
	public String address = "";
	/**
	 * 地址前标识是否显示为导航
	 */
	public boolean navigateMode = false;
	/**
	 * 是否已拜访
	 */
	public boolean visited = false;
	/**
	 * 余额
	 */
	public BigDecimal balance = BigDecimal.ZERO;
	/**
	 * 欠款
	 */
	public BigDecimal arrears = BigDecimal.ZERO;

	/**
	 * 是否显示动画 默认不显示
	 */
	public boolean animated = false;
	/**
	 * Must be non-null before the address, phone or either button is tapped, since onClick calls
	 * it without a check.
	 */
	public CustomerInfoListener listener;
	/**
	 * Set in onCreate to the window's content view, so both animations move the whole dialog body.
	 */
	public View rootView;
	public AnimationSet showAnimation;
	public AnimationSet hideAnimation;
	/**
	 * Only its pztTaxFree flag is read: the marker icon is visible when this is set and that flag
	 * is true, and gone otherwise.
	 */
	public Customer pztFlag = null;

	public CustomerInfoDialog2(Context context) {
		super(context, R.style.MyDialog);

		// The show set runs for 300 ms. A fade-in covers 0–90 ms, then a scale from 0.80 to 1.05
		// over 0–135 ms. It shrinks back to 0.95 over 135–240 ms and settles at 1.0 over 240–300
		// ms, each pivoting on the view's centre.
		showAnimation = new AnimationSet(getContext(), null);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);// alpha animation
		alphaAnimation.setDuration(90);

		ScaleAnimation scaleAnimation = new ScaleAnimation(0.80f, 1.05f, 0.80f, 1.05f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(135);

		ScaleAnimation shrinkAnimation = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		shrinkAnimation.setDuration(105);
		shrinkAnimation.setStartOffset(135);

		ScaleAnimation settleAnimation = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		settleAnimation.setDuration(60);
		settleAnimation.setStartOffset(240);

		showAnimation.addAnimation(alphaAnimation);
		showAnimation.addAnimation(scaleAnimation);
		showAnimation.addAnimation(shrinkAnimation);
		showAnimation.addAnimation(settleAnimation);

		// The hide set fades out and halves the size together over 300 ms, again about the centre.
		hideAnimation = new AnimationSet(getContext(), null);

		alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(300);

		ScaleAnimation hideScale = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		hideScale.setDuration(300);

		hideAnimation.addAnimation(alphaAnimation);
		hideAnimation.addAnimation(hideScale);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View contentView = View.inflate(getContext(), R.layout.dialog_customer_information, null);
		setContentView(contentView);
		rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView) contentView.findViewById(R.id.textView_customerInformation_title)).setText(title);
		((ImageView) contentView.findViewById(R.id.imageView_customerInformation_close)).setOnClickListener(this);
		final ImageView imageView_customerInformation_headPhoto = (ImageView) contentView.findViewById(R.id.imageView_customerInformation_headPhoto);
		// Glide loads the photo as a bitmap, centre-cropped, with the default picture used both
		// while loading and on failure.
		BitmapTypeRequest request = Glide.with(getContext()).load(photoUrl).asBitmap();
		request.centerCrop();
		request.placeholder(defaultPhotoResId).error(defaultPhotoResId);
		request.into(new BitmapViewTarget(this, imageView_customerInformation_headPhoto, imageView_customerInformation_headPhoto));
		((TextView) contentView.findViewById(R.id.textView_customerInformation_customerName)).setText(customerName);

		ImageView ivPztFlag = (ImageView) contentView.findViewById(R.id.iv_pzt_flag);
		if (pztFlag != null && pztFlag.pztTaxFree) {
			ivPztFlag.setVisibility(View.VISIBLE);
		} else {
			ivPztFlag.setVisibility(View.GONE);
		}

		TextView textView_customerInformation_phone = (TextView) contentView.findViewById(R.id.textView_customerInformation_phone);
		String showPhone = phoneNumber;
		if (TextUtils.isEmpty(phoneNumber)) {//如果为空状态,则禁用点击事件
			textView_customerInformation_phone.setEnabled(false);
			showPhone = "点击档案修改添加手机号码";
		} else {
			textView_customerInformation_phone.setEnabled(true);
		}
		textView_customerInformation_phone.setText(showPhone);
		textView_customerInformation_phone.setOnClickListener(this);

		TextView textView_customerInformation_cycleTime = (TextView) contentView.findViewById(R.id.textView_customerInformation_cycleTime);
		// Zero or negative leaves whatever text the layout already holds; 7 gives "7天一拜访".
		if (cycleDays > 0) {
			textView_customerInformation_cycleTime.setText(String.format("%d天一拜访", cycleDays));
		}
		TextView textView_customerInformation_address = (TextView) contentView.findViewById(R.id.textView_customerInformation_address);
		Drawable nav_up = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_list_location);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
		Drawable nav_up2 = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_list_navigation);
		nav_up2.setBounds(0, 0, nav_up2.getMinimumWidth(), nav_up2.getMinimumHeight());
		// The icon depends only on navigateMode (location pin vs navigation arrow). The address
		// text is replaced by a matching prompt only when it is empty.
		if (TextUtils.isEmpty(address)) {
			if (!navigateMode) {
				textView_customerInformation_address.setText("点击此处进行客户定位");
				textView_customerInformation_address.setCompoundDrawablePadding(5);
				textView_customerInformation_address.setCompoundDrawables(nav_up, null, null, null);
			} else {
				textView_customerInformation_address.setText("点击此处进行客户导航");
				textView_customerInformation_address.setCompoundDrawablePadding(5);
				textView_customerInformation_address.setCompoundDrawables(nav_up2, null, null, null);
			}
		} else {
			textView_customerInformation_address.setText(address);
			if (!navigateMode) {
				textView_customerInformation_address.setCompoundDrawablePadding(5);
				textView_customerInformation_address.setCompoundDrawables(nav_up, null, null, null);
			} else {
				textView_customerInformation_address.setCompoundDrawablePadding(5);
				textView_customerInformation_address.setCompoundDrawables(nav_up2, null, null, null);
			}
		}
		textView_customerInformation_address.setOnClickListener(this);

		TextView textView_customerInformation_visit = (TextView) contentView.findViewById(R.id.textView_customerInformation_visit);
		// The plain background is the default; only a visited customer switches to the visit shape
		// and the green text colour.
		int background = R.drawable.text_background_shape;
		if (visited) {
			textView_customerInformation_visit.setText("已拜访");
			textView_customerInformation_visit.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_green_background));
			background = R.drawable.text_visit_background_shape;
		} else {
			textView_customerInformation_visit.setText("未拜访");
			textView_customerInformation_visit.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_gary_background));
		}
		textView_customerInformation_visit.setBackgroundResource(background);

		TextView textView_customerInformation_balance = (TextView) contentView.findViewById(R.id.textView_customerInformation_balance);
		// compareTo ignores scale, so 0 and 0.00 both show "--"; equals would treat 0.00 as
		// non-zero.
		if (balance.compareTo(BigDecimal.ZERO) == 0) {
			textView_customerInformation_balance.setText("--");
		} else {
			textView_customerInformation_balance.setText(balance.toPlainString());
		}
		TextView textView_customerInformation_arrears = (TextView) contentView.findViewById(R.id.textView_customerInformation_arrears);
		if (arrears.compareTo(BigDecimal.ZERO) == 0) {
			textView_customerInformation_arrears.setText("--");
		} else {
			textView_customerInformation_arrears.setText(arrears.toPlainString());
		}

		contentView.findViewById(R.id.button_customerInformation_detailInformation).setOnClickListener(this);
		contentView.findViewById(R.id.button_customerInformation_modifyFiles).setOnClickListener(this);
		// Attached here because hideAnimation is only started by dismiss after the view exists;
		// dismiss itself never closes the window in animated mode.
		hideAnimation.setAnimationListener(new AnimationEndListener2(this));
	}

	/**
	 * 跳过动画直接关闭
	 */
	public static void dismissDirectly(CustomerInfoDialog2 dialog) {
		// Calls the private superDismiss, which goes straight to Dialog.dismiss and so bypasses
		// the animated check in the overridden dismiss.
		dialog.superDismiss();
	}

	@Override
	public void dismiss() {
		if (this.animated)
			rootView.startAnimation(hideAnimation);
		else
			super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// The close icon falls to default, so it only dismisses; the other four ids notify the
		// listener first.
		switch (v.getId()) {
			case R.id.textView_customerInformation_address:
				listener.onAddressClick(navigateMode);
				break;
			case R.id.textView_customerInformation_phone:
				listener.onPhoneClick(phoneNumber);
				break;
			case R.id.button_customerInformation_detailInformation:
				listener.onDetailInformationClick();
				break;
			case R.id.button_customerInformation_modifyFiles:
				listener.onModifyFilesClick();
				break;
			default:
				break;
		}
		dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();
		// rootView is assigned in onCreate, which runs before onStart, so it is set by the time
		// the animation starts.
		if (animated)
			rootView.startAnimation(showAnimation);
	}

	public interface CustomerInfoListener {
		/**
		 * 客户定位或导航
		 *
		 * @param navigateMode 是否导航模式
		 */
		public void onAddressClick(boolean navigateMode);

		/**
		 * 点击手机号码
		 */
		public void onPhoneClick(String phone);

		/**
		 * 点击详细信息
		 */
		public void onDetailInformationClick();

		/**
		 * 修改档案
		 */
		public void onModifyFilesClick();
	}

	/**
	 * Lets the static dismissDirectly reach the base dismiss, which the override otherwise hides.
	 */
	private void superDismiss() {
		super.dismiss();
	}
}
