/*
 * Editor row for one dated entry of a plan, with a date field, an amount field, a product list and
 * copy, select and delete buttons, bound in onViewChanged after onFinishInflate has inflated the
 * layout once. The orderItem table drives the actions: its first row carries year, month and an
 * Amount, and later rows are products. Copy clones that table into the host plan, adds a list row
 * for it and folds its amounts and quantities into the plan's summary and first section. Select
 * opens a product picker seeded with the current products, and delete asks for confirmation first.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import androidx.recyclerview.widget.DiffUtil;

import app.data.Row;
import app.data.Table;
import app.adapter.StatefulListAdapter;
import app.banner.ListDiffCallback;
import app.config.AppConfig;
import app.sale.select.BaseSaleProductSelectFragment;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.DatePickerRangeDialog;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;


public final class PlanItemView3 extends DeliveryItemEditor implements HasViews, OnViewChangedListener {
    public boolean inflated;
    public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public PlanItemView3(Context context) {
        super(context);
        this.inflated = false;
        OnViewChangedNotifier callback = OnViewChangedNotifier.replaceNotifier(this.notifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(callback);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Lookups return null when an id is absent from the layout. The three buttons are kept
        // only as locals because they need nothing but a click listener.
        this.dateText = viewFinder.internalFindViewById(R.id.item_planItem_date_text);
        this.amountEdit = viewFinder.internalFindViewById(R.id.item_planItem_xj_text);
        this.recyclerView = viewFinder.internalFindViewById(R.id.item_planItem_recyclerview);
        View copyButton = viewFinder.internalFindViewById(R.id.item_planItem_copy_btn);
        View selectButton = viewFinder.internalFindViewById(R.id.item_planItem_select_btn);
        View delete = viewFinder.internalFindViewById(R.id.item_planItem_delete_imageview);

        TextView textView = this.dateText;
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    PlanItemView3 editor = PlanItemView3.this;

                    // The picker opens on the date held in calendar and hands the picked values
                    // straight to DeliveryItemEditor.onDateSet.
                    DatePickerRangeDialog datePicker = new DatePickerRangeDialog(editor.mainActivity, 0, (dateSet, y2, m2, d2, y3, m3, d3, y4) ->
                            ((DeliveryItemEditor) editor).onDateSet(dateSet, y2, m2, d2, y3, m3, d3, y4),
                            editor.calendar.get(Calendar.YEAR), editor.calendar.get(Calendar.MONTH), editor.calendar.get(Calendar.DAY_OF_MONTH), false, 1, "选择日期");
                    datePicker.show();
                }
            });
        }
        if (copyButton != null) {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PlanItemView3 item = PlanItemView3.this;
                    // Copy does nothing without a copyListener. It expects that listener to be a
                    // TabSelectListener whose host is the plan view that receives the copy.
                    StatefulListAdapter.StateListener listener = item.copyListener;
                    if (listener != null) {
                        TabSelectListener listener2 = (TabSelectListener) listener;

                        Table order = item.orderItem.clone();

                        order.getRow(0).setInt("year", 0);
                        order.getRow(0).setInt("month", 0);
                        order.name = DateUtils.randomCode();
                        listener2.host.getClxy().sections.addTable(order);
                        // A snapshot of rows is taken before the new row is added, so
                        // ListDiffCallback can compare the old and new lists by id and dispatch
                        // the change to the adapter. The new id is the size before adding: with 3
                        // rows, the new row gets id 3.
                        Table oldList = listener2.host.rows.clone();
                        Row addedRow = listener2.host.rows.newRow();
                        addedRow.setInt("id", listener2.host.rows.rows.size());
                        listener2.host.rows.addRow(addedRow);
                        DiffUtil.calculateDiff(new ListDiffCallback(oldList, listener2.host.rows, "id", "id")).dispatchUpdatesTo(listener2.host.adapter);

                        ReturnPlanView2 planView = listener2.host;

                        Table table = order;
                        BigDecimal dslSum = BigDecimal.ZERO;
                        BigDecimal zslSum = BigDecimal.ZERO;
                        BigDecimal xslSum = BigDecimal.ZERO;
                        BigDecimal cpAmountSum = BigDecimal.ZERO;

                        Row totalRow = planView.getClxy().summary;

                        // Row 0 of the copy adds its Amount to the summary's XjAmount. Every later
                        // row is a product: its quantity and Amount are added to the product row
                        // with the same ProductId in the first section table, which must exist for
                        // the lookup to succeed.
                        for (int i = 0; i < table.rows.size(); i++) {
                            Row cellRow = table.getRow(i);

                            if (i == 0) {
                                BigDecimal priceSum = totalRow.getDecimal(totalRow.table.getFieldIndex("XjAmount"), -1);
                                totalRow.setDecimal("XjAmount", ValueHelper.sumDecimalWithField(cellRow.table,
                                        "Amount", cellRow, -1, priceSum));
                            } else {
                                int fieldIndex = cellRow.table.getFieldIndex("ProductId");

                                Row productRow = planView.getClxy().sections.getTable(0).findRow("ProductId", cellRow.getUuid(fieldIndex).toString());
                                BigDecimal productPriceSum = productRow.getDecimal(productRow.table.getFieldIndex("quantity"), -1);
                                productRow.setDecimal("quantity", ValueHelper.sumDecimalWithField(cellRow.table,
                                        "quantity", cellRow, -1, productPriceSum));
                                // The row's Amount, DSL, ZSL and XSL are also summed here, for the
                                // summary totals written after the loop.
                                BigDecimal cellAmount = cellRow.getDecimal(cellRow.table.getFieldIndex("Amount"), -1);
                                productRow.setDecimal("Amount", ValueHelper.addFieldDecimal(productRow.table, "Amount", productRow, -1, cellAmount));
                                cpAmountSum = cpAmountSum.add(cellAmount);
                                BigDecimal dsl = cellRow.getDecimal(cellRow.table.getFieldIndex("DSL"), -1);
                                BigDecimal zsl = cellRow.getDecimal(cellRow.table.getFieldIndex("ZSL"), -1);
                                BigDecimal xsl = cellRow.getDecimal(cellRow.table.getFieldIndex("XSL"), -1);
                                dslSum = dslSum.add(dsl);
                                zslSum = zslSum.add(zsl);
                                xslSum = xslSum.add(xsl);
                                String bigUnitName = productRow.getString(productRow.table.getFieldIndex("ProductBigUnitName"));
                                String middleUnitName = productRow.getString(productRow.table.getFieldIndex("ZJLDW"));
                                String smallUnitName = productRow.getString(productRow.table.getFieldIndex("ProductSmallUnitName"));
                                BigDecimal convertRate = productRow.getDecimal(productRow.table.getFieldIndex("ProductConvertRate"), -1);
                                BigDecimal middleRate = productRow.getDecimal(productRow.table.getFieldIndex("ZJHSBL"), -1);
                                // quantity is read after the update above, so the split below uses
                                // the product's new total.
                                BigDecimal quantity = productRow.getDecimal(productRow.table.getFieldIndex("quantity"), -1);
                                BigDecimal bigCount = BigDecimal.ZERO;
                                // A middle unit counts only when its rate is positive and its name
                                // is not empty. This also keeps the division by middleRate below
                                // from getting a zero divisor.
                                boolean hasMiddleUnit = middleRate.compareTo(bigCount) > 0 && !middleUnitName.equals("");
                                BigDecimal middleCount;
                                // Split the total quantity into big, middle and small units
                                if (bigUnitName.equals(smallUnitName)) {
                                    // When the big and small unit names match, there is no
                                    // separate big unit. A middle unit takes whole multiples of
                                    // middleRate and the rest stays small, so 13 with rate 6 gives
                                    // 0, 2 and 1. Without a middle unit, everything stays small.
                                    if (hasMiddleUnit) {
                                        BigDecimal[] divideAndRemainder = quantity.divideAndRemainder(middleRate);
                                        middleCount = divideAndRemainder[0];
                                        quantity = divideAndRemainder[1];
                                    } else {
                                        middleCount = bigCount;
                                    }
                                } else if (hasMiddleUnit) {
                                    // Three-level split, for example quantity 59 with convertRate
                                    // 24 and middleRate 6: 59 = 2*24 + 11, then 11 = 1*6 + 5,
                                    // giving DSL 2, ZSL 1 and XSL 5. convertRate must be non-zero
                                    // here, because divideAndRemainder throws ArithmeticException
                                    // for a zero divisor.
                                    BigDecimal[] divideAndRemainder = quantity.divideAndRemainder(convertRate);
                                    bigCount = divideAndRemainder[0];
                                    BigDecimal[] divideAndRemainder2 = divideAndRemainder[1].divideAndRemainder(middleRate);
                                    middleCount = divideAndRemainder2[0];
                                    quantity = divideAndRemainder2[1];
                                } else {
                                    // Two-level split with no middle unit, so 53 with convertRate
                                    // 24 gives DSL 2, ZSL 0 and XSL 5. bigCount still holds zero
                                    // at this point, which is why it is copied to middleCount
                                    // before being replaced.
                                    BigDecimal[] divideAndRemainder3 = quantity.divideAndRemainder(convertRate);
                                    BigDecimal wholeBig = divideAndRemainder3[0];
                                    quantity = divideAndRemainder3[1];
                                    middleCount = bigCount;
                                    bigCount = wholeBig;
                                }

                                // The product row's three counts are overwritten with the split,
                                // while the summary receives the copied rows' own DSL, ZSL and XSL
                                // sums below.
                                productRow.setDecimal("DSL", bigCount);
                                productRow.setDecimal("ZSL", middleCount);
                                productRow.setDecimal("XSL", quantity);
                            }
                        }
                        totalRow.setDecimal("DSL", ValueHelper.addFieldDecimal(totalRow.table, "DSL", totalRow, -1, dslSum));
                        totalRow.setDecimal("ZSL", ValueHelper.addFieldDecimal(totalRow.table, "ZSL", totalRow, -1, zslSum));
                        totalRow.setDecimal("XSL", ValueHelper.addFieldDecimal(totalRow.table, "XSL", totalRow, -1, xslSum));
                        totalRow.setDecimal("CpAmount", ValueHelper.addFieldDecimal(totalRow.table, "CpAmount", totalRow, -1, cpAmountSum));

                        int XjAmount = totalRow.table.getFieldIndex("XjAmount");
                        BigDecimal xjAmount = totalRow.getDecimal(XjAmount, -1);

                        // HjAmount is rebuilt from the updated CpAmount and the XjAmount read just
                        // above, so it must come after both have been set.
                        totalRow.setDecimal("HjAmount", ValueHelper.sumDecimalWithField(totalRow.table,
                                "CpAmount", totalRow, -1, xjAmount));

                        int FHCS = totalRow.table.getFieldIndex("FHCS");
                        // FHCS goes up by one, rounded to a whole number, and is written straight
                        // into the values array as a plain string, so 2 becomes 3.
                        String str = totalRow.getDecimal(FHCS, -1).add(BigDecimal.ONE).setScale(0, RoundingMode.HALF_UP).toPlainString();
                        totalRow.values[FHCS] = str;
                        // Adapter position 0 is redrawn after the summary totals change, and the
                        // toast tells the user to scroll up to see the copy.
                        planView.adapter.notifyItemChanged(0);
                        UiHelper.showToast("复制成功,向上滑动查看");
                    }
                }
            });
        }
        if (selectButton != null) {
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlanItemView3 editor = PlanItemView3.this;

                    // The picker gets the current customer id, this entry's table and a cart keyed
                    // by ProductId string. The cart is built from row 1 onward; row 0 is skipped
                    // because it carries the entry's date fields rather than a product.
                    BaseSaleProductSelectFragment newInstance = BaseSaleProductSelectFragment.newInstance();
                    newInstance.sessionId = AppConfig.getCustomerId();
                    newInstance.selectedBean = editor.orderItem;
                    for (int i = 1; i < editor.orderItem.rows.size(); i++) {
                        Row row = editor.orderItem.getRow(i);
                        newInstance.cartItems.put(row.getUuid(row.table.getFieldIndex("ProductId")).toString(), row);
                    }
                    newInstance.anchorView = editor;
                    editor.mainActivity.showFragment(newInstance, false);
                }
            });
        }
        if (delete != null) {
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    PlanItemView3 editor = PlanItemView3.this;

                    ConfirmDialog delDialog = new ConfirmDialog(editor.mainActivity);
                    delDialog.confirmText = "删除";
                    delDialog.cancelText = "再想想";
                    delDialog.title = "询问?";
                    // The question names the entry by its displayed date text. deleteItem runs
                    // only from the dialog's confirm callback and receives that callback's
                    // argument.
                    delDialog.message = String.format("您确定要删除【%s】?", editor.dateText.getText().toString());
                    delDialog.onConfirm = userConfirm -> editor.deleteItem(userConfirm);
                    delDialog.show();
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding run once; later calls only reach the parent's onFinishInflate.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_operation_plan_item, this);
            this.notifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
