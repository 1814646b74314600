/*
 * Shows one batch in an amount-splitting list and checks the amount typed for it. bind fills the
 * labels from the row and stores the batch cap, the shipment limit, the row and the listener.
 * confirmAmount checks the input against the batch cap and the sum over all rows. It then either
 * saves the value and refreshes the owner's allocated and unallocated totals, or warns and
 * restores the last accepted value.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.ViewCallbackHolder;
import app.data.Row;
import app.data.Table;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class SplitAmountItemView extends LinearLayout {

    // 控件
    public TextView dateText;
    public EditText amountInput;
    public TextView allocatedText;
    public TextView usedText;
    public TextView remainText;

    // 数据
    public Context context;
    /**
     * Must be a ViewCallbackHolder by the time confirmAmount accepts a value, since it is cast to
     * that type there.
     */
    public OnAmountChangedListener listener;
    public BigDecimal maxAmount; // 上限
    public BigDecimal selectedAmount; // 已选中的金额(仅此项)
    public BigDecimal limitAmount; // 发货金额
    public Row item;
    public Thread worker;

    public interface OnAmountChangedListener{
    }

    public static SplitAmountItemView bind(Context context, View view, Row itemView, BigDecimal amount, OnAmountChangedListener listener1){
        SplitAmountItemView itemView1;
        if (view == null){
            itemView1 = new PaymentRowView(context, null, R.attr.list_item_promotion);
            itemView1.onFinishInflate();
            // Select-all-on-focus is set only when the view is created, so recycled views keep it
            // without adding it again.
            UiUtils.selectAllOnFocus(itemView1.amountInput);
        } else {
            itemView1 = (SplitAmountItemView)view;
        }
        if (itemView != null){
            itemView1.maxAmount = itemView.getDecimal(itemView.table.getFieldIndex("syje"),-1);
            String text0 = itemView.getString(itemView.table.getFieldIndex("djbh")).trim();
            String text = DateUtils.format2(itemView.getDate(itemView.table.getFieldIndex("czrq")),"yyyy-MM-dd");
            // A non-empty djbh value is placed before the date with a carriage return between
            // them; otherwise only the date is shown.
            if(text0.length()>0){
                text = ValueHelper.concatThree(text0,"\r",text);
            }
            itemView1.dateText.setText(text);
            itemView1.allocatedText.setText(ValueHelper.formatScaledPlain(itemView,itemView.table.getFieldIndex("syje"), -1, 2, BigDecimal.ROUND_HALF_UP));
            itemView1.usedText.setText(ValueHelper.formatScaledPlain(itemView,itemView.table.getFieldIndex("je"), -1, 2,BigDecimal.ROUND_HALF_UP));
            itemView1.selectedAmount = itemView.getDecimal(itemView.table.getFieldIndex("fpje"),-1);
            ValueHelper.setEditFromField(itemView.table,"fpje", itemView,itemView1.amountInput);
            ValueHelper.setViewFromField(itemView.table,"bz",itemView,itemView1.remainText);
            itemView1.item = itemView;
        }
        // These three are set even when the row is null, so a recycled view always takes the
        // current limit and listener.
        itemView1.context = context;
        itemView1.limitAmount = amount;
        itemView1.listener = listener1;
        return itemView1;
    }

    public void confirmAmount(){
        BigDecimal sumAmount;
        String text = amountInput.getText().toString().trim();
        // Input is trimmed and parsed with zero passed as the default.
        BigDecimal amountInput1 = ConvertUtils.toBigDecimal(text, BigDecimal.ZERO);
        ConfirmDialog.ConfirmDialogBuilder dialogBuilder;
        if(amountInput1.compareTo(maxAmount)>0){ // 与上限值比较, 警告, 恢复为已保存过的值
            dialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(context);
            dialogBuilder.title = "警告";
            dialogBuilder.positiveText = "确定";
            dialogBuilder.message ="输入的使用品牌余额超过了当前批次余额。";
            dialogBuilder.listener = new ConfirmDialog.ConfirmListener(){
                @Override
                public void onConfirm(boolean confirm) {
                    amountInput.requestFocus();
                }
            };
            dialogBuilder.show();
        } else {
            // Example: rows with fpje 10, 20 (this row) and 5 sum to 35. Removing this row's 20
            // gives 15, and an input of 30 makes 45, which is accepted when limitAmount is 50 or
            // more.
            sumAmount = item.table.sumField("fpje", 2);
            // 使用带修改的值, 而非已有值(原值)
            BigDecimal sabstractAmount = ValueHelper.subtractFieldDecimal(item.table,"fpje",item,-1,sumAmount);
            BigDecimal sumAmount2 = sabstractAmount.add(amountInput1);
            // 全部行的总和 应小于或等于 配置的 发货金额
            if (sumAmount2.setScale(2,RoundingMode.HALF_UP).compareTo(limitAmount)<=0){
                selectedAmount = amountInput1;
                // 修改内存
                item.values[item.table.getFieldIndex("fpje")] = amountInput1.toPlainString();
                // 修改界面
                ViewCallbackHolder host2 = (ViewCallbackHolder)listener;
                Table splitTable = host2.owner.dataTable;
                int position2 = splitTable.getFieldIndex("fpje");
                // Totals are recomputed over the owner's dataTable and rounded to two places. For
                // example, price 100 and a total of 45 leave 55 unallocated, while a total of 120
                // shows 0 unallocated.
                sumAmount = splitTable.sumField("fpje",-1).setScale(2,BigDecimal.ROUND_HALF_UP);
                BigDecimal hj1 = host2.owner.price.subtract(sumAmount); // 未分配金额 = 合计 - 单行 金额总计
                host2.owner.unitText.setText(ValueHelper.newBuilder("已分配：").append(sumAmount.toPlainString()).toString());
                if (hj1.compareTo(BigDecimal.ZERO)<0){
                    hj1 = BigDecimal.ZERO;
                }
                host2.owner.hintText.setText(ValueHelper.newBuilder("未分配：").append(hj1.toPlainString()).toString());
                // Returning here keeps the typed text; only the rejected paths fall through to the
                // reset below.
                return;
            } else {
                ConfirmDialog.ConfirmDialogBuilder dialogBuilder2 = new ConfirmDialog.ConfirmDialogBuilder(context);
                dialogBuilder2.title = "警告";
                dialogBuilder2.positiveText = "确定";
                dialogBuilder2.message ="输入的使用品牌余额超过发货金额。";
                dialogBuilder2.listener = new ConfirmDialog.ConfirmListener(){

                    @Override
                    public void onConfirm(boolean confirm) {
                        amountInput.requestFocus();
                    }
                };
                dialogBuilder2.show();
            }
        }
        // After either warning the input is reset to the last accepted amount, rounded to two
        // places half-up, and selected for retyping.
        BigDecimal amount4input = selectedAmount;
        ValueHelper.setEditRounded(amount4input,2, RoundingMode.HALF_UP, amountInput);
        amountInput.selectAll();
    }

    public SplitAmountItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starting every amount at zero lets confirmAmount compare against them before bind has
        // set real values.
        BigDecimal zero = BigDecimal.ZERO;
        maxAmount = zero;
        selectedAmount = zero;
        limitAmount = zero;
        item = null;
        worker = null;
    }
}
