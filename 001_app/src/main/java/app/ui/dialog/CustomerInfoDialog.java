/*
 * Shows a customer's details in a dialog and turns taps on its phone, distance and three action
 * buttons into dialling, navigation or delivery steps. Callers fill the text fields and
 * animateDismiss before showing it, and onCreate copies them into the inflated layout and wires
 * each tappable view to onClick. Each handled click casts listener to OrderItemData, reads its
 * fragment, order row and text, acts, and then dismiss() runs. With animateDismiss set, onStart
 * plays showAnimation and dismiss plays hideAnimation, whose end listener calls onHideAnimationEnd
 * to close the window.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import androidx.fragment.app.Fragment;

import app.checkout.on.DistributionMapFragment;
import app.checkout.on.DeliveryOrderFragment;
import app.checkout.on.OrderItemData;
import app.checkout.on.SalesFragment;
import app.config.UserSession;
import app.data.Row;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util2.UiHelper;

import java.util.regex.Pattern;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class CustomerInfoDialog extends Dialog implements View.OnClickListener {
  // Read only in onCreate, so values set after the dialog is first created do not reach the views.
  public CharSequence name;
  public String title, phone, address, distance;

  public View contentContainer;
  // Declared as the empty CustomerActionListener but cast to OrderItemData in each handled click
  // case, so any other implementation fails with ClassCastException on a tap.
  public CustomerActionListener listener;
  public AnimationSet showAnimation, hideAnimation;
  // Gates both the show animation in onStart and the animated close in dismiss.
  public boolean animateDismiss;

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.textView_customerInformation_phone: { // 拨打电话
        OrderItemData actions = (OrderItemData) listener;
        Fragment fragment = actions.fragment;
        String rawPhone = actions.label;
        // Strips dashes and parentheses, so "(010)1234-5678" becomes "01012345678" and passes the
        // digits-only check below; an empty result just closes the dialog.
        String number = rawPhone.replaceAll("-", "").replaceAll("\\(", "").replaceAll("\\)", "");
        if (number.isEmpty()) {
          break;
        }
        // Only all-digit numbers are dialled; a '+', space or letter sends the raw text to a toast
        // instead.
        if (Pattern.compile("\\d*").matcher(number).matches()) {
          // ACTION_VIEW with a tel: URI opens the dialler with the number filled in rather than
          // placing the call.
          fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("tel:" + number)));
          break;
        }
        UiHelper.showToast("号码错误:" + (rawPhone.equals("") ? "无号码" : rawPhone));
        break;
      }
      case R.id.textView_customerInformation_distance: {
        OrderItemData actions = (OrderItemData) listener;
        DistributionMapFragment fragment = actions.fragment;
        Row row = actions.order;
        double lat = row.getDouble(row.table.getFieldIndex("AliLat"), -1);
        double lng = row.getDouble(row.table.getFieldIndex("AliLng"), -1);
        String destination = actions.detail;
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(fragment.activity);
        builder.title = "导航";
        builder.message = "您确定要进行导航吗？";
        builder.positiveText = "确定";
        builder.negativeText = "取消";
        // Navigation starts only through the confirm dialog's listener, which receives the
        // coordinates and destination read above.
        builder.listener = dialog -> fragment.navigateTo(lat, lng, destination, dialog);
        builder.show();
        break;
      }
      case R.id.button_customerInformation_cancelDistribution: { // 撤销配送
        OrderItemData actions = (OrderItemData) listener;
        if (!DeliveryOrderFragment.canCancelDelivery()) {
          UiHelper.showMessage(actions.fragment.activity, "您没有撤销配送的权限！");
          break;
        }
        // Both scheduling buttons call startDistribution after their own permission check and
        // differ only in the last argument: 1 here, 0 for the other-date button.
        DistributionMapFragment.startDistribution(actions.fragment, actions.order, 1);
        break;
      }
      case R.id.button_customerInformation_otherDateDistribution: { // 择日配送
        OrderItemData actions = (OrderItemData) listener;
        if (!DeliveryOrderFragment.canScheduleDelivery()) {
          UiHelper.showMessage(actions.fragment.activity, "您没有择日配送的权限！");
          break;
        }
        DistributionMapFragment.startDistribution(actions.fragment, actions.order, 0);
        break;
      }
      case R.id.button_customerInformation_distribution: { // 配送
        OrderItemData actions = (OrderItemData) listener;
        // Unless the session skips the check, a missing main brand shows a non-cancelable
        // one-button alert and the delivery flow stops.
        if (!UserSession.skipMatchCheck && SalesQueries.getMainBrand() == null) {
          ConfirmDialog.Builder builder = new ConfirmDialog.Builder(actions.fragment.activity);
          builder.setTitle(android.R.string.dialog_alert_title);
          builder.setMessage(R.string.no_zhpp_msg);
          builder.setPositiveButton(android.R.string.ok);
          builder.cancelable = false;
          builder.negativeText = null;
          builder.show();
          break;
        }
        SalesFragment orderFragment = SalesFragment.newInstance();
        MainActivity activity = actions.fragment.activity;
        Row row = actions.order;
        // The overdue-debt check runs before the arrears check; either one returning true stops
        // the flow with nothing pushed.
        if (SalesQueries.checkOverdueDebt(activity, row.getUuid(row.table.getFieldIndex("id")), "配送")) {
          break;
        }
        MainActivity activity2 = actions.fragment.activity;
        Row row2 = actions.order;
        if (SalesQueries.checkCustomerArrears(activity2, row2.getUuid(row2.table.getFieldIndex("id")), "配送")) {
          break;
        }
        try {
          // The sales screen gets the map fragment's selected date and the customer row before it
          // is pushed; an exception is shown as an error message.
          orderFragment.createTime = actions.fragment.selectedDate;
          orderFragment.setCustomerRow(actions.order);
          actions.fragment.activity.pushFragment(orderFragment, true);
        } catch (Exception e) {
          UiHelper.showError(actions.fragment.getActivity(), e.getMessage(), new Object[0]);
        }
        break;
      }
      default:
        break;
    }

    // Every path, including the early breaks and the close icon handled by default, ends here, so
    // any tap closes the dialog.
    dismiss();
  }

  public CustomerInfoDialog(Context context) {
    super(context, R.style.MyDialog);

    title = "";
    name = "";
    phone = "";
    address = "";
    distance = "";
    animateDismiss = false;

    // Lasts 300 ms: a 90 ms fade-in while three centre-pivoted scale steps, 0.8 to 1.05, 1.05 to
    // 0.95 and 0.95 to 1, run back to back through start offsets 0, 135 and 240 ms.
    showAnimation = new AnimationSet(getContext(), null);
    AlphaAnimation alpha = new AlphaAnimation(0, 1);
    alpha.setDuration(90);
    ScaleAnimation scale1 = new ScaleAnimation(0.8f, 1.05f, 0.8f, 1.05f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    scale1.setDuration(135);
    ScaleAnimation scale2 = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    scale2.setDuration(105);
    scale2.setStartOffset(135);
    ScaleAnimation scale3 = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    scale3.setDuration(60);
    scale3.setStartOffset(240);
    showAnimation.addAnimation(alpha);
    showAnimation.addAnimation(scale1);
    showAnimation.addAnimation(scale2);
    showAnimation.addAnimation(scale3);

    // Fades out and shrinks to half size about the centre together over 300 ms.
    hideAnimation = new AnimationSet(getContext(), null);
    AlphaAnimation alpha1 = new AlphaAnimation(1, 0);
    alpha1.setDuration(300);
    ScaleAnimation scale4 = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    scale4.setDuration(300);
    hideAnimation.addAnimation(alpha1);
    hideAnimation.addAnimation(scale4);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View view = View.inflate(getContext(), R.layout.dialog_distribution_information, null);
    //手动创建dialog界面
    setContentView(view);

    // The window's content frame, not the inflated view, is the target of both animations.
    contentContainer = getWindow().getDecorView().findViewById(android.R.id.content);

    ((ImageView) view.findViewById(R.id.imageView_customerInformation_close)).setOnClickListener(this);
    ((TextView) view.findViewById(R.id.textView_customerInformation_title)).setText(title);
    ((TextView) view.findViewById(R.id.textView_customerInformation_name)).setText(name);
    TextView textView = view.findViewById(R.id.textView_customerInformation_phone);
    // An empty phone shows a placeholder, but tapping still dials the listener's label rather than
    // this text.
    textView.setText(TextUtils.isEmpty(phone) ? "没有客户的电话号码" : phone);
    textView.setOnClickListener(this);
    textView = view.findViewById(R.id.textView_customerInformation_address);
    textView.setText(TextUtils.isEmpty(address) ? "没有客户的定位地址" : address);
    textView = view.findViewById(R.id.textView_customerInformation_distance);
    textView.setText(distance);
    textView.setOnClickListener(this);
    ((Button) view.findViewById(R.id.button_customerInformation_cancelDistribution)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button_customerInformation_otherDateDistribution)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button_customerInformation_distribution)).setOnClickListener(this);
    // Without this listener an animated dismiss would never close the window.
    hideAnimation.setAnimationListener(new AnimationEndListener(this));
  }

  public interface CustomerActionListener {
  }

  // closes the dialog once the hide animation has finished
  public void onHideAnimationEnd() {
    // Calls the base dismiss directly because the overridden dismiss would restart the hide
    // animation when animateDismiss is true.
    super.dismiss();
  }

  @Override
  public void dismiss() {
    if (animateDismiss) {
      contentContainer.startAnimation(hideAnimation);
    } else {
      super.dismiss();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (animateDismiss) {
      contentContainer.startAnimation(showAnimation);
    }
  }
}
