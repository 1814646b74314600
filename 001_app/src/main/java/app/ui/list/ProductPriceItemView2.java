/*
 * Fills a product price row from a Row: name, model, a shortened production date, up to three unit
 * quantities, prices per big, mid and small unit, the amount and a fixed remark label. bind
 * recycles convertView or creates a LoadInformationHeadView and inflates it by calling
 * onFinishInflate directly. Unit prices come from DJ, the small-unit price, multiplied by the big
 * and mid conversion ratios ZLHSBL and zjhsbl. The mid-unit columns are hidden when the row has no
 * mid unit name.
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

public class ProductPriceItemView2 extends LinearLayout {
    public TextView productNameText;        // 产品名称
    public TextView specText;        // 规格型号
    public TextView dateText;        // 日期
    public TextView bigQuantityText;     // 大单位数量
    public TextView midQuantityText;     // 中单位数量
    public TextView smallQuantityText;     // 小单位数量
    public TextView bigPriceText;     // 大单位单价
    public TextView midPriceText;     // 中单位单价
    public TextView smallPriceText;     // 小单位单价
    public TextView amountText;      //金额
    public TextView remarkText;      //备注

    public ProductPriceItemView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Reuses convertView when given, otherwise creates and inflates a new item view
    public static ProductPriceItemView2 bind(Context context, View convertView, Row item) {
        ProductPriceItemView2 itemView;
        if (convertView == null) {
            // Inflated by hand because the view is built in code rather than from XML; the fields
            // below are null until this runs.
            itemView = new LoadInformationHeadView(context, null, R.attr.list_item_upload_data);
            itemView.onFinishInflate();
        } else {
            itemView = (ProductPriceItemView2) convertView;
        }
        if (item != null) {
            TextView  productNameText = itemView.productNameText;
            ValueHelper.setViewFromField(item.table, "CPMC", item, productNameText);
            TextView  specText = itemView.specText;
            ValueHelper.setViewFromField(item.table, "GGXH", item, specText);
            String date = DateUtils.formatDate(item.getDate(item.table.getFieldIndex("SCRQ")));
            // Drops the first two characters of the formatted date, such as the century digits of
            // a four-digit year; this assumes formatDate returns at least two characters.
            date = date.substring(2);
            itemView.dateText.setText(date);

            int unitType = item.getInt(item.table.getFieldIndex("ZLHSBL"));
            int midUnitType = item.getInt(item.table.getFieldIndex("zjhsbl"));
            BigDecimal price = item.getDecimal(item.table.getFieldIndex("DJ"),-1);
            String bigUnitName = item.getString(item.table.getFieldIndex("DDW"));
            String smallUnitName = item.getString(item.table.getFieldIndex("XDW"));
            String midUnitName = item.getString(item.table.getFieldIndex("ZDW"));
            // TextUtils.isEmpty treats null and empty alike. Both mid columns hide when the row
            // has no mid unit name and are made visible again otherwise, because views are reused.
            if (TextUtils.isEmpty(midUnitName)) {
                itemView.midQuantityText.setVisibility(GONE);
                itemView.midPriceText.setVisibility(GONE);
            } else {
                itemView.midQuantityText.setVisibility(VISIBLE);
                itemView.midPriceText.setVisibility(VISIBLE);
            }
            BigDecimal bigQuantity = item.getDecimal(item.table.getFieldIndex("dsl"),-1);
            BigDecimal midQuantity = item.getDecimal(item.table.getFieldIndex("zsl"),-1);
            BigDecimal smallQuantity = item.getDecimal(item.table.getFieldIndex("xsl"),-1);
            // A zero quantity shows as blank text rather than 0; otherwise the number is scaled
            // and stripped by appendScaledStripped and followed by the unit name.
            itemView.bigQuantityText.setText(bigQuantity.compareTo(BigDecimal.ZERO) == 0 ? "" : ValueHelper.appendScaledStripped(bigQuantity, 2, 4,  new StringBuilder(), bigUnitName));
            itemView.midQuantityText.setText(midQuantity.compareTo(BigDecimal.ZERO) == 0 ? "" : ValueHelper.appendScaledStripped(midQuantity, 2, 4,  new StringBuilder(), midUnitName));
            itemView.smallQuantityText.setText(smallQuantity.compareTo(BigDecimal.ZERO) == 0 ? "" : ValueHelper.appendScaledStripped(smallQuantity, 2, 4,  new StringBuilder(), smallUnitName));
            // A ratio of 1 with identical big and small unit names means a single effective unit,
            // so only the big price is shown and the mid and small prices are cleared.
            if (unitType == 1 && bigUnitName.equals(smallUnitName)) {
                StringBuilder bigPriceBuilder = new StringBuilder();
                ValueHelper.appendRounded(price, 2, RoundingMode.HALF_UP, bigPriceBuilder, "/");
                ValueHelper.appendAndShow(bigPriceBuilder, bigUnitName, itemView.bigPriceText);
                itemView.midPriceText.setText("");
                itemView.smallPriceText.setText("");
            } else {
                StringBuilder bigPriceBuilder = new StringBuilder();
                // The big price is DJ times ZLHSBL, rounded half-up to two places. For example, DJ
                // 1.5 with ZLHSBL 24 gives 36.00, then "/" and the big unit name.
                ValueHelper.appendRounded(price.multiply(BigDecimal.valueOf(unitType)), 2, RoundingMode.HALF_UP, bigPriceBuilder, "/");
                ValueHelper.appendAndShow(bigPriceBuilder, bigUnitName, itemView.bigPriceText);
                StringBuilder smallPriceBuilder = new StringBuilder();
                ValueHelper.appendRounded(price, 2, RoundingMode.HALF_UP, smallPriceBuilder, "/");
                itemView.smallPriceText.setText(smallPriceBuilder.append(smallUnitName).toString());
                // The mid price is left untouched when there is no mid unit name; its view was
                // already hidden above.
                if(!midUnitName.isEmpty()) {
                    StringBuilder midPriceBuilder = new StringBuilder();
                    ValueHelper.appendRounded(price.multiply(BigDecimal.valueOf(midUnitType)), 2, RoundingMode.HALF_UP, midPriceBuilder, "/");
                    ValueHelper.appendAndShow(midPriceBuilder, midUnitName, itemView.midPriceText);
                }
            }

            TextView  amountText = itemView.amountText;
            ValueHelper.setViewFromField(item.table, "JE", item, amountText);
            itemView.remarkText.setText("备注");
        }
        return itemView;
    }
}
