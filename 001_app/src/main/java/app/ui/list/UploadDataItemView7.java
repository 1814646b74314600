/*
 * Fills a list row for an order detail line from a Row read by column name: product name, spec,
 * date, quantities in up to three units, sale and cost prices per unit, barcode and remark. bind
 * reuses a given view or creates an OfflineAddOrderDetailView, writes the views from the row, and
 * sets the highlight background. Prices are per base unit xszDw (DJ and ywycbj) and are scaled up
 * by ZLHSBL for the big unit dszDw and by zjhsbl for the middle unit bszDw.
 */
package app.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.UUID;

public class UploadDataItemView7 extends LinearLayout {

    public TextView rowNumber;
    public TextView productName;
    public TextView specView;
    public TextView dateView;
    public TextView primaryQty;
    public TextView middleQty;
    public TextView smallQty;
    public TextView primaryCost;
    public TextView middleCost;
    public TextView smallCost;
    public TextView primaryPrice;
    public TextView middlePrice;
    public TextView smallPrice;
    public TextView barcodeView;
    public TextView remarkView;
    public LinearLayout detailRow;
    public LinearLayout barcodeRow;
    public LinearLayout secondaryUnitRow;

    /**
     * useUnitFlag chooses per-unit quantities (dsl, zsl, xsl) over splitting SL. uuid is the
     * factory id passed to bind and is used for the barcode lookup.
     */
    public boolean useUnitFlag;
    public UUID uuid;

    public UploadDataItemView7(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useUnitFlag = false;
        // Until bind runs, uuid is the empty GUID.
        uuid = GuidHelper.emptyGuid();
    }

    public static UploadDataItemView7 bind(Context context,
                                          View view,
                                          Row row,
                                          boolean highLighted,
                                          int index1,
                                          int sl,
                                          UUID factoryId) {

        UploadDataItemView7 result;
        // A new row is built in code, so onFinishInflate is called by hand; a reused view must be
        // an UploadDataItemView7 or the cast fails.
        if(view == null){
            result = new OfflineAddOrderDetailView(context, null, R.attr.list_item_upload_data);
            result.onFinishInflate();
        }else
            result = (UploadDataItemView7) view;
        result.uuid = factoryId;

        // With a null row only the background is updated, and the other views keep their earlier
        // contents.
        if (row != null) {

            ValueHelper.setTextSum(index1, 1, result.rowNumber);
            UiHelper.setTextSizeByLength(result.rowNumber, index1);
            String productNameString = row.getString(row.table.getFieldIndex("cpmc"));
            // An empty cpmc is treated as no permission to see the product. A placeholder name is
            // shown, and further down the raw SL, DJ and cost values go into the small fields
            // while the others are cleared.
            if (productNameString.isEmpty()) {
                result.productName.setText("       (没有查看该产品权限)");
                result.productName.setTextColor(result.getResources().getColor(R.color.text_color));
            } else {
                ValueHelper.setViewConcat("       ", productNameString, result.productName);
            }
            // When the sale type XSLX has a system remark, the spec is shown together with that
            // remark in parentheses; otherwise GGXH is shown alone.
            String str = SalesQueries.getSystemRemark(row.getInt(row.table.getFieldIndex("XSLX")));
            if (str.isEmpty()) {
                ValueHelper.setViewFromField(row.table, "GGXH", row, result.specView);
            } else {
                ValueHelper.appendFieldAndShow(row.table, "GGXH", row, ValueHelper.newBuilderThree("(", str, ")"), result.specView);
            }
            // dyyscrq is used only when the column exists and its value does not match 2000-01-01;
            // otherwise SCRQ is used. substring(2) drops the first two characters of the formatted
            // date.
            if (!row.table.fieldNames.contains("dyyscrq") || ValueHelper.fieldEqualsReversed(row.table, "dyyscrq", row, "2000-01-01")) {
                result.dateView.setText(DateUtils.formatDate(row.getDate(row.table.getFieldIndex("SCRQ"))).substring(2));
            } else {
                result.dateView.setText(DateUtils.formatDate(row.getDate(row.table.getFieldIndex("dyyscrq"))).substring(2));
            }

            int slTotal = row.getInt(row.table.getFieldIndex("SL"));
            int dszHsbl = row.getInt(row.table.getFieldIndex("ZLHSBL"));
            int boxHsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
            java.math.BigDecimal dj = row.getDecimal(row.table.getFieldIndex("DJ"), -1);
            BigDecimal costDj = row.getDecimal(row.table.getFieldIndex("ywycbj"), -1);
            String dszDw = row.getString(row.table.getFieldIndex("ZJJLDWMC"));
            String xszDw = row.getString(row.table.getFieldIndex("LSJLDWMC"));
            String bszDw = row.getString(row.table.getFieldIndex("zjldw"));

            // The middle-unit row is hidden when the product has no middle unit name.
            result.secondaryUnitRow.setVisibility(bszDw.isEmpty() ? GONE : VISIBLE);

            // When the column is absent, the flag keeps its earlier value: the constructor's
            // false, or whatever a previous bind of this reused view set.
            if (row.table.fieldNames.contains("xsdwlx")) {
                result.useUnitFlag = row.getInt(row.table.getFieldIndex("xsdwlx")) != 0;
            }
            if (productNameString.isEmpty()) {
                result.smallQty.setText("" + slTotal);
                result.primaryQty.setText("");
                result.middleQty.setText("");
            } else {
                if (!result.useUnitFlag) {
                    // formatQuantity returns '|'-separated parts. The split keeps trailing empty
                    // parts, so "2箱||" gives three parts. An empty middle part clears middleQty.
                    String strSl = SalesQueries.formatQuantity(slTotal, dszHsbl, boxHsbl, dszDw, bszDw, xszDw);
                    String[] inforArray = strSl.split("\\|", -1);
                    result.primaryQty.setText(inforArray[0]);
                    // Three parts with a non-empty middle fill all three views, and two parts fill
                    // big and base. Anything else clears the middle view and shows the third part
                    // if there is one, so a single part leaves the base view empty.
                    if (inforArray.length == 3 && !inforArray[1].isEmpty()) {
                        result.middleQty.setText(inforArray[1]);
                        result.smallQty.setText(inforArray[2]);
                    } else if (inforArray.length == 2) {
                        result.middleQty.setText("");
                        result.smallQty.setText(inforArray[1]);
                    } else {
                        result.middleQty.setText("");
                        result.smallQty.setText(inforArray.length == 3 ? inforArray[2] : "");
                    }
                } else {
                    java.math.BigDecimal dszSl = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
                    java.math.BigDecimal bszSl = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
                    java.math.BigDecimal xszSl = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
                    // A zero quantity shows as empty text; any other value goes through
                    // appendScaledStripped with its unit name appended.
                    String bigQtyText = dszSl.compareTo(BigDecimal.ZERO) == 0 ? "" : ValueHelper.appendScaledStripped(dszSl, 2, 4, new StringBuilder(), dszDw);
                    result.primaryQty.setText(bigQtyText);
                    String midQtyText = bszSl.compareTo(BigDecimal.ZERO) == 0 ? "" : ValueHelper.appendScaledStripped(bszSl, 2, 4, new StringBuilder(), bszDw);
                    result.middleQty.setText(midQtyText);
                    String smallQtyText = xszSl.compareTo(BigDecimal.ZERO) == 0 ? "" : ValueHelper.appendScaledStripped(xszSl, 2, 4, new StringBuilder(), xszDw);
                    result.smallQty.setText(smallQtyText);
                }
            }

            if (productNameString.isEmpty()) {
                result.primaryPrice.setText("");
                result.smallPrice.setText("" + dj);
                result.smallCost.setText("" + costDj);
                result.primaryCost.setText("");
                result.middlePrice.setText("");
                result.middleCost.setText("");
            } else {
                // A big-unit factor of 1 with the same name as the base unit means there is only
                // one unit, so only the primary price and cost are shown, at the base-unit rate.
                if (dszHsbl == 1 && dszDw.equals(xszDw)) {
                    StringBuilder dj1 = new StringBuilder();
                    ValueHelper.appendRounded(dj, 2, java.math.RoundingMode.HALF_UP, dj1, "/");
                    ValueHelper.appendAndShow(dj1, xszDw, result.primaryPrice);
                    result.smallPrice.setText("");
                    result.middlePrice.setText("");
                    StringBuilder costPrice1 = new StringBuilder();
                    ValueHelper.appendScaled(costDj, 2, 4, costPrice1, "/");
                    ValueHelper.appendAndShow(costPrice1, xszDw, result.primaryCost);
                    result.middleCost.setText("");
                    result.smallCost.setText("");
                } else {
                    StringBuilder dj1 = new StringBuilder();
                    // The big-unit price is DJ times ZLHSBL, passed to appendRounded with two
                    // places and HALF_UP, then shown with the big unit name.
                    ValueHelper.appendRounded(dj.multiply(BigDecimal.valueOf(dszHsbl)), 2, java.math.RoundingMode.HALF_UP, dj1, "/");
                    ValueHelper.appendAndShow(dj1, dszDw, result.primaryPrice);
                    StringBuilder xszDj1 = new StringBuilder();
                    ValueHelper.appendRounded(dj, 2, java.math.RoundingMode.HALF_UP, xszDj1, "/");
                    ValueHelper.appendAndShow(xszDj1, xszDw, result.smallPrice);

                    // Cost is scaled the same way here, e.g. a cost of 0.835 times 12 is 10.020,
                    // set to 10.02, and then shown as 10.02/ with the big unit name.
                    ValueHelper.appendAndShow(new StringBuilder().append(costDj.multiply(BigDecimal.valueOf(dszHsbl)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).append("/"), dszDw, result.primaryCost);
                    StringBuilder costText = new StringBuilder();
                    ValueHelper.appendScaled(costDj, 2, 4, costText, "/");
                    result.smallCost.setText(costText.append(xszDw).toString());
                    // The middle-unit price and cost are written only when a middle unit name
                    // exists, using zjhsbl as the factor.
                    if (!bszDw.isEmpty()) {
                        StringBuilder bszDj1 = new StringBuilder();
                        ValueHelper.appendRounded(dj.multiply(BigDecimal.valueOf(boxHsbl)), 2, java.math.RoundingMode.HALF_UP, bszDj1, "/");
                        ValueHelper.appendAndShow(bszDj1, bszDw, result.middlePrice);
                        ValueHelper.appendAndShow(new StringBuilder().append(costDj.multiply(BigDecimal.valueOf(boxHsbl)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).append("/"), bszDw, result.middleCost);
                    }
                }
            }

            // A code looked up from the product's CPID and this row's factory id comes first and
            // is shown with a 商超编码： prefix.
            String orderThreeBarcode = SalesQueries.getProductBm(row.getUuid(row.table.getFieldIndex("CPID")), result.uuid);
            if (!TextUtils.isEmpty(orderThreeBarcode)) {
                String finalBarcode = ValueHelper.concatStrings("商超编码：", orderThreeBarcode);
                result.barcodeView.setText(finalBarcode);
                result.barcodeRow.setVisibility(VISIBLE);
            } else {
                // Otherwise TM is used, falling back to ZJTM when TM is empty after trimming a
                // trailing comma.
                String barCodeStr = result.trimTrailingComma(row.getString(row.table.getFieldIndex("TM")));
                if (barCodeStr.isEmpty()) {
                    barCodeStr = result.trimTrailingComma(row.getString(row.table.getFieldIndex("ZJTM")));
                }
                if (barCodeStr.isEmpty()) {
                    // The barcode row is hidden here and shown again when a barcode is present.
                    result.barcodeRow.setVisibility(GONE);
                } else {
                    result.barcodeView.setText(barCodeStr);
                    result.barcodeRow.setVisibility(VISIBLE);
                }
            }

            // Without a bz column, the remark view's visibility is left as it was.
            if (row.table.fieldNames.contains("bz")) {
                String bz = row.getString(row.table.getFieldIndex("bz"));
                if (!bz.isEmpty()) {
                    result.remarkView.setVisibility(VISIBLE);
                    ValueHelper.setViewConcat("备注：", bz, result.remarkView);
                } else {
                    result.remarkView.setVisibility(GONE);
                }
            }
        }
        // Color 0 is fully transparent, so a row that is not highlighted clears any earlier
        // highlight on a reused view.
        result.setBackgroundColor(highLighted ? context.getResources().getColor(R.color.ics_orange_light) : 0);
        return result;
    }

    /**
     * Drops the trailing comma of any string longer than one character that ends with a comma. A
     * lone "," becomes "".
     * barCode must not be null.
     */
    public final String trimTrailingComma(String barCode) {
        String str = barCode;
        if (str.length() <= 0) {
            return "";
        }
        if (str.length() == 1 && str.equals(",")) {
            return "";
        }
        // Only one comma is removed, so "a,," becomes "a,".
        if (str.endsWith(",") && str.length() > 1) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }
}
