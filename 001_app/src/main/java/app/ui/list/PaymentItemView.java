/*
 * Shows one payment-method row in a lazily bound list: create builds the item and calls
 * onFinishInflate, bindItem stores the row and loads it at once, and isLoaded reports whether load
 * has run.
 */
package app.ui.list;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.util.bind.ValueHelper;
import app.data.Row;

import java.math.RoundingMode;

//[分销] List_Item_View_支付方式列表
public class PaymentItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {

  public static PaymentItemView create(Context context) {
    // The item comes from CashSearchItemView2; onFinishInflate is called by hand so nameView and
    // amountView are set before binding.
    PaymentItemView view = new CashSearchItemView2(context);
    view.onFinishInflate();
    return view;
  }

  public TextView nameView;
  public TextView amountView;

  public boolean bound;
  public Row data;

  public PaymentItemView(Context context) {
    super(context);
  }

  @Override
  public void bindItem(int position, Row rowData, boolean false2) {
    data = rowData;
    load();
  }

  @Override
  public boolean isLoaded() {
    return bound;
  }

  @Override
  public void load() {
    ValueHelper.setViewFromField(data.table, "SKSKFSMC", data, nameView);
    // skje goes to the view with scale 2 and HALF_UP rounding.
    ValueHelper.setViewRounded(data.getDecimal(data.table.getFieldIndex("skje"), -1), 2, RoundingMode.HALF_UP, amountView);

    bound = true;
  }

}
