/*
 * Fills a product row in a selection list from a data Row. The static bindProduct either reuses a
 * passed-in view or creates and inflates a new ProductExhibitionView, then writes name, model,
 * production date, a price line covering up to three units, shelf life and stock into the public
 * text view fields. Stock is queried only in customer mode; otherwise a placeholder is shown.
 */
package app.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;

/**
 * The public text view fields are not assigned here; bindProduct reads them without null checks,
 * so the concrete subclass must fill them before binding.
 */
public class ProductItemView3 extends LinearLayout {
    public TextView productNameView;
    public TextView productModelView;
    public TextView productionDateView;
    public TextView unitView;
    public TextView shelfLifeView;
    public TextView stockView;
    public TextView conversionView;

    public ProductItemView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A non-null view must be a ProductItemView3, or the cast throws. With null data the view is
     * returned without any field being touched.
     */
    public static ProductItemView3 bindProduct(
            Context context,
            View view,
            Row data) {
        ProductItemView3 result;
        if (view == null) {
            ProductExhibitionView temp = new ProductExhibitionView(
                    context,
                    null,
                    R.attr.list_item_select_product
            );
            // Called by hand because a view built with its constructor is not inflated from XML,
            // so the framework never calls onFinishInflate and the fields would stay unset.
            temp.onFinishInflate();
            result = temp;
        } else {
            result = (ProductItemView3) view;
        }
        if (data != null) {
            TextView nameView = result.productNameView;
            ValueHelper.setViewFromField(
                    data.table,
                    "ProductName",
                    data,
                    nameView
            );
            TextView modelView = result.productModelView;
            ValueHelper.setViewFromField(
                    data.table,
                    "ProductModel",
                    data,
                    modelView
            );
            String productionDate = data.getString(data.table.getFieldIndex("producedate"));
            // The fixed date 2000-01-01 is treated as "no date" and hides the view; any other
            // string is shown as it is.
            if (productionDate.equals("2000-01-01")) {
                result.productionDateView.setVisibility(View.GONE);
            } else {
                result.productionDateView.setVisibility(View.VISIBLE);
                result.productionDateView.setText(productionDate);
            }
            BigDecimal conversion = data.getDecimal(data.table.getFieldIndex("ProductConvertRate"), -1);
            BigDecimal midConversion = data.getDecimal(data.table.getFieldIndex("zjhsbl"), -1);
            String baseUnit = data.getString(data.table.getFieldIndex("ProductBigUnitName"));
            String midUnit = data.getString(data.table.getFieldIndex("zjldw"));
            String unit = data.getString(data.table.getFieldIndex("ProductSmallUnitName"));
            BigDecimal price = data.getDecimal(data.table.getFieldIndex("price"), -1);
            StringBuilder priceBuilder = new StringBuilder();
            // The small-unit price text ends with the small unit's name; the larger-unit prices
            // are built in front of it below.
            ValueHelper.appendScaled(price, 2, BigDecimal.ROUND_HALF_UP, priceBuilder, "/");
            String priceStr = priceBuilder
                    .append(unit)
                    .toString();

            // The three-unit form is used only when a middle unit name exists and the integer part
            // of its rate is positive; a rate of 0.5 truncates to 0 and falls through to the
            // two-unit form. For example, price 1.5, conversion 12 and middle rate 3 give 18.00
            // for the big unit and 4.50 for the middle unit, then a line break, then the
            // small-unit price.
            if (!TextUtils.isEmpty(midUnit) && midConversion.intValue() > 0) {
                StringBuilder midBuilder = new StringBuilder()
                        .append(
                                price.multiply(conversion).
                                        setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                        );
                ValueHelper.appendThree(midBuilder, "/", baseUnit, " ");
                priceStr = midBuilder
                        .append(
                                price.multiply(midConversion).
                                        setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                        )
                        .append("/")
                        .append(midUnit)
                        .append("\n")
                        .append(priceStr)
                        .toString();
            } else {
                // intValue truncates, so the big-unit price is left out whenever the rate's
                // integer part is 1 (a rate of 1 or 1.5, for instance), leaving only the
                // small-unit price.
                if (conversion.intValue() != 1) {
                    priceStr = new StringBuilder()
                            .append(price.multiply(conversion).
                                    setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
                            .append("/")
                            .append(baseUnit)
                            .append(" ")
                            .append(priceStr)
                            .toString();
                }
            }
            result.unitView.setText(priceStr);
            int shelfLife = data.getInt(data.table.getFieldIndex("ShelfLife"));
            // A shelf life of 0 hides the view instead of showing zero days.
            if (shelfLife != 0) {
                result.shelfLifeView.setVisibility(View.VISIBLE);
                result.shelfLifeView.setText("保质期" + shelfLife + "天");
            } else {
                result.shelfLifeView.setVisibility(View.GONE);
            }

            // The stock query runs inline on the calling thread for each bind, and is only made in
            // customer mode. Zero stock shows a fixed message; any other amount is split across
            // the three units using the truncated integer rates.
            if (UserSession.isCustomerMode) {
                int stockQty = SalesQueries.getStockOnHand(data.getUuid(data.table.getFieldIndex("productID")), UserSession.companyId);
                String stockStr = stockQty == 0 ? "无库存" : (
                        SalesQueries.formatQuantityThreeUnits(
                                stockQty,
                                conversion.intValue(),
                                midConversion.intValue(),
                                baseUnit,
                                midUnit,
                                unit
                        )
                );
                result.stockView.setText(stockStr);
            } else {
                result.stockView.setText("**");
            }
        }
        return result;
    }
}
