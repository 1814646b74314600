/*
 * Fills a product detail row from a Row: name, model, production date, quantity in the chosen sale
 * unit, rounded amount, a big-unit and small-unit price pair, barcodes, and a gift or promotion
 * badge. bind either recycles convertView or creates a PreviewSaleDetailView and inflates it by
 * calling onFinishInflate directly. Each value is read by looking up the column's index in
 * item.table and then reading that index from the Row. The checked flag only drives the row
 * background.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.DateUtils;
import app.config.ProductInfo;
import app.data.Row;

import java.math.BigDecimal;

public class ProductItemView4 extends LinearLayout {
    public TextView indexText;        // 序号
    public TextView nameText;        // 品名
    public TextView promotionBadge;    // 赠品/促销标志
    public TextView modelText;        // 规格型号
    public TextView dateText;        // 日期
    public TextView quantityText;     // 数量
    public TextView unitText;      //单价及单位
    public TextView amountText;    //金额
    public TextView barcodeText;    //条码

    public ProductItemView4(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Reuses convertView when given, otherwise creates and inflates a new item view
    public static ProductItemView4 bind(Context context, View convertView, Row item, boolean bChecked, int position, boolean highLightSaleNo) {
        ProductItemView4 itemView;
        if (convertView == null) {
            // A view built in code is not inflated by a layout parser, so onFinishInflate is
            // called here to load the child views before any field below is used.
            itemView = new PreviewSaleDetailView(context, null, R.attr.list_item_upload_data);
            itemView.onFinishInflate();
        } else {
            itemView = (ProductItemView4) convertView;
        }
        if (item != null) {
            ValueHelper.setTextSum(position, 1,itemView.indexText);
            TextView  nameText = itemView.nameText;
            ValueHelper.setViewFromField(item.table, "ProductName", item, nameText);
            TextView  modelText = itemView.modelText;
            ValueHelper.setViewFromField(item.table, "ProductModel", item, modelText);

            String date = DateUtils.formatDate(item.getDate(item.table.getFieldIndex("ProduceDate")));
            // The formatted sentinel value compared here is treated as no date and shown as empty
            // text.
            if(!date.equals("2000-01-01")) {
                itemView.dateText.setText(date);
            }else {
                itemView.dateText.setText("");
            }
            ProductInfo pi = new ProductInfo(item.getUuid(item.table.getFieldIndex("productid")));
            int unitType = item.getInt(item.table.getFieldIndex("xsdwlx"));
            StringBuilder quantityBuilder;
            // xsdwlx picks which quantity and unit columns to show: 1 uses dsl/ddw, 2 uses zsl/zdw
            // and 3 uses xsl/xdw, each shown as the number followed by its unit name. Any other
            // value shows the plain quantity column, formatted by ProductInfo for this product.
            switch (unitType) {
                case 1:
                    quantityBuilder = new StringBuilder();
                    ValueHelper.appendFieldText(item.table,"dsl",item,quantityBuilder);
                    ValueHelper.appendFieldAndShow(item.table,"ddw",item,quantityBuilder,itemView.quantityText);
                    break;
                case 2:
                    quantityBuilder = new StringBuilder();
                    ValueHelper.appendFieldText(item.table,"zsl",item,quantityBuilder);
                    ValueHelper.appendFieldAndShow(item.table,"zdw",item,quantityBuilder,itemView.quantityText);
                    break;
                case 3:
                    quantityBuilder = new StringBuilder();
                    ValueHelper.appendFieldText(item.table,"xsl",item,quantityBuilder);
                    ValueHelper.appendFieldAndShow(item.table,"xdw",item,quantityBuilder,itemView.quantityText);
                    break;
                default:
                    itemView.quantityText.setText(pi.formatQuantity(item.getInt(item.table.getFieldIndex("quantity"))));
                    break;
            }
            BigDecimal amountVar = item.getDecimal(item.table.getFieldIndex("amount"),-1);
            itemView.amountText.setText(NumberUtils.round2(amountVar).toPlainString());
            BigDecimal priceVar = item.getDecimal(item.table.getFieldIndex("price"),-1);
            // The big-unit price is the per-small-unit price times ProductConvertRate. For
            // example, a price of 2.5 with a rate of 12 gives 30.00, shown before the big unit
            // name and followed by 2.50 and the small unit name.
            BigDecimal bigUnitPrice = ValueHelper.multiplyByField(item.table, "ProductConvertRate", item, -1, priceVar);
            StringBuilder unitBuilder = new StringBuilder();
            unitBuilder.append(NumberUtils.round2(bigUnitPrice));
            unitBuilder.append("/");
            ValueHelper.appendFieldWithSuffix(item.table, "productBigUnitName", item, unitBuilder, " ");
            // The small-unit price is rounded half-up to two places here, separately from the
            // round2 call used for the big-unit price.
            unitBuilder.append(priceVar.setScale(2, BigDecimal.ROUND_HALF_UP)).append("/");
            ValueHelper.appendFieldAndShow(item.table, "productSmallUnitName", item, unitBuilder, itemView.unitText);

            // Each barcode is trimmed, so a blank value counts as empty; the barcode line hides
            // only when all three are empty.
            String barcode = item.getString(item.table.getFieldIndex("barcode")).trim();
            String barcodeMidUnit = item.getString(item.table.getFieldIndex("zjtm")).trim();
            String barcodeBigUnit = item.getString(item.table.getFieldIndex("zdwtm")).trim();
            if (barcode.isEmpty() && barcodeMidUnit.isEmpty() && barcodeBigUnit.isEmpty()) {
                itemView.barcodeText.setVisibility(GONE);
            } else {
                itemView.barcodeText.setVisibility(VISIBLE);
                // The order is mid-unit, big-unit, then base barcode, two spaces apart; an empty
                // one still leaves its spaces.
                itemView.barcodeText.setText(barcodeMidUnit + "  " + barcodeBigUnit + "  " + barcode);
            }
            int saleType = item.getInt(item.table.getFieldIndex("saleType")) ;
            int promotionType = item.getInt(item.table.getFieldIndex("promotiontype"));
            // A saleType of 1202 shows the gift badge even when promotionId is set. Otherwise an
            // empty promotionId GUID hides the badge, and promotion types 0 and 1 each get their
            // own letter and background color.
            if (saleType == 1202) {
                itemView.promotionBadge.setVisibility(VISIBLE);
                itemView.promotionBadge.setText("赠");
                itemView.promotionBadge.setBackgroundResource(R.color.zengpin);
            } else if (item.getUuid(item.table.getFieldIndex("promotionId")).compareTo(GuidHelper.emptyGuid()) == 0) {
                itemView.promotionBadge.setVisibility(GONE);
            } else {
                itemView.promotionBadge.setVisibility(VISIBLE);
                if (promotionType == 0) {
                    itemView.promotionBadge.setText("普");
                    itemView.promotionBadge.setBackgroundResource(R.color.pucu);
                } else if (promotionType == 1) {
                    itemView.promotionBadge.setText("组");
                    itemView.promotionBadge.setBackgroundResource(R.color.zucu);
                }
            }
        }
        // The background is set on every bind, even when item is null, so a recycled row loses the
        // checked color from its previous use; 0 is fully transparent.
        if (bChecked) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        }
        else {
            itemView.setBackgroundColor(0);
        }
        return itemView;
    }
}
