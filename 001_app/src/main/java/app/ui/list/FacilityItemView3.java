/*
 * Provides a facility row in an agreement operation list. It inflates its layout, binds the image,
 * name, quantity, price and unit views into inherited fields, and wires handlers for delete,
 * minus, plus and quantity edits. The plus and minus buttons only rewrite the quantity text; the
 * text watcher is what writes the count and the derived amount back into rowData, so every
 * quantity change, typed or clicked, goes through afterTextChanged. Delete asks for confirmation
 * before passing the dialog's value to notifyDelete. All binding happens once, when
 * onFinishInflate fires the view's own notifier.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;


public final class FacilityItemView3 extends OrderItemView2 implements HasViews, OnViewChangedListener {

  public boolean inflated = false;
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public FacilityItemView3(Context context) {
    super(context);
    // register this view as listener while its own notifier is the current one
    OnViewChangedNotifier temp = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(temp);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.photoView = (ImageView) finder.internalFindViewById(R.id.item_facilityItem_image);
    this.playIcon = (ImageView) finder.internalFindViewById(R.id.item_facilityItem_video_image);
    this.nameText = (TextView) finder.internalFindViewById(R.id.item_facilityItem_name);
    this.quantityEdit = (EditText) finder.internalFindViewById(R.id.item_facilityItem_num);
    this.priceText = (TextView) finder.internalFindViewById(R.id.item_facilityItem_price);
    this.unitText = (TextView) finder.internalFindViewById(R.id.item_facilityItem_num_hint);
    // Each button is looked up and checked for null, so a layout that lacks one of them just gets
    // no listener for it.
    View oilView = finder.internalFindViewById(R.id.item_facilityItem_delete);
    if (oilView != null) {
      oilView.setOnClickListener(new DeleteClickListener());
    }
    oilView = finder.internalFindViewById(R.id.item_facilityItem_subtraction);
    if (oilView != null) {
      oilView.setOnClickListener(new SubtractClickListener());
    }
    oilView = finder.internalFindViewById(R.id.item_facilityItem_addion);
    if (oilView != null) {
      oilView.setOnClickListener(new AddClickListener());
    }
    // The watcher goes on the same field stored in quantityEdit, so the setText calls made by the
    // plus and minus listeners also trigger it.
    oilView = finder.internalFindViewById(R.id.item_facilityItem_num);
    if (oilView != null) {
      ((TextView) oilView).addTextChangedListener(new QuantityWatcher());
    }
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    if (!this.inflated) {
      this.inflated = true;
      RelativeLayout.inflate(getContext(), R.layout.list_item_agreement_operation_facility_item, this);
      binder.notifyViewChanged((HasViews) this);
    }
    super.onFinishInflate();
  }

  public final class QuantityWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable editable) {
      Integer num;
      String numString = editable.toString().trim();
      // Empty text counts as zero, so clearing the field stores XZSL 0 and an XZJE of 0.00.
      num = 0;
      if (numString.isEmpty()) {
      } else {
        num = Integer.valueOf(numString);
      }
      rowData.setInt("XZSL", num);

      BigDecimal price = rowData.getDecimal(rowData.table.getFieldIndex("DJ"), -1);
      // The full price is multiplied first and the amount kept to two places, e.g. DJ 2.75 times 3
      // gives 8.25.
      BigDecimal money = price.multiply(BigDecimal.valueOf(num.intValue())).setScale(2, RoundingMode.HALF_UP);

      rowData.setDecimal("XZJE", money);
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
  }

  public final class DeleteClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // The dialog is built on the inherited activity, and its message quotes the current name
      // text.
      ConfirmDialog confirmDialog = new ConfirmDialog(activity);
      confirmDialog.positiveText = "删除";
      confirmDialog.negativeText = "再想想";
      confirmDialog.title = "询问?";
      confirmDialog.message = String.format("您确定要删除【%s】?", nameText.getText().toString());
      // Nothing is deleted until the dialog's confirm callback fires; that callback forwards its
      // value to notifyDelete.
      confirmDialog.onConfirm = value -> notifyDelete(value);
      confirmDialog.show();
    }
  }

  public final class SubtractClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      String num = quantityEdit.getText().toString();
      // An empty field is left as it is. Otherwise the count drops by one, and a result of 0 is
      // shown as empty text: 1 becomes "" while 3 becomes 2.
      if (!num.isEmpty()) {
        int _num = Integer.valueOf(num).intValue() - 1;
        num = String.valueOf(_num);
        if (num.equals("0")) {
          num = "";
        }
        quantityEdit.setText(num);
      }
    }
  }

  public final class AddClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      String num = quantityEdit.getText().toString();
      // Empty text is read as 0, so the first press shows 1.
      if (num.equals("")) {
        num = "0";
      }
      int _num = Integer.valueOf(num).intValue() + 1;
      num = String.valueOf(_num);
      quantityEdit.setText(num);
    }
  }
}
