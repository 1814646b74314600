/*
 * Binds a selectable product row and toggles that product in and out of a shared selection map
 * keyed by the ProductId string. onFinishInflate inflates the row layout once and fires binder,
 * whose onViewChanged assigns the child views and attaches a click handler to the row container.
 * Each click compares the map with the check box. A mismatch only refreshes; otherwise the row is
 * either added with default quantities or removed. refreshSelection is called in every branch.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.math.RoundingMode;


// 产品选择项视图 2。
public final class ProductSelectItemView2 extends
    SaleProductItem
    implements HasViews, OnViewChangedListener
{
    /**
     * Keeps the layout from being inflated twice if onFinishInflate is called again.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public ProductSelectItemView2(Context context, AttributeSet set, int i) {
        super(context, set, i);
        // 临时替换当前通知器以注册本视图，然后恢复原通知器。
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            ViewGroup.inflate(this.getContext(), com.ixrilor.fenxiao.R.layout.list_item_select_product_category_three_add_order_select, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews caller) {
        this.productImage = caller.internalFindViewById(com.ixrilor.fenxiao.R.id.iv_image);
        this.textProductName = caller.internalFindViewById(com.ixrilor.fenxiao.R.id.tvProductName);
        this.modelView = caller.internalFindViewById(com.ixrilor.fenxiao.R.id.tvProductModel);
        this.selectCheckBox = caller.internalFindViewById(com.ixrilor.fenxiao.R.id.cb_check);
        this.unitView = caller.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_price);
        this.priceView = caller.internalFindViewById(com.ixrilor.fenxiao.R.id.txtDj);
        this.rowNumberView = caller.internalFindViewById(com.ixrilor.fenxiao.R.id.tvRowId);
        // The container is not kept in a field; it only receives the click handler, so if the
        // layout lacks it, tapping the row does nothing.
        View constaintLayout = caller.internalFindViewById(com.ixrilor.fenxiao.R.id.constaintLayout);
        if (constaintLayout != null) {
            constaintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSelectItemView2 thisRow = ProductSelectItemView2.this;
                    // 已选状态与勾选框不一致时只刷新
                    if ((thisRow.getMap().get(thisRow.rowData.getValue(thisRow.rowData.table.getFieldIndex("ProductId")).toString())) != null || thisRow.selectCheckBox.isChecked()) {
                        if ((thisRow.getMap().get(thisRow.rowData.getValue(thisRow.rowData.table.getFieldIndex("ProductId")).toString())) == null || !thisRow.selectCheckBox.isChecked()) {
                            thisRow.refreshSelection();
                            return;
                        }
                    }
                    if (!thisRow.selectCheckBox.isChecked()) {
                        // finalPrice is written into the price slot as plain text only when the
                        // two values differ numerically.
                        if (thisRow.finalPrice.compareTo(thisRow.rowData.getDecimal(thisRow.rowData.table.getFieldIndex("price"), -1)) != 0) {
                            thisRow.rowData.values[thisRow.rowData.table.getFieldIndex("price")] = thisRow.finalPrice.toPlainString();
                        }
                        // Quantity is convertRate truncated to int; Amount is finalPrice times
                        // convertRate, rounded half-up to cents, so 12.345 × 6 gives 74.07.
                        thisRow.rowData.setInt("quantity", thisRow.convertRate.intValue());
                        thisRow.rowData.setDecimal("Amount", thisRow.finalPrice.multiply(thisRow.convertRate).setScale(2, RoundingMode.HALF_UP));
                        // The three unit fields are reset to 1, 0 and 0 on every selection.
                        thisRow.rowData.values[thisRow.rowData.table.getFieldIndex("DSL")] = "1";
                        thisRow.rowData.values[thisRow.rowData.table.getFieldIndex("ZSL")] = "0";
                        thisRow.rowData.values[thisRow.rowData.table.getFieldIndex("XSL")] = "0";
                        // The map holds the row object itself, so later changes to rowData are
                        // visible through the map.
                        thisRow.getMap().put(thisRow.rowData.getValue(thisRow.rowData.table.getFieldIndex("ProductId")).toString(), thisRow.rowData);
                        thisRow.selectCheckBox.setChecked(true);
                        thisRow.refreshSelection();
                        return;
                    }
                    else {
                        // Reached only when the product is both in the map and checked; removing
                        // the key and clearing the box unselects it.
                        thisRow.getMap().remove(thisRow.rowData.getValue(thisRow.rowData.table.getFieldIndex("ProductId")).toString());
                        thisRow.selectCheckBox.setChecked(false);
                        thisRow.refreshSelection();
                        return;
                    }
                }
            });
        }
    }

    @SuppressWarnings({"all"})
    @Override
    public <T extends View> T internalFindViewById(int i) {
        // Unchecked cast to the type the caller assigns the result to.
        return (T) findViewById(i);
    }
}
