/*
 * Adapter-style row binder for product lines. bind reuses convertView when one is given and
 * otherwise builds a DeliveryOrderItem. It then fills the index, name, model, quantity across
 * three units, amount and remark from the Row, and toggles the detail area.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

public class ProductItemView extends LinearLayout {

  public MainActivity host;

  public TextView indexText;
  public TextView productNameText;
  public TextView modelText;
  public TextView remarkText;
  public TextView specText;
  public TextView amountText;
  public LinearLayout detailLayout;
  public Row row;

  /**
   * convertView must be a ProductItemView, since it is cast without a check; a null row leaves the
   * texts untouched but still sets the background and the detailLayout visibility.
   */
  public static ProductItemView bind(Context context, View convertView, Row row, int position,
      boolean hasUpdateLabel) {
    ProductItemView plan2;
    if (convertView == null) {
      // A new row is a DeliveryOrderItem, a subclass of this view, given the list_item_upload_data
      // style attribute and set up by calling onFinishInflate directly.
      plan2 = new DeliveryOrderItem(context, null, R.attr.list_item_upload_data);
      plan2.onFinishInflate();
    } else {
      plan2 = (ProductItemView) convertView;
    }
    if (row != null) {
      plan2.row = row;
      // The index is one-based, so position 0 shows 1.
      plan2.indexText.setText(ValueHelper.newBuilder("").append(position + 1).toString());
      String productName = row.getString(row.table.getFieldIndex("ProductName"));
      plan2.productNameText.setText(productName);
      ValueHelper.setViewFromField(row.table, "ProductModel", row, plan2.modelText);
      // XSQuantity is split using ProductConvertRate and zjhsbl as conversion rates together with
      // the three unit-name fields, and the formatting itself is done by SalesQueries.
      plan2.specText.setText(SalesQueries.formatQuantityThreeUnits(row.getInt(row.table.getFieldIndex("XSQuantity")),
          row.getInt(row.table.getFieldIndex("ProductConvertRate")),row.getInt(row.table.getFieldIndex("zjhsbl")), row.getString(row.table.getFieldIndex("ProductBigUnitName")),row.getString(row.table.getFieldIndex("zjldw")),
          row.getString(row.table.getFieldIndex("ProductSmallUnitName"))));
      ValueHelper.setViewFromField(row.table, "syje", row, plan2.amountText);

      // A non-empty djbz is shown after the 备注： prefix; an empty one hides remarkText.
      if (!ValueHelper.fieldEquals(row.table, "djbz", row, "")) {
        StringBuilder builder = ValueHelper.newBuilder("备注：");
        ValueHelper.appendFieldToView(row.table, "djbz", row, builder, plan2.remarkText);
      } else {
        plan2.remarkText.setVisibility(GONE);
      }
      // host is assigned only when a row is bound, and the context must be a MainActivity.
      plan2.host = (MainActivity) context;
    }
    plan2.setBackgroundColor(context.getResources().getColor(R.color.white));
    plan2.detailLayout.setVisibility(hasUpdateLabel ? VISIBLE : GONE);
    return plan2;
  }

  public ProductItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
