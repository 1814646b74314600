/*
 * Shows one delivery order as a list row and routes its button clicks to the delivery fragment.
 * bind reuses a recycled row or builds and inflates a new one, fills customer, address, contact,
 * date and distance text, enables the action buttons by order state and colors the row by
 * selection. onClick5 reaches the fragment by casting the submit listener to
 * DeliveryOrderSubmitter. From there it confirms before navigating or cancelling, dials the phone,
 * submits at once, or opens a calendar for a scheduled delivery.
 */
package app.ui.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.adapter.ItemActions;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.ConfirmDialog;
import app.checkout.on.ConfirmCallback;
import app.checkout.on.DateSelectListener;
import app.checkout.on.DeliveryOrderFragment;
import app.checkout.on.DeliveryOrderSubmitter;
import app.config.OrderState;

import java.util.regex.Pattern;

public class DeliveryOrderView extends LinearLayout {
	public TextView titleText;
	public TextView nameText;
	public TextView addressText;
	public TextView contactText;
	public TextView phoneText;
	public TextView dateText;
	public TextView distanceText;
	public LinearLayout selectedLayout;
	public LinearLayout colorLayout;
	public Button navButton;
	public Button shipButton;
	public Button cancelButton;
	public LinearLayout phoneLayout;
	public ItemActions.OnSubmitListener listener;
	public Row orderData;
	public Context context;
	public static DeliveryOrderView bind(Context context, View convertView, Row item, boolean selected, int position, int selectedPos, ItemActions.OnSubmitListener listener) {
		final DeliveryOrderView view;
		// With nothing to recycle, a ReturnItemInflater is built and onFinishInflate called
		// directly so the child views exist before being filled.
		if (convertView == null) {
			view = new ReturnItemInflater(context);
			view.onFinishInflate();
		} else {
			view = (DeliveryOrderView) convertView;
		}
		view.listener = listener;
		view.context = context;
		// With a null item the texts, buttons and stored order keep whatever a recycled row last
		// showed; only selection and colors update.
		if (item != null) {
			ValueHelper.setViewFromField(item.table, "ddbh", item, view.titleText);
            String khmc = item.getString(item.table.getFieldIndex("KHMC"));
            String name = khmc+" ("+item.getInt(item.table.getFieldIndex("orderCount"))+"单)";
            SpannableString spannableString = new SpannableString(name);
            final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(.8f);
            // Only the count suffix shrinks to 80 percent: for customer "Store A" and orderCount 3
            // the text is "Store A (3单)" and the span covers " (3单)".
            spannableString.setSpan(sizeSpan, khmc.length(), name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.nameText.setText(spannableString);
			String XXDZ = item.getString(item.table.getFieldIndex("XXDZ"));
			if (XXDZ.isEmpty()) {
				view.addressText.setVisibility(View.GONE);
			} else {
				view.addressText.setVisibility(View.VISIBLE);
				view.addressText.setText(XXDZ);
			}
			String LXR = item.getString(item.table.getFieldIndex("LXR"));
			String DH = item.getString(item.table.getFieldIndex("DH"));
			view.contactText.setText(LXR);
			view.phoneText.setText(DH);
			// The contact row hides only when both contact name and phone are empty.
			if (LXR.isEmpty() && DH.isEmpty()) {
				view.phoneLayout.setVisibility(GONE);
			} else {
				view.phoneLayout.setVisibility(VISIBLE);
			}
			view.dateText.setText(DateUtils.format2(item.getDate(item.table.getFieldIndex("rq")), "MM-dd"));
			// 99999 表示没有距离
			if (item.getInt(item.table.getFieldIndex("jl")) == 99999) {
				view.distanceText.setText("");
			} else {
				// Below 500 the value shows in meters, from 500 to under 1000 in 里 by dividing by
				// 500 (750 shows 1.50里), and from 1000 in kilometers (2500 shows 2.50公里).
				if (item.getDouble(item.table.getFieldIndex("jl"), -1) < 500) {
					view.distanceText.setText(String.format("距离：%.2f米", item.getDouble(item.table.getFieldIndex("jl"), -1)));
				} else if (item.getDouble(item.table.getFieldIndex("jl"), -1) < 1000){
					view.distanceText.setText(String.format("距离：%.2f里", item.getDouble(item.table.getFieldIndex("jl"), -1) / 500));
				} else {
					view.distanceText.setText(String.format("距离：%.2f公里", item.getDouble(item.table.getFieldIndex("jl"), -1) / 1000));
				}
			}
			int state = item.getInt(item.table.getFieldIndex("zt"));
			// FH disables navigate, cancel and ship, and PH enables them; any other state leaves
			// the buttons as they were, which on a recycled row is the previous order's setting.
			if (state == OrderState.FH.code) {
				view.navButton.setEnabled(false);
				view.cancelButton.setEnabled(false);
				view.shipButton.setEnabled(false);
			} else if (state == OrderState.PH.code) {
				view.navButton.setEnabled(true);
				view.cancelButton.setEnabled(true);
				view.shipButton.setEnabled(true);
			}
			view.orderData = item;
		}

		// The expanded layout follows the row's position against selectedPos, while the color bar
		// and text colors follow the separate selected flag.
		if (position == selectedPos) {
			view.selectedLayout.setVisibility(View.VISIBLE);
		} else {
			view.selectedLayout.setVisibility(View.GONE);
		}

		view.colorLayout.setBackgroundColor(context.getResources().getColor(selected ? R.color.ics_blue_bright : R.color.radioButton_customerMain_color));

		view.setItemTextViewColor(selected);
		return view;
	}

	private void setItemTextViewColor(boolean selected) {
		// Selected rows use white for every text; unselected rows use orange for the title, one
		// gray for name and date and another for contact, phone, address and distance.
		if (selected) {
			setTextColors(R.color.white, titleText, nameText, dateText, contactText, phoneText, addressText, distanceText);
		} else {
			setTextColors(R.color.orange_main, titleText);
			setTextColors(R.color.text_gray11, nameText, dateText);
			setTextColors(R.color.text_gray6, contactText, phoneText, addressText, distanceText);
		}
	}

	public final void setTextColors(int color, TextView... textViews) {
		for (TextView textView : textViews) {
			// Colors are resolved through the context field, so bind sets context before calling
			// this.
			textView.setTextColor(ContextCompat.getColor(context,color));
		}
	}

	public void onClick5(View view) {
	    // Clicks are ignored until bind has set a listener; each branch casts it to
	    // DeliveryOrderSubmitter to reach the fragment.
	    if (listener == null) return;
	    switch (view.getId()) {
            case R.id.btn_dh: {
                Row item = orderData;
                DeliveryOrderFragment fragment = ((DeliveryOrderSubmitter) listener).fragment;
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(fragment.activity);
                builder.title = "导航";
                builder.message = "您确定要进行导航吗？";
                builder.positiveText = "确定";
                builder.negativeText = "取消";
                // Navigation runs only from the dialog's confirm callback, which passes its result
                // on with the bound order.
                builder.onConfirm = result -> fragment.navigateToCustomer(item, result);
                builder.show();
				break;
            }
            case R.id.btn_dhlx: {
                String phone = orderData.getString(orderData.table.getFieldIndex("dh"));
                DeliveryOrderFragment fragment = ((DeliveryOrderSubmitter) listener).fragment;
                // Dashes and parentheses are stripped, so "(010)-1234" dials 0101234; an empty
                // result does nothing, and any other non-digit left, such as a space or plus sign,
                // rejects the number with a toast showing the raw value.
                String digits = phone.replaceAll("\\-", "").replaceAll("\\(", "").replaceAll("\\)", "");
                if (digits.isEmpty()) {
                    break;
                }
                if (Pattern.compile("\\d*").matcher(digits).matches()) {
                    fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("tel:" + digits)));
                    break;
                }
                UiHelper.showToast(ValueHelper.newBuilder("号码错误:").append(phone.equals("") ? "无号码" : phone).toString());
				break;
            }
            case R.id.btn_ps: {
                ((DeliveryOrderSubmitter) listener).submitOrder(orderData);
				break;
            }
            case R.id.btn_qxps: {
                DeliveryOrderSubmitter submitter = (DeliveryOrderSubmitter) listener;
                // Cancelling needs the cancel-delivery permission; with it, a confirm dialog hands
                // the submitter and order to ConfirmCallback.
                if (!DeliveryOrderFragment.canCancelDelivery()) {
                    UiHelper.showWarning("您没有撤销配送的权限！", submitter.fragment.activity);
                    break;
                }
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder((MainActivity) UiHelper.currentActivity);
                builder.message = "您确定要撤销配货吗？";
                builder.title = "撤销配货";
                builder.positiveText = "撤销";
                builder.negativeText = "取消";
                builder.onConfirm = new ConfirmCallback(submitter, orderData);
                builder.show();
				break;
            }
            case R.id.btn_zrps: {
                DeliveryOrderSubmitter submitter = (DeliveryOrderSubmitter) listener;
                boolean allowed = DeliveryOrderFragment.canScheduleDelivery();
                DeliveryOrderFragment fragment = submitter.fragment;
                if (!allowed) {
                    UiHelper.showWarning("您没有择日配送的权限！", fragment.activity);
                    break;
                }
                // 日历已打开时不再重复弹出
                if (fragment.dialogShowing) {
                    break;
                }
                fragment.dialogShowing = true;
                CalendarPickerDialog dialog = CalendarPickerDialog.newInstance();
                fragment.calendarDialog = dialog;
                dialog.dismissHandled = true;
                // Range, multi-date and dismiss events go to fragment methods, and a single chosen
                // date goes to a DateSelectListener bound to this order.
                dialog.rangeListener = (first, second, third) -> fragment.onCalendarRangeSelected(first, second, third);
                fragment.calendarDialog.multiDateListener = dates -> fragment.onRangeList(dates);
                fragment.calendarDialog.dateListener = new DateSelectListener(fragment, orderData);
                fragment.calendarDialog.dismissListener = () -> fragment.resetDialogFlag();
                fragment.calendarDialog.show(fragment.activity.getSupportFragmentManager(), null);
                break;
            }
            default:
                break;
        }
	}

	public DeliveryOrderView(Context context) {
		super(context);
	}
}
