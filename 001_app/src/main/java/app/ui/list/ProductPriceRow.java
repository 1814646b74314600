/*
 * Binds one price entry Row into a reusable list row showing a name, a big-unit price, a
 * small-unit price and an optional count. bind clears every field first, adds the entry's date to
 * the name, decides from the formatted prices whether the big price is worth showing, and colours
 * the row orange when its final name equals the printer name configured for mode. formatPrice
 * normalises 'amount/unit' strings so the two prices can be compared.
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
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.config.AppConfig;

import java.util.Date;

public class ProductPriceRow extends LinearLayout {
    public TextView nameView;
    public TextView bigPriceView;
    public TextView smallPriceView;
    public TextView countView;

    public ProductPriceRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static ProductPriceRow bind(Context context, View view, Row row,
                                          int mode) {
        ProductPriceRow item;
        if (view == null) {
            item = new PriceLevelItemView(context,null,R.attr.list_item_upload_data);
            item.onFinishInflate();

        } else {
            item = (ProductPriceRow) view;
        }
        // A recycled view keeps the previous row's text and visibility, so everything is reset
        // before the new row is written.
        item.nameView.setText("");
        item.bigPriceView.setText("");
        item.bigPriceView.setVisibility(View.VISIBLE);
        item.smallPriceView.setText("");
        item.countView.setText("");
        item.countView.setVisibility(View.GONE);

        String name = row.getString(row.table.getFieldIndex("priceName"));
        String bigPrice = item.formatPrice(row.getString(row.table.getFieldIndex("bigPrice")));
        String smallPrice = item.formatPrice(row.getString(row.table.getFieldIndex("smallPrice")));


        String pName = AppConfig.getPrinterName(mode);

        if (!ValueHelper.fieldEquals(row.table,"rq",row,"")) {
            Date d = row.getDate(row.table.getFieldIndex("rq"));
            Date date = DateUtils.now();
            // whole days between the price date and now
            int dayDiffForDate = (int) ((date.getTime() - d.getTime()) / (1000 * 60 * 60 * 24));
            if (dayDiffForDate == 0) {
                name = ValueHelper.newBuilderPair(name,"\n(")
                        .append(DateUtils.format2(d, "MM-dd")).append("，").append("今天)").toString();
            } else {
                name = ValueHelper.newBuilderPair(name,"\n(")
                        .append(DateUtils.format2(d, "MM-dd")).append("，").append(dayDiffForDate).append("天前")
                        .append(")").toString();
            }
        }

        item.nameView.setText(name);

        // The raw bigPrice field is shown first, then the block below overrides it with the
        // formatted value; the big price stays hidden when it formats to '--' or to the same text
        // as the formatted small price.
        if (ValueHelper.fieldEquals(row.table,"bigPrice",row,"--")) {
            item.bigPriceView.setVisibility(View.GONE);
        } else {
            ValueHelper.setViewFromField(row.table,"bigPrice",row,item.bigPriceView);
        }

        if (bigPrice.equals("--") || bigPrice.equals(smallPrice)) {
            item.bigPriceView.setVisibility(View.GONE);
        } else {
            item.bigPriceView.setText(bigPrice);
        }

        ValueHelper.setViewFromField(row.table,"smallPrice",row,item.smallPriceView);


        // The sl quantity is shown only for names containing '最近' or '退货', and only when bigPrice
        // is not '--'.
        if (name.indexOf("最近") >= 0 || name.indexOf("退货") >= 0) {
            if (ValueHelper.fieldEquals(row.table,"bigPrice",row,"--")) {
                item.countView.setVisibility(View.GONE);
                item.countView.setText("");
            } else {
                item.countView.setVisibility(View.VISIBLE);
                ValueHelper.setViewFromField(row.table,"sl",row,item.countView);
            }
        }

        if (name.equals(pName)) {
            ValueHelper.setTextColorRes(context,R.color.text_orangeList_background,item.nameView);
            ValueHelper.setTextColorRes(context,R.color.text_orangeList_background,item.bigPriceView);
            ValueHelper.setTextColorRes(context,R.color.text_orangeList_background,item.smallPriceView);
        }
        return item;
    }

    // formats the amount before '/' and keeps the unit part after it
    public final String formatPrice(String price) {
        // Empty text, text containing '--' or text without '/' all yield '--'; otherwise the part
        // before the first '/' is converted and formatted with '0' as fallback, and everything
        // from that '/' on is appended unchanged, so '12.5/box' keeps its '/box' suffix.
        if (TextUtils.isEmpty(price) || price.contains("--") || !price.contains("/")) return "--";
        return UiHelper.formatDecimalOr(ConvertUtils.toBigDecimalOrZero((Object) price.substring(0, price.indexOf("/"))), "0") + price.substring(price.indexOf("/"));
    }
}
