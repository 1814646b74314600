/*
 * Binds one sale-detail list row to a product line and keeps its three quantity boxes (dsl, zsl,
 * xsl) in step with a source Row and a linked row in the sale table. bindItem or create sets the
 * view up; load, either at once or when the lazy list asks for it, calls bindProduct. bindProduct
 * reads the product, unit and rate fields, resolves the sale type and starts a background stock
 * lookup whose text comes back through uiHandler. Edits arrive through the change callbacks,
 * onStepClick and the agreement link, and every path writes back through commitRow, which creates,
 * updates or removes the linked editrow. The shared field row is set to null while rebinding or
 * restoring, so setters and change callbacks skip write-back while fields are being filled.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.util.Logger2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.sales.ReturnPlan;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Implements the LazyItem contract: bindItem may defer the work, isLoaded reports dataLoaded, and
 * load does the actual binding.
 */
public class SaleItemView5 extends SaleDetailView implements DelayBindRecyclerView.LazyItem {
    /**
     * Index in the list; it is -1 until bindItem or bindProduct assigns one.
     */
    public int rowIndex = -1;
    public TextView rowNumberView;
    public TextView stockView;
    public TextView agreementView;
    public EditText dslEdit;
    public EditText zslEdit;
    public EditText xslEdit;
    public Row rowData;
    public ImageView productImage;
    public TextView nameView;
    public TextView statusView;
    /**
     * Read from the BrandId column in bindProduct and passed to the price lookup in uiHandler
     * message 2.
     */
    public UUID recordId = GuidHelper.emptyGuid();
    public TextView errorView;
    public BigDecimal zjRate = BigDecimal.ZERO; // zjhsbl
    public BigDecimal convertRate = BigDecimal.ZERO; // hsbl
    public int xsdwType = 0; // mrxsdw
    public int priceLevel; // jgjb
    /**
     * Last committed quantities. The change callbacks restore them when input fails validation,
     * and the minus buttons do nothing while the matching value is zero.
     */
    public BigDecimal dslQty = BigDecimal.ZERO;
    public BigDecimal zslQty = BigDecimal.ZERO;
    public BigDecimal xslQty = BigDecimal.ZERO;
    /**
     * Null until setXSLX first runs. updateStatus and restoreRow dereference it, so both need an
     * earlier bindProduct.
     */
    public SaleType saleType = null;
    public String produceDate = "2000-01-01";
    public String bigUnitName = "";
    public String zjUnitName = "";
    public String smallUnitName = "";
    public TextView smallUnitView;
    public TextView zjUnitView;
    public TextView bigUnitView;
    public ReturnPlan agreement;
    public String productName = "";
    public String productModel = "";
    public UUID shipmentId = GuidHelper.emptyGuid();
    public LinearLayout bigUnitRow;
    public LinearLayout smallUnitRow;
    public LinearLayout xslRow;
    public Button dslPlusButton;
    public Button dslMinusButton;
    public Button zslPlusButton;
    public Button zslMinusButton;
    public Button xslPlusButton;
    public Button xslMinusButton;
    /**
     * Cache filled once by getXSLX; hasSaleType reads it directly and so relies on getXSLX having
     * run first.
     */
    public Table saleTypeTable = null;
    /**
     * Copied from spsx; any nonzero value makes checkQuantities accept input without the stock
     * check.
     */
    public int productStatus = 0;
    /**
     * Bound to the main looper, so text produced by the background stock task, and work deferred
     * by setXSLX and bindProduct, reaches the views only on the UI thread. Codes: 1 carries stock
     * text, 2 refreshes the status label and price, 5 reapplies the price level and pushes the
     * edit row, 8 restores the row.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 显示异步查询到的库存
                    stockView.setText((String) msg.obj);
                    break;
                case 2:
                    updateStatus();
                    // 根据客户、商品查询销售价
                    setXTDJ((BigDecimal) SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, recordId).get("price"));
                    break;
                case 5:
                    // priceLevel here is the value bindProduct read just before posting this
                    // message.
                    setPriceLevel(priceLevel);
                    setEditRowValue(row);
                    sendPtcpUpdate();
                    break;
                case 8:
                    restoreRow(SaleItemView5.this);
                    break;
            }
        }
    };


    /**
     * Reapplies amounts, sale type and price level from the bound row. The row field is cleared
     * for the duration so that setPriceLevel and setXSLX, which write only when row is not null,
     * leave the row unchanged; it is put back at the end.
     */
    public static void restoreRow(SaleItemView5 obj) {
        Row row = obj.row;
        obj.row = null;
        obj.fillAmounts(row);
        // 销售类型
        int n = row.getInt(row.table.getFieldIndex("saleType"));
        // Drops a pending message 5 from bindProduct, so it cannot reapply an older price level
        // after this restore.
        obj.uiHandler.removeMessages(5);
        // setXSLX is called only when the stored sale type differs; it also posts message 2, which
        // refreshes the status again later.
        if (n != obj.saleType.id) {
            obj.setXSLX(n);
        }
        obj.setPriceLevel(row.getInt(row.table.getFieldIndex("jgjb")));
        obj.setXTDJ(BigDecimal.ZERO);
        obj.updateStatus();
        obj.row = row;
    }

    /**
     * Clamps the level to at least 1, so 0 or -3 become 1. The change is pushed into the row and
     * its edit row only when a row is bound and the stored jgjb differs, so repeated calls with
     * the same level write nothing.
     */
    private void setPriceLevel(int priceLevel) {
        if (priceLevel < 1) {
            priceLevel = 1;
        }

        this.priceLevel = priceLevel;
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != priceLevel) {
            row.setInt("jgjb", priceLevel);
            setEditRowValue(row);
        }
    }

    /**
     * Resolves sale type id n against the getXSLX table. With an empty table it installs a
     * placeholder type with id 0, shows a message unless an alert is already up, and returns
     * without posting message 2. An id not found falls back to the first row: asking for 9 when
     * the table holds 1201 then 1204 yields 1201.
     */
    private void setXSLX(int n) {
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing())
                UiHelper.showMessage(detailRow, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            return;
        }
        ArrayList<Row> rows = (ArrayList<Row>) getXSLX().findRows("id", n);
        BigDecimal sellingPrice;
        String name;
        Row temp;
        if (rows.size() > 0) {
            sellingPrice = rows.get(0).getDecimal(rows.get(0).table.getFieldIndex("jgb"), -1);
            name = rows.get(0).getString(rows.get(0).table.getFieldIndex("mc"));
        } else {
            temp = getXSLX().getRow(0);
            n = temp.getInt(temp.table.getFieldIndex("id"));
            sellingPrice = temp.getDecimal(temp.table.getFieldIndex("jgb"), -1);
            name = temp.getString(temp.table.getFieldIndex("mc"));
        }

        saleType = new SaleType(n, name, sellingPrice);
        // The row is written only when it is bound and differs, so restoreRow and bindProduct
        // leave it alone during their null-row phase.
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != n) {
            row.setInt("saleType", n);
        }
        // 标题上的状态显示
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    public void onSaleTypeSelected(Row row) {
        setXSLX(row.getInt(row.table.getFieldIndex("id")));
    }


    /**
     * With an fhjh extra the agreement is shown at once. Otherwise ProductObserver runs on the io
     * scheduler and CachedResultObserver receives its result on the main thread. Either way
     * bindProduct runs right here, so the asynchronous part may finish after the row is already
     * bound.
     */
    @Override
    public void load() {
        if ((rowData.getExtra("fhjh")) != null) {
            showAgreement((ReturnPlan) rowData.getExtra("fhjh"));
        } else {
            Observable.create(new ProductObserver(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CachedResultObserver(this));

        }
        bindProduct(rowData, rowIndex);
        dataLoaded = true;
    }


    /**
     * Copies the three stored quantities into the fields and edit boxes, then reapplies which
     * boxes are enabled from the current state. state must therefore already be set, as
     * bindProduct does before calling this.
     */
    public final void fillAmounts(Row row) {
        dslQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        zslQty = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        xslQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        dslEdit.setText(formatDecimal(dslQty));
        zslEdit.setText(formatDecimal(zslQty));
        xslEdit.setText(formatDecimal(xslQty));
        updateInputEnabled();
    }

    /**
     * Sale type 1201 shows no label; INVISIBLE keeps the label's space in the layout, so the row
     * does not shift.
     */
    public final void updateStatus() {
        if (saleType.id == 1201) {
            statusView.setText("");
            statusView.setVisibility(View.INVISIBLE);
        } else {
            statusView.setText(saleType.name);
            statusView.setVisibility(View.VISIBLE);
        }
    }
    // 将界面数据回写至row
    public final boolean commitRow() {
        // Without any sale type rows, nothing is written and false is returned.
        if (!hasSaleType())
            return false;
        BigDecimal dsl = ValueHelper.parseTrimmedDecimal(dslEdit);
        BigDecimal zsl = ValueHelper.parseTrimmedDecimal(zslEdit);
        BigDecimal xsl = ValueHelper.parseTrimmedDecimal(xslEdit);
        // The total quantity combines zsl with zjRate, dsl scaled by convertRate, and xsl.
        BigDecimal quantity = ValueHelper.sumDecimalProduct(
                zsl, zjRate, dsl.multiply(convertRate), xsl);

        // Going over the agreement's remaining quantity shows an error but does not stop the write
        // below.
        if (agreement != null && agreement.remainingQuantity.compareTo(quantity) < 0) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setError("");
            errorView.setText("数量大于协议剩余数量。");
        } else {
            hideError();
        }

        dslQty = dsl;
        zslQty = zsl;
        xslQty = xsl;

        // Amount is reset to 0.00 here, and XSDWLX stores the single-unit mode last derived by
        // getXSDWLX.
        row.setDecimal("quantity", quantity);
        row.values[row.table.getFieldIndex("Amount")] = "0.00";
        row.setDecimal("DSL", dslQty);
        row.setDecimal("ZSL", zslQty);
        row.setDecimal("XSL", xslQty);
        row.setInt("XSDWLX", state);
        Table table = getSaleTable();
        if (table != null) {
            // An existing edit row is refreshed. When the integer quantity drops to zero or below,
            // it is removed from the sale table, the row's rowid returns to 0 and the link is
            // cleared, so a later commit with a positive quantity creates a fresh edit row.
            if (row.getExtra("editrow") != null) {
                Row editRow = (Row) row.getExtra("editrow");
                // 复制商品档案字段
                copyProductFields(row, editRow);
                if (row.getInt(row.table.getFieldIndex("quantity")) <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0";
                    table.rows.remove(editRow);
                    row.extras.put("editrow", null);
                }
            } else {
                // New edit rows get the next rowid from the table through addAndStoreField, and
                // the source row keeps that id plus a link to its edit row.
                if (enabled) {
                    // 添加明细行
                    Row editRow = table.newRow();
                    int largest_rowid = ValueHelper.addAndStoreField(table, "rowid", 1,
                            editRow, "rowid");
                    row.setInt("rowid", largest_rowid);
                    row.extras.put("editrow", editRow);
                    // 复制商品档案字段
                    copyProductFields(row, editRow);
                    table.addRow(editRow);
                } else {
                    Table saleTable = getSaleTable();
                    if (saleTable != null) {

                        int upperLimit = AppConfig.getRowLimit();

                        int i = saleTable.getRowCount();

                        // When the sale table already holds the configured maximum of rows, the
                        // line is not added. The source row is reset to sale type 1204 with blank
                        // quantities, RowId 0 and an empty oldid; the edit boxes are cleared and
                        // re-enabled; and bindProduct binds the row again. With a limit of 200 and
                        // 200 rows present, the 201st attempt ends here.
                        if (i >= upperLimit) {

                            ValueHelper.logConcat("单据明细最大允许", upperLimit, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");

                            Row colseRow = row;
                            // While row is null, any call to onDslChanged, onZslChanged or
                            // onXslChanged returns at once, so the setText calls below cannot
                            // commit again while the row is being reset.
                            row = null;
                            colseRow.setInt("saleType", 1204);
                            colseRow.values[colseRow.table.getFieldIndex("DSL")] = "";
                            colseRow.values[colseRow.table.getFieldIndex("ZSL")] = "";
                            colseRow.values[colseRow.table.getFieldIndex("XSL")] = "";
                            colseRow.values[colseRow.table.getFieldIndex("RowId")] = "0";

                            colseRow.values[colseRow.table.getFieldIndex("quantity")] = "";
                            colseRow.values[colseRow.table.getFieldIndex("Amount")] = "";

                            String newString = GuidHelper.emptyGuid().toString();
                            colseRow.values[colseRow.table.getFieldIndex("oldid")] = newString;

                            dslEdit.setText("");
                            xslEdit.setText("");
                            zslEdit.setText("");
                            dslEdit.clearFocus();
                            zslEdit.clearFocus();
                            xslEdit.clearFocus();

                            dslEdit.setEnabled(true);
                            xslEdit.setEnabled(true);
                            zslEdit.setEnabled(true);

                            row = colseRow;
                            bindProduct(row, rowIndex);

                        } else {

                            // 添加明细行
                            Row editRow = saleTable.newRow();
                            // 获取明细表的当前最大行并且更新至明细表
                            int largest_rowid = ValueHelper.addAndStoreField(saleTable, "rowid", 1,
                                    editRow, "rowid");
                            // Below the limit, the new line is also tagged with saleIndex as
                            // ConsignmentType and XSLX and marked as new before its fields are
                            // copied.
                            row.setInt("rowid", largest_rowid);
                            row.setInt("ConsignmentType", saleIndex);
                            row.setInt("XSLX", saleIndex);
                            row.setInt("isNew", 1);
                            Logger2.error("fhlx002 " + row.getString(row.table.getFieldIndex("fhlx")));
                            Logger2.error("fhjhid " + row.getString(row.table.getFieldIndex("fhjhid")));
                            row.extras.put("editrow", editRow);
                            Logger2.error("row ckckid " + row.getString(row.table.getFieldIndex("ckckid")));
                            // 复制商品档案字段
                            copyProductFields(row, editRow);
                            Logger2.error("fhlx003 " + editRow.getString(editRow.table.getFieldIndex("fhlx")));
                            saleTable.addRow(editRow);
                        }
                    }
                }
            }
        }

        // These run on every path that got past hasSaleType, including the reset after the row
        // limit.
        sendPtcpUpdate();
        highlightQuantities(rowNumberView, row);
        return true;
    }


    /**
     * Rebinds the view to row at list position pos. this.row stays null until the product, unit
     * and rate fields are read, so setters that write back skip both the previous row and the
     * half-bound one.
     */
    public final void bindProduct(Row row, int pos) {
        this.row = null;
        setProduct(new ProductInfo(row.getUuid(row.table.getFieldIndex("productId"))));
        recordId = row.getUuid(row.table.getFieldIndex("BrandId"));
        produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        zjUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        zjRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        convertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        mode = row.getInt(row.table.getFieldIndex("mrxsdw"));
        state = row.getInt(row.table.getFieldIndex("xsdwlx"));
        productStatus = row.getInt(row.table.getFieldIndex("spsx"));
        String bigUnit = bigUnitName;
        String zjUnit = zjUnitName;
        String smallUnit = smallUnitName;

        bigUnitView.setText(bigUnit);
        zjUnitView.setText(zjUnit);
        smallUnitView.setText(smallUnit);

        // bigUnitRow shows only when the big and small unit names differ. smallUnitRow shows only
        // with a positive zjRate and a non-empty zj unit name; otherwise it is GONE.
        if (!bigUnit.equals(smallUnit))
            bigUnitRow.setVisibility(VISIBLE);
        else
            bigUnitRow.setVisibility(View.INVISIBLE);

        if (zjRate.compareTo(BigDecimal.ZERO) > 0 && !zjUnit.equals(""))
            smallUnitRow.setVisibility(VISIBLE);
        else
            smallUnitRow.setVisibility(View.GONE);

        // mode 1 with big-price sales, or mode 2, gives xsdwType 0. Otherwise it is 1 when mode 3
        // has a positive zjRate and a zj unit, or when zjRate is not positive or the zj unit is
        // empty; any other case gives 2. Mode 1 without big-price sales, zjRate 6 and a unit gives
        // 2; the same with zjRate 0 gives 1.
        if (mode == 1 && AppConfig.isBigPriceSales()) {
            xsdwType = 0;
        } else if (mode == 2) {
            xsdwType = 0;
        } else if (mode == 3 && zjRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(zjUnit) ||
                zjRate.compareTo(BigDecimal.ZERO) <= 0 || zjUnit.equals("")) {
            xsdwType = 1;
        } else {
            xsdwType = 2;
        }

        // A rowid of 0 marks a row with no edit row yet; it receives saleId as ckckid and gets its
        // producedate copied into dyyscrq.
        if (row.getInt(row.table.getFieldIndex("rowid")) == 0) {
            row.setUuid("ckckid", saleId);
            Object obj = row.getValue(row.table.getFieldIndex("producedate"));
            row.setValue(row.table.getFieldIndex("dyyscrq"), obj);
        }
        this.row = row;
        rowIndex = pos;

        fillAmounts(row);

        // When the view is not enabled and the row is unlinked, it is forced to sale type 1204.
        // Otherwise the stored type is applied and any message 2 just queued by setXSLX is dropped
        // in favor of a direct status refresh. Message 5 then applies the stored price level after
        // this method returns.
        if (!enabled && row.getExtra("editrow") == null) {
            setXSLX(1204);
        } else {
            setXSLX(row.getInt(row.table.getFieldIndex("saleType")));
            uiHandler.removeMessages(2);
            updateStatus();
            priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
            uiHandler.sendEmptyMessage(5);
        }
        // Values the background task needs are read into locals here, so the task does not touch
        // the Row or view fields off the UI thread.
        UUID productUuid = getProduct().getDisplayId();
        DateUtils.parseDate(produceDate);
        BigDecimal conv = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        String bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String zjldw = row.getString(row.table.getFieldIndex("zjldw"));
        String smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
        // Runs on the shared single-thread executor, so stock lookups for different rows run one
        // at a time; the text is handed back through message 1.
        CurrentApplication.singleThreadExecutor.execute(() -> {
            {
                UUID orderId = saleId;
                String stockDescription;
                // spsx 1 shows no stock. In customer mode, a non-empty saleId selects the
                // order-aware stock query and an empty one the general available stock; a result
                // of 0 shows the no-stock label. Other users see only the unit names framed by
                // asterisks, with the small unit added when it differs from the big one.
                if (SalesQueries.getSpsx(productUuid) == 1) {
                    stockDescription = "";
                } else if (UserSession.isCustomerMode) {
                    int availableStock;
                    if (!orderId.equals(GuidHelper.emptyGuid()))
                        availableStock = SalesQueries.getStockOnHand(productUuid, orderId);
                    else
                        availableStock = SalesQueries.getAvailableStock2(productUuid);
                    if (availableStock == 0)
                        stockDescription = "无库存";
                    else
                        stockDescription = SalesQueries.formatLongQuantityThreeUnits(availableStock, conv.intValue(), bigUnitName, smallUnitName, zjhsbl, zjldw);
                } else {
                    String dw = ValueHelper.concatStrings("**", bigUnitName);
                    stockDescription = !bigUnitName.equals(smallUnitName) ? ValueHelper.concatThree(dw, "**", smallUnitName) : dw;
                }

                Handler mUiHandler = uiHandler;
                mUiHandler.sendMessage(mUiHandler.obtainMessage(1, stockDescription));
            }
        });
        loadProductImage(row, productImage);
    }

    /**
     * Handles the six plus and minus buttons by id. A plus reads the other two boxes as they
     * stand, adds one to its own, and writes and commits only when checkQuantities accepts the
     * result. A minus does nothing while the last committed value is zero; it subtracts one
     * without a stock check and clamps at zero, so 0.5 becomes 0. Focus is cleared before setText,
     * so a change callback, which commits only for a focused box, does not commit again; commitRow
     * is called directly instead.
     */
    public void onStepClick(View v) {


        BigDecimal dsl = ValueHelper.parseTrimmedDecimal(dslEdit);
        BigDecimal zsl = ValueHelper.parseTrimmedDecimal(zslEdit);
        BigDecimal xsl = ValueHelper.parseTrimmedDecimal(xslEdit);

        // A disabled box while priceLocked is set gets a toast instead of an increment.
        if (v.getId() == dslPlusButton.getId()) {
            // dsl++
            if (!dslEdit.isEnabled() && priceLocked)
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
            else {
                dslEdit.clearFocus();
                BigDecimal tempQty = ValueHelper.parseEditDecimal(dslEdit).add(BigDecimal.ONE);
                if (checkQuantities(tempQty, zsl, xsl)) {
                    dslEdit.setText(formatDecimal(tempQty));
                    commitRow();
                }
                UiHelper.focusEditText(dslEdit, false);
                if (newShopClick != null)
                    newShopClick.onArrived(v);
            }
        } else if (v.getId() == dslMinusButton.getId()) {
            // dsl--
            if (dslQty.compareTo(BigDecimal.ZERO) == 0) {
            } else {
                dslEdit.clearFocus();
                BigDecimal tempQty = ValueHelper.parseEditDecimal(dslEdit).subtract(BigDecimal.ONE);
                if (tempQty.compareTo(BigDecimal.ZERO) < 0) {
                    tempQty = BigDecimal.ZERO;
                }
                dslEdit.setText(formatDecimal(tempQty));
                commitRow();
                UiHelper.focusEditText(dslEdit, false);
            }
        } else if (v.getId() == zslPlusButton.getId()) {
            // zsl++
            if (!zslEdit.isEnabled() && priceLocked)
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
            else {
                zslEdit.clearFocus();
                BigDecimal tempQty = ValueHelper.parseEditDecimal(zslEdit).add(BigDecimal.ONE);
                if (checkQuantities(dsl, tempQty, xsl)) {
                    zslEdit.setText(formatDecimal(tempQty));
                    commitRow();
                }
                UiHelper.focusEditText(zslEdit, false);
                if (newShopClick != null)
                    newShopClick.onArrived(v);
            }
        } else if (v.getId() == zslMinusButton.getId()) {
            // zsl--
            if (zslQty.compareTo(BigDecimal.ZERO) == 0) {
            } else {
                zslEdit.clearFocus();
                BigDecimal tempQty = ValueHelper.parseEditDecimal(zslEdit).subtract(BigDecimal.ONE);
                if (tempQty.compareTo(BigDecimal.ZERO) < 0) {
                    tempQty = BigDecimal.ZERO;
                }
                zslEdit.setText(formatDecimal(tempQty));
                commitRow();
                UiHelper.focusEditText(zslEdit, false);
            }
        } else if (v.getId() == xslPlusButton.getId()) {
            // xsl++
            if (!xslEdit.isEnabled() && priceLocked)
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
            else {
                xslEdit.clearFocus();
                BigDecimal tempQty = ValueHelper.parseEditDecimal(xslEdit).add(BigDecimal.ONE);
                if (checkQuantities(dsl, zsl, tempQty)) {
                    xslEdit.setText(formatDecimal(tempQty));
                    commitRow();
                }
                UiHelper.focusEditText(xslEdit, false);
                if (newShopClick != null)
                    newShopClick.onArrived(v);
            }
        } else if (v.getId() == xslMinusButton.getId()) {
            // xsl--
            if (xslQty.compareTo(BigDecimal.ZERO) == 0) {
            } else {
                xslEdit.clearFocus();
                BigDecimal tempQty = ValueHelper.parseEditDecimal(xslEdit).subtract(BigDecimal.ONE);
                if (tempQty.compareTo(BigDecimal.ZERO) < 0) {
                    tempQty = BigDecimal.ZERO;
                }
                xslEdit.setText(formatDecimal(tempQty));
                commitRow();
                UiHelper.focusEditText(xslEdit, false);
            }
        }
    }


    /**
     * The sale type rows are queried only on the first call; after that the cached table is reused
     * until saleTypeTable is cleared.
     */
    @Override
    public Table getXSLX() {
        if (saleTypeTable == null) {
            saleTypeTable = DbUtils.query("select * from xt_mjcs where fid = 1200 and lx = 0 and jgb = 0").getTable(0);
        }
        return saleTypeTable;
    }

    /**
     * Stores the agreement and shows it. Nothing happens without an agreementView, and a null
     * agreement is stored but leaves the text as it was. The text shows the remaining amount, then
     * the quantity minus the returned part, where returned is quantity minus remaining: quantity
     * 10 and remaining 4 give a returned part of 6.
     */
    public final void showAgreement(ReturnPlan agreement) {
        if (agreementView == null)
            return;
        this.agreement = agreement;
        if (agreement == null)
            return;
        ProductInfo spda = new ProductInfo(agreement.productId);
        // This plain text is replaced by the spannable set at the end.
        agreementView.setText(ValueHelper.newBuilder("协议：")
                .append(spda.formatQuantity(agreement.quantity.intValue())).toString());

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        String text = ValueHelper.newBuilder("剩余：").append(spda.formatQuantity(agreement.remainingQuantity.intValue())).toString();
        spannable.append(text);
        spannable.append(" \n\r= ");

        spannable.append(ValueHelper.newBuilder("协议：").append(spda.formatQuantity(agreement.quantity.intValue())).toString());
        spannable.append(" - ");
        spannable.append("已返：" + spda.formatQuantity(agreement.quantity.intValue() - agreement.remainingQuantity.intValue()));
        // Tapping the remaining part copies it into the edit boxes. splitQuantity yields three
        // parts, placed as index 2 into dslEdit, 1 into zslEdit and 0 into xslEdit. A conversion
        // rate of 1 puts the whole remainder into xslEdit. With priceLocked, only the first
        // non-zero part in that order is filled, matching the one-unit rule of getXSDWLX;
        // otherwise every non-zero part is filled. Each box takes focus before its text is set, so
        // its change callback, which commits only for a focused box, commits the value.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ReturnPlan current = SaleItemView5.this.agreement;
                ProductInfo spda = new ProductInfo(current.productId);
                int[] agree = spda.splitQuantity(current.remainingQuantity.intValue());
                if (spda.conversionRate.intValue() == 1) {
                    xslEdit.requestFocus();
                    xslEdit.setText(ValueHelper.appendValueToString(current.remainingQuantity, new StringBuilder(), ""));
                } else if (priceLocked) {
                    if (agree[2] > 0) {
                        dslEdit.requestFocus();
                        dslEdit.setText(ValueHelper.appendToString(new StringBuilder(), agree[2], ""));
                    } else if (spda.conversionRate.intValue() > 0 && agree[1] > 0) {
                        zslEdit.requestFocus();
                        zslEdit.setText(ValueHelper.appendToString(new StringBuilder(), agree[1], ""));
                    } else if (agree[0] > 0) {
                        xslEdit.requestFocus();
                        xslEdit.setText(ValueHelper.appendToString(new StringBuilder(), agree[0], ""));
                    }
                } else {
                    if (agree[2] > 0) {
                        dslEdit.requestFocus();
                        dslEdit.setText("" + agree[2]);
                    }
                    if (spda.conversionRate.intValue() > 0 && agree[1] > 0) {
                        zslEdit.requestFocus();
                        zslEdit.setText("" + agree[1]);
                    }
                    if (agree[0] > 0) {
                        xslEdit.requestFocus();
                        xslEdit.setText(ValueHelper.appendToString(new StringBuilder(), agree[0], ""));
                    }
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        // The click span and the blue color both cover only the remaining text at the start, not
        // the formula after it.
        spannable.setSpan(clickableSpan, 0, text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue2));
        int start2 = 0;
        int end2 = start2 + text.length();
        spannable.setSpan(colorSpan, start2, end2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementView.setText(spannable);
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Validates a proposed set of dsl, zsl and xsl, showing a toast and returning false on the
     * first failure. The do-while(false) block lets each failed check break to the shared toast at
     * the end, and every passing path returns true from inside the block.
     */
    public boolean checkQuantities(BigDecimal tempDsl, BigDecimal tempZsl, BigDecimal tempXsl) {

        if (!hasSaleType())
            return false;

        String error = "";
        do {
            // 没检测出负数
            if (tempDsl.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ||
                    tempZsl.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ||
                    tempXsl.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
                error = "输入的数量过大，请重新输入！";
                break;
            }
            // 如果包含大箱输入 大箱无法换算成小箱
            else if (tempDsl.compareTo(BigDecimal.ZERO) > 0 &&
                    NumberUtils.toDouble(tempDsl.multiply(convertRate)) > 0.0) {
                error = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                break;
            }
            // 如果包含中箱输入 中箱换算比率为零
            else if (tempZsl.compareTo(BigDecimal.ZERO) > 0 &&
                    zjRate.compareTo(BigDecimal.ZERO) == 0) {
                error = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
                break;
            }
            // 如果包含中箱输入 中箱无法换算成小箱
            else if (tempZsl.compareTo(BigDecimal.ZERO) > 0 &&
                    NumberUtils.toDouble(tempZsl.multiply(zjRate)) > 0.0) {
                error = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                break;
            }

            // 若商品已停售
            if (productStatus != 0)
                return true;

            UUID orderId = saleId;
            UUID productUuid = getProduct().getDisplayId();
            Date d = DateUtils.parseDate(produceDate);
            // The required amount uses the same three-part combination as commitRow, reduced to an
            // int so it can be compared with stock.
            int required = ValueHelper.sumDecimalsToInt(tempZsl, zjRate, tempDsl.multiply(convertRate), tempXsl);
            // 判断库存
            boolean enough = true;
            // Stock is checked only for multi-user sessions, and even then it passes when the
            // warehouse loaded by saleId has paymentEnabled. With stock 10, a requirement of 12
            // and paymentEnabled false, the shortage toast is shown.
            if (UserSession.isMultiUser) {
                int availableStock = SalesRepository.getStockQuantity(productUuid, orderId, d, false) + 0;
                enough = Warehouse.loadById(orderId).paymentEnabled || availableStock >= required;
            }
            if (!enough) {
                if (productStatus != 0)
                    return true;
                error = "库存不足！";
                break;
            }
            return true;

        } while (false);

        UiHelper.showToast(error);
        return false;
    }

    /**
     * Sets up the light parts of the row at once: position, rowData with a RowIndex extra,
     * shipment id, name and row number. With restoring set, loading is deferred by marking
     * dataLoaded false, which isLoaded reports.
     */
    @Override
    public void bindItem(int position, Row rowData, boolean restoring) {
        rowIndex = position;
        this.rowData = rowData;
        this.rowData.extras.put("RowIndex", position);
        shipmentId = rowData.getUuid(rowData.table.getFieldIndex("fhjhid"));
        productName = rowData.getString(rowData.table.getFieldIndex("productName"));
        productModel = rowData.getString(rowData.table.getFieldIndex("ProductModel"));
        // The model part is styled from productName.length() to the end. For name Tea and model
        // 500g the text is Tea 500g, and the spans cover characters 3 to 8, the space and the
        // model, drawn in the dialog text color at 80% size.
        String name = productName + " " + productModel;
        SpannableString span = new SpannableString(name);
        int color = androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(color);
        span.setSpan(foregroundSpan, productName.length(), name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //0.8F为当前字体的80%
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8F);
        span.setSpan(sizeSpan, productName.length(), name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameView.setText(span);
        // The number comes from the row's index in its table, not from position.
        setRowNumber(this.rowData.table.indexOfRow(this.rowData));
        hideError();
        if (restoring) {
            dataLoaded = false;
        } else {
            load();
        }
    }

    @Override
    public boolean isLoaded() {
        return dataLoaded;
    }

    public boolean dataLoaded = false;

    /**
     * Builds a SelectCategoryItem and wires it to the hosting activity. context must be a
     * MainActivity, or the cast throws ClassCastException. onFinishInflate is called directly
     * before the edit boxes are used, and the image is cleared so that no earlier bitmap is shown.
     */
    public static SaleItemView5 create(Context context) {
        SaleItemView5 instance = new SelectCategoryItem(context, null, R.attr.list_item_upload_data);
        instance.onFinishInflate();
        MainActivity main = (MainActivity) context;
        main.attachInputField(instance.dslEdit);
        main.attachInputField(instance.xslEdit);
        main.attachInputField(instance.zslEdit);
        instance.detailRow = main;
        instance.dslEdit.setOnTouchListener(instance.touchListener);
        instance.zslEdit.setOnTouchListener(instance.touchListener);
        instance.xslEdit.setOnTouchListener(instance.touchListener);
        instance.productImage.setImageBitmap(null);
        return instance;
    }

    public SaleItemView5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Returns early when the view is already GONE; otherwise it hides the view and clears both its
     * error mark and its text, undoing what commitRow shows.
     */
    public final void hideError() {
        // 已经隐藏
        if (errorView.getVisibility() == GONE)
            return;
        errorView.setVisibility(GONE);
        errorView.setError(null);
        errorView.setText("");
    }

    /**
     * Returns the single unit in use while priceLocked is set: 1 when dsl is positive, else 2 for
     * zsl, else 3 for xsl, and 0 when none is positive or priceLocked is off. With dsl 0, zsl 3
     * and xsl 5 the result is 2, and updateInputEnabled then leaves only zslEdit enabled until it
     * returns to zero.
     */
    private int getXSDWLX() {
        int flag = 0;
        if (priceLocked) {
            if (ValueHelper.parseEditDouble(dslEdit) > 0)
                flag = 1;
            else if (ValueHelper.parseEditDouble(zslEdit) > 0)
                flag = 2;
            else if (ValueHelper.parseEditIntValue(xslEdit) > 0)
                flag = 3;
        }
        return flag;
    }

    /**
     * All three change callbacks follow the same pattern. Nothing happens while no row is bound. A
     * focused box with invalid input loses focus first and then reverts to the last committed
     * value, so the revert itself does not commit. Otherwise the unit mode and the enabled boxes
     * are recomputed, and only a focused box commits, so text changes made in code on unfocused
     * boxes are not written.
     */
    public void onDslChanged() {
        if (row == null)
            return;
        if (dslEdit.hasFocus() && !isInputValid()) {
            dslEdit.clearFocus();
            dslEdit.setText(formatDecimal(dslQty));
            return;
        }
        state = getXSDWLX();
        updateInputEnabled();
        if (dslEdit.hasFocus()) {
            commitRow();
        }
    }

    public void onZslChanged() {
        if (row == null)
            return;
        if (zslEdit.hasFocus() && !isInputValid()) {
            zslEdit.clearFocus();
            zslEdit.setText(formatDecimal(zslQty));
            return;
        }
        state = getXSDWLX();
        updateInputEnabled();
        if (zslEdit.hasFocus()) {
            commitRow();
        }
    }

    public void onXslChanged() {
        if (row == null)
            return;
        if (xslEdit.hasFocus() && !isInputValid()) {
            xslEdit.clearFocus();
            xslEdit.setText(formatDecimal(xslQty));
            return;
        }
        state = getXSDWLX();
        updateInputEnabled();
        if (xslEdit.hasFocus()) {
            commitRow();
        }
    }

    /**
     * Validates the three boxes as they currently read; xsl is parsed with ConvertUtils rather
     * than ValueHelper.
     */
    public boolean isInputValid() {
        return checkQuantities(
                ValueHelper.parseEditDecimal(dslEdit),
                ValueHelper.parseEditDecimal(zslEdit),
                ConvertUtils.toBigDecimalOrZero(xslEdit.getText().toString()));
    }

    /**
     * Reads saleTypeTable directly without loading it, so getXSLX must have run first, as it does
     * through setXSLX in bindProduct.
     */
    public final boolean hasSaleType() {
        if (saleTypeTable.getRowCount() > 0)
            return true;
        UiHelper.showMessage(detailRow,
                "没有指定销售类型，无法完成销售。\n\n"
                        + "请到后台【资料】-【公共参数】-【销售类型】，为相应的销售单添加销售类型。\n\n"
                        + "添加完成之后终端进行数据下载。");
        return false;
    }


    /**
     * State 0 enables all three boxes; 1, 2 or 3 enables only dsl, zsl or xsl in turn.
     */
    public final void updateInputEnabled() {
        dslEdit.setEnabled(state == 1 || state == 0);
        zslEdit.setEnabled(state == 2 || state == 0);
        xslEdit.setEnabled(state == 3 || state == 0);
    }
    public void setRowNumber(int position) {
        if (rowNumberView != null)
            ValueHelper.setTextSum(position, 1, rowNumberView);
    }
    /**
     * When the finger lifts, the activity's search mode is left and re-entered and the box takes
     * focus. Returning true consumes that ACTION_UP, so the EditText's own touch handling does not
     * see it, while all other actions pass through.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    public View.OnTouchListener touchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            detailRow.exitSearchMode();
            detailRow.enterSearchMode();
            v.requestFocus();
            return true;
        }
        return false;
    };
}
