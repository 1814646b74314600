/*
 * Fills a list row with one product line of a sale, reusing the given view when there is one and
 * building a new row otherwise. It shows the name, model, quantity text, a main or gift tag and a
 * price string built from the Row. It also stores the row and the hosting MainActivity. The two
 * menu handlers use that activity to push fragments: choice 0 opens a fragment held in AppConfig,
 * and choice 1 opens a cart or delivery-order fragment whose pending data is "2|0|" followed by
 * the promotion UUID. host is assigned only when bind runs with a non-null row, so that must
 * happen before either handler is called.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.UiHelper;
import app.util2.UiUtils;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.order.DeliveryOrderFragment;
import app.sales.query.SalesQueries;
import app.checkout.en.SalesCartFragment;
import app.config.AppConfig;
import app.dialog.BaseFragment;

import java.math.BigDecimal;
import java.util.UUID;

public class ProductRowView2 extends LinearLayout {
    public Row rowData;
    public TextView selectBox;
    public TextView productName;
    public TextView unitText;
    public TextView tagView;
    public TextView priceText;
    public TextView modelText;
    public TextView discountLabel;
    public LinearLayout actionBar;
    public MainActivity host;

    public ProductRowView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static ProductRowView2 bind(Context context, View view, Row row, int position, boolean showActions) {
        ProductRowView2 check;
        if (view != null) {
            // A recycled view must be a ProductRowView2 or a subclass of it; any other view type
            // throws ClassCastException.
            check = (ProductRowView2) view;
        } else {
            check = new DhxxSubItemView(context, null, R.attr.list_item_upload_data);
            // The row is built in code rather than inflated, so onFinishInflate is called by hand
            // before its child views are used.
            check.onFinishInflate();
        }
        if (row != null) {
            check.rowData = row;
            int lx;
            BigDecimal dj;
            String dw;
            String p;
            ValueHelper.setTextSum(position, 1, check.selectBox);
            ValueHelper.setViewFromField(row.table, "CPMC", check.rowData, check.productName);
            ValueHelper.setViewFromField(row.table, "GGXH", check.rowData, check.modelText);
            ProductRowView2 filterProd = check;
            int sl = filterProd.rowData.getInt(filterProd.rowData.table.getFieldIndex("SL"));
            int zl_hsbl = filterProd.rowData.getInt(filterProd.rowData.table.getFieldIndex("zlhsbl"));
            int zj_hsbl = filterProd.rowData.getInt(filterProd.rowData.table.getFieldIndex("zjhsbl"));
            String zjjldwmc = filterProd.rowData.getString(filterProd.rowData.table.getFieldIndex("zjjldwmc"));
            String lsjldwmc = filterProd.rowData.getString(filterProd.rowData.table.getFieldIndex("lsjldwmc"));
            String ZJLDWMC = filterProd.rowData.getString(filterProd.rowData.table.getFieldIndex("ZJLDWMC"));
            // The quantity text comes from SL, the two conversion ratios and the three unit names.
            // It is built even for a zero quantity and then dropped below.
            dw = SalesQueries.formatQuantityThreeUnits(sl, zl_hsbl, zj_hsbl, zjjldwmc, ZJLDWMC, lsjldwmc);
            p = "";
            if (sl == 0) {
                dw = "";
            }
            lx = filterProd.rowData.getInt(filterProd.rowData.table.getFieldIndex("LX"));
            // The LX check runs after the zero-quantity reset, so an LX 0 row with no quantity
            // still gets the "/组" suffix appended to the empty text.
            if (lx == 0) {
                dw = ValueHelper.concatStrings(dw, "/组");
            }
            // The SFZCP flag is read by field name, while the other fields are read by column
            // index; true tags the row "主" in orange, false tags it "赠" in gray.
            boolean sfzzp = filterProd.rowData.getBoolean("SFZCP");
            filterProd.tagView.setVisibility(View.VISIBLE);
            if (sfzzp) {
                filterProd.tagView.setText("主");
                filterProd.tagView.setBackgroundColor(filterProd.getResources().getColor(R.color.orange_main));
            } else {
                filterProd.tagView.setText("赠");
                filterProd.tagView.setBackgroundColor(filterProd.getResources().getColor(R.color.edit_bg_gray));
            }
            dj = filterProd.rowData.getDecimal(filterProd.rowData.table.getFieldIndex("DJ"), -1);

            // Main items of type 0 show the price per group with half-up rounding, for example
            // 12.345 becomes "12.35/组". Gift rows and any LX other than 0 or 1 get an empty price.
            if (lx == 0 && sfzzp) {
                p = dj.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "/组";
            } else if (lx == 1 && sfzzp && dj.compareTo(BigDecimal.ZERO) != 0) {
                StringBuilder builder;
                if (zl_hsbl == 1) {
                    builder = new StringBuilder();
                    ValueHelper.appendScaledDecimal(dj, 2, BigDecimal.ROUND_HALF_UP, builder, "/");
                    builder.append(zjjldwmc);
                } else {
                    // price per large unit, then per small unit on the next line
                    builder = new StringBuilder();
                    // The first line is the price times the conversion ratio, for example 2.5 × 12
                    // gives "30.00/". The helper then appends a newline line built from dj, and
                    // the small-unit name ends the text.
                    builder.append(dj.multiply(BigDecimal.valueOf(zl_hsbl)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                    builder.append("/");
                    ValueHelper.appendUnitLine(builder, zjjldwmc, "\n", dj, "/");
                    builder.append(lsjldwmc);
                }
                p = builder.toString();
            }
            filterProd.priceText.setText(p);
            filterProd.unitText.setText(dw);
            filterProd.discountLabel.setVisibility(View.GONE);
            // The context must be a MainActivity, otherwise the cast throws ClassCastException.
            filterProd.host = (MainActivity) context;
        }

        check.setBackgroundColor(context.getResources().getColor(R.color.white));

        // Visibility is set both ways on every call so a recycled row drops the state it had
        // before.
        if (showActions) {
            check.actionBar.setVisibility(View.VISIBLE);
        } else {
            check.actionBar.setVisibility(View.GONE);
        }
        return check;
    }

    /**
     * Shows the loading dialog, pushes a new cart fragment carrying "2|0|" followed by the UUID
     * text, then dismisses the dialog.
     */
    public final void submitPromotion(UUID pmtUuid) {
        UiUtils.showLoading(this.host, "执行促销", "页面加载中,请稍候...");

        BaseFragment frag = SalesCartFragment.newInstance();
        frag.pendingData = ValueHelper.appendUuidString(pmtUuid, ValueHelper.newBuilder("2|0|"));
        this.host.pushFragment(frag, false);

        UiHelper.dismissProgress();
    }

    public void handleChoice(UUID uuid, int which) {
        // Values of which other than 0 and 1 do nothing.
        switch (which) {
            case 0:
                this.host.pushFragment(AppConfig.stockRecord, false);
                break;
            case 1:
                submitPromotion(uuid);
                break;
        }
    }

    public void handleOption(UUID pmtUuid, int which) {
        switch (which) {
            case 0:
                this.host.pushFragment(AppConfig.paymentRecord, false);
                break;
            case 1: {
                DeliveryOrderFragment frag = DeliveryOrderFragment.newInstance();
                // The order is looked up by the customer id stored in AppConfig.
                frag.salesOrder = Customer.findById(AppConfig.getCustomerId());

                UiUtils.showLoading(this.host, "执行促销", "页面加载中,请稍候...");

                // Builds the same "2|0|" plus UUID payload as submitPromotion, but hands it to the
                // delivery-order fragment.
                frag.pendingData = ValueHelper.appendUuidString(pmtUuid, new StringBuilder().append("2|0|"));
                this.host.pushFragment(frag, false);

                UiHelper.dismissProgress();
                break;
            }
        }
    }
}
