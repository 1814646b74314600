/*
 * A product row in a sale list that shows its text at once and may defer pricing. bindItem stores
 * the row and index and fills the texts, then either calls load or marks the item unloaded so the
 * list can load it later. load reads ids and rates from the row, sets the checkbox, and calls
 * setSaleType, which posts message 2 to a main-looper handler. Message 2 computes finalPrice and
 * priceLevel and then posts message 5, which shows the price and writes it back into the row
 * through setEditRowValue.
 */
package app.ui.list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig;
import app.config.SaleType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SaleProductItem extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {
    public TextView textProductName;
    public BigDecimal convertRate;
    public BigDecimal subConvertRate;
    public Row rowData;
    public int rowIndex;
    public CheckBox selectCheckBox;
    public TextView modelView;
    public TextView unitView;
    public TextView rowNumberView;
    public ImageView productImage;
    public TextView priceView;
    public BigDecimal basePrice;
    public int priceLevel;
    public UUID productId;
    public UUID brandId;
    public SaleType saleType;
    public int dataFlag;
    public BigDecimal finalPrice;
    public Handler handler;
    /**
     * Reported by isLoaded. It is cleared on every lazy bind, so a reused item showing a new row
     * counts as unloaded until load runs.
     */
    public boolean dataBound; // 标记数据是否已绑定

    public static SaleProductItem create(Context context) {
        // Builds the ProductSelectItemView2 subclass and inflates it before touching productImage,
        // so the new row starts without a bitmap.
        ProductSelectItemView2 d = new ProductSelectItemView2(context, null, R.attr.list_item_upload_data);
        d.onFinishInflate();
        d.productImage.setImageBitmap(null);
        return d;
    }

    @Override
    public void bindItem(int index, Row row, boolean lazy) {
        rowIndex = index;
        rowData = row;
        refreshTexts();
        if (!lazy) {
            load();
        } else {
            dataBound = false; // 数据未加载，逻辑绑定未完成
        }
    }

    @Override
    public boolean isLoaded() {
        return dataBound;
    }

    /**
     * Sets only the name, model, unit (after a "元/" prefix) and row number, which are cheap enough
     * for every bind.
     */
    public final void refreshTexts() {
        Row row = this.rowData;
        ValueHelper.setViewFromField(row.table, "productName", row, this.textProductName);
        ValueHelper.setViewFromField(row.table, "ProductModel", row, this.modelView);
        ValueHelper.appendFieldAndShow(row.table, "ProductBigUnitName", row, ValueHelper.newBuilder("元/"), this.unitView);
        setRowNumber(this.rowIndex);
    }

    @Override
    public void setRowNumber(int rowNumber) {
        if (this.rowNumberView != null) {
            // Passes the zero-based index together with an offset of 1.
            ValueHelper.setTextSum(rowNumber, 1, this.rowNumberView);
        }
    }

    @Override
    public void load() {
        Row row  = this.rowData;
        int index = this.rowIndex;
        // The inherited row field is what the handler later writes the price into, so it must
        // point at the current row before pricing starts.
        this.row = null;
        this.row = row;
        this.rowIndex = index;
        CheckBox checkBox = this.selectCheckBox;
        UUID uuidField = row.getUuid(row.table.getFieldIndex("ProductId"));
        // Checked when getMap holds an entry keyed by this product id's string form.
        checkBox.setChecked(getMap().get(uuidField.toString()) != null);
        row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        this.convertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        this.subConvertRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        this.productId  = row.getUuid(row.table.getFieldIndex("productId"));
        this.brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
        this.finalPrice = row.getDecimal(row.table.getFieldIndex("Price"), -1);
        // Uses the configured value as the sale type id, which also starts the price calculation.
        setSaleType(AppConfig.getLineCount());
        loadProductImage(row, this.productImage);
        dataBound = true; // 标记数据已加载
    }

    public SaleProductItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.convertRate = BigDecimal.ZERO;
        this.subConvertRate = BigDecimal.ZERO;
        this.rowIndex = -1;
        this.basePrice = BigDecimal.ZERO;
        this.productId = GuidHelper.emptyGuid();
        this.brandId = GuidHelper.emptyGuid();
        this.saleType = null;
        this.finalPrice = BigDecimal.ZERO;
        this.dataFlag = 0;
        this.dataBound = false;
        // Both messages run on the main thread, so the price queries in message 2 also run there.
        this.handler = new Handler(Looper.getMainLooper()){

            @Override // android.os.Handler
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 2:
                        // The base price comes from getPriceInfo for the current customer, product
                        // and brand. finalPrice is the base price times the sale type's
                        // multiplier; for example, a base of 10 with a multiplier of 0.9 gives
                        // 9.0.
                        int i = SaleProductItem.this.saleType.id;
                        HashMap<String, Object> priceData = SalesQueries.getPriceInfo(SaleProductItem.this.getKhda().id, SaleProductItem.this.productId, SaleProductItem.this.brandId);
                        SaleProductItem.this.basePrice = (BigDecimal) priceData.get("price");
                        SaleProductItem.this.priceLevel = ((Integer) priceData.get("jgjb")).intValue();
                        SaleProductItem.this.finalPrice = SaleProductItem.this.basePrice.multiply(SaleProductItem.this.saleType.price);
                        // Sale type ids 1202 to 1209, or a zero multiplier, force finalPrice to 0
                        // and the level to 6.
                        if (i == 1202 || i == 1203 || i == 1204 || i == 1205 || i == 1206 || i == 1207 || i == 1208 || i == 1209 || SaleProductItem.this.saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                            SaleProductItem.this.finalPrice = BigDecimal.ZERO;
                            SaleProductItem.this.priceLevel = 6;
                            SaleProductItem.this.setXTDJ(SaleProductItem.this.basePrice);
                        } else {
                            SaleProductItem.this.setXTDJ(SaleProductItem.this.basePrice);
                            BigDecimal price = BigDecimal.ZERO;
                            // A special price is looked up only when both session flags are true.
                            // It comes from the first row's "dj" value.
                            if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                                Table table = SalesQueries.findBrandProducts(SaleProductItem.this.productId, SaleProductItem.this.getKhda().id);
                                if (table != null && table.getRowCount() > 0) {
                                    Row row = table.getRow(0);
                                    price = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                                }
                            }
                            // A non-zero special price replaces the computed one with level 3. For
                            // example, dj 8 with multiplier 1.0 gives 8.0. A zero price keeps the
                            // earlier result.
                            if (price.compareTo(BigDecimal.ZERO) != 0) {
                                SaleProductItem.this.finalPrice = price.multiply(SaleProductItem.this.saleType.price);
                                SaleProductItem.this.priceLevel = 3;
                            }
                        }
                        // Display is split into its own message, which is queued after the current
                        // one.
                        SaleProductItem.this.handler.sendEmptyMessage(5);
                        return;
                    case 5:
                        SaleProductItem.this.priceView.clearFocus();
                        SaleProductItem.this.priceView.setText(SaleProductItem.this.calcAmountText(SaleProductItem.this.finalPrice, SaleProductItem.this.dataFlag, SaleProductItem.this.convertRate, SaleProductItem.this.subConvertRate));
                        SaleProductItem.this.setPriceLevel(SaleProductItem.this.priceLevel);
                        Row row2 = SaleProductItem.this.row;
                        if (row2 != null) {
                            // Stores the price as a plain string directly in the row's "price"
                            // slot. setEditRowValue then passes the row on.
                            String bigDecimal = SaleProductItem.this.finalPrice.toPlainString();
                            row2.values[row2.table.getFieldIndex("price")] = bigDecimal;
                        }
                        SaleProductItem saleProductItem = SaleProductItem.this;
                        saleProductItem.setEditRowValue(saleProductItem.row);
                        return;
                    default:
                        return;
                }
            }
        };
    }

    /**
     * Raises values below 1 to 1; for example, 0 becomes 1. The row is rewritten and passed on
     * only when its stored "jgjb" differs, which avoids repeating edits.
     */
    private void setPriceLevel(int i) {
        if (i < 1) {
            i = 1;
        }
        this.priceLevel = i;
        Row row = this.row;
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != i) {
            this.row.setInt("jgjb", i);
            setEditRowValue(this.row);
        }
    }

    /**
     * The default of 1201, the normal-sale name and a 1.0 multiplier is set first, so saleType is
     * never null. With an empty table the method returns before any pricing is posted. Otherwise
     * the id is looked up: a matching row gives its name and "jgb". With no match, mode 1 takes
     * the first row. Any other mode falls back to 1201; for example, 1205 missing in mode 0
     * becomes 1201.
     */
    private void setSaleType(int i) {//1201,1202...
        String str = "正常销售";
        this.saleType = new SaleType(1201, "正常销售", new BigDecimal("1.0"));
        if (getXSLX().getRowCount() <= 0) {
            return;
        }
        List<Row> rowList = getXSLX().findRows("id", i);
        BigDecimal bigDecimal = BigDecimal.valueOf(1.0d);
        if (rowList.size() > 0) {
            Row row = rowList.get(0);
            str = row.getString(row.table.getFieldIndex("mc"));
            Row row2 = rowList.get(0);
            bigDecimal = row2.getDecimal(row2.table.getFieldIndex("jgb"), -1);
        } else if (this.mode == 1) {
            Row row3 = getXSLX().getRow(0);
            i = row3.getInt(row3.table.getFieldIndex("id"));
            str = row3.getString(row3.table.getFieldIndex("mc"));
            bigDecimal = row3.getDecimal(row3.table.getFieldIndex("jgb"), -1);
        } else {
            i = 1201;
        }
        this.saleType = new SaleType(i, str, bigDecimal);
        Row row4 = this.row;
        // Only the saleType field is changed here. Message 5 later passes the row on.
        if (row4 != null && row4.getInt(row4.table.getFieldIndex("saleType")) != i) {
            this.row.setInt("saleType", i);
        }
        // Removing pending messages first keeps repeated calls to at most one queued calculation.
        this.handler.removeMessages(2);
        this.handler.sendEmptyMessage(2);
    }

    /** First-commit name of refreshTexts (ProductSelectItemView2 call it so). */
    public void refreshSelection() {
        refreshTexts();
    }
}
