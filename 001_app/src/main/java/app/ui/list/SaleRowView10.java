/*
 * Shows and edits one line of a sales order inside a list: it loads a Row's product, unit names,
 * conversion rates, price, stock and return warehouse into the widgets, and writes edited
 * quantities, price and amount back to that Row and to a linked "editrow" in the sale table,
 * reporting each change to the data-row-change listener. Quantities are kept in three units, and
 * unitPrice is always a price per small unit. Sale-type and price changes go through the
 * main-thread handler: setSaleType posts message 2, which runs refreshPrice, which posts message 5
 * to redisplay the price and amount and save the row. Stock text and the shopping-cart lookup run
 * on a background executor and post back messages 1 and 8. bindItem must run before load or
 * loadRow because it sets the product they read; loadRow leaves currentRow null while it fills the
 * widgets, so the change callbacks return early until it is set.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sale.fragment2.SaleOrderEditor;
import app.sales.PriceInfo;
import app.sales.PriceOption;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 销售明细项视图
 *
 * 主要功能：
 * - 显示商品信息（名称、型号、生产日期、单位等）
 * - 编辑数量（支持大、中、小三级单位）
 * - 编辑单价和金额
 * - 显示和切换销售类型
 * - 选择价格方案
 * - 实现 LazyItem 接口，支持延迟绑定
 */
public class SaleRowView10 extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {

    public TextView rowNumberText;           // 序号文本
    public TextView productNameText;         // 商品名称文本
    public Row currentRow2;                  // 绑定的行数据
    public TextView saleTypeText;            // 当前销售类型文本
    public TextView priceLevelText;          // 价格级别文本
    public TextView statusText;              // 库存信息文本

    // 大单位控件
    public LinearLayout convertRowLayout;
    public Button bigMinusButton;
    public EditText bigQuantityEdit;
    public Button bigPlusButton;
    public TextView bigUnitText;

    // 中单位控件
    public LinearLayout mediumUnitRow;
    public Button mediumMinusButton;
    public EditText mediumQuantityEdit;
    public Button mediumPlusButton;
    public TextView mediumUnitText;

    // 小单位控件
    public LinearLayout smallUnitRow;
    public Button smallMinusButton;
    public EditText smallQuantityEdit;
    public Button smallPlusButton;
    public TextView smallUnitText;

    // 价格和金额控件
    public EditText priceEdit;               // 单价输入框
    public TextView unitText;                // 单价单位文本（如：元/箱）
    public EditText amountEdit;              // 金额输入框
    public ImageView lookupImage;            // 商品图片

    // 仓库控件
    public TextView warehouseText;           // 退入仓库文本
    public ImageView warehouseIcon;          // 仓库图标

    public TextView produceDateText;         // 生产日期文本
    public EditText dateEdit;                // 换入生产日期输入框
    public TextView promotionText;           // 零售标签

    public int priceLevel2;                  // 当前价格级别
    /**
     * Set by both bindItem and loadRow. The row-limit branch of recalculateRow passes it back to
     * loadRow when it reloads the reset row.
     */
    public int rowIndex = -1;                // 当前编辑行索引
    public BigDecimal mediumConvertRate;     // 中单位换算率
    public BigDecimal bigConvertRate;        // 大单位换算率
    /**
     * This is the index chosen in setRowUnit's list. When there is no medium unit, loadRow sets 1
     * for the small unit, so applyPrice and onPriceChanged treat 1 as medium only when a medium
     * name and a positive medium rate exist.
     */
    public int unitMode;                     // 单价单位：0=大单位，1=中单位，2=小单位
    public BigDecimal xtdjPrice;             // 系统单价
    public BigDecimal bigQuantity;           // 大单位数量
    public BigDecimal mediumQuantity;        // 中单位数量
    public BigDecimal smallQuantity;         // 小单位数量
    /**
     * Prices typed per big or medium unit are divided down to this value, and displayed prices are
     * multiplied back up by bigConvertRate or mediumConvertRate through multiplyAmount.
     */
    public BigDecimal unitPrice;             // 当前单价（按小单位）
    public SaleType saleType;                // 当前销售类型
    public String produceDate;               // 生产日期（"2000-01-01" 表示无日期）
    public String bigUnitName;
    public String mediumUnitName;
    public String smallUnitName;
    public String productModel;
    public AlertDialog priceDialog;          // 价格选择对话框
    public ProductInfo product;
    public int consignmentType;
    /**
     * Built on first use by getSaleTypeTable for the current consignmentType and kept afterwards,
     * even if consignmentType changes.
     */
    public Table saleTypeTable;              // 销售类型数据表（延迟加载）
    /**
     * Lets DelayBindRecyclerView ask through isLoaded whether loadRow has run. It stays false
     * after a delayed bindItem until load is called.
     */
    public boolean rowLoaded;                // 行是否已加载
    /**
     * Runs on the main looper, so background results (stock text, cart match) and queued price
     * refreshes touch the widgets on the UI thread.
     */
    public Handler handler;
    /**
     * Assigned in the constructor and attached by create to the price, amount and three quantity
     * fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener;

    /**
     * 从价格方案对话框选中价格后的处理
     */
    public static void onPriceOptionSelected(SaleRowView10 view, Row row) {
        // Users without price-edit permission are refused here unless consignmentType is 1, which
        // bypasses the permission check.
        if (!UserSession.isPriceEditable && view.consignmentType != 1) {
            UiUtils.showMessage(view.feedback, "没有修改单价的权限，不能选择指定价格方案。");
        } else {
            int saleTypeId = view.saleType.id;
            // The listed sale-type ids reject any chosen price. Id 1209 is accepted only when
            // consignmentType is 1.
            if (saleTypeId != 1202 && saleTypeId != 1203 && saleTypeId != 1204 && saleTypeId != 1205
                    && saleTypeId != 1206 && saleTypeId != 1207 && saleTypeId != 1208
                    && (saleTypeId != 1209 || view.consignmentType == 1)) {
                // A null row or a row flagged isReadOnly is ignored, with no message.
                if (row != null && !row.getBoolean("isReadOnly")) {
                    // A row whose smallPrice reads "更多..." does not carry a price. Instead it
                    // opens a history price list, with price level 3 and list type 303, or level
                    // 10 and type 304 when consignmentType is 4.
                    if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {
                        int level = 3;
                        int listType = 303;
                        if (view.consignmentType == 4) {
                            level = 10;
                            listType = 304;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.feedback);
                        PriceOption option = new PriceOption();
                        option.id = UserSession.userId;
                        PriceListView priceListView = HistoryPriceListView.create(view.feedback, view.product,
                                view.getKhda(), option, listType);
                        // level is reassigned above, so it is not effectively final. This copy is
                        // what the lambda captures.
                        int selectedLevel = level;
                        priceListView.setOnPriceItemClickedListener(item -> {
                            // The dialog field is assigned when the dialog is created and shown,
                            // which happens before any list item can be clicked, so it is set by
                            // the time this runs.
                            view.priceDialog.dismiss();
                            if (item != null) {
                                view.applyPrice(item.getDecimal(item.table.getFieldIndex("dj"), -1), selectedLevel);
                            }
                        });
                        builder.setView(priceListView);
                        (view.priceDialog = builder.create()).show();
                        // The window size is set after show(), at 300 by 400 dp converted to
                        // pixels.
                        view.priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));
                    } else if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                        int level = row.getInt(row.table.getFieldIndex("jgjb"));
                        if (level == 2) {
                            UiUtils.showMessage(view.feedback, "客户不能使用此价格方案。");
                        } else if (level == 4) {
                            UiUtils.showMessage(view.feedback, "客户不能使用此特价方案。");
                        }
                    } else {
                        // A normal scheme row applies its price and its level through applyPrice,
                        // which rescales the price to the current display unit.
                        view.applyPrice(row.getDecimal(row.table.getFieldIndex("price"), -1),
                                row.getInt(row.table.getFieldIndex("jgjb")));
                    }
                }
            } else {
                UiUtils.showMessage(view.feedback, "非正常销售时，不能给产品指定单价。");
            }
        }
    }

    /**
     * 从购物车中找到的编辑行恢复界面显示
     */
    public static void restoreEditRow(SaleRowView10 view) {
        // The row is detached during the restore, so setSaleType and setPriceLevel do not write
        // back to it and quantity callbacks return early. It is reattached at the end.
        Row row = view.currentRow;
        view.currentRow = null;
        view.showQuantities(row);
        int saleTypeId = row.getInt(row.table.getFieldIndex("saleType"));
        // Drops a message 5 still queued from loadRow, so the system-price refresh cannot
        // overwrite the price restored from the cart row.
        view.handler.removeMessages(5);
        if (saleTypeId != view.saleType.id) {
            view.setSaleType(saleTypeId);
            // setSaleType has just posted message 2. Removing it stops refreshPrice from
            // recomputing a system price over the restored one.
            view.handler.removeMessages(2);
        }
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
        int level = row.getInt(row.table.getFieldIndex("jgjb"));
        // The stored price is per small unit. It is shown in the current display unit, and kept at
        // 8 decimal places as unitPrice.
        view.priceEdit.setText(view.multiplyAmount(price, view.unitMode, view.bigConvertRate, view.mediumConvertRate));
        view.unitPrice = price.setScale(8, BigDecimal.ROUND_HALF_UP);
        view.setPriceLevel(level);
        view.setXTDJ(view.unitPrice);
        view.updateSaleTypeText();
        // The amount is shown as stored, rounded half-up to 2 decimals, and not recomputed from
        // quantity and price.
        view.amountEdit.setText(view.formatDecimal(row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, BigDecimal.ROUND_HALF_UP)));
        String receiveDate = row.getString(row.table.getFieldIndex("hrscrq"));
        // "2000-01-01" means no date and is shown as an empty field. The text is written only when
        // it differs from what is already shown.
        if (receiveDate.equals("2000-01-01")) {
            if (!ValueHelper.textEquals(view.dateEdit, "")) {
                view.dateEdit.setText("");
            }
        } else if (!ValueHelper.textEquals(view.dateEdit, receiveDate)) {
            view.dateEdit.setText(receiveDate);
        }
        view.currentRow = row;
    }

    /**
     * 获取客户的价格信息
     */
    private Map<String, Object> getJgMap() {
        // The returned map supplies "price" and "jgjb", as read by initNewRow.
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * 设置价格等级信息
     * 更新价格级别文本显示和行数据的价格级别字段
     */
    private void setPriceLevel(int level) {
        // Levels below 1 are stored as 1. For example, 0 or -3 becomes 1.
        if (level < 1) {
            level = 1;
        }
        this.priceLevel2 = level;
        String levelName = AppConfig.getPrinterName(level);
        if (!levelName.equals(priceLevelText.getText().toString())) {
            priceLevelText.setText(levelName);
        }
        Row row = this.currentRow;
        // The row and its edit copy are updated only when the level actually changes, which avoids
        // repeated setEditRowValue calls.
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != level) {
            this.currentRow.setInt("jgjb", level);
            setEditRowValue(this.currentRow);
        }
    }

    /**
     * 设置销售类型；找不到时使用表中第 0 行
     */
    private void setSaleType(int saleTypeId) {
        // With no sale types at all, a placeholder type with id 0 and rate zero is used. The
        // warning appears only when no alert is already showing, and message 2 is not posted.
        if (getSaleTypeTable().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(feedback, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            }
            return;
        }
        // If the id is not found, the first table row is used and its id replaces the requested
        // one. That replacement id is what gets written to the current row.
        ArrayList<Row> rowList = (ArrayList<Row>) getSaleTypeTable().findRows("id", saleTypeId);
        BigDecimal rate;
        String name;
        if (rowList.size() > 0) {
            Row row = rowList.get(0);
            rate = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            Row nameRow = rowList.get(0);
            name = nameRow.getString(nameRow.table.getFieldIndex("mc"));
        } else {
            Row row = getSaleTypeTable().getRow(0);
            saleTypeId = row.getInt(row.table.getFieldIndex("id"));
            rate = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            name = row.getString(row.table.getFieldIndex("mc"));
        }
        saleType = new SaleType(saleTypeId, name, rate);
        Row row = this.currentRow;
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != saleTypeId) {
            this.currentRow.setInt("saleType", saleTypeId);
        }
        // Removing any pending message 2 before sending collapses several calls in one pass into a
        // single updateSaleTypeText and refreshPrice.
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    /**
     * 显示行中的大、中、小单位数量
     */
    public final void showQuantities(Row row) {
        // Stored unit quantities are shown as-is. updateQuantityEnabled then enables edits
        // according to the current unitType, not these values.
        bigQuantity = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        mediumQuantity = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        smallQuantity = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        bigQuantityEdit.setText(formatDecimal(bigQuantity));
        mediumQuantityEdit.setText(formatDecimal(mediumQuantity));
        smallQuantityEdit.setText(formatDecimal(smallQuantity));
        updateQuantityEnabled();
    }

    /**
     * 获取换货入库仓库
     * 依次尝试：退货库 -> 处理库 -> 正常库
     */
    public Warehouse getTHHCKDA() {
        UUID warehouseId;
        // When isDownloadBusy is set, the division warehouse is preferred, then the salesman
        // warehouse, then the company warehouse. Otherwise the company warehouse is used directly.
        if (UserSession.isDownloadBusy) {
            if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
                warehouseId = UserSession.divisionId;
            } else if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
                warehouseId = UserSession.salesmanId;
            } else {
                // 正常库
                warehouseId = UserSession.companyId;
            }
        } else {
            warehouseId = UserSession.companyId;
        }
        Warehouse warehouse = Warehouse.loadById(warehouseId);
        // A lookup that yields the empty GUID falls back to the company warehouse.
        return warehouse.warehouseId.equals(GuidHelper.emptyGuid()) ? Warehouse.loadById(UserSession.companyId) : warehouse;
    }

    /**
     * 根据销售类型的价格系数和行的改价设置控制单价、金额是否可编辑
     */
    public final void updateUnitPriceEnable() {
        SaleType type = this.saleType;
        // A sale type whose rate is zero always locks the price and amount fields.
        if (type != null && type.price.compareTo(BigDecimal.ZERO) == 0) {
            setDJEnable(false);
        } else {
            Row row = this.currentRow;
            // SFXSNXGJG 0 defers to the user's price-edit permission, 1 enables editing, and any
            // other value disables it. This branch needs currentRow to be set.
            int priceEditFlag = row.getInt(row.table.getFieldIndex("SFXSNXGJG"));
            setDJEnable(priceEditFlag == 0 ? UserSession.isPriceEditable : priceEditFlag == 1);
        }
    }

    /**
     * 根据销售类型重新取系统单价
     */
    public void refreshPrice() {
        updateUnitPriceEnable();
        int saleTypeId = saleType.id;
        // The system price and level come from the customer price query. The working price is
        // system price times the sale-type rate; for example, 10 × 0.9 gives 9.
        HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
        xtdjPrice = (BigDecimal) priceInfo.get("price");
        priceLevel2 = (Integer) priceInfo.get("jgjb");
        unitPrice = xtdjPrice.multiply(saleType.price);
        // For the listed sale-type ids or a zero rate, the else branch sets price zero and level
        // 6, but still records the system price.
        if (saleTypeId != 1202 && saleTypeId != 1203 && saleTypeId != 1204 && saleTypeId != 1205 && saleTypeId != 1206
                && saleTypeId != 1207 && saleTypeId != 1208 && saleTypeId != 1209
                && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            setXTDJ(xtdjPrice);
            setXtdjJgjb(priceLevel2);
            BigDecimal specialPrice = BigDecimal.ZERO;
            // When both session flags are set, a nonzero brand price replaces the base and forces
            // level 3. For example, a brand price of 8 at rate 1 gives 8.
            if (UserSession.isPrintEnabled && UserSession.isPriceEditable) {
                Table table = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                if (table != null && table.getRowCount() > 0) {
                    Row row = table.getRow(0);
                    specialPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                }
            }
            if (specialPrice.compareTo(BigDecimal.ZERO) != 0) {
                unitPrice = specialPrice.multiply(saleType.price);
                priceLevel2 = 3;
            }
            Row row = this.currentRow;
            // The computed price and level are written straight into the row's values as strings,
            // without setEditRowValue. This path needs currentRow to be set.
            row.values[row.table.getFieldIndex("sccjdj")] = unitPrice.toPlainString();
            Row levelRow = this.currentRow;
            levelRow.values[levelRow.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel2);
        } else {
            unitPrice = BigDecimal.ZERO;
            priceLevel2 = 6;
            setXTDJ(xtdjPrice);
            setXtdjJgjb(6);
        }
        // Message 5 shows the new price in the display unit, recomputes the amount and saves when
        // the quantity is positive.
        handler.sendEmptyMessage(5);
    }

    /**
     * 打开商品图片Fragment，并附带行编辑页
     */
    public void openRowEditor() {
        ProductImageFragment2 productImageFragment = ProductImageFragment2.newInstance();
        productImageFragment.product = getProduct();
        getSaleTypeTable();
        productImageFragment.dataManager = getKhda();

        // The editor gets this view's context, product, customer data, sale-type table and bound
        // row. It also gets the row index stored by bindItem under "RowIndex", which the cast
        // requires to be an Integer.
        SaleOrderEditor saleOrderEditor = SaleOrderEditor.newInstance(feedback, getProductOperator());
        saleOrderEditor.orderParams = getProduct();
        saleOrderEditor.productInfo = getKhda();
        saleOrderEditor.saleTypeList = getSaleTypeTable();
        saleOrderEditor.templateRecord = currentRow2;
        saleOrderEditor.rowIndex = (Integer) saleOrderEditor.templateRecord.getExtra("RowIndex");
        // Holds this view weakly, so a recycled or destroyed list row can still be collected while
        // the editor is open.
        saleOrderEditor.cachedRow = new WeakReference<>(this);
        saleOrderEditor.consignmentType = consignmentType;
        saleOrderEditor.recordListener = onAddNewRowListener;
        // The editor's isLocked takes the value of this view's enabled flag.
        saleOrderEditor.isLocked = enabled;

        productImageFragment.salesFragment = saleOrderEditor;
        productImageFragment.imageListener = saleOrderEditor;

        // The image fragment is pushed with the editor attached as both its sales fragment and its
        // image listener.
        feedback.pushFragment(productImageFragment, false);
    }

    /**
     * 显示价格方案对话框
     */
    public void showPriceDialog() {
        BasePriceDialog priceDialog = BasePriceDialog.newInstance(getProduct(), getKhda());
        PriceInfo priceInfo = new PriceInfo();
        // Passing the current level lets the dialog know the active scheme. The selection then
        // goes through onPriceOptionSelected's permission and sale-type checks.
        priceInfo.priceType = priceLevel2;
        priceDialog.currentPrice = priceInfo;
        priceDialog.listener = new BasePriceDialog.OnPriceSelectedListener() {
            @Override
            public void onPriceSelected(Row row) {
                SaleRowView10.onPriceOptionSelected(SaleRowView10.this, row);
            }
        };
        priceDialog.showDialog(feedback.getSupportFragmentManager(), "priceDialog");
    }

    /**
     * 显示销售类型选择对话框
     */
    public void showSaleTypeDialog() {
        // With zero or one sale type there is nothing to choose, so no dialog opens.
        if (getSaleTypeTable().getRowCount() <= 1) {
            return;
        }
        // The reference price shown in the picker is the brand price when both flags are set and
        // it is nonzero, and otherwise the customer's system price.
        BigDecimal price = BigDecimal.ZERO;
        if (UserSession.isPrintEnabled && UserSession.isPriceEditable) {
            Table table = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
            if (table != null && table.getRowCount() > 0) {
                Row row = table.getRow(0);
                BigDecimal dj = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                if (dj.compareTo(BigDecimal.ZERO) != 0) {
                    price = dj;
                }
            }
        }
        if (price.compareTo(BigDecimal.ZERO) == 0) {
            price = (BigDecimal) SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid()).get("price");
        }
        Bundle args = ValueHelper.singleStringBundle("title", "选择销售类型");
        // The price is converted to the display unit. For example, 2 per small unit with
        // bigConvertRate 12 in mode 0 shows 24. Mode 1 multiplies only by a positive medium rate;
        // otherwise the small-unit price is kept.
        if (unitMode == 0) {
            price = price.multiply(bigConvertRate);
        } else if (unitMode == 1 && mediumConvertRate.compareTo(BigDecimal.ZERO) > 0) {
            price = price.multiply(mediumConvertRate);
        }
        args.putString("unitName", unitText.getText().toString());
        args.putString("price", price.toPlainString());
        ListPickerDialog pickerDialog = ListPickerDialog.newInstance(args);
        pickerDialog.itemData = getSaleTypeTable();
        // Picking a row passes its id to setSaleType, which posts message 2 to refresh the price.
        pickerDialog.showWithCallback(feedback.getSupportFragmentManager(),
                field -> setSaleType(field.getInt(field.table.getFieldIndex("id"))));
    }

    /**
     * 更新界面显示的销售类型名称
     */
    public final void updateSaleTypeText() {
        // Needs saleType to be non-null, which setSaleType ensures, including its placeholder
        // case.
        saleTypeText.setText(saleType.name);
        saleTypeText.setVisibility(View.VISIBLE);
    }

    /**
     * 选择单价所用的销售单位
     */
    public void setRowUnit() {
        ArrayList<String> list = new ArrayList<>();
        // The big unit is always listed. The medium unit is added only when named, and the small
        // unit only when its name differs from the big unit's; if the names are equal the list
        // holds one entry.
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, list);
        if (!bigUnitName.equals(smallUnitName)) {
            if (!mediumUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), mediumUnitName, list);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, list);
        }
        ArrayList<String> dataList = new ArrayList<>();
        // Entry 0 is the big unit. Entry 1 is medium only when the list has three entries;
        // otherwise entry 1 is small. For example, unitPrice 0.5 with bigConvertRate 24 shows 12
        // at two decimals for entry 0.
        for (int i = 0; i < list.size(); i++) {
            String priceStr;
            if (i == 0) {
                // 大单位
                priceStr = formatScale(unitPrice.multiply(bigConvertRate), 2, "0");
            } else if (i != 1 || list.size() != 3) {
                // 小单位
                priceStr = formatDecimalWithDefault(unitPrice, "0");
            } else {
                // 中单位
                priceStr = formatScale(unitPrice.multiply(mediumConvertRate), 2, "0");
            }
            dataList.add(ValueHelper.newBuilder(priceStr).append(list.get(i)).toString());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, dataList);
        Context context = getContext();
        // Picking the unit already shown does nothing. Otherwise the displayed price is
        // re-expressed in the chosen unit.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (!unitText.getText().toString().equals(list.get(which))) {
                String unitMsg = list.get(which);
                // Focus leaves priceEdit while its text is replaced. onPriceChanged returns unless
                // priceEdit has focus, so the new text is not taken as a typed price; focus is
                // then given back.
                boolean focus = priceEdit.hasFocus();
                if (focus) {
                    amountEdit.requestFocus();
                }
                priceEdit.setText(multiplyAmount(unitPrice, which, bigConvertRate, mediumConvertRate));
                if (focus) {
                    priceEdit.requestFocus();
                }
                unitText.setText(unitMsg);
                // The picked index becomes unitMode. This index matches the mode argument of
                // multiplyAmount, so with two entries index 1 means the small unit.
                unitMode = which;
            }
        };
        ListDialog listDialog = new ListDialog(context);
        listDialog.title = "选择销售单位";
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(null);
        listDialog.clickListener = listener;
        listDialog.adapter = adapter;
        listDialog.show();
    }

    /**
     * 保存编辑行并通知监听器
     */
    public final void saveEditRow() {
        // The sale-table copy is created lazily on first save. Product fields are copied into it
        // and any "id" extra is carried over, then onUpdate receives the record built from it.
        Row editRow = (Row) currentRow.getExtra("editrow");
        if (editRow == null) {
            editRow = getSaleTable().newRow();
            currentRow.extras.put("editrow", editRow);
            copyProductFields(currentRow, editRow);
            if (currentRow.getExtra("id") != null) {
                editRow.extras.put("id", currentRow.getExtra("id"));
            }
        }
        getDataRowChangeListener().onUpdate(buildSaleRecord(editRow, getKhda(), consignmentType));
    }

    /**
     * 根据输入的数量重新计算行数据并写入单据明细
     *
     * @return true
     */
    public final boolean recalculateRow() {
        // The edit texts, not the stored fields, are the source. The stored big, medium and small
        // quantities are updated from them below.
        BigDecimal bigQty = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
        BigDecimal mediumQty = ValueHelper.parseTrimmedDecimal(mediumQuantityEdit);
        BigDecimal smallQty = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);

        // The big quantity is converted to small units before it is combined with the medium and
        // small quantities into one small-unit total. The amount is unitPrice times that total,
        // rounded half-up to 2 decimals.
        BigDecimal bigQtyInSmallUnit = bigQty.multiply(bigConvertRate);
        BigDecimal totalQuantity = ValueHelper.sumDecimalProduct(mediumQty, mediumConvertRate, bigQtyInSmallUnit, smallQty);
        BigDecimal totalAmount = unitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        bigQuantity = bigQty;
        mediumQuantity = mediumQty;
        smallQuantity = smallQty;

        // The price is written only when the row's value differs from unitPrice.
        if (ValueHelper.compareFieldTo(currentRow.table, "price", currentRow, -1, unitPrice) != 0) {
            currentRow.values[currentRow.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }
        amountEdit.setText(formatDecimal(totalAmount));
        currentRow.setDecimal("quantity", totalQuantity);
        currentRow.setDouble("Amount", totalAmount.doubleValue());
        currentRow.setDecimal("DSL", bigQuantity);
        currentRow.setDecimal("ZSL", mediumQuantity);
        currentRow.setDecimal("XSL", smallQuantity);
        // XSDWLX records which unit the quantities were entered in, as last set by the quantity
        // callbacks.
        currentRow.setInt("XSDWLX", unitType);

        Table saleTable = getSaleTable();
        if (saleTable != null) {
            // An existing edit copy is refreshed. A quantity of zero or less resets rowid to "0",
            // removes the copy from the table, unlinks it and reports onDelete; otherwise onUpdate
            // is reported.
            if (currentRow.getExtra("editrow") != null) {
                Row editRow = (Row) currentRow.getExtra("editrow");
                copyProductFields(currentRow, editRow);
                if (currentRow.getInt(currentRow.table.getFieldIndex("quantity")) <= 0) {
                    currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";
                    saleTable.rows.remove(editRow);
                    currentRow.extras.put("editrow", null); // 清除编辑行
                    getDataRowChangeListener().onDelete(buildSaleRecord(editRow, getKhda(), consignmentType));
                } else {
                    getDataRowChangeListener().onUpdate(buildSaleRecord(editRow, getKhda(), consignmentType));
                }
            } else if (!gwcShow) {
                Table rowTable = getSaleTable();
                if (rowTable != null) {
                    int rowLimit = AppConfig.getRowLimit();
                    if (rowTable.getRowCount() >= rowLimit) {
                        ValueHelper.showJoined("单据明细最大允许", rowLimit,
                                "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                        // At the limit the entry is rejected and the row is reset to a fresh
                        // state. Detaching currentRow first makes the quantity callbacks triggered
                        // by clearing the fields return early; loadRow then redisplays the reset
                        // row.
                        Row tempRow = currentRow;
                        currentRow = null;
                        initNewRow(tempRow);

                        amountEdit.setText("");
                        priceEdit.setText("");

                        bigQuantityEdit.setText("");
                        smallQuantityEdit.setText("");
                        mediumQuantityEdit.setText("");

                        bigQuantityEdit.clearFocus();
                        mediumQuantityEdit.clearFocus();
                        smallQuantityEdit.clearFocus();

                        bigQuantityEdit.setEnabled(true);
                        smallQuantityEdit.setEnabled(true);
                        mediumQuantityEdit.setEnabled(true);

                        currentRow = tempRow;
                        loadRow(tempRow, rowIndex);
                    } else {
                        // 创建新的明细行
                        Row tempRow = rowTable.newRow();
                        int rowid = ValueHelper.addAndStoreField(rowTable, "rowid", 1, tempRow, "rowid");
                        currentRow.setInt("rowid", rowid);
                        currentRow.setInt("ConsignmentType", consignmentType);
                        currentRow.setInt("XSLX", consignmentType);
                        currentRow.setInt("isNew", 1);
                        currentRow.extras.put("editrow", tempRow);
                        copyProductFields(currentRow, tempRow);
                        rowTable.addRow(tempRow);

                        UUID id = GuidHelper.generateGuidNow();
                        tempRow.extras.put("id", id);

                        getDataRowChangeListener().onSave(buildSaleRecord(tempRow, getKhda(), consignmentType));
                    }
                }
            } else {
                // In cart mode with no edit copy, a linked copy is created and reported with
                // onUpdate. addRow is not called here.
                Row tempRow = saleTable.newRow();
                int rowid = ValueHelper.addAndStoreField(saleTable, "rowid", 1, tempRow, "rowid");
                currentRow.setInt("rowid", rowid);
                currentRow.extras.put("editrow", tempRow);
                copyProductFields(currentRow, tempRow);
                if (currentRow.getExtra("id") != null) {
                    tempRow.extras.put("id", currentRow.getExtra("id"));
                }
                getDataRowChangeListener().onUpdate(buildSaleRecord(tempRow, getKhda(), consignmentType));
            }
        }
        // The update broadcast and the stock highlight run whatever branch was taken, including
        // when there is no sale table.
        sendUpdateBroadcast();
        highlightStock(rowNumberText, currentRow);
        return true;
    }

    /**
     * 处理数量按钮点击事件
     * 当点击大、中、小单位的增减按钮时触发
     *
     * @param view 数量按钮视图（加或减按钮）
     */
    public void onQuantityButtonClick(View view) {
        // These are the current values of the other units, used to validate the total after one
        // unit is incremented.
        BigDecimal bigQty = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
        BigDecimal mediumQty = ValueHelper.parseTrimmedDecimal(mediumQuantityEdit);
        BigDecimal smallQty = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);

        // ==================== 大单位 ====================
        if (view.getId() == bigPlusButton.getId()) {
            // The increment runs when this field is enabled or when enabled is false. A disabled
            // field with enabled true falls through to the toast at the end of the method.
            if (bigQuantityEdit.isEnabled() || !enabled) {
                bigQuantityEdit.clearFocus();
                BigDecimal newQty = ValueHelper.parseEditDecimal(bigQuantityEdit).add(BigDecimal.ONE);
                // An increment that fails validation leaves the field unchanged. newShopClick is
                // still notified either way.
                if (checkQuantityInput(newQty, mediumQty, smallQty)) {
                    bigQuantityEdit.setText(formatScale(newQty, 8, ""));
                    UiHelper.focusEditText(bigQuantityEdit, false);
                    recalculateRow();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
                return;
            }
        } else if (view.getId() == bigMinusButton.getId()) {
            // The decrement compares the stored quantity, not the field text, and does nothing at
            // zero. The result is floored at 0, and no validation is run before recalculating.
            if (bigQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return; // 已经是0，不再减少
            }
            bigQuantityEdit.clearFocus();
            BigDecimal newQty = ValueHelper.parseEditDecimal(bigQuantityEdit).subtract(BigDecimal.ONE);
            if (newQty.compareTo(BigDecimal.ZERO) < 0) {
                newQty = BigDecimal.ZERO;
            }
            bigQuantityEdit.setText(formatDecimal(newQty));
            UiHelper.focusEditText(bigQuantityEdit, false);
            recalculateRow();
            return;
        }
        // ==================== 中单位 ====================
        else if (view.getId() == mediumPlusButton.getId()) {
            if (mediumQuantityEdit.isEnabled() || !enabled) {
                mediumQuantityEdit.clearFocus();
                BigDecimal newQty = ValueHelper.parseEditDecimal(mediumQuantityEdit).add(BigDecimal.ONE);
                if (checkQuantityInput(bigQty, newQty, smallQty)) {
                    mediumQuantityEdit.setText(formatDecimal(newQty));
                    UiUtils.focusEditText(mediumQuantityEdit, false);
                    recalculateRow();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
                return;
            }
        } else if (view.getId() == mediumMinusButton.getId()) {
            if (mediumQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return; // 已经是0，不再减少
            }
            mediumQuantityEdit.clearFocus();
            BigDecimal newQty = ValueHelper.parseEditDecimal(mediumQuantityEdit).subtract(BigDecimal.ONE);
            if (newQty.compareTo(BigDecimal.ZERO) < 0) {
                newQty = BigDecimal.ZERO;
            }
            mediumQuantityEdit.setText(formatDecimal(newQty));
            UiUtils.focusEditText(mediumQuantityEdit, false);
            recalculateRow();
            return;
        }
        // ==================== 小单位 ====================
        else if (view.getId() != smallPlusButton.getId()) {
            if (view.getId() == smallMinusButton.getId()) {
                if (smallQuantity.compareTo(BigDecimal.ZERO) == 0) {
                    return; // 已经是0，不再减少
                }
                smallQuantityEdit.clearFocus();
                BigDecimal newQty = ValueHelper.parseEditDecimal(smallQuantityEdit).subtract(BigDecimal.ONE);
                if (newQty.compareTo(BigDecimal.ZERO) < 0) {
                    newQty = BigDecimal.ZERO;
                }
                smallQuantityEdit.setText(formatDecimal(newQty));
                UiHelper.focusEditText(smallQuantityEdit, false);
                recalculateRow();
            }
            return;
        } else if (smallQuantityEdit.isEnabled() || !enabled) {
            smallQuantityEdit.clearFocus();
            BigDecimal newQty = ValueHelper.parseEditDecimal(smallQuantityEdit).add(BigDecimal.ONE);
            if (checkQuantityInput(bigQty, mediumQty, newQty)) {
                smallQuantityEdit.setText(formatDecimal(newQty));
                UiHelper.focusEditText(smallQuantityEdit, false);
                recalculateRow();
            }
            if (newShopClick != null) {
                newShopClick.onArrived(view);
            }
            return;
        }
        UiHelper.showToastRes(feedback, R.string.msg_ddw);
    }

    /**
     * 加载行数据到界面控件
     *
     * @param row   行数据
     * @param index 行索引
     */
    public final void loadRow(Row row, int index) {
        // Cleared first, so callbacks fired by the setText calls below return early. It is set
        // again near the end of the method.
        currentRow = null;

        produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        mediumUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        mediumConvertRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        bigConvertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        this.unitType = row.getInt(row.table.getFieldIndex("mrxsdw"));
        unitType = row.getInt(row.table.getFieldIndex("xsdwlx"));

        // A product with sortOrder 0 accepts only unsigned decimals in the price field. Other
        // products also allow negative prices, and checkQuantityInput skips the stock check for
        // them.
        if (getProduct().sortOrder == 0) {
            priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        unitPrice = row.getDecimal(row.table.getFieldIndex("Price"), -1);

        // 更新生产日期标签显示
        if (produceDate.equals("2000-01-01")) {
            if (!produceDateText.getText().equals("")) {
                produceDateText.setText("");
            }
        } else if (!produceDateText.getText().equals(produceDate)) {
            produceDateText.setText(produceDate);
        }

        // 退入仓库显示
        UUID warehouseId = row.getUuid(row.table.getFieldIndex("ckckid"));
        if (warehouseId.equals(GuidHelper.emptyGuid())) {
            UUID customerWarehouseId = UserSession.currentCustomerId;
            if (!customerWarehouseId.equals(GuidHelper.emptyGuid())) {
                Row warehouseRow = SalesQueries.findWarehouse(customerWarehouseId);
                if (warehouseRow != null) {
                    TextView warehouseView = warehouseText;
                    StringBuilder displayMsg = ValueHelper.newBuilder("退入");
                    ValueHelper.appendFieldAndShow(warehouseRow.table, "CKMC", warehouseRow, displayMsg, warehouseView);
                    if (!warehouseId.equals(customerWarehouseId)) {
                        row.values[row.table.getFieldIndex("ckckid")] = customerWarehouseId.toString();
                    }
                } else {
                    showFallbackWarehouse(row);
                }
            } else {
                showFallbackWarehouse(row);
            }
        } else {
            Row warehouseFromDb = SalesQueries.findWarehouse(warehouseId);
            if (warehouseFromDb != null) {
                TextView warehouseView = warehouseText;
                StringBuilder msg = ValueHelper.newBuilder("退入");
                ValueHelper.appendFieldAndShow(warehouseFromDb.table, "CKMC", warehouseFromDb, msg, warehouseView);
            } else {
                UUID customerWarehouseId = UserSession.currentCustomerId;
                if (!customerWarehouseId.equals(GuidHelper.emptyGuid())) {
                    Row customerWarehouseRow = SalesQueries.findWarehouse(customerWarehouseId);
                    if (customerWarehouseRow != null) {
                        TextView warehouseView = warehouseText;
                        StringBuilder msg = ValueHelper.newBuilder("退入");
                        ValueHelper.appendFieldAndShow(customerWarehouseRow.table, "CKMC", customerWarehouseRow, msg, warehouseView);
                        row.values[row.table.getFieldIndex("ckckid")] = customerWarehouseId.toString();
                    } else {
                        showFallbackWarehouse(row);
                    }
                } else {
                    showFallbackWarehouse(row);
                }
            }
        }

        // 换入生产日期控件显示/隐藏
        if (!UserSession.isSyncWifiOnly) {
            if (dateEdit.getVisibility() == View.VISIBLE) {
                dateEdit.setVisibility(View.GONE);
            }
        } else {
            dateEdit.setVisibility(View.VISIBLE);
        }

        if (UserSession.getDefaultDayIndex() == 2) {
            dateEdit.setEnabled(false);
        } else {
            dateEdit.setEnabled(true);
        }

        String receiveDate = row.getString(row.table.getFieldIndex("hrscrq"));
        // An unset exchange date takes the session sale date and stores it in the row, so the
        // field never shows the sentinel.
        if (receiveDate.equals("2000-01-01")) {
            receiveDate = UserSession.getSaleDateText();
            row.values[row.table.getFieldIndex("hrscrq")] = receiveDate;
        }
        dateEdit.setText(receiveDate);

        // 单位名称标签显示
        String bigName = bigUnitName;
        String mediumName = mediumUnitName;
        String smallName = smallUnitName;
        bigUnitText.setText(bigName);
        mediumUnitText.setText(mediumName);
        smallUnitText.setText(smallName);

        // 大单位和小单位名称不同时显示大单位行
        if (!bigName.equals(smallName)) {
            convertRowLayout.setVisibility(View.VISIBLE);
        } else {
            convertRowLayout.setVisibility(View.INVISIBLE);
        }

        // 有中单位换算率且名称不为空时显示中单位行
        if (mediumConvertRate.compareTo(BigDecimal.ZERO) > 0 && !mediumName.equals("")) {
            mediumUnitRow.setVisibility(View.VISIBLE);
        } else {
            mediumUnitRow.setVisibility(View.GONE);
        }

        // 设置默认单价单位
        if ((unitType == 1 && AppConfig.isBigPriceSales()) || unitType == 2) {
            ValueHelper.setViewConcat("元/", bigName, unitText);
            unitMode = 0;
        } else if (unitType == 3 && mediumConvertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(mediumName)) {
            ValueHelper.setViewConcat("元/", mediumName, unitText);
            unitMode = 1;
        } else {
            ValueHelper.setViewConcat("元/", smallName, unitText);
            if (mediumConvertRate.compareTo(BigDecimal.ZERO) > 0 && !mediumName.equals("")) {
                unitMode = 2;
            } else {
                unitMode = 1;
            }
        }

        showQuantities(row);
        highlightStock(rowNumberText, row);

        // Warehouse text and icon stay visible only when isDownloadBusy is set and there is no
        // current customer id.
        if (!UserSession.isDownloadBusy || !UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            warehouseText.setVisibility(View.GONE);
            warehouseIcon.setVisibility(View.GONE);
        }

        currentRow = row;
        this.rowIndex = index;

        // A fresh row outside cart mode takes the configured default sale type, and message 2
        // recomputes its price. A row already linked or in cart mode keeps its stored type, price
        // and level: message 2 is dropped, and message 5 only redisplays them.
        if (!gwcShow && row.getExtra("editrow") == null) {
            setSaleType(AppConfig.getCopyCount());
        } else {
            setSaleType(row.getInt(row.table.getFieldIndex("saleType")));
            handler.removeMessages(2);
            updateSaleTypeText();
            xtdjPrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
            priceLevel2 = row.getInt(row.table.getFieldIndex("jgjb"));
            updateUnitPriceEnable();
            handler.sendEmptyMessage(5);
        }

        // 库存信息在后台线程查询
        final UUID productId = getProduct().getDisplayId();
        final Date date = DateUtils.parseDate(produceDate);
        final BigDecimal convertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        final String bigUnit = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        final String mediumUnit = row.getString(row.table.getFieldIndex("zjldw"));
        final String smallUnit = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        final int mediumRate = row.getInt(row.table.getFieldIndex("zjhsbl"));
        // This executor is single-threaded, so the stock query queued here runs before the cart
        // search queued below.
        CurrentApplication.singleThreadExecutor.execute(() -> {
            String text = stockTextOnDate(stockId, productId, date, convertRate, bigUnit, mediumUnit, smallUnit, mediumRate);
            handler.sendMessage(handler.obtainMessage(1, text));
        });
        loadProductImage(row, lookupImage);
        if (row.getExtra("editrow") == null && !gwcShow) {
            // 在购物车中查找同一商品、同一生产日期的非赠品行作为编辑行
            CurrentApplication.singleThreadExecutor.execute(() -> {
                ArrayList<Row> otherTypeRows = new ArrayList<>();
                Row cartRow = null;
                for (Row candidate : shoppingCartList) {
                    if (!row.getUuid(row.table.getFieldIndex("productId")).equals(candidate.getUuid(candidate.table.getFieldIndex("productId")))
                            || !row.getString(row.table.getFieldIndex("ProduceDate")).equals(candidate.getString(candidate.table.getFieldIndex("ProduceDate")))
                            || !row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                        continue;
                    }
                    if (row.getInt(row.table.getFieldIndex("saleType")) == candidate.getInt(candidate.table.getFieldIndex("saleType"))) {
                        cartRow = candidate;
                        break;
                    }
                    otherTypeRows.add(candidate);
                }
                if (cartRow == null) {
                    if (otherTypeRows.size() == 0) {
                        return;
                    }
                    cartRow = otherTypeRows.get(0);
                }
                // The matched line leaves the cart, and its fields and rowid move into this row as
                // its edit copy. Message 8 then runs restoreEditRow on the main thread.
                removeFromCart(cartRow);
                copyProductFields(cartRow, row);
                Object rowId = cartRow.getValue(cartRow.table.getFieldIndex("rowid"));
                row.setValue(row.table.getFieldIndex("rowid"), rowId);
                row.extras.put("editrow", cartRow);
                handler.sendEmptyMessage(8);
            });
        }
    }

    /**
     * 使用换货入库仓库作为退入仓库
     */
    private void showFallbackWarehouse(Row row) {
        // Shows getTHHCKDA's warehouse with the "退入" prefix and stores its id, so the row always
        // ends with a warehouse id.
        Warehouse warehouse = getTHHCKDA();
        ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), warehouse.warehouseName, warehouseText);
        row.values[row.table.getFieldIndex("ckckid")] = warehouse.warehouseId.toString();
    }

    /**
     * 将行重置为新行：正常销售、数量金额清空、客户价格方案的价格
     */
    public final void initNewRow(Row row) {
        // The row is reset to sale type 1201 with empty quantity, amount and unit-type fields and
        // RowId "0". Its price and xtdj both take the customer's system price, and its level comes
        // from the same query.
        Map<String, Object> priceInfo = getJgMap();
        int level = (Integer) priceInfo.get("jgjb");
        BigDecimal xtdj = (BigDecimal) priceInfo.get("price");
        row.setInt("saleType", 1201);
        row.values[row.table.getFieldIndex("DSL")] = "";
        row.values[row.table.getFieldIndex("ZSL")] = "";
        row.values[row.table.getFieldIndex("XSL")] = "";
        row.values[row.table.getFieldIndex("RowId")] = "0";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("Amount")] = "";
        row.values[row.table.getFieldIndex("XSDWLX")] = "";
        row.setInt("jgjb", level);
        row.setDecimal("price", xtdj);
        row.setDecimal("xtdj", xtdj);
    }

    /**
     * 检查数量输入是否有效
     *
     * @param bigQty    大单位数量
     * @param mediumQty 中单位数量
     * @param smallQty  小单位数量
     * @return true=有效，false=无效
     */
    public boolean checkQuantityInput(BigDecimal bigQty, BigDecimal mediumQty, BigDecimal smallQty) {
        // 判断输入数量值是否溢出
        if (bigQty.compareTo(BigDecimal.valueOf(2147483647L)) > 0
                || mediumQty.compareTo(BigDecimal.valueOf(2147483647L)) > 0
                || smallQty.compareTo(BigDecimal.valueOf(2147483647L)) > 0) {
            UiHelper.showToast("输入的数量过大，请重新输入！");
            return false;
        }

        // 大单位数量换算成小单位后必须为整数
        if (bigQty.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.toDouble(bigQty.multiply(bigConvertRate)) > 0.0) {
            UiHelper.showToast("输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！");
            return false;
        }

        if (mediumQty.compareTo(BigDecimal.ZERO) > 0) {
            if (mediumConvertRate.compareTo(BigDecimal.ZERO) == 0) {
                UiHelper.showToast("中单位换算比率没有设置，无法输入中单位数量，请重新输入！");
                return false;
            }
            if (NumberUtils.toDouble(mediumQty.multiply(mediumConvertRate)) > 0.0) {
                UiHelper.showToast("输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                return false;
            }
        }

        // A zero price is refused unless the sale type's rate is itself zero.
        if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }

        // 检验库存
        if (getProduct().sortOrder != 0) {
            return true;
        }
        // Stock is checked on the production date for the combined small-unit total of all three
        // units, passed as an int.
        BigDecimal bigQtyInSmallUnit = bigQty.multiply(bigConvertRate);
        boolean enough = hasStockOnDate(stockId, getProduct().getDisplayId(), DateUtils.parseDate(produceDate),
                ValueHelper.sumDecimalsToInt(mediumQty, mediumConvertRate, bigQtyInSmallUnit, smallQty));
        if (enough || getProduct().sortOrder != 0) {
            return true;
        }
        UiHelper.showToast("库存不足！");
        return false;
    }

    @Override
    public void bindItem(int index, Row row, boolean isDelayBind) {
        // The index is stored as the "RowIndex" extra, which openRowEditor reads back.
        this.rowIndex = index;
        currentRow2 = row;
        row.extras.put("RowIndex", index);
        // A new ProductInfo is built from the row's productId on every bind, so a recycled view
        // never keeps the previous product.
        product = new ProductInfo(currentRow2.getUuid(currentRow2.table.getFieldIndex("productId")));
        currentRow2.getString(currentRow2.table.getFieldIndex("productName"));
        productModel = currentRow2.getString(currentRow2.table.getFieldIndex("ProductModel"));
        // The shown number comes from the row's position in its table, not from the index
        // argument.
        setRowNumber(currentRow2.table.indexOfRow(currentRow2));
        // 是否零售
        if (currentRow2.getBoolean("lsxs")) {
            promotionText.setVisibility(View.VISIBLE);
        } else {
            promotionText.setVisibility(View.GONE);
        }
        // The prefix is the plain name for 2201, the name with "(主)" for 2202, and the name with
        // "(子)" for 2203. Any other deliveryType gives an empty prefix.
        String prefix;
        if (getProduct().deliveryType == 2201) {
            prefix = getProduct().productName; // 单品
        } else {
            prefix = "";
        }
        if (getProduct().deliveryType == 2202) {
            prefix = getProduct().productName + "(主)"; // 主品
        }
        if (getProduct().deliveryType == 2203) {
            prefix = getProduct().productName + "(子)"; // 子品
        }

        String fullText = ValueHelper.newBuilderPair(prefix, " ").append(productModel).toString();
        SpannableString spannableString = new SpannableString(fullText);
        // The color and 0.8 size spans start at the prefix length, so they cover the separating
        // space and the model. With an empty prefix, the whole text is styled.
        spannableString.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)),
                prefix.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), prefix.length(), fullText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameText.setText(spannableString);
        // Other deliveryType values leave the text color unchanged, so a recycled view keeps the
        // color from its last binding.
        if (getProduct().deliveryType == 2201) {
            productNameText.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            productNameText.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            productNameText.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }
        // With delayed binding only the cheap header is filled here, and loadRow waits until the
        // list calls load.
        if (!isDelayBind) {
            loadRow(currentRow2, this.rowIndex);
            rowLoaded = true;
        } else {
            rowLoaded = false;
        }
    }

    /**
     * 创建视图实例并绑定输入框和触摸监听器
     *
     * @param context 上下文环境（MainActivity）
     */
    public static SaleRowView10 create(Context context) {
        // The context must be a MainActivity, because the cast below throws otherwise.
        // onFinishInflate is called directly before the child edit fields are used.
        EditSaleItemView saleRowView = new EditSaleItemView(context, null, R.attr.list_item_upload_data);
        saleRowView.onFinishInflate();
        MainActivity mainActivity = (MainActivity) context;
        // Each of the five numeric fields is registered with the activity, which shows its own
        // input panel for them through touchListener.
        mainActivity.attachInputField(saleRowView.bigQuantityEdit);
        mainActivity.attachInputField(saleRowView.smallQuantityEdit);
        mainActivity.attachInputField(saleRowView.mediumQuantityEdit);
        mainActivity.attachInputField(saleRowView.priceEdit);
        mainActivity.attachInputField(saleRowView.amountEdit);

        saleRowView.feedback = mainActivity;

        saleRowView.priceEdit.setOnTouchListener(saleRowView.touchListener);
        saleRowView.amountEdit.setOnTouchListener(saleRowView.touchListener);
        saleRowView.bigQuantityEdit.setOnTouchListener(saleRowView.touchListener);
        saleRowView.mediumQuantityEdit.setOnTouchListener(saleRowView.touchListener);
        saleRowView.smallQuantityEdit.setOnTouchListener(saleRowView.touchListener);
        return saleRowView;
    }

    /**
     * 换入生产日期选择后的处理
     */
    public void onDateSet(Calendar cal, DatePicker picker, int year, int month, int day) {
        // Calendar months are zero-based, and month is passed unchanged from the picker. The
        // formatted date goes into hrscrq and is copied to the edit row by copyEditFields.
        cal.set(year, month, day);
        dateEdit.setText(DateUtils.formatDate(cal.getTime()));
        currentRow.values[currentRow.table.getFieldIndex("hrscrq")] = dateEdit.getText().toString();
        copyEditFields(currentRow, new String[]{"hrscrq"});
    }

    /**
     * 选择换货入库仓库
     *
     * @param listener 选中仓库后的回调
     */
    public void selectReturnWarehouse(SaleTypeListener listener) {
        int messageId;
        // When isDownloadBusy is not set, or a customer is selected, the method only shows a
        // toast. Only the busy case with no customer opens the picker.
        if (!UserSession.isDownloadBusy) {
            messageId = R.string.qyxnkthrkts;
        } else {
            if (UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
                ArrayList<String> stockTypeList = new ArrayList<>();
                // "正常库" is always offered. The other two appear only when a warehouse is bound to
                // the salesman or the division id.
                stockTypeList.add("正常库");
                if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
                    stockTypeList.add("处理库");
                }
                if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
                    stockTypeList.add("退货库");
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, stockTypeList);
                Context context = getContext();
                DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                    dialog.dismiss();
                    String stockType = adapter.getItem(which);
                    UUID stockWarehouseId;
                    // The picked label maps back to its owner id, and anything unmatched maps to
                    // the company id. The callback is skipped when listener is null.
                    switch (stockType) {
                        case "处理库":
                            stockWarehouseId = UserSession.salesmanId;
                            break;
                        case "退货库":
                            stockWarehouseId = UserSession.divisionId;
                            break;
                        default:
                            // 正常库
                            stockWarehouseId = UserSession.companyId;
                            break;
                    }
                    if (listener != null) {
                        listener.onSaleTypeSelected(stockWarehouseId);
                    }
                };
                ListDialog listDialog = new ListDialog(context);
                listDialog.title = "选择换货入库仓库";
                listDialog.setCancelable(true);
                listDialog.setOnCancelListener(null);
                listDialog.clickListener = clickListener;
                listDialog.adapter = adapter;
                listDialog.show();
                return;
            }
            messageId = R.string.htzdthrkckts;
        }
        UiUtils.showToastById(messageId);
    }

    /**
     * 应用选中的价格（级别为 3 时不乘销售类型价格系数）
     */
    public final void applyPrice(BigDecimal price, int level) {
        BigDecimal shownPrice;
        // The shown price is in the display unit at 2 decimals; level 3 skips the sale-type rate.
        // For example, price 2, bigConvertRate 12 and rate 0.9 at level 1 show 21.60, and
        // unitPrice becomes 1.80000000.
        if (unitMode == 0) {
            BigDecimal unitAmount = price.multiply(bigConvertRate);
            if (level != 3) {
                unitAmount = unitAmount.multiply(saleType.price);
            }
            shownPrice = unitAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (!mediumUnitName.equals("") && mediumConvertRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            BigDecimal unitAmount = price.multiply(mediumConvertRate);
            if (level != 3) {
                shownPrice = unitAmount.multiply(saleType.price).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                shownPrice = unitAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            if (level == 3) {
                shownPrice = price.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                shownPrice = price.multiply(saleType.price).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }
        ValueHelper.setPlainText(shownPrice, priceEdit);
        unitPrice = (level != 3 ? price.multiply(saleType.price) : price).setScale(8, BigDecimal.ROUND_HALF_UP);
        // The amount and row fields are updated only when some quantity is positive. The level is
        // set in every case.
        double bigAndSmall = smallQuantity.doubleValue() + bigQuantity.doubleValue();
        if (mediumQuantity.doubleValue() + bigAndSmall > 0.0) {
            // The total is in small units. For example, 2 big at 12, 1 medium at 6 and 3 small
            // give 33, and at unitPrice 1.8 the amount is 59.40.
            BigDecimal totalQuantity = bigQuantity.multiply(bigConvertRate).add(smallQuantity).add(mediumQuantity.multiply(mediumConvertRate));
            BigDecimal amount = unitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(amount));
            currentRow.setDecimal("Price", unitPrice);
            currentRow.setDecimal("Amount", amount);
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
        }
        setPriceLevel(level);
    }

    /**
     * 构造函数：初始化销售行视图
     * @param context 上下文环境
     * @param attributeSet 属性集
     * @param defStyle 默认样式资源ID
     */
    public SaleRowView10(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // Every quantity, rate and price starts at zero, and the date starts at the "2000-01-01"
        // no-date sentinel. consignmentType starts at 3 until it is set from outside.
        BigDecimal zero = BigDecimal.ZERO;
        mediumConvertRate = zero;
        bigConvertRate = zero;
        unitMode = 0;
        xtdjPrice = zero;
        bigQuantity = zero;
        mediumQuantity = zero;
        smallQuantity = zero;
        unitPrice = zero;
        saleType = null;
        produceDate = "2000-01-01";
        bigUnitName = "";
        mediumUnitName = "";
        smallUnitName = "";
        productModel = "";
        priceDialog = null;
        product = null;
        consignmentType = 3;
        saleTypeTable = null;
        rowLoaded = false;
        // 消息：1=库存信息，2=销售类型改变，5=刷新单价和金额，8=恢复编辑行
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                if (what == 1) {
                    statusText.setText((String) message.obj);
                } else if (what == 2) {
                    updateSaleTypeText();
                    refreshPrice();
                } else if (what == 5) {
                    // Focus is removed first, so the text set here is not handled by
                    // onPriceChanged as a typed price.
                    priceEdit.clearFocus();
                    priceEdit.setText(multiplyAmount(unitPrice, unitMode, bigConvertRate, mediumConvertRate));
                    setPriceLevel(priceLevel2);
                    BigDecimal totalQuantity = bigQuantity.multiply(bigConvertRate).add(smallQuantity)
                            .add(mediumQuantity.multiply(mediumConvertRate));
                    BigDecimal amount = unitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
                    amountEdit.setText(formatDecimal(amount));
                    Row row = currentRow;
                    if (row != null) {
                        // The row's price and amount are updated only when a row is bound. The
                        // edit row is saved only when the total quantity is positive.
                        row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
                        Row amountRow = currentRow;
                        amountRow.values[amountRow.table.getFieldIndex("amount")] = amount.toPlainString();
                    }
                    setEditRowValue(currentRow);
                    sendUpdateBroadcast();
                    if (totalQuantity.compareTo(BigDecimal.ZERO) > 0) {
                        saveEditRow();
                    }
                } else if (what == 8) {
                    SaleRowView10.restoreEditRow(SaleRowView10.this);
                }
            }
        };
        touchListener = (view, event) -> {
            // Only the finger-up event is handled. It shows the app's own input panel instead of
            // the system keyboard, moves focus to the touched field, and consumes the event.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            feedback.showInputPanel();
            feedback.hideKeyboard();
            view.requestFocus();
            return true;
        };
    }

    private ProductInfo getProduct() {
        return product;
    }

    // 获取当前行的销售单位（1=大，2=中，3=小，0=未录入）
    private int getSalesUnitType() {
        int type = 0;
        // When enabled is false the result is 0, which makes updateQuantityEnabled enable all
        // three fields. Otherwise the first positive unit wins, checked big, medium, small.
        if (enabled) {
            if (ValueHelper.parseEditDouble(bigQuantityEdit) > 0.0) {
                type = 1;
            } else if (ValueHelper.parseEditDouble(mediumQuantityEdit) > 0.0) {
                type = 2;
            } else if (ValueHelper.parseEditIntValue(smallQuantityEdit) > 0) {
                type = 3;
            }
        }
        return type;
    }

    /**
     * 获取销售类型表（延迟加载）
     */
    private Table getSaleTypeTable() {
        // The table is queried only once, for the consignmentType current at first use.
        if (saleTypeTable == null) {
            saleTypeTable = querySaleTable(consignmentType);
        }
        return saleTypeTable;
    }

    /**
     * 设置单价和金额输入框的启用状态
     */
    private void setDJEnable(boolean enabled) {
        // Price and amount are locked or unlocked together, because each one is derived from the
        // other.
        priceEdit.setEnabled(enabled);
        amountEdit.setEnabled(enabled);
    }

    private void setProduct(ProductInfo p) {
        product = p;
    }

    @Override
    public void load() {
        // This is the deferred half of a delayed bindItem; it uses the row and index stored there.
        loadRow(currentRow2, rowIndex);
        rowLoaded = true;
    }

    @Override
    public boolean isLoaded() {
        return rowLoaded;
    }

    @Override
    public void init2() {
        // Copies consignmentType into orderSaleType.
        orderSaleType = consignmentType;
    }

    /**
     * 大单位数量变化
     */
    public void onBigQuantityChanged() {
        if (currentRow == null) {
            return;
        }
        // An invalid value typed while focused is reverted to the last accepted quantity, and
        // focus is cleared.
        if (bigQuantityEdit.hasFocus() && !isQuantityValid()) {
            bigQuantityEdit.clearFocus();
            bigQuantityEdit.setText(formatDecimal(bigQuantity));
            return;
        }
        // Once a unit has a positive value, the other two fields are disabled. For example, typing
        // 2 big locks medium and small until big returns to zero.
        unitType = getSalesUnitType();
        updateQuantityEnabled();
        // Only user edits, which happen while the field has focus, trigger a recalculation.
        // Programmatic text changes do not.
        if (bigQuantityEdit.hasFocus()) {
            recalculateRow();
        }
    }

    /**
     * 单价修改：按单价单位换算成小单位单价并更新金额
     */
    public void onPriceChanged() {
        if (currentRow == null) {
            return;
        }
        // Text set by code while priceEdit has no focus is ignored.
        if (!priceEdit.hasFocus()) {
            return;
        }
        BigDecimal price = ValueHelper.parseEditDecimal(priceEdit);
        // The typed price is converted to a per-small-unit price. For example, 24 per big unit
        // with bigConvertRate 12 gives 2.00000000.
        if (unitMode == 0) {
            price = price.divide(bigConvertRate, 8, RoundingMode.HALF_UP);
        } else if (!mediumUnitName.equals("") && mediumConvertRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            price = price.divide(mediumConvertRate, 8, RoundingMode.HALF_UP);
        }
        unitPrice = price;
        currentRow.setDecimal("Price", unitPrice);
        // A typed price sets level 7, replacing any scheme level.
        setPriceLevel(7);
        double bigAndSmall = smallQuantity.doubleValue() + bigQuantity.doubleValue();
        // With no quantity entered, only the price and level change, and the row is not saved.
        if (mediumQuantity.doubleValue() + bigAndSmall > 0.0) {
            BigDecimal totalQuantity = bigQuantity.multiply(bigConvertRate).add(smallQuantity).add(mediumQuantity.multiply(mediumConvertRate));
            BigDecimal amount = unitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(amount));
            currentRow.setDecimal("Amount", amount);
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
            saveEditRow();
        }
    }

    /**
     * 中单位数量变化
     */
    public void onMediumQuantityChanged() {
        if (currentRow == null) {
            return;
        }
        if (mediumQuantityEdit.hasFocus() && !isQuantityValid()) {
            mediumQuantityEdit.clearFocus();
            mediumQuantityEdit.setText(formatDecimal(mediumQuantity));
            return;
        }
        unitType = getSalesUnitType();
        updateQuantityEnabled();
        if (mediumQuantityEdit.hasFocus()) {
            recalculateRow();
        }
    }

    /**
     * 金额修改：按总数量换算单价
     */
    public void onAmountChanged() {
        if (currentRow == null) {
            return;
        }
        if (!amountEdit.hasFocus()) {
            return;
        }
        // Nothing is derived when all quantities are zero, since the price is amount divided by
        // total quantity.
        double bigAndSmall = smallQuantity.doubleValue() + bigQuantity.doubleValue();
        if (mediumQuantity.doubleValue() + bigAndSmall > 0.0) {
            BigDecimal amount = ValueHelper.parseEditScaled(amountEdit, 2, 4);
            // The price is the amount divided by the small-unit total, at 8 decimals. For example,
            // 100 over 33 gives 3.03030303, which is then shown in the current display unit.
            BigDecimal price = unitPrice = amount.divide(bigQuantity.multiply(bigConvertRate)
                    .add(mediumQuantity.multiply(mediumConvertRate)).add(smallQuantity), 8, BigDecimal.ROUND_HALF_UP);
            priceEdit.setText(multiplyAmount(price, unitMode, bigConvertRate, mediumConvertRate));
            currentRow.setDecimal("Amount", amount);
            currentRow.setDecimal("price", unitPrice);
            setPriceLevel(7);
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
            saveEditRow();
        }
    }

    /**
     * 小单位数量变化
     */
    public void onSmallQuantityChanged() {
        if (currentRow == null) {
            return;
        }
        if (smallQuantityEdit.hasFocus() && !isQuantityValid()) {
            smallQuantityEdit.clearFocus();
            smallQuantityEdit.setText(formatDecimal(smallQuantity));
            return;
        }
        unitType = getSalesUnitType();
        updateQuantityEnabled();
        if (smallQuantityEdit.hasFocus()) {
            recalculateRow();
        }
    }

    /**
     * 检查输入框中的数量是否有效
     */
    public boolean isQuantityValid() {
        // The small quantity is read with ConvertUtils instead of parseEditDecimal, and it
        // defaults to zero when the text cannot be parsed.
        return checkQuantityInput(
                ValueHelper.parseEditDecimal(bigQuantityEdit),
                ValueHelper.parseEditDecimal(mediumQuantityEdit),
                ConvertUtils.toBigDecimalOrZero((Object) smallQuantityEdit.getText().toString()));
    }

    /**
     * 根据销售单位类型启用对应的数量输入框
     */
    public final void updateQuantityEnabled() {
        // unitType 0 enables all three fields. Values 1 to 3 enable only the big, medium or small
        // field respectively.
        bigQuantityEdit.setEnabled(unitType == 1 || unitType == 0);
        mediumQuantityEdit.setEnabled(unitType == 2 || unitType == 0);
        smallQuantityEdit.setEnabled(unitType == 3 || unitType == 0);
    }

    @Override
    public void setRowNumber(int number) {
        if (rowNumberText != null) {
            ValueHelper.setTextSum(number, 1, rowNumberText);
        }
    }

    /**
     * 换货入库仓库选择回调
     */
    public interface SaleTypeListener {
        /**
         * Receives the warehouse owner id picked in selectReturnWarehouse.
         */
        void onSaleTypeSelected(UUID warehouseId);
    }
}
