/*
 * Renders one order detail line for a list adapter. bind either reuses the passed convertView or
 * creates and inflates a new OnlineAddOrderDetailView, then fills its text views from a Row
 * holding product, price, quantity, shipped quantity, remark and code fields. Prices are shown per
 * xdwmc unit and, when zlhsbl is not 1, also per ddwmc unit. Quantities are split across three
 * unit names through SalesQueries, or shown as one decimal amount in a single unit for wholesale
 * rows. The code line prefers a code looked up for the product and batch, then falls back to the
 * product detail's TM, then ZJTM.
 */
package app.ui.list;

import app.util2.ConvertUtils;
import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.OrderType2;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.UUID;

public class ProductItemView5 extends LinearLayout {
    public TextView nameView;
    public TextView specView, priceView, ratePriceView, quantityView, fhslView, remarkView, barcodeView, contractPriceView, sellPriceHighlightView;
    public TextView productionDateView;
    /**
     * Holds the batch id passed to bind, which is used together with the product id to look up the
     * displayed code; it starts as the empty guid.
     */
    public UUID batchUuid = GuidHelper.emptyGuid();
    public int type = 0;
    /**
     * Set from xsdwlx, where non-zero means wholesale, and used to choose the quantity format in
     * bind.
     */
    public boolean isWholesale = false;

    public ProductItemView5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Views are recycled. A null convertView creates a new view and calls onFinishInflate by hand
     * so its child views exist; otherwise convertView is cast and refilled. batchId and type are
     * stored before the row is read, and a null row leaves the old texts in place.
     */
    public static ProductItemView5 bind(Context context, View convertView, Row data, int index, UUID batchId, int type) {
        ProductItemView5 itemView;
        if (convertView == null) {
            itemView = new OnlineAddOrderDetailView(context, null, R.attr.list_item_upload_data);
            itemView.onFinishInflate();
        } else {
            itemView = (ProductItemView5) convertView;
        }

        itemView.batchUuid = batchId;
        itemView.type = type;

        if (data != null) {
            ValueHelper.setTextSum(index, 1, itemView.nameView);
            String cpmc = data.getString(data.table.getFieldIndex("cpmc"));
            String consumetype = SalesQueries.getSystemRemark(data.getInt(data.table.getFieldIndex("xslx")));
            // When the xslx code has a non-empty remark, that remark is put in parentheses in
            // front of the name.
            if (!consumetype.isEmpty()) {
                cpmc = ValueHelper.concatFour("(", consumetype, ")", cpmc);
            }
            String text = ValueHelper.concatStrings(cpmc, ValueHelper.appendFieldReturn(data.table, "ggxh", data, ValueHelper.newBuilder("  ")));
            SpannableString richText = new SpannableString(text);
            // Both spans start at cpmc.length(), so only the appended ggxh part is greyed and
            // shrunk to 80% while the name keeps its normal style.
            richText.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.text_gray)), cpmc.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            richText.setSpan(new RelativeSizeSpan(0.8f), cpmc.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemView.specView.setText(richText);
            BigDecimal je = data.getDecimal(data.table.getFieldIndex("je"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
            // For the ZDTHDD order type the amount is shown negated, so 12.50 displays as -12.50.
            if (itemView.type == OrderType2.ZDTHDD.code) je = je.negate();
            itemView.priceView.setText(je.toPlainString());
            if (UserSession.hasCompanyInfo || UserSession.isUploading) {
                String produceDate = data.getString(data.table.getFieldIndex("scrq"));
                // The date 2000-01-01 is treated as no date and hidden. INVISIBLE, unlike GONE,
                // still reserves the view's space.
                if (!"2000-01-01".equals(produceDate)) {
                    itemView.productionDateView.setVisibility(VISIBLE);
                    itemView.productionDateView.setText(produceDate);
                } else {
                    itemView.productionDateView.setVisibility(INVISIBLE);
                }
            } else {
                itemView.productionDateView.setVisibility(INVISIBLE);
            }
            BigDecimal price = data.getDecimal(data.table.getFieldIndex("dj"), -1);
            BigDecimal ywycbj = data.getDecimal(data.table.getFieldIndex("ywycbj"), -1);
            String ddwmc = data.getString(data.table.getFieldIndex("ddwmc"));
            String zdwmc = data.getString(data.table.getFieldIndex("zdwmc"));
            String xdwmc = data.getString(data.table.getFieldIndex("xdwmc"));
            StringBuilder priceBuilder = new StringBuilder();
            ValueHelper.appendScaled(price, 2, BigDecimal.ROUND_HALF_UP, priceBuilder, "/");
            String priceText = priceBuilder.append(xdwmc).toString();
            StringBuilder yewuBuilder = new StringBuilder();
            ValueHelper.appendScaled(ywycbj, 2, BigDecimal.ROUND_HALF_UP, yewuBuilder, "/");
            String yewuText = yewuBuilder.append(xdwmc).toString();
            int ratelZb = data.getInt(data.table.getFieldIndex("zlhsbl"));
            int ratelZd = data.getInt(data.table.getFieldIndex("zjhsbl"));
            // When the ratio is not 1, the per-ddwmc price goes in front of the per-xdwmc one. For
            // example, dj 2.50 with zlhsbl 12 puts 30.00/ddwmc before the per-xdwmc price.
            if (ratelZb != 1) {
                priceText = price.multiply(BigDecimal.valueOf(ratelZb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "/" + ddwmc + " " + priceText;
                yewuText = ywycbj.multiply(BigDecimal.valueOf(ratelZb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "/" + ddwmc + " " + yewuText;
            }
            itemView.ratePriceView.setText(priceText);
            ValueHelper.setViewConcat("承包价：", yewuText, itemView.contractPriceView);
            int number = data.getInt(data.table.getFieldIndex("SL"));
            if (data.table.fieldNames.contains("xsdwlx")) {
                itemView.isWholesale = data.getInt(data.table.getFieldIndex("xsdwlx")) != 0;
            }
            // Rows with an empty cpmc show the raw SL number instead of a unit breakdown.
            if (!cpmc.isEmpty()) {
                if (!itemView.isWholesale) {
                    itemView.quantityView.setText(SalesQueries.formatQuantityThreeUnits(number, ratelZb, ratelZd, ddwmc, zdwmc, xdwmc));
                } else {
                    BigDecimal dsl = data.getDecimal(data.table.getFieldIndex("dsl"), -1);
                    BigDecimal zsl = data.getDecimal(data.table.getFieldIndex("zsl"), -1);
                    BigDecimal xsl = data.getDecimal(data.table.getFieldIndex("xsl"), -1);
                    // Wholesale rows show the first non-zero value among dsl, zsl and xsl, rounded
                    // to two places and followed by its own unit name. If all three are zero, xsl
                    // is shown as zero with xdwmc.
                    if (dsl.compareTo(BigDecimal.ZERO) != 0) {
                        itemView.quantityView.setText(UiHelper.formatDecimal(dsl.setScale(2, BigDecimal.ROUND_HALF_UP)) + ddwmc);
                    } else if (zsl.compareTo(BigDecimal.ZERO) != 0) {
                        itemView.quantityView.setText(new StringBuilder().append(UiHelper.formatDecimal(zsl.setScale(2, BigDecimal.ROUND_HALF_UP))).append(zdwmc).toString());
                    } else {
                        itemView.quantityView.setText(new StringBuilder().append(UiHelper.formatDecimal(xsl.setScale(2, BigDecimal.ROUND_HALF_UP))).append(xdwmc).toString());
                    }
                }
            } else {
                itemView.quantityView.setText(number + "");
            }
            int fhsl = data.getInt(data.table.getFieldIndex("FHSL"));
            String fhtext = SalesQueries.formatQuantityThreeUnits(fhsl, ratelZb, ratelZd, ddwmc, zdwmc, xdwmc);
            itemView.fhslView.setText(fhtext);
            // setFlags replaces every paint flag, so anti-aliasing has to be switched back on
            // right after strike-through is set.
            itemView.quantityView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            itemView.quantityView.getPaint().setAntiAlias(true);
            String remark = data.getString(data.table.getFieldIndex("bz"));
            if (!remark.isEmpty()) {
                itemView.remarkView.setVisibility(VISIBLE);
                ValueHelper.setViewConcat("备注：", remark, itemView.remarkView);
            } else {
                itemView.remarkView.setVisibility(GONE);
            }
            // Both prices are rounded to four places first, so differences beyond the fourth
            // decimal are ignored. The highlight is hidden only when the rounded values compare
            // equal; for example, 3.50001 against 3.5 hides it.
            BigDecimal xtdj = data.getDecimal(data.table.getFieldIndex("xtdj"), -1).setScale(4, BigDecimal.ROUND_HALF_UP);
            price = price.setScale(4, BigDecimal.ROUND_HALF_UP);
            itemView.sellPriceHighlightView.setVisibility(xtdj.compareTo(price) == 0 ? GONE : VISIBLE);
            String code = SalesQueries.getProductBm(data.getUuid(data.table.getFieldIndex("CPID")), itemView.batchUuid);
            Table shangtao = SalesQueries.getProductDetail(data.getUuid(data.table.getFieldIndex("CPID")));
            // A code found for the product and batch takes precedence and gets a label prefix.
            // Otherwise the first detail row's TM, or ZJTM if TM is empty, is shown without a
            // prefix after any trailing comma is trimmed. The line is hidden when both are empty
            // or there is no detail row.
            if (!TextUtils.isEmpty(code)) {
                itemView.barcodeView.setVisibility(VISIBLE);
                itemView.barcodeView.setText(ValueHelper.concatStrings("商超编码：", code));
            } else {
                if (shangtao == null || shangtao.getRowCount() <= 0) {
                    itemView.barcodeView.setVisibility(GONE);
                } else {
                    Row row = shangtao.getRow(0);
                    code = itemView.trimTrailingComma(row.getString(row.table.getFieldIndex("TM")));
                    if (code.isEmpty()) {
                        code = itemView.trimTrailingComma(row.getString(row.table.getFieldIndex("ZJTM")));
                    }
                    if (code.isEmpty()) {
                        itemView.barcodeView.setVisibility(GONE);
                    } else {
                        itemView.barcodeView.setVisibility(VISIBLE);
                        itemView.barcodeView.setText(code);
                    }
                }
            }

        }
        return itemView;
    }

    /**
     * Removes the last character if it is a comma, e.g. "123," becomes "123"; a lone "," becomes
     * empty.
     */
    public final String trimTrailingComma(String source) {
        if (source.length() <= 0) {
            return "";
        } else if (source.length() == 1) {
            if (source.equals(",")) {
                return "";
            } else {
                return source;
            }
        } else {
            if (source.endsWith(",") && source.length() > 1) {
                return source.substring(0, source.length() - 1);
            }
        }
        return source;
    }
}
