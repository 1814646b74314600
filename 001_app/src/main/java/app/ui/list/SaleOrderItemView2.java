/*
 * Renders one order row into text and icon views. bind reuses or builds the view and, when a row
 * is given, writes the amount lines with two-place formatting, the operator and remark line, and
 * the voucher and VIP markers. The customer name is shortened to fit beside an HTML icon string
 * and rendered with Html.fromHtml through an AttributeChangingInflator. A non-empty hcdid switches
 * the main texts to red, and certain cklxid values show an audit badge. The background is set
 * last, whether or not a row is given.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.Customer;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import java.math.BigDecimal;

public class SaleOrderItemView2 extends LinearLayout {
    public SaleOrderItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Assigned on every bind and used for all color lookups, so the setTextColor calls must run
     * after it is set.
     */
    public Context context;
    public TextView orderTypeView;
    public TextView orderNoView;
    public TextView customerNameView;
    public TextView totalAmountView;
    public TextView submittedAmountView;
    public TextView receivableAmountView;
    public TextView balanceUsedView;
    public TextView cardAmountView;
    public TextView discountView;
    public TextView operatorView;
    public TextView contractAmountView;
    public TextView auditStatusView;
    public ImageView vipIconView;
    public TextView voucherIconView;


    /**
     * Reset to zero for each row and counted up once per badge; it shrinks the room left for the
     * customer name.
     */
    public int iconCount = 0;
    /**
     * When view is null a StockOutItemView is built and inflated. Otherwise the view is cast, so
     * it must already be a SaleOrderItemView2. When row is null, only the background changes.
     */
    public static SaleOrderItemView2 bind(Context context, View view, Row row, boolean hightlight) {

        SaleOrderItemView2 v;

        if(view == null) {
            v = new StockOutItemView(context, null, R.attr.list_item_select_product_nomax);
            v.onFinishInflate();
        } else {
            v = (SaleOrderItemView2) view;
        }
        v.context = context;

        // Stays empty when no flag is set, so the name is rendered alone.
        String iconstr="";
        if(row!=null){
            v.iconCount = 0;
            ValueHelper.setViewFromField(row.table, "ckdh", row, v.orderTypeView);
            String orderno = row.getString(row.table.getFieldIndex("rowId"));
            v.orderNoView.setText(orderno);
            v.setAmountText(v.totalAmountView, "总额", row.getDecimal(row.table.getFieldIndex("hjje"),-1));
            v.setAmountText(v.submittedAmountView, "上交", row.getDecimal(row.table.getFieldIndex("SJK"),-1));
            v.setAmountText(v.receivableAmountView, "应收", row.getDecimal(row.table.getFieldIndex("YSK"),-1));
            v.setAmountText(v.balanceUsedView, "使用余额", row.getDecimal(row.table.getFieldIndex("KHYE"),-1));
            v.setAmountText(v.cardAmountView, "刷卡", row.getDecimal(row.table.getFieldIndex("SKJE"),-1));
            v.setAmountText(v.discountView, "优惠", row.getDecimal(row.table.getFieldIndex("ML"),-1));
            v.setAmountText(v.contractAmountView, "承包金额", row.getDecimal(row.table.getFieldIndex("ywycbje"),-1));

            String pzt = row.getString(row.table.getFieldIndex("pztdh"));
            // Both an empty string and the literal 0 count as no voucher.
            if(!pzt.isEmpty() && !pzt.equals("0")){
                v.voucherIconView.setVisibility(View.VISIBLE);
            } else {
                v.voucherIconView.setVisibility(View.GONE);
            }

            // The operator prefix is always written; the remark part is added only for a non-empty
            // bz.
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("操作人：%s", row.getString(row.table.getFieldIndex("czr"))));
            String bz = row.getString(row.table.getFieldIndex("bz"));
            if (!TextUtils.isEmpty(bz))
                sb.append(String.format(" 备注：%s", bz));
            v.operatorView.setText(sb.toString());

            String customerName = row.getString(row.table.getFieldIndex("KHMC"));
            Customer customer = Customer.findById(row.getUuid(row.table.getFieldIndex("khid")));
            if (customer.pztTaxFree) {
                v.vipIconView.setVisibility(View.VISIBLE);
            } else
                v.vipIconView.setVisibility(View.GONE);

            if (row.getBoolean("sfyzp")) {
                v.iconCount++;
                // The first badge assigns iconstr directly because it starts empty; later badges
                // append.
                iconstr = " <img src='2131231125'> ";
            }
            if (row.getBoolean("sfycx")) {
                v.iconCount++;
                iconstr = ValueHelper.concatStrings(iconstr, " <img src='2131231126'> ");
            }
            if (row.getBoolean("sfytj")) {
                v.iconCount++;
                iconstr = ValueHelper.concatStrings(iconstr, " <img src='2131231145'> ");
            }
            if (row.getBoolean("sfbj")) {
                v.iconCount++;
                iconstr = ValueHelper.concatStrings(iconstr, " <img src='2131231146'> ");
            }
            // The column check, with the key lower-cased, lets tables without SFYXY skip this
            // badge instead of reading a missing field.
            if (row.table.fieldMap.containsKey("SFYXY".toLowerCase()) && row.getBoolean("SFYXY")) {
                v.iconCount++;
                iconstr = ValueHelper.concatStrings(iconstr, " <img src='2131231073'> ");
            }

            // 渐进字符数
            int primaryCount = 15;
            // Each badge takes one character plus a margin of two, or a margin of three once there
            // are more than two badges. For example, an 8-character number with one badge gives
            // min(15, 11) = 11, leaving 4, so a 7-character name becomes its first 4 characters
            // plus "...".
            int subtractCount = Math.min(primaryCount, orderno.length() + (v.iconCount > 2 ? v.iconCount + 3 : v.iconCount + 2));
            // subtractCount is capped at 15, so the limit never goes negative. A long order number
            // leaves no room for the name, which then shows only "...".
            if (customerName.length() > (primaryCount - subtractCount))
            {
                customerName = customerName.substring(0, (primaryCount-subtractCount)) + "...";
            }

            Spanned s;
            String str = ValueHelper.concatStrings(customerName, iconstr);

            // Html.fromHtml with a flags argument exists only from API 24, so older devices take
            // the overload without flags; both get the same image getter for the img tags.
            AttributeChangingInflator attributeChangingInflator = new AttributeChangingInflator(v);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                s = Html.fromHtml(str,Html.FROM_HTML_MODE_COMPACT,attributeChangingInflator,null);
            }else {
                s = Html.fromHtml(str,attributeChangingInflator,null);
            }

            v.customerNameView.setText(s);

            int color;
            // An hcdid that differs from GuidHelper.emptyGuid selects red for the name and
            // amounts; otherwise each view gets its own regular color.
            if(!row.getUuid(row.table.getFieldIndex("hcdid")).equals(GuidHelper.emptyGuid())){
                color = R.color.hc_red;
                v.customerNameView.setTextColor(ContextCompat.getColor(v.context, R.color.hc_red));
                v.totalAmountView.setTextColor(ContextCompat.getColor(v.context,R.color.hc_red));
                v.submittedAmountView.setTextColor(ContextCompat.getColor(v.context,R.color.hc_red));
                v.cardAmountView.setTextColor(ContextCompat.getColor(v.context, R.color.hc_red));
            } else{
                color = R.color.text_gray6;
                v.customerNameView.setTextColor(ContextCompat.getColor(v.context, R.color.productName_black));
                v.totalAmountView.setTextColor(ContextCompat.getColor(v.context,R.color.orange_main));
                v.submittedAmountView.setTextColor(ContextCompat.getColor(v.context,R.color.productName_black));
                v.cardAmountView.setTextColor(ContextCompat.getColor(v.context,R.color.text_gray6));
            }
            // These four views take the shared color chosen above, while the four set inside the
            // branch use per-view colors.
            v.receivableAmountView.setTextColor(ContextCompat.getColor(v.context, color));
            v.discountView.setTextColor(ContextCompat.getColor(v.context, color));
            v.balanceUsedView.setTextColor(ContextCompat.getColor(v.context, color));
            v.contractAmountView.setTextColor(ContextCompat.getColor(v.context, color));

            int cklxid = row.getInt(row.table.getFieldIndex("cklxid"));
            // Only these four cklxid values show the badge; for any other value it is hidden, so a
            // recycled view does not keep it.
            if ((cklxid == 308) || (cklxid == 310) || (cklxid == 311) ||(cklxid == 301)) {
                v.auditStatusView.setVisibility(View.VISIBLE);
                if (row.getBoolean("IsExamine")) {
                    v.auditStatusView.setText(" 已审核 ");
                    v.auditStatusView.setBackgroundResource(R.drawable.corner_shape_green);
                } else {
                    v.auditStatusView.setText(" 未审核 ");
                    v.auditStatusView.setBackgroundResource(R.drawable.corner_shape_bg_orange_border_orange);
                }
            }else{
                v.auditStatusView.setVisibility(View.GONE);
            }
        }
        // An unhighlighted row is set transparent explicitly, so a recycled view loses any earlier
        // highlight.
        if (hightlight) {
            v.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        return v;
    }

    public void setAmountText(TextView view, String prefix, BigDecimal value) {
        // compareTo ignores scale, so both 0 and 0.00 show as "--". Any other value is rounded
        // half-up to two places; for example, 12.345 becomes 12.35, and 1E+3 prints as 1000.00
        // through toPlainString.
        ValueHelper.setViewConcat(ValueHelper.newBuilderPair(prefix, " "),
                (value.compareTo(BigDecimal.ZERO) == 0 ? "--" : value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()), view);
    }
}
