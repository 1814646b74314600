/*
 * Fills one list row with an account summary taken from a Row: six amounts, a remark, the customer
 * name, text colors, the vipIcon and a selection background. The static bind method either builds
 * a new view through StockOutDetailView or reuses the passed root, so an adapter can recycle rows.
 * Each amount goes through setAmountText for formatting. The public view fields must be non-null
 * before bind reads them.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.GuidHelper;
import app.sales.Customer;

import java.math.BigDecimal;

public class AccountSummaryRow extends LinearLayout {
    public AccountSummaryRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A non-null root must be an AccountSummaryRow and is reused as is. A null row leaves the
     * content untouched and only updates the background.
     */
    public static AccountSummaryRow bind(Context context, View root, Row row, boolean isSelected) {
        //加载布局
        AccountSummaryRow view;
        if (root == null ) {
            StockOutDetailView rowBinder = new StockOutDetailView(context, null, R.attr.list_item_select_product_nomax);
            // Called directly because the view is created in code rather than inflated from XML;
            // the child views read below are expected to be set up by it.
            rowBinder.onFinishInflate();
            view = rowBinder;
        } else {
            view = (AccountSummaryRow) root;
        }

        if (row != null) {
            ValueHelper.bindValue(row.table, "rowId", row, view.rowIdView);
            view.setAmountText(view.totalAmountView, "总额", row.getDecimal(row.table.getFieldIndex("hjje"), -1));
            view.setAmountText(view.uploadedAmountView, "上交", row.getDecimal(row.table.getFieldIndex("SJK"), -1));
            view.setAmountText(view.receivableView, "应收", row.getDecimal(row.table.getFieldIndex("YSK"), -1));
            view.setAmountText(view.availableBalanceView, "使用余额", row.getDecimal(row.table.getFieldIndex("KHYE"), -1));
            view.setAmountText(view.cardAmountView, "刷卡", row.getDecimal(row.table.getFieldIndex("SKJE"), -1));
            view.setAmountText(view.discountView, "优惠", row.getDecimal(row.table.getFieldIndex("ML"), -1));
            // The remark text is a leading space plus the 备注 label, or empty when bz is null or
            // empty, so a recycled row never keeps an old remark.
            StringBuilder stringBuilder = new StringBuilder();

            String remark = row.getString(row.table.getFieldIndex("bz"));
            if(!TextUtils.isEmpty(remark)) {
                stringBuilder.append(String.format(" 备注：%s", remark));
            }
            view.remarkView.setText(stringBuilder.toString());

            String customerName = row.getString(row.table.getFieldIndex("KHMC"));
            view.customerNameView.setText(customerName);
            Context viewContext = view.getContext();
            int colorId;
            // Any hcdid other than GuidHelper.emptyGuid() turns the name, total, uploaded and
            // remaining amounts hc_red. Otherwise the row gets black, orange and black, with the
            // other four in text_gray6. Both branches set every color, so recycled rows never mix
            // schemes.
            if (!row.getUuid(row.table.getFieldIndex("hcdid")).equals(GuidHelper.emptyGuid())) {
                view.customerNameView.setTextColor(ContextCompat.getColor(viewContext, R.color.hc_red));
                view.totalAmountView.setTextColor(ContextCompat.getColor(viewContext, R.color.hc_red));
                view.uploadedAmountView.setTextColor(ContextCompat.getColor(viewContext, R.color.hc_red));
                colorId = R.color.hc_red;
            } else {
                view.customerNameView.setTextColor(ContextCompat.getColor(viewContext, R.color.productName_black));
                view.totalAmountView.setTextColor(ContextCompat.getColor(viewContext, R.color.orange_main));
                view.uploadedAmountView.setTextColor(ContextCompat.getColor(viewContext, R.color.productName_black));
                colorId = R.color.text_gray6;
            }
            view.cardAmountView.setTextColor(ContextCompat.getColor(viewContext, colorId));
            view.receivableView.setTextColor(ContextCompat.getColor(viewContext, colorId));
            view.discountView.setTextColor(ContextCompat.getColor(viewContext, colorId));
            view.availableBalanceView.setTextColor(ContextCompat.getColor(viewContext, colorId));
            // Both hidden views and hiddenIcon are hidden on every bind. INVISIBLE keeps the space
            // of the two text views in the layout, while GONE removes the space of hiddenIcon.
            view.hiddenView.setVisibility(INVISIBLE);
            view.hiddenView2.setVisibility(INVISIBLE);
            // The customer is looked up by khid, and its pztTaxFree flag alone decides whether
            // vipIcon shows. Both branches set visibility, so a reused view never keeps the
            // previous row's icon.
            Customer customer = Customer.findById(row.getUuid(row.table.getFieldIndex("khid")));
            if (customer.pztTaxFree) {
                view.vipIcon.setVisibility(VISIBLE);
            } else {
                view.vipIcon.setVisibility(GONE);
            }

            view.hiddenIcon.setVisibility(GONE);
        }
        // The background is set even when row is null, so the selection state stays correct for
        // recycled views.
        if (isSelected) {
            view.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);//绘制为全透明
        }
        return view;
    }



    /**
     * An amount equal to zero at any scale shows as "--"; compareTo is used rather than equals, so
     * 0.00 counts as zero too. Other amounts are rounded half-up to two places and printed without
     * an exponent, e.g. 12.345 becomes 12.35 and 1E+3 becomes 1000.00. The prefix, a space pair
     * and this text are handed to ValueHelper.setViewConcat.
     */
    public void setAmountText(TextView textView, String prefix, BigDecimal amount) {
        String right;
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            right = "--";
        } else {
            right = amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        }

        ValueHelper.
                setViewConcat(
                        ValueHelper.newBuilderPair(prefix, " "),
                        right,
                        textView
                );
    }
    public TextView rowIdView;
    public TextView customerNameView;
    public TextView totalAmountView;
    public TextView uploadedAmountView;
    public TextView receivableView;
    public TextView availableBalanceView;
    public TextView cardAmountView;
    public TextView discountView;
    public TextView remarkView;
    public TextView hiddenView;
    public TextView hiddenView2;
    public ImageView vipIcon;
    public TextView hiddenIcon;

}
