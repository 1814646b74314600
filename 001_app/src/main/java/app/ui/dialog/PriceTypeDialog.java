/*
 * Dialog fragment that walks through result-set rows one at a time and lets the user pick a type
 * from a list for each row. A row qualifies when its current price differs from its system price,
 * its jgjb is 7 and its bjlx is unset. loadItems fills items and must run before the dialog is
 * shown, and showForSelection stores the finish listener and shows the dialog. index marks the
 * current row: updateView renders it, and nextItem advances and fires onFinish once every row is
 * done. The wrapper subclass supplies the type table, the adapter and the view bindings.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.SelectableItemAdapter;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 对话框：逐个为产品明细选择变价类型。
 */
@SuppressLint("SetTextI18n")
public class PriceTypeDialog extends DialogFragment {

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Table of selectable types, one row per list entry. Its ID column is matched against each
     * item's bjlx, and list positions index straight into its rows.
     */
    public Table currentGroup;

    public TextView titleView;
    public TextView productNameView;
    public TextView currentPriceView;
    public TextView systemPriceView;
    public ListView typeList;
    public SelectableItemAdapter adapter;
    /**
     * Rows are held by reference, so writing bjlx into one changes the row inside the loaded
     * result set too.
     */
    public List<Row> items = new ArrayList<>();
    /**
     * Position in items of the row on screen. It starts at 0, so the first row shows without a
     * nextItem call.
     */
    public int index = 0;

    public OnFinishListener listener;

    /**
     * Builds price text for the row at index. When the conversion rate is not 1, the big-unit
     * price (price times rate, two decimals, half-up) and the big unit name come first, followed
     * by the small-unit price and unit. For example, 2.5 at rate 12 gives 30.00 for the big unit,
     * then 2.50 for the small unit.
     */
    public final String formatPrice(BigDecimal price) {
        Row calc = items.get(index);
        int convertRate = calc.getInt(calc.table.getFieldIndex("productconvertrate"));
        String bigUnitText;
        // A rate of 1 means there is no separate big unit, so only the small-unit part is
        // produced.
        if (convertRate != 1) {
            String price1 = price.multiply(BigDecimal.valueOf((long) convertRate)).setScale(2,
                    BigDecimal.ROUND_HALF_UP).toPlainString();
            StringBuilder builder = new StringBuilder().append(price1).append("/");
            bigUnitText = ValueHelper.appendFieldSuffix(calc.table, "productbigunitname", calc, builder, "  ");
        } else {
            bigUnitText = "";
        }
        StringBuilder builder = ValueHelper.newBuilder(bigUnitText);
        ValueHelper.appendScaled(price, 2, BigDecimal.ROUND_HALF_UP, builder, "/");
        return ValueHelper.appendFieldToString(calc.table, "productsmallunitname", calc, builder);
    }

    /**
     * Refreshes the counter title, product name and model, and both prices for the row at index.
     * The counter shows the 1-based position over the total, such as (2/5) for index 1 of five
     * rows.
     */
    public final void updateView() {
        titleView.setText(ValueHelper.newBuilder("(")
                .append(index + 1).append("/").append(items.size()).append(")")
                .append("\u9009\u62e9\u4ea7\u54c1\u53d8\u4ef7\u7c7b\u578b")
                .toString());
        Row calc = items.get(index);
        TextView txView = productNameView;
        StringBuilder sb = new StringBuilder();
        ValueHelper.appendField(calc.table, "productname", calc, sb, "  ");
        ValueHelper.appendFieldAndShow(calc.table, "productmodel", calc, sb, txView);
        // Both prices go through formatPrice, so they share the current row's unit conversion.
        BigDecimal price = calc.getDecimal(calc.table.getFieldIndex("price"), -1);
        String priceFormatted = formatPrice(price);
        currentPriceView.setText(priceFormatted);
        BigDecimal xtdj = calc.getDecimal(calc.table.getFieldIndex("xtdj"), -1);
        String xtdjFormatted = formatPrice(xtdj);
        systemPriceView.setText(xtdjFormatted);
    }

    /**
     * Advances to the next row, or notifies and closes once past the last row. Otherwise it
     * renders the new row and moves the list highlight to the type already held in its bjlx.
     */
    public void nextItem() {
        ++index;
        // 全部处理完毕时通知并关闭
        if (index >= items.size() && listener != null) {
            listener.onFinish();
            dismiss();
            return;
        }
        updateView();
        // 在类型列表中选中当前明细已有的变价类型
        Row calc = items.get(index);
        UUID bjlx = calc.getUuid(calc.table.getFieldIndex("bjlx"));
        // This local position in currentGroup is separate from the field index and stays -1 when
        // no type ID matches.
        int index = -1;
        for (int i = 0; i < currentGroup.rows.size(); i++) {
            Row row = currentGroup.getRow(i);
            UUID rowValue = row.getUuid(row.table.getFieldIndex("ID"));
            if (rowValue.equals(bjlx)) {
                index = i;
                break;
            }
        }
        // A value of -1 leaves no entry highlighted.
        adapter.selectedPosition = index;
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 收集需要选择变价类型的明细行，有则返回 true。
     */
    public boolean loadItems(ResultSet data) {
        // Clearing first makes a repeated call rebuild the list instead of adding duplicates.
        items.clear();
        for (Table groups : data.tables) {
            for (Row row : groups.rows) {
                // Both prices are rounded to four decimals before comparing, so 1.23449 and 1.2345
                // count as equal, and compareTo ignores any leftover difference in scale.
                BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1).setScale(4, BigDecimal.ROUND_HALF_UP);
                BigDecimal xtdj = row.getDecimal(row.table.getFieldIndex("xtdj"), -1).setScale(4, BigDecimal.ROUND_HALF_UP);
                // 只收集系统价格和当前价格不同的
                if (xtdj.compareTo(price) == 0)
                    continue;
                // A row is kept only when all three checks pass: prices differ, jgjb equals 7, and
                // no type has been chosen yet.
                if (row.getInt(row.table.getFieldIndex("jgjb")) != 7)
                    continue;
                // 只处理没有选择变价类型的
                UUID bjlx = row.getUuid(row.table.getFieldIndex("bjlx"));
                if (!bjlx.equals(GuidHelper.emptyGuid()))
                    continue;
                // 收集需重新计算价格的对象
                items.add(row);
            }
        }
        // Returns false when no row qualifies.
        return items.size() > 0;
    }

    /**
     * 创建并返回对话框对象
     */
    public static PriceTypeDialog newInstance() {
        // Only the wrapper subclass inflates a layout and binds the views, so the plain class
        // would leave every view field unset.
        PriceTypeDialog dialog = new PriceTypeDialogWrapper();
        return dialog;
    }

    /**
     * 显示已创建的对话框，并可获取交互结果信息
     */
    public void showForSelection(FragmentManager manager, OnFinishListener listener) {
        // The listener is stored before showing because the wrapper's binding may call onFinish
        // straight away when no types exist.
        this.listener = listener;
        super.show(manager, null);
    }
}
