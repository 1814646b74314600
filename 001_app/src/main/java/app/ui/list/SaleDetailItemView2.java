/*
 * Fills a sales detail list row from a Row through the static bind, reusing a recycled view or
 * creating an SfkDetailRow. It shows the product name, with an inline image when the row has a
 * non-empty FHJHID, and the account category, marked with -红冲 when HCDID is non-empty. It also
 * shows the cash, discount, card and receivable amounts, an optional remark and a selection
 * background.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.RoundingMode;

public class SaleDetailItemView2 extends LinearLayout {
    public Context context;
    public TextView productNameText;
    public TextView productNameHtmlText;
    public TextView categoryText;
    public TextView remarkText;
    public TextView cashText;
    public TextView payLabel;
    public TextView discountText;
    public TextView cardAmountText;
    public TextView receivableText;

    public SaleDetailItemView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static SaleDetailItemView2 bind(Context context, View convertView, Row row, boolean isSelected, int position) {
        SaleDetailItemView2 view;
        // A new SfkDetailRow is built in code, so onFinishInflate is called by hand to inflate and
        // bind its children; a recycled convertView is cast back and reused as is.
        if (convertView == null) {
            SfkDetailRow newView = new SfkDetailRow(context, null, R.attr.list_item_select_product_nomax);
            view = newView;
            newView.onFinishInflate();
        } else {
            view = (SaleDetailItemView2) convertView;
        }
        view.context = context;
        if (row != null) {
            ValueHelper.setTextSum(position, 1, view.productNameText);
            String productName = row.getString(row.table.getFieldIndex("PPMC"));
            // The name is lowered before the containsKey lookup; the check keeps tables without
            // FHJHID from reaching getUuid for that field.
            if ((row.table.fieldMap.containsKey("FHJHID".toLowerCase())) && (!row.getUuid(row.table.getFieldIndex("FHJHID")).equals(GuidHelper.emptyGuid()))) {
                productName = ValueHelper.concatStrings(productName, " <img src='2131231073'> ");
            }
            // resolves the drawable resource id written in the img tag
            Html.ImageGetter imageGetter = (String source) -> {
                // Html passes the img src here; it is parsed as a drawable resource id, and bounds
                // are set to the intrinsic size because a drawable with default zero bounds
                // renders with no size.
                int id = Integer.parseInt(source);
                Drawable d = ContextCompat.getDrawable(view.getContext(), id);
                if(d == null){
                    return null;
                }
                d.setBounds(0, 0,
                        d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            };
            // The flag-taking fromHtml overload exists from API 24; older releases use the
            // overload without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.productNameHtmlText.setText(Html.fromHtml(productName, Html.FROM_HTML_MODE_COMPACT, imageGetter, null));
            } else {
                view.productNameHtmlText.setText(Html.fromHtml(productName, imageGetter, null));
            }

            String categoryText = row.getString(row.table.getFieldIndex("KMMC"));
            boolean isHongchong = !row.getUuid(row.table.getFieldIndex("HCDID")).equals(GuidHelper.emptyGuid());
            if (isHongchong) {
                categoryText = ValueHelper.concatStrings(categoryText, "-红冲");
            }
            view.categoryText.setText(categoryText);

            // Amounts are rounded half up to two places and printed without exponent, e.g. 12.345
            // shows as 现金：12.35.
            view.cashText.setText(String.format("现金：%s", row.getDecimal(row.table.getFieldIndex("JE"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString()));
            view.discountText.setText(String.format("优惠：%s", row.getDecimal(row.table.getFieldIndex("YHJE"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString()));
            view.cardAmountText.setText(String.format("刷卡：%s", ValueHelper.formatScaledPlain(row, row.table.getFieldIndex("SKJE"), -1, 2, 4)));
            view.receivableText.setText(String.format("应收：%s", row.getDecimal(row.table.getFieldIndex("YISK"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString()));
            // A row marked SFZWYSK overwrites the cash and receivable texts set above, so cash
            // reads 0.00 and the JE amount appears as 转预收; this step must come after the generic
            // formatting.
            if(row.getBoolean("SFZWYSK")) {
                view.payLabel.setVisibility(VISIBLE);
                view.cashText.setText(String.format("现金：0.00"));
                view.receivableText.setText(String.format("转预收：%s", row.getDecimal(row.table.getFieldIndex("JE"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString()));
            } else {
                view.payLabel.setVisibility(GONE);
            }

            // 红冲 rows get hc_red throughout; productNameText is recoloured afterwards, which holds
            // only because the recursive call comes first.
            UiHelper.setTextColorRecursive(view, isHongchong ? R.color.hc_red : R.color.productName_black);
            view.productNameText.setTextColor(ContextCompat.getColor(view.context, R.color.bg_dark_green));

            String remark = row.getString(row.table.getFieldIndex("bz"));
            // Visibility is set in both branches because a recycled view keeps the state of the
            // row it showed before.
            if (!remark.isEmpty()) {
                view.remarkText.setVisibility(VISIBLE);
                ValueHelper.setViewConcat("备注：", remark, view.remarkText);
            } else {
                view.remarkText.setVisibility(GONE);
            }
        }
        // The background is reset for unselected rows for the same recycling reason, even when row
        // is null.
        if (isSelected) {
            view.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }
}
