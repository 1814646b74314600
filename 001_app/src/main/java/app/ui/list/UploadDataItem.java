/*
 * Binds one product line of an upload record to a list cell: name, spec, production date,
 * quantities in up to three units, per-unit prices, amount and a fixed remark label. The price in
 * DJ is taken as the price per small unit XDW. It is multiplied by ZLHSBL to get the price per DDW
 * unit and by zjhsbl to get the price per ZDW unit. The aux quantity and aux price views are
 * hidden whenever ZDW is empty. bind reuses the recycled view or builds a LoadInformationView and
 * calls onFinishInflate on it.
 */
package app.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UploadDataItem extends LinearLayout{
    public TextView productNameText;                       // 品名
    public TextView specText;                              // 对应为规格型号
    public TextView dateText;                              // 对应为生产日期
    public TextView quantityText;
    public TextView auxQuantityText;
    public TextView remainQuantityText;
    public TextView baseAmountText;
    public TextView auxAmountText;
    public TextView unitAmountText;
    public TextView amountText;
    public TextView remarkText;

    public UploadDataItem(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public static UploadDataItem bind(Context context, View convertView, Row object) {
        UploadDataItem itemView;

        if (convertView == null) {
            itemView = new LoadInformationView(context, null, R.attr.list_item_upload_data);
            itemView.onFinishInflate(); // 手动调用onFinishInflate初始化控件。
        } else {
            // The cast throws ClassCastException if the recycled view is not an UploadDataItem.
            itemView = (UploadDataItem) convertView;
        }

        Row row = object;
        if (row != null) {
            ValueHelper.setViewFromField(row.table, "CPMC", row, itemView.productNameText);
            ValueHelper.setViewFromField(row.table, "GGXH", row, itemView.specText);
            // substring(2) drops the first two characters of the formatted date, so formatDate
            // must return at least two characters.
            itemView.dateText.setText(DateUtils.formatDate(row.getDate(row.table.getFieldIndex("SCRQ"))).substring(2));
            final int masterRatio, assistantRatio;
            final BigDecimal price;
            price = row.getDecimal(row.table.getFieldIndex("DJ"), -1);

            masterRatio = row.getInt(row.table.getFieldIndex("ZLHSBL"));
            assistantRatio = row.getInt(row.table.getFieldIndex("zjhsbl"));

            final String ddw, zdw, xdw;

            ddw = row.getString(row.table.getFieldIndex("DDW"));
            xdw = row.getString(row.table.getFieldIndex("XDW"));
            zdw = row.getString(row.table.getFieldIndex("ZDW"));

            // 控制辅单位文本和辅金额文本控件的显隐
            if (TextUtils.isEmpty(zdw)) {
                itemView.auxQuantityText.setVisibility(View.GONE);// 辅单位隐藏。
                itemView.auxAmountText.setVisibility(View.GONE);  // 辅金额隐藏
            } else {
                itemView.auxQuantityText.setVisibility(View.VISIBLE);// 辅单位显示
                itemView.auxAmountText.setVisibility(View.VISIBLE);  // 辅金额显示
            }

            final BigDecimal case_quantity = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
            final BigDecimal piece_quantity = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
            final BigDecimal product_quantity = row.getDecimal(row.table.getFieldIndex("xsl"), -1);

            // A zero quantity shows as empty text; any other value is scaled by
            // appendScaledStripped and followed by its unit (DDW, ZDW or XDW).
            itemView.quantityText.setText(case_quantity.compareTo(BigDecimal.ZERO) == 0 ? ""
                    : ValueHelper.appendScaledStripped(case_quantity, 2, 4, new StringBuilder(), ddw));

            itemView.auxQuantityText.setText(piece_quantity.compareTo(BigDecimal.ZERO) == 0 ? ""
                    : ValueHelper.appendScaledStripped(piece_quantity, 2, 4, new StringBuilder(), zdw));

            itemView.remainQuantityText.setText(product_quantity.compareTo(BigDecimal.ZERO) == 0 ? ""
                    : ValueHelper.appendScaledStripped(product_quantity, 2, 4, new StringBuilder(), xdw));

            // 换算比例为1且大小单位相同时只显示一个单价
            if (masterRatio == 1 && ddw.equals(xdw)) {
                TextView xje = itemView.baseAmountText;
                StringBuilder builder = new StringBuilder();
                ValueHelper.appendRounded(price, 2, RoundingMode.HALF_UP, builder, "/");
                ValueHelper.appendAndSetText(builder, ddw, xje);

                // 辅金额、单位金额置为空
                itemView.auxAmountText.setText("");
                itemView.unitAmountText.setText("");
            } else {
                TextView xje = itemView.baseAmountText;
                StringBuilder builder = new StringBuilder();
                // The big-unit price is the small-unit price times ZLHSBL: price 2.5 with ratio 12
                // gives 30.00 per DDW.
                ValueHelper.appendRounded(price.multiply(BigDecimal.valueOf(masterRatio)), 2, RoundingMode.HALF_UP, builder, "/");
                ValueHelper.appendAndSetText(builder, ddw, xje);

                TextView djje = itemView.unitAmountText;
                StringBuilder builder1 = new StringBuilder();
                ValueHelper.appendRounded(price, 2, RoundingMode.HALF_UP, builder1, "/");
                // The small-unit price is the raw DJ rounded to 2 places, followed by "/" and XDW.
                djje.setText(builder1.append(xdw).toString());

                // The aux price is DJ times zjhsbl; it is only written when ZDW is present, and
                // otherwise the hidden view keeps whatever text it had.
                if (!zdw.isEmpty()) {
                    TextView zje = itemView.auxAmountText;
                    StringBuilder builder2 = new StringBuilder();
                    ValueHelper.appendRounded(price.multiply(BigDecimal.valueOf(assistantRatio)), 2, RoundingMode.HALF_UP, builder2, "/");
                    ValueHelper.appendAndSetText(builder2, zdw, zje);
                }
            }

            ValueHelper.setViewFromField(row.table, "JE", row, itemView.amountText);
            // The remark view always gets the fixed label; no row field is read for it.
            itemView.remarkText.setText("备注");
        }
        return itemView;
    }
}
