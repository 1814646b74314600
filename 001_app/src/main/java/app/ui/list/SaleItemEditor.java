/*
 * Drives one editable product line of a sales order inside a lazily bound list, showing quantities
 * in big, mid and small units together with unit price, amount, sale type and price level.
 * bindItem fills the header; load, run at once or deferred until the list asks, reads the unit
 * names and rates, picks the display unit and sale type, and starts a stock lookup on a background
 * executor. Results and follow-up steps come back through uiHandler message codes, so that price
 * recalculation, redisplay and limit checks run later on the main thread. Edits write quantities,
 * price, amount and points back to the shared Row and to its linked "editrow" in the sale detail
 * table, then refresh the summary. unitPrice is always kept per smallest unit, and every displayed
 * price is converted through bigRate or midRate.
 */
package app.ui.list;

import org.androidannotations.api.BackgroundExecutor;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceOption;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

//销售开单的商品明细列表项显示方式
public class SaleItemEditor extends SaleDetailView implements DelayBindRecyclerView.LazyItem {
    /**
     * Each rate is how many small units make one big or mid unit, so every total in small units is
     * big*bigRate + mid*midRate + small. Both stay zero until load reads them, and dividing a
     * typed big-unit price by a zero bigRate throws, so load must run before any price edit.
     */
    public BigDecimal midRate = BigDecimal.ZERO, bigRate = BigDecimal.ZERO;//大中小单位换算比例
    public TextView indexText;//行编号
    public TextView productNameText;//商品名称
    public ImageView productImage, flagImage;
    public TextView frozenStockText; //冻结库存
    /**
     * Also used as the list position in showUnitDialog and as the mode argument of
     * formatUnitPrice. When a product has no mid unit, load stores 1 for the small unit, which
     * matches the small unit's position in the two-entry unit list.
     */
    public int unitMode = 0;//当前销售价格基准单位模式，0等于大单位，1等于中单位，2等于小单位
    public EditText priceEdit;//单价
    public TextView unitChoiceText;//销售单位
    public LinearLayout unitRow, midUnitRow, smallUnitRow;//大中小单位输入框布局
    public Button bigPlusButton, smallPlusButton, bigMinusButton, smallMinusButton, midPlusButton, midMinusButton;//各种加减按钮
    public EditText bigQuantityEdit, smallQuantityEdit, midQuantityEdit;//数量输入框，大中小单位三种
    public TextView bigUnitText, smallUnitText, midUnitText;//大中小单位文本标签
    public EditText amountEdit;//金额编辑框
    public TextView errorText;//扫码错误信息提示
    public TextView inputErrorText;//价格输入错误提示
    public TextView tipText;//库存提示文本标签
    public TextView lastPriceText;//上次售价文本标签不可输入
    public TextView produceDateText;//生产日期文本标签
    public TextView priceLevelText;
    public TextView saleTypeText;
    /**
     * System base price from getPriceInfo, or from the row's xtdj when an existing line is loaded;
     * message 2 scales it by the sale type ratio.
     */
    public BigDecimal defaultPrice = BigDecimal.ZERO;
    /**
     * Last committed quantities. The minus buttons check these fields rather than the edit text,
     * and invalid typed input is rolled back to them.
     */
    public BigDecimal bigQty = BigDecimal.ZERO, midQty = BigDecimal.ZERO, smallQty = BigDecimal.ZERO;
    public BigDecimal unitPrice = BigDecimal.ZERO;//小单位单价
    /**
     * Null until setXSLX runs, and message 2, showSaleTypeName and validateQuantities all
     * dereference it, so load must set it first.
     */
    public SaleType saleType = null;
    /**
     * setPriceLevel raises any value below 1 to 1 before storing it.
     */
    public int priceLevel;

    /**
     * The value "2000-01-01" is treated as "no production date" and shows as empty text in load.
     */
    public String produceDate = "2000-01-01";//生产日期
    public Row rowData;
    public String bigUnitName = "", midUnitName = "", smallUnitName = "";//大中小单位名称
    public String productName = "", productModel = "";//商品名称，商品规格
    /**
     * A non-zero value also lets the price box accept signed numbers, and it turns off the
     * price-limit checks in clampPrice and the stock check in validateQuantities.
     */
    public int stockFlag = 0;//商品属性，为0时检查库存

    public int rowIndex = -1;
    /**
     * Reported by isLoaded; it is cleared when bindItem defers loading and set at the end of load.
     */
    public boolean isBound = false;
    /**
     * Kept on the instance so that the history-price pick listener can dismiss the dialog it was
     * created in.
     */
    public AlertDialog priceDialog = null;
    // UI Handler
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://显示库存数量
                    tipText.setText((String) msg.obj);
                    break;
                case 2://设置销售类型
                    // Code 2 reloads the base price for the current customer and product and
                    // applies the sale type ratio. For example, a base price of 2.50 and a ratio
                    // of 0.9 give a unitPrice of 2.25.
                    refreshSaleTypeLabelAndDisplay(SaleItemEditor.this);
                    updatePriceEnabled();
                    int xslx = saleType.id;
                    HashMap<String, Object> infos = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
                    defaultPrice = (BigDecimal) infos.get("price");
                    priceLevel = (Integer) infos.get("jgjb");
                    unitPrice = defaultPrice.multiply(saleType.price);
                    // The listed type ids, or a ratio of zero, take the else branch: the price
                    // becomes 0 and the level becomes 6, while the base price is still recorded.
                    if (xslx != 1202 && xslx != 1203 && xslx != 1204 && xslx != 1205 && xslx != 1206 && xslx != 1207
                            && xslx != 1208 && xslx != 1209 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                        setXTDJ(defaultPrice);
                        setXtdjJgjb(priceLevel);

                        BigDecimal dj = BigDecimal.ZERO;
                        // && binds tighter than ||, so this reads (useContractPrice) and ((modify
                        // permission and saleIndex not 1) or (discount permission and saleIndex
                        // 1)); without the matching permission no contract price is looked up and
                        // dj stays zero.
                        if (UserSession.useContractPrice && (getAllowModifyPrice()
                                && saleIndex != 1 || (UserSession.isDiscountAllowed() && saleIndex == 1))) {
                            Table table = SalesQueries.findBrandProducts(getProduct().productId,
                                    getKhda().id);//查询是否存在合同价
                            if (table != null && table.getRowCount() > 0) {
                                Row row = table.getRow(0);
                                dj = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                            }
                        }
                        // A non-zero contract price replaces the base price before the ratio is
                        // applied. For example, a contract price of 3.00 and a ratio of 0.9 give
                        // 2.70 at level 3.
                        if (dj.compareTo(BigDecimal.ZERO) != 0) { //有合同价的情况
                            unitPrice = dj.multiply(saleType.price);
                            priceLevel = 3; //需要修改价格级别
                        }

                        row.values[row.table.getFieldIndex("sccjdj")] = unitPrice.toPlainString();
                        row.values[row.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel);
                    } else { //非正常销售或销售类型价格比例为0，销售价格为0
                        unitPrice = BigDecimal.ZERO;
                        priceLevel = 6;
                        setXTDJ(defaultPrice);
                        setXtdjJgjb(6);
                    }

                    // The refresh is posted instead of called inline, so applyRowData can cancel
                    // it with removeMessages(5) before it overwrites a loaded price.
                    uiHandler.sendEmptyMessage(5);//通知更新单价
                    break;

                // Clearing focus first stops the price setText from being taken as a manual edit,
                // because onPriceEdited returns when the box has no focus.
                case 5: //单价发生变更，此处需要释放输入焦点
                    priceEdit.clearFocus();
                    priceEdit.setText(formatUnitPrice(unitPrice, unitMode, bigRate, midRate));
                    setPriceLevel(priceLevel);
                    // The total is counted in small units. For example, a unit price of 2, 1 big
                    // unit at rate 12 and 3 small units give 15 units and an amount of 30.00.
                    BigDecimal amount = unitPrice.multiply(bigQty.multiply(bigRate).add(smallQty).add(midQty.multiply(midRate)))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    amountEdit.setText(formatNumber(amount));
                    if (row != null) {
                        row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
                        row.values[row.table.getFieldIndex("amount")] = amount.toPlainString();
                    }
                    // Runs even when row is null, so setEditRowValue receives whatever row holds
                    // at that moment.
                    setEditRowValue(row);
                    updateSummary();
                    break;
                // 条码扫描
                case 10:
                    Bundle bundle = msg.getData();
                    String productId = bundle.getString("productId");
                    String zjtm = bundle.getString("zjtm");
                    String zdwtm = bundle.getString("zdwtm");
                    String barcode = bundle.getString("barcode");
                    // Code 10 passes the ids and barcodes from the message bundle, plus the
                    // current customer id, to loadBarcodeText; any result or error comes back
                    // through this same handler.
                    loadBarcodeText(ConvertUtils.toUuid(productId), zjtm, zdwtm, barcode, getKhda().id, uiHandler);
                    break;
                case 8://加载行数据
                    applyRowData(SaleItemEditor.this);
                    break;
                case 11://扫码错误信息提示文本
                    // An empty message hides the scan error label instead of showing a blank one.
                    String s = msg.obj.toString();
                    if (TextUtils.isEmpty(s)) {
                        errorText.setVisibility(View.GONE);
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(s);
                    }
                    break;
                case 12:
                    // Code 12 runs the limit check only after the current chain of setText calls
                    // has finished, so the check reads the Price already written to the row.
                    clampPrice(SaleItemEditor.this);
                    break;
            }
        }
    };

    /**
     * Acts only on ACTION_UP and returns true, which consumes the touch. The EditText's own touch
     * handling does not run, so focus is requested by hand after the activity prepares input and
     * hides the soft keyboard.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            detailRow.prepareInput();
            detailRow.hideSoftInput();
            view.requestFocus();
            return true;
        }
    };

    public SaleItemEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates a DistributorProductRow and calls onFinishInflate directly so that the child views
     * exist before they are used. The context must be a MainActivity, or the cast throws. Each
     * numeric field is registered with the activity and given the shared touch listener.
     */
    public static SaleItemEditor build(Context context) {
        DistributorProductRow view = new DistributorProductRow(context, null, R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.registerEdit(view.bigQuantityEdit);
        activity.registerEdit(view.smallQuantityEdit);
        activity.registerEdit(view.midQuantityEdit);
        activity.registerEdit(view.priceEdit);
        activity.registerEdit(view.amountEdit);
        view.detailRow = activity;
        view.productImage.setImageBitmap(null);
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.bigQuantityEdit.setOnTouchListener(view.touchListener);
        view.midQuantityEdit.setOnTouchListener(view.touchListener);
        view.smallQuantityEdit.setOnTouchListener(view.touchListener);
        return view;
    }

    /**
     * Only shows the sale type name; updatePriceEnabled is called separately by message 2.
     */
    public static void refreshSaleTypeLabelAndDisplay(SaleItemEditor editor) {
        editor.showSaleTypeName();//显示销售类型名称
    }

    /**
     * row is nulled while the stored values are pushed into the views, so the change listeners,
     * which return on a null row, do not write those values back. It is restored at the end.
     * Pending code-5 refreshes are dropped so that they cannot replace the stored price.
     */
    public static void applyRowData(SaleItemEditor editor) {
        Row row = editor.row;
        editor.row = null;
        editor.loadRow(row);//加载数量数据
        int xslx = row.getInt(row.table.getFieldIndex("saleType"));
        editor.uiHandler.removeMessages(5);
        // setXSLX runs only when the stored sale type differs from the current one, because each
        // call posts a code-2 price recomputation.
        if (xslx != editor.saleType.id) {
            editor.setXSLX(xslx);//根据xslx的值，设置saleType
        }
        //价格信息
        BigDecimal dj = row.getDecimal(row.table.getFieldIndex("price"), -1);
        editor.priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
        editor.priceEdit.setText(editor.formatUnitPrice(dj, editor.unitMode, editor.bigRate, editor.midRate));
        // The stored per-small-unit price is kept at scale 8, matching the scale used by manual
        // edits and by applyUnitPrice.
        editor.unitPrice = dj.setScale(8, BigDecimal.ROUND_HALF_UP);
        editor.setPriceLevel(editor.priceLevel);//设置价格级别文本

        // Only levels 1, 3 and 7 are checked against the price limits; other levels load without a
        // warning.
        if (editor.priceLevel == 1 || editor.priceLevel == 3 || editor.priceLevel == 7) {
            editor.checkPriceLimit();//给出提示信息
        }
        editor.setXTDJ(editor.unitPrice);//更新系统底价
        editor.showSaleTypeName();
        // 金额
        BigDecimal jeBigDecimal = row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
        editor.amountEdit.setText(editor.formatNumber(jeBigDecimal));
        editor.row = row;
    }

    /**
     * row is a price-scheme entry, not the order line. Permission follows the same split as
     * message 2: saleIndex 1 needs the discount right and other indexes need the modify-price
     * right. The listed sale types are refused, except that 1209 is allowed when saleIndex is 1.
     */
    public static void selectPriceScheme(SaleItemEditor editor, Row row) {
        if (((!editor.getAllowModifyPrice() && editor.saleIndex != 1) || (!UserSession.isDiscountAllowed() && editor.saleIndex == 1))) {
            UiHelper.showMessage(editor.detailRow, "没有修改单价的权限，不能选择指定价格方案。");
            return;
        }

        int xslx = editor.saleType.id;
        if (xslx == 1202 || xslx == 1203 || xslx == 1204 || xslx == 1205 || xslx == 1206 || xslx == 1207 || xslx == 1208 || (xslx == 1209 && editor.saleIndex != 1)) {
            UiHelper.showMessage(editor.detailRow, "非正常销售时，不能给产品指定单价。");
            return;
        }
        if (row == null || row.getBoolean("isReadOnly")) {//row为null或只读时不可用
            return;
        }
        // The "更多..." entry opens a history-price picker instead of applying a fixed price.
        if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {
            // saleIndex 1 uses history list type 317 with level 10, and other indexes use type 303
            // with level 3; the level is later passed to applyUnitPrice.
            int priceLevel = 3;
            int priceType = 303; //历史售价
            if (editor.saleIndex == 1) { //子商
                priceType = 317; //历史售价
                priceLevel = 10;
            }
            final int priceLevelFinal = priceLevel;
            AlertDialog.Builder builder = new AlertDialog.Builder(editor.detailRow);
            Customer customer = Customer.findById(editor.getKhda().id);
            final PriceOption options = new PriceOption();
            options.id = UserSession.userId;
            PriceListView pickListView = HistoryPriceListView.create(editor.detailRow, editor.getProduct(), customer, options, priceType);//弹窗
            // The dialog is closed before anything else, and a null selection only closes it
            // without changing the price.
            pickListView.setOnPriceItemClickedListener(row1 -> {
                editor.priceDialog.dismiss();
                if (row1 != null) {
                    BigDecimal dj = row1.getDecimal(row1.table.getFieldIndex("dj"), -1);
                    // The chosen per-small-unit price goes through applyUnitPrice, which converts
                    // it for display and recomputes the amount.
                    editor.applyUnitPrice(dj, priceLevelFinal); //同步价格信息

                    StringBuilder msg = new StringBuilder();
                    msg.append("调用更多单价，选择历史价。 ");
                    msg.append(editor.productName);
                    msg.append("，");
                    msg.append(editor.productModel);
                    msg.append("，修改单价为：");
                    msg.append(dj);
                    msg.append("，价格级别：");
                    ValueHelper.logPriceChange(msg, priceLevelFinal, "修改单价");
                }
            });
            builder.setView(pickListView);
            editor.priceDialog = builder.create();
            editor.priceDialog.show();
        } else {
            // A "--" big price marks a scheme this customer cannot use, so nothing is applied.
            if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                UiHelper.showMessage(editor.detailRow, "客户不能使用此价格方案。");
                return;
            }
            BigDecimal dj = row.getDecimal(row.table.getFieldIndex("price"), -1);
            int priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
            // Applies the scheme's own price and level, so the logged level matches the level that
            // was stored.
            editor.applyUnitPrice(dj, priceLevel); //同步价格信息

            StringBuilder msg = ValueHelper.newBuilder("从价格方案中选择单价。 ");
            msg.append(editor.productName);
            msg.append("，");
            msg.append(editor.productModel);
            msg.append("，修改单价为：");
            msg.append(dj);
            msg.append("，价格级别：");
            ValueHelper.logPriceChange(msg, priceLevel, "修改单价");
        }
    }

    /**
     * Compares the row's stored per-small-unit Price with its limits. saleIndex 1 uses clzdsj and
     * clzgsj, while saleIndex 0 or 3 with modify permission uses zdsj and zgsj. Both sets apply
     * only when stockFlag is 0 and the level is 1, 3 or 7. The first limit that is broken shows a
     * warning and returns; otherwise the error is hidden. For example, a price of 4.80 against a
     * minimum of 5.00 at level 7 shows the minimum-price warning.
     */
    public static void clampPrice(SaleItemEditor editor) {
        Row row = editor.row;
        if (row == null) {
            return;
        }
        BigDecimal dj = row.getDecimal(row.table.getFieldIndex("Price"), -1);
        //检查最高最低限价
        if (editor.saleIndex == 1 && editor.stockFlag == 0) {
            BigDecimal clzgsj = row.getDecimal(row.table.getFieldIndex("clzgsj"), -1);
            BigDecimal clzdsj = row.getDecimal(row.table.getFieldIndex("clzdsj"), -1);
            if (dj.compareTo(clzdsj) < 0) { //低于最低限价
                if (editor.priceLevel == 1 || editor.priceLevel == 3 || editor.priceLevel == 7) {
                    editor.showPriceWarning(clzdsj, 0);
                    return;
                }
            }
            // A maximum of zero or less counts as unset, so it is skipped; the minimum is compared
            // even when it is zero.
            if ((clzgsj.doubleValue() > 0) && dj.compareTo(clzgsj) > 0) { //高于最高限价
                if (editor.priceLevel == 1 || editor.priceLevel == 3 || editor.priceLevel == 7) {
                    editor.showPriceWarning(clzgsj, 1);
                    return;
                }
            }
        }
        if ((editor.saleIndex == 0 || editor.saleIndex == 3) && editor.getAllowModifyPrice() && editor.stockFlag == 0) {
            BigDecimal zdsj = row.getDecimal(row.table.getFieldIndex("zdsj"), -1);
            BigDecimal zgsj = row.getDecimal(row.table.getFieldIndex("zgsj"), -1);
            if (dj.compareTo(zdsj) < 0) { //低于最低限价
                if (editor.priceLevel == 1 || editor.priceLevel == 3 || editor.priceLevel == 7) {
                    editor.showPriceWarning(zdsj, 0);
                    return;
                }
            }

            if ((zgsj.doubleValue() > 0) && dj.compareTo(zgsj) > 0) { //高于最高限价
                if (editor.priceLevel == 1 || editor.priceLevel == 3 || editor.priceLevel == 7) {
                    editor.showPriceWarning(zgsj, 1);
                    return;
                }
            }
        }
        editor.hideInputError();
    }

    /**
     * Setting the texts fires the quantity change listeners. Without focus they only recompute
     * state and enabled fields and commit nothing.
     */
    public final void loadRow(Row row) {
        bigQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        midQty = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        smallQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        bigQuantityEdit.setText(formatNumber(bigQty));
        midQuantityEdit.setText(formatNumber(midQty));
        smallQuantityEdit.setText(formatNumber(smallQty));
        updateQuantityEnabled();
    }

    /**
     * The returned map carries "price" and "jgjb", read by addNewRow as a BigDecimal and an int.
     */
    private Map<String, Object> getJgMap() {
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * The label is rewritten only when the text differs, and the row is written and pushed to its
     * edit row only when its jgjb differs, which avoids redundant updates.
     */
    private void setPriceLevel(int jg) {
        if (jg < 1) jg = 1;
        priceLevel = jg;
        String jgValue = AppConfig.getPrinterName(jg);
        if (!jgValue.equals(priceLevelText.getText().toString())) {
            priceLevelText.setText(jgValue);
        }
        if ((row != null) && row.getInt(row.table.getFieldIndex("jgjb")) != jg) {
            row.setInt("jgjb", jg);
            setEditRowValue(row);
        }
    }

    /**
     * With no sale types available, a placeholder type with a zero ratio is used, which disables
     * price input through updatePriceEnabled. The alert is shown only if none is already open, and
     * no recomputation is posted. An id missing from the table falls back to the first row.
     */
    private void setXSLX(int xslx) {
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);

            if (!UiHelper.isAlertShowing()) {
                String msg = "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据";
                UiHelper.showMessage(detailRow, msg);
            }
            return;
        }
        int type = xslx;
        String name = "";
        BigDecimal bigDecimal = BigDecimal.ZERO;
        ArrayList<Row> list = (ArrayList<Row>) getXSLX().findRows("id", xslx);
        if (list.size() > 0) {
            bigDecimal = list.get(0).getDecimal(list.get(0).table.getFieldIndex("jgb"), -1);
            name = list.get(0).getString(list.get(0).table.getFieldIndex("mc"));
        } else {
            Row row = getXSLX().getRow(0);
            type = row.getInt(row.table.getFieldIndex("id"));
            bigDecimal = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            name = row.getString(row.table.getFieldIndex("mc"));
        }
        saleType = new SaleType(type, name, bigDecimal);
        // Keeps the row's saleType equal to the type actually chosen, which may be the fallback
        // type.
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != type) {
            row.setInt("saleType", type);
        }
        // Removing before sending leaves at most one pending code-2 recomputation when several
        // calls happen in a row.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Takes the typed price in the current display unit and stores it per small unit at scale 8.
     * Only typing counts, which the focus check enforces. For example, 24 typed in big-unit mode
     * with bigRate 12 is stored as 2.00000000. The mid branch needs a named mid unit with a
     * positive rate, and a small-unit price is kept as typed.
     */
    public void onPriceEdited() {
        if (row == null) {
            return;
        }
        if (!priceEdit.hasFocus()) {
            return;
        }
        BigDecimal dj = ValueHelper.decimalOf(priceEdit);
        if (unitMode == 0) {//销售单位为大单位
            dj = dj.divide(bigRate, 8, BigDecimal.ROUND_HALF_UP);
        } else if (!midUnitName.equals("") && midRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {//销售单位为中单位
            dj = dj.divide(midRate, 8, BigDecimal.ROUND_HALF_UP);
        }
        priceLevel = 7;//手动修改单价使用自定义价格级别
        unitPrice = dj;//换算为最小单位的单价
        row.setDecimal("Price", dj);//修改价格
        setPriceLevel(priceLevel);//显示价格级别
        StringBuilder msg = ValueHelper.newBuilder("手动修改单价。 ");
        msg.append(productName);
        msg.append("，");
        msg.append(productModel);
        msg.append("，修改单价为：");
        msg.append(dj);
        msg.append("，价格级别：");
        ValueHelper.logPriceChange(msg, priceLevel, "修改单价");
        // The amount and points are updated only when some quantity is entered; the price itself
        // is stored either way.
        double totalQty = bigQty.doubleValue() + smallQty.doubleValue();
        if (midQty.doubleValue() + totalQty > 0) {//手动改单价时更新金额文本框
            BigDecimal qty = bigQty.multiply(bigRate).add(smallQty).add(midQty.multiply(midRate));
            BigDecimal amount = unitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatNumber(amount));
            row.setDecimal("Amount", amount);
            // Points are recomputed from the new amount and the total quantity in small units.
            row.values[row.table.getFieldIndex("jf")] = calculatePoints(amount, qty).toPlainString();
            setEditRowValue(row);
            updateSummary();
        }
        notifyPriceChanged();
    }

    /**
     * Price and amount are enabled together because either one can be derived from the other.
     */
    private void setDJEnable(boolean enable) {
        priceEdit.setEnabled(enable);
        amountEdit.setEnabled(enable);
    }

    /**
     * Works the opposite way to onPriceEdited: the typed amount divided by the quantity in small
     * units gives the unit price at scale 8. For example, 30.00 over 15 units gives 2.00000000.
     * The price box is then reformatted for the current unit and the level is set to 7.
     */
    public void onAmountEdited() {
        if (row == null) {
            return;
        }
        if (!amountEdit.hasFocus()) { //不是用户修改金额，可能数量计算
            return;
        }
        double totalQty = bigQty.doubleValue() + smallQty.doubleValue();
        if ((totalQty + midQty.doubleValue()) > 0) {
            BigDecimal amount = ValueHelper.scaledDecimalOf(amountEdit, 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal qty = bigQty.multiply(bigRate).add(midQty.multiply(midRate)).add(smallQty);
            // Runs only when the raw quantities add up to more than zero, so an empty line never
            // reaches this division.
            BigDecimal dj = amount.divide(qty, 8, BigDecimal.ROUND_HALF_UP);
            priceLevel = 7;//手动修改金额使用自定义价格级别
            StringBuilder msg = ValueHelper.newBuilder("手动修改金额导致单价变化。 ");
            msg.append(productName);
            msg.append("，");
            msg.append(productModel);
            msg.append("，修改单价为：");
            msg.append(dj);
            msg.append("，价格级别：");
            ValueHelper.logPriceChange(msg, priceLevel, "修改单价");
            unitPrice = dj;
            priceEdit.setText(formatUnitPrice(dj, unitMode, bigRate, midRate));
            row.setDecimal("Amount", amount);
            row.setDecimal("price", unitPrice);
            row.values[row.table.getFieldIndex("jf")] = calculatePoints(amount, qty).toPlainString();
            setPriceLevel(7);//显示价格级别
            setEditRowValue(row);
            updateSummary();
            notifyPriceChanged();
        }
    }

    /**
     * validateQuantities and commitRow both check this first, so with no sale types a quantity
     * cannot be accepted or saved.
     */
    public final boolean hasSaleType() {
        if (getXSLX().getRowCount() <= 0) { //没有获取到销售类型数据
            String msg = "没有指定销售类型，无法完成销售。\n\n请到后台【资料】-【公共参数】-【销售类型】，为相应的销售单添加销售类型。\n\n添加完成之后终端进行数据下载。";
            UiHelper.showMessage(detailRow, msg);
            return false;
        } else {
            return true;
        }
    }

    // 更新价格修改栏目可输入状况
    public final void updatePriceEnabled() {
        // A zero ratio disables price and amount entry whatever the permissions. Otherwise
        // saleIndex 1 follows the discount right and other indexes follow the modify-price right.
        if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            setDJEnable(false);
        } else {
            setDJEnable(saleIndex == 1 ? UserSession.isDiscountAllowed() : getAllowModifyPrice());
        }
    }

    public final void showSaleTypeName() {
        saleTypeText.setText(saleType.name);
        saleTypeText.setVisibility(VISIBLE);
    }

    public void checkPriceLimit() {
        // Posted rather than called, so clampPrice runs after the current change has been written
        // to the row.
        uiHandler.sendEmptyMessage(12);
    }

    /**
     * Builds a blank line for the same product in the current row's table, with quantities and
     * amount empty and RowId "0". It is given the sale type 1201 and the contract price and level
     * from getJgMap, which is also stored as xtdj. Placement is left to addRowListener, which
     * receives the index of the current row; with no listener nothing is added.
     */
    public void addNewRow() {
        Row tempRow = rowData.table.newRow();//按当前行的数据表构建一个新行
        tempRow.extras.put("type", saleIndex);
        tempRow.extras.put("RowIndex", rowData.table.getRowCount() + 1);
        tempRow.extras.put("ckid", saleId.toString());
        copyProductFields(row, tempRow);
        Map<String, Object> map = getJgMap();//查询客户,商品对应的合同价格
        int jgjb = (int) map.get("jgjb");
        BigDecimal price = (BigDecimal) map.get("price");
        tempRow.setInt("saleType", 1201); //正常销售
        tempRow.values[tempRow.table.getFieldIndex("DSL")] = "";
        tempRow.values[tempRow.table.getFieldIndex("ZSL")] = "";
        tempRow.values[tempRow.table.getFieldIndex("XSL")] = "";
        // RowId "0" makes load treat the line as new, so it gets the ckckid and dyyscrq fields
        // filled in.
        tempRow.values[tempRow.table.getFieldIndex("RowId")] = "0";
        tempRow.values[tempRow.table.getFieldIndex("quantity")] = "";
        tempRow.values[tempRow.table.getFieldIndex("Amount")] = "";
        tempRow.values[tempRow.table.getFieldIndex("XSDWLX")] = "";
        tempRow.setInt("jgjb", jgjb);//使用合同价格及其合同级别
        tempRow.setDecimal("price", price);
        tempRow.setDecimal("xtdj", price);//设置系统底价
        int index = rowData.table.indexOfRow(rowData);//当前列表项所在的索引
        if (addRowListener != null) {
            addRowListener.onRowAdded(tempRow, index);
        }
    }

    /**
     * Only applies while priceLocked is set. The first unit holding a positive quantity wins,
     * checked in the order big 1, mid 2, small 3. Otherwise, and always when not locked, the
     * result is 0 and no unit is restricted.
     */
    private int getSaleUnitType() {
        int state = 0;
        if (priceLocked) {
            if (ValueHelper.parseEditDouble(bigQuantityEdit) > 0) {
                state = 1;
            } else if (ValueHelper.doubleOf(midQuantityEdit) > 0) {
                state = 2;
            } else if (ValueHelper.parseEditIntValue(smallQuantityEdit) > 0) {
                state = 3;
            } else { //三个都是0的情况
                state = 0;
            }
        }
        return state;
    }

    public final void updateQuantityEnabled() {
        // State 0 enables all three fields; any other state leaves only the matching field
        // editable.
        bigQuantityEdit.setEnabled(state == 1 || state == 0);
        midQuantityEdit.setEnabled(state == 2 || state == 0);
        smallQuantityEdit.setEnabled(state == 3 || state == 0);
    }

    /**
     * Plus buttons check the new total through validateQuantities (stock, price, unit conversion)
     * before writing it. Minus buttons do not check; they floor at zero and do nothing when the
     * committed quantity is already zero. Focus is cleared before setText so the change listener
     * does not commit a second time, and commitRow is called directly. newShopClick is notified
     * only for plus.
     */
    public void onQuantityClick(View v) {//响应数量加减按钮
        BigDecimal bigQty = ValueHelper.decimalOf(bigQuantityEdit);
        BigDecimal midQty = ValueHelper.decimalOf(midQuantityEdit);
        BigDecimal smallQty = ValueHelper.quantityOf(smallQuantityEdit);
        if (v.getId() == bigPlusButton.getId()) {
            // A disabled field while priceLocked means another unit already holds the quantity, so
            // the increase is refused with a message.
            if (!bigQuantityEdit.isEnabled() && priceLocked) { //数量不允许修改
                UiHelper.showMessageRes(detailRow, R.string.msg_ddw);
                return;
            }
            bigQuantityEdit.clearFocus();
            bigQty = ValueHelper.decimalOf(bigQuantityEdit).add(BigDecimal.ONE);
            if (validateQuantities(bigQty, midQty, smallQty)) {//校验本次输入数量是否有效且更新界面
                bigQuantityEdit.setText(formatNumber(bigQty));
                commitRow();//更新行信息
            }
            UiHelper.focusEditText(bigQuantityEdit, false);
            if (newShopClick != null) {
                newShopClick.onArrived(v);
            }
        } else if (v.getId() == bigMinusButton.getId()) {
            // Checks the committed quantity, not the edit text, so a stale unsaved text cannot be
            // decremented.
            if (this.bigQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            bigQuantityEdit.clearFocus();
            bigQty = ValueHelper.decimalOf(bigQuantityEdit).subtract(BigDecimal.ONE);
            if (bigQty.compareTo(BigDecimal.ZERO) < 0) {
                bigQty = BigDecimal.ZERO;
            }
            bigQuantityEdit.setText(formatNumber(bigQty));
            commitRow();
            UiHelper.focusEditText(bigQuantityEdit, false);
        } else if (v.getId() == midPlusButton.getId()) {
            if (!midQuantityEdit.isEnabled() && priceLocked) { //数量不允许修改
                UiHelper.showMessageRes(detailRow, R.string.msg_ddw);
                return;
            }
            midQuantityEdit.clearFocus();
            midQty = ValueHelper.decimalOf(midQuantityEdit).add(BigDecimal.ONE);
            if (validateQuantities(bigQty, midQty, smallQty)) {
                midQuantityEdit.setText(formatNumber(midQty));
                commitRow();
            }
            UiUtils.focusEditText(midQuantityEdit, false);
            if (newShopClick != null) {
                newShopClick.onArrived(v);
            }
        } else if (v.getId() == midMinusButton.getId()) {
            if (this.midQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            midQuantityEdit.clearFocus();
            midQty = ValueHelper.decimalOf(midQuantityEdit).subtract(BigDecimal.ONE);
            if (midQty.compareTo(BigDecimal.ZERO) < 0) {
                midQty = BigDecimal.ZERO;
            }
            midQuantityEdit.setText(formatNumber(midQty));
            commitRow();
            UiUtils.focusEditText(midQuantityEdit, false);
        } else if (v.getId() == smallPlusButton.getId()) {
            if (!smallQuantityEdit.isEnabled() && priceLocked) { //数量不允许修改
                UiHelper.showMessageRes(detailRow, R.string.msg_ddw);
                return;
            }
            smallQuantityEdit.clearFocus();
            smallQty = ValueHelper.decimalOf(smallQuantityEdit).add(BigDecimal.ONE);
            if (validateQuantities(bigQty, midQty, smallQty)) {
                smallQuantityEdit.setText(formatNumber(smallQty));
                commitRow();
            }
            UiHelper.focusEditText(smallQuantityEdit, false);
            if (newShopClick != null) {
                newShopClick.onArrived(v);
            }
        } else if (v.getId() == smallMinusButton.getId()) {
            if (this.smallQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            smallQuantityEdit.clearFocus();
            smallQty = ValueHelper.decimalOf(smallQuantityEdit).subtract(BigDecimal.ONE);
            if (smallQty.compareTo(BigDecimal.ZERO) < 0) {
                smallQty = BigDecimal.ZERO;
            }
            smallQuantityEdit.setText(formatNumber(smallQty));
            commitRow();
            UiHelper.focusEditText(smallQuantityEdit, false);
        }
    }

    /**
     * When the user is typing, invalid input is reverted to the last committed quantity. Focus is
     * cleared before the revert so the restored text is not validated again. The unit state is
     * then recomputed, and only typed changes are committed.
     */
    public void onBigQuantityChanged() {
        if (row == null) {
            return;
        }
        if (bigQuantityEdit.hasFocus()) {//修改了数量，检查输入合法性
            if (!isInputValid()) {
                bigQuantityEdit.clearFocus();
                bigQuantityEdit.setText(formatNumber(bigQty));
                return;
            }
        }
        state = getSaleUnitType();
        updateQuantityEnabled();
        if (bigQuantityEdit.hasFocus()) {//修改了数量，更新编辑行数据
            commitRow();
        }
    }

    /**
     * Same flow as the big-unit handler, applied to the mid-unit field.
     */
    public void onMidQuantityChanged() {
        if (row == null) {
            return;
        }
        if (midQuantityEdit.hasFocus()) {//修改了数量，检查输入合法性
            if (!isInputValid()) {
                midQuantityEdit.clearFocus();
                midQuantityEdit.setText(formatNumber(midQty));
                return;
            }
        }
        state = getSaleUnitType();
        updateQuantityEnabled();
        if (midQuantityEdit.hasFocus()) {//修改了数量，更新编辑行数据
            commitRow();
        }
    }

    /**
     * Same flow as the big-unit handler, applied to the small-unit field.
     */
    public void onSmallQuantityChanged() {
        if (row == null) {
            return;
        }
        if (smallQuantityEdit.hasFocus()) {//修改了数量，检查输入合法性
            if (!isInputValid()) {
                smallQuantityEdit.clearFocus();
                smallQuantityEdit.setText(formatNumber(smallQty));
                return;
            }
        }

        state = getSaleUnitType();
        updateQuantityEnabled();
        if (smallQuantityEdit.hasFocus()) {//修改了数量，更新编辑行数据
            commitRow();
        }
    }

    public boolean isInputValid() {//校验输入
        BigDecimal bigQty = ValueHelper.decimalOf(bigQuantityEdit);
        BigDecimal midQty = ValueHelper.decimalOf(midQuantityEdit);
        // The small quantity is parsed with ConvertUtils.toDecimal here, while the click and
        // commit paths use ValueHelper.quantityOf.
        BigDecimal smallQty = ConvertUtils.toDecimal((Object) smallQuantityEdit.getText().toString());
        return validateQuantities(bigQty, midQty, smallQty);
    }

    // 显示价格修改错误信息
    public final void showInputError(String message) {
        inputErrorText.setVisibility(VISIBLE);
        // A non-null error puts the label into its error state; hideInputError clears that state
        // by passing null.
        inputErrorText.setError("");
        inputErrorText.setText(message);
    }

    public final void hideInputError() {
        // Returns early when already hidden, so repeated clampPrice passes do not reset the label.
        if (inputErrorText.getVisibility() == GONE) {
            return;
        }
        inputErrorText.setVisibility(GONE);
        inputErrorText.setError(null);
        inputErrorText.setText("");
    }

    /**
     * The limit comes per small unit and is shown in the current display unit. For example, a
     * limit of 0.5 with bigRate 24 in big-unit mode shows "12.00/" followed by the big unit name.
     * Mid mode without a positive midRate falls back to the small-unit form. type 0 means below
     * the minimum and any other value means above the maximum.
     */
    public void showPriceWarning(BigDecimal price, int type) {//价格超出最低或最高限价提示
        StringBuilder sb = new StringBuilder();
        switch (unitMode) {
            case 1:
                if (midRate.compareTo(BigDecimal.ZERO) > 0) {
                    ValueHelper.appendScaledProduct(price, midRate, 2, BigDecimal.ROUND_HALF_UP, sb);
                    sb.append("/").append(midUnitName);
                } else {
                    ValueHelper.appendDecimal(price, sb, "/");
                    sb.append(smallUnitName);
                }
                break;
            case 2:
                ValueHelper.appendDecimal(price, sb, "/");
                sb.append(smallUnitName);
                break;
            default:
                ValueHelper.appendScaledProduct(price, bigRate, 2, BigDecimal.ROUND_HALF_UP, sb);
                sb.append("/").append(bigUnitName);
                break;
        }
        final String priceStr = sb.toString();
        if (type == 0) {
            // The wording depends on permissions: without isSaleAllowed, or when saleIndex is 1, a
            // low price is shown as something to adjust rather than as a notice. The maximum uses
            // isMonthlyCollectionAllowed in the same way.
            if (!UserSession.isSaleAllowed() || saleIndex == 1) {
                sb = new StringBuilder();
                sb.append("低于最低价(").append(priceStr).append(")，请调整");
            } else {
                sb = new StringBuilder();
                sb.append("提示！产品最低售价(").append(priceStr).append(")");
            }
        } else {
            if (!UserSession.isMonthlyCollectionAllowed() || saleIndex == 1) {
                sb = new StringBuilder();
                sb.append("高于最高价(").append(priceStr).append(")，请调整");
            } else {
                sb = new StringBuilder();
                sb.append("提示！产品最高售价(").append(priceStr).append(")");
            }
        }
        showInputError(sb.toString());
    }

    /**
     * Checks run in order and stop at the first failure: a sale type exists, the total in small
     * units fits in an int, the price is not zero under a non-zero ratio, big and mid quantities
     * convert to whole small units, and there is enough stock. Only one toast is shown per call.
     * For example, 0.5 big units at rate 3 gives 1.5 and is refused, while at rate 12 it gives 6
     * and passes.
     */
    public boolean validateQuantities(BigDecimal bigQty, BigDecimal midQty, BigDecimal smallQty) {//本次输入数量是否有效
        StringBuilder errorMsg = new StringBuilder();
        if (!hasSaleType()) {
            return false;
        }
        BigDecimal totalSmallQty = bigQty.multiply(bigRate);
        BigDecimal totalQty = ValueHelper.mulAdd(midQty, midRate, totalSmallQty, smallQty);
        if (totalQty.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            errorMsg.append("输入的数量过大，请重新输入！");
        } else if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            errorMsg.append("该产品的单价为0，不允许正常销售!");
        } else {
            int availableQty = 0;
            if (bigQty.compareTo(BigDecimal.ZERO) > 0) {
                if (NumberUtils.fractionalPart(bigQty.multiply(bigRate)) > 0) {
                    errorMsg.append("输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                    UiHelper.showToast(errorMsg.toString());
                    return false;
                }
            }
            if (midQty.compareTo(BigDecimal.ZERO) > 0) {
                // A mid quantity with no mid rate is refused, because it would add nothing to the
                // total.
                if (midRate.compareTo(BigDecimal.ZERO) == 0) {
                    errorMsg.append("中单位换算比率没有设置，无法输入中单位数量，请重新输入！");
                    UiHelper.showToast(errorMsg.toString());
                    return false;
                }
                if (NumberUtils.fractionalPart(midQty.multiply(midRate)) > 0) {
                    errorMsg.append("输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                    UiHelper.showToast(errorMsg.toString());
                    return false;
                }
            }
            // For an existing line of an order that freezes stock, the line's old quantity is
            // counted back as available, so its own reservation does not block it.
            if (SalesQueries.getOrderStockFlag(row.getUuid(row.table.getFieldIndex("ddzbid"))) && !row.getBoolean("isNew")) {
                availableQty = getAvailableQuantity(getProduct().getDisplayId(), row.getInt(row.table.getFieldIndex("xslx")), row.getDate(row.table.getFieldIndex("producedate")), true, row.getInt(row.table.getFieldIndex("oldquantity")));
            } else {
                availableQty = getAvailableQuantity(getProduct().getDisplayId(), row.getInt(row.table.getFieldIndex("xslx")), row.getDate(row.table.getFieldIndex("producedate")), false, 0);
            }

            // The stock check is skipped in salesman mode and for products whose spsx is not 0.
            // The total is truncated to an int before the comparison.
            if (availableQty < totalQty.intValue() && !UserSession.isSalesmanMode) {
                if (row.getInt(row.table.getFieldIndex("spsx")) == 0) {
                    errorMsg.append(row.getString(row.table.getFieldIndex("productName")) + "库存不足！");
                    UiHelper.showToast(errorMsg.toString());
                    return false;
                }
            }
            return true;
        }
        UiHelper.showToast(errorMsg.toString());
        return false;
    }

    /**
     * Points are earned only inside the active date range and with a non-zero price: quantity
     * times sljfxs plus amount times jejfxs, rounded by roundValue. For example, 15 units at 0.1
     * and 30.00 at 0.05 give 1.5 + 1.5 = 3.
     */
    public final BigDecimal calculatePoints(BigDecimal amount, BigDecimal qty) {
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal qtyPoints = ValueHelper.multiplyColumn(row.table, "sljfxs", row, -1, qty);
            return NumberUtils.roundValue(qtyPoints.add(ValueHelper.multiplyColumn(row.table, "jejfxs", row, -1, amount)));
        }
        return BigDecimal.ZERO;
    }

    /**
     * Reads the three fields and recomputes the total quantity and the amount from the current
     * unitPrice. It stores them with DSL, ZSL, XSL, the unit state and the points, then mirrors
     * the line into the sale detail table. Returns false only when no sale type exists.
     */
    public final boolean commitRow() {
        if (!hasSaleType()) {
            return false;
        }
        BigDecimal bigQty = ValueHelper.decimalOf(bigQuantityEdit);
        BigDecimal midQty = ValueHelper.decimalOf(midQuantityEdit);
        BigDecimal smallQty = ValueHelper.quantityOf(smallQuantityEdit);
        BigDecimal newTotalQty = bigQty.multiply(bigRate);
        BigDecimal qty = ValueHelper.mulAdd(midQty, midRate, newTotalQty, smallQty);
        BigDecimal amount = unitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
        this.bigQty = bigQty;
        this.midQty = midQty;
        this.smallQty = smallQty;
        // The price is written only when it differs from the row's value.
        if (ValueHelper.compareDecimal(row.table, "price", row, -1, unitPrice) != 0) {
            row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }
        amountEdit.setText(formatNumber(amount));
        row.setDecimal("quantity", qty);
        row.setDouble("Amount", amount.doubleValue());
        row.setDecimal("DSL", this.bigQty);
        row.setDecimal("ZSL", this.midQty);
        row.setDecimal("XSL", this.smallQty);
        row.setInt("XSDWLX", state);
        row.values[row.table.getFieldIndex("jf")] = calculatePoints(amount, qty).toPlainString();
        Table saleDetailTable = getSaleTable();
        if (saleDetailTable != null) {
            // A line already linked to an edit row is copied into it. When the quantity drops to 0
            // or below, the edit row is removed, the link cleared and rowid reset to "0".
            if (row.getExtra("editrow") != null) {
                Row editRow = (Row) row.getExtra("editrow");
                copyProductFields(row, editRow);
                if (row.getInt(row.table.getFieldIndex("quantity")) <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0";
                    saleDetailTable.rows.remove(editRow);
                    row.extras.put("editrow", null);
                }
            } else if (enabled) {
                Row editRow = saleDetailTable.newRow();
                int rowid = ValueHelper.nextId(saleDetailTable, "rowid", 1, editRow, "rowid");
                row.setInt("rowid", rowid);
                row.extras.put("editrow", editRow);
                copyProductFields(row, editRow);
                saleDetailTable.addRow(editRow);
            } else {
                Table sourseTable = getSaleTable();
                if (sourseTable != null) {
                    Row editRow = sourseTable.newRow();
                    int rowid = ValueHelper.nextId(sourseTable, "rowid", 1, editRow, "rowid");
                    row.setInt("rowid", rowid);
                    row.setInt("ConsignmentType", saleIndex);
                    row.setInt("XSLX", saleIndex);
                    row.setInt("isNew", 1);
                    fillDefaultDdzbid(row);
                    row.extras.put("editrow", editRow);
                    copyProductFields(row, editRow);
                    sourseTable.addRow(editRow);
                }
            }
        }
        updateSummary();
        // The row number is highlighted according to the quantities just written.
        highlightQuantities(indexText, row);
        return true;
    }

    public final void notifyPriceChanged() {
        // Pending "priceValueChange" background tasks are cancelled, with interruption, before a
        // fresh limit check is posted.
        BackgroundExecutor.cancelAll("priceValueChange", true);
        checkPriceLimit();
    }

    //价格调整后续操作
    public final void applyUnitPrice(BigDecimal price, int priceLevel) {
        priceEdit.clearFocus();
        amountEdit.clearFocus();
        BigDecimal dj = null, displayDj = null;

        if (unitMode == 0) {
            dj = price.multiply(bigRate);
            displayDj = dj.multiply(saleType.price).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (priceLevel == 3) { //选择历史售价，不再重新计算价格
                displayDj = dj.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            ValueHelper.setDecimalText(displayDj, priceEdit);
        } else if (!midUnitName.equals("") && midRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            dj = price.multiply(midRate);
            displayDj = dj.multiply(saleType.price);
            if (priceLevel == 3) { //选择历史售价，不再重新计算价格
                displayDj = dj.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            ValueHelper.setDecimalText(displayDj, priceEdit);
        } else {
            // The fallback branch covers the small unit, and also the mid unit when no mid name or
            // rate exists.
            displayDj = price;
            if (priceLevel == 3) {
                displayDj = displayDj.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else { //计算销售类型
                displayDj = displayDj.multiply(saleType.price);
                displayDj = displayDj.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            ValueHelper.setDecimalText(displayDj, priceEdit);//设置单位文本框价格
        }
        // 底价价格始终以最基层单位为单位
        BigDecimal dajieja = price;
        if (priceLevel != 3) {
            dajieja = dajieja.multiply(saleType.price);
        }

        // Stored at scale 8 per small unit, the same form used by onPriceEdited and
        // onAmountEdited.
        unitPrice = dajieja.setScale(8, BigDecimal.ROUND_HALF_UP);
        double totalQty = bigQty.doubleValue() + smallQty.doubleValue();
        // The amount is recomputed only when a quantity is entered, while the level is always
        // updated.
        if (midQty.doubleValue() + totalQty > 0) {
            BigDecimal qty = bigQty.multiply(bigRate).add(smallQty).add(midQty.multiply(midRate));
            BigDecimal amount = unitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatNumber(amount));
            row.setDecimal("Price", unitPrice);
            row.setDecimal("Amount", amount);
            setEditRowValue(row);
            updateSummary();
        }
        setPriceLevel(priceLevel);
        notifyPriceChanged();
    }

    /**
     * Lists the current price in each unit: big only when big and small share a name, otherwise
     * big, mid (when named) and small. Position 0 is unitPrice × bigRate, position 1 is unitPrice
     * × midRate only when there are three entries, and the last entry is the small price. Choosing
     * a unit changes only the display; the stored price stays per small unit.
     */
    public void showUnitDialog() {
        ArrayList<String> unitNames = new ArrayList<>();
        unitNames.add("元/" + bigUnitName);
        if (!bigUnitName.equals(smallUnitName)) {
            if (!midUnitName.isEmpty()) {
                unitNames.add("元/" + midUnitName);
            }
            unitNames.add("元/" + smallUnitName);
        }
        ArrayList<String> unitPrices = new ArrayList<>();
        for (int i = 0; i < unitNames.size(); i++) {
            String show = "0";
            if (i == 0) {
                show = formatDecimalWithScale(unitPrice.multiply(bigRate), 2, show);
            } else if (i == 1 && unitNames.size() == 3) {
                show = formatDecimalWithScale(unitPrice.multiply(midRate), 2, show);
            } else {
                show = formatNonZeroDecimal(unitPrice, show);
            }
            unitPrices.add(ValueHelper.newBuilder(show).append(unitNames.get(i)).toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item2, unitPrices);
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            // Choosing the unit already shown does nothing.
            if (unitChoiceText.getText().toString().equals(unitNames.get(which))) {
                return;
            }
            String unit = unitNames.get(which);
            boolean hasFocus = priceEdit.hasFocus();
            // While the price box is focused, focus moves to the amount box so the reformatted
            // text is not taken as a manual edit, then focus returns.
            if (hasFocus) {
                amountEdit.requestFocus();//编辑状态下切换单位之前让价格编辑框失去焦点
            }
            priceEdit.setText(formatUnitPrice(unitPrice, which, bigRate, midRate));
            if (hasFocus) {
                priceEdit.requestFocus();//切换单位后，恢复单价编辑框焦点
            }
            unitChoiceText.setText(unit);
            // The chosen list position becomes unitMode, so with no mid unit the small unit gets
            // mode 1.
            unitMode = which;
        };
        ListDialog dialog = new ListDialog(getContext());
        dialog.title = ("选择销售单位");
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.listener = (listener);
        dialog.adapter = adapter;
        dialog.show();
    }

    //加载行数据并更新商品库存
    @Override
    public void load() {
        Row row = rowData;
        int currentRowIndex = rowIndex;
        this.row = null;
        if (getProduct().pendingReview) {
            flagImage.setVisibility(View.VISIBLE);
        } else {
            flagImage.setVisibility(View.GONE);
        }
        sendProductMessage(row, uiHandler);
        produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        midRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);//中小单位换算率
        bigRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        mode = row.getInt(row.table.getFieldIndex("mrxsdw"));//商品默认的销售单位
        state = row.getInt(row.table.getFieldIndex("xsdwlx"));//商品默认的订货模型
        stockFlag = row.getInt(row.table.getFieldIndex("spsx"));
        // Signed decimals are allowed in the price box only when stockFlag is not 0.
        priceEdit.setInputType(stockFlag == 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        unitPrice = row.getDecimal(row.table.getFieldIndex("Price"), -1);

        //上次售价
        if (row.getExtra("jylsj") == null) {
            BigDecimal lastPrice = SalesQueries.getLastSalePrice(getKhda().id, getProduct().productId, getProduct().getPpid());
            if (lastPrice.compareTo(BigDecimal.ZERO) <= 0) {
                lastPrice = null;
            }
            String lastPriceString = SalesQueries.formatAmountPerPackage(lastPrice, row.getInt(row.table.getFieldIndex("ProductConvertRate")), row.getString(row.table.getFieldIndex("ProductBigUnitName")), row.getString(row.table.getFieldIndex("ProductSmallUnitName")));
            lastPriceText.setText(lastPriceString);
            row.extras.put("jylsj", lastPriceString);
        }
        // Frozen stock is shown only for existing lines of an order that freezes stock, and uses
        // the line's old quantity.
        if (SalesQueries.getOrderStockFlag(row.getUuid(row.table.getFieldIndex("ddzbid"))) && !row.getBoolean("isNew")) {
            frozenStockText.setVisibility(VISIBLE);
            String qty = SalesQueries.formatLongQuantityThreeUnits(row.getInt(row.table.getFieldIndex("oldQuantity")), bigRate.intValue(), bigUnitName, smallUnitName, midRate.intValue(), midUnitName);
            frozenStockText.setText("冻结库存：" + qty);
        } else {
            frozenStockText.setVisibility(GONE);
        }
        // 生产日期
        if (produceDate.equals("2000-01-01")) {
            if (!produceDateText.getText().equals("")) {
                produceDateText.setText("");
            }
        } else {
            if (!produceDateText.getText().equals(produceDate)) {
                produceDateText.setText(produceDate);
            }
        }

        String bigUnit = bigUnitName;
        String midUnit = midUnitName;
        String smallUnit = smallUnitName;
        bigUnitText.setText(bigUnit);
        midUnitText.setText(midUnit);
        smallUnitText.setText(smallUnit);
        //大小单位不同时显示大单位
        if (!bigUnit.equals(smallUnit)) {
            unitRow.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the space of the big-unit row so the layout does not shift when big
            // and small share a name.
            unitRow.setVisibility(INVISIBLE);
        }
        //有中单位时，显示中单位
        if (midRate.compareTo(BigDecimal.ZERO) > 0 && !midUnit.equals("")) {
            midUnitRow.setVisibility(VISIBLE);
        } else {
            midUnitRow.setVisibility(GONE);
        }
        // 默认销售单位
        if ((mode == 1 && AppConfig.isBigPriceSales()) || mode == 2) {
            ValueHelper.setViewConcat("元/", bigUnit, unitChoiceText);
            unitMode = 0;
        } else {
            if (mode == 3 && midRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(midUnit)) {
                ValueHelper.setJoinedText("元/", midUnit, unitChoiceText);
                unitMode = 1;
            } else {
                ValueHelper.setViewConcat("元/", smallUnit, unitChoiceText);
                if (midRate.compareTo(BigDecimal.ZERO) > 0 && !midUnit.equals("")) {
                    unitMode = 2;
                } else {
                    unitMode = 1;
                }
            }
        }
        //新增行才设置，载入行数据时不需要设置
        if (row.getInt(row.table.getFieldIndex("rowid")) == 0) {
            row.setUuid("ckckid", saleId);
            Object produceDate = row.getValue(row.table.getFieldIndex("producedate"));
            row.setValue(row.table.getFieldIndex("dyyscrq"), produceDate);
        }
        this.row = row;
        this.rowIndex = currentRowIndex;
        loadRow(row);
        highlightQuantities(indexText, this.row);
        // 价格信息
        if (!enabled && row.getExtra("editrow") == null) {//未开单的商品，使用默认销售类型
            setXSLX(AppConfig.getCopyCount());
        } else {//已经开过单，需要更新价格信息和数量信息
            setXSLX(row.getInt(row.table.getFieldIndex("saleType")));
            uiHandler.removeMessages(2);
            showSaleTypeName();
            defaultPrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
            priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
            if (priceLevel == 1 || priceLevel == 3 || priceLevel == 7) {
                checkPriceLimit();
            }
            updatePriceEnabled();
            uiHandler.sendEmptyMessage(5);
        }
        // Values are copied into locals before the background task starts, so the task does not
        // read the row. Its text is posted back with code 1 because views must be updated on the
        // main thread.
        UUID productId = getProduct().getDisplayId();
        Date produceDate1 = DateUtils.parseDate(produceDate);
        BigDecimal rate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        String bigName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String midName = row.getString(row.table.getFieldIndex("zjldw"));
        String smallName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int midUnitRate = row.getInt(row.table.getFieldIndex("zjhsbl"));
        CurrentApplication.singleThreadExecutor.execute(() -> {
                    String stockString = formatStock(
                            saleId, productId, produceDate1, rate,
                            bigName, midName, smallName, midUnitRate);
                    uiHandler.sendMessage(uiHandler.obtainMessage(1, stockString));
                }
        );
        // 商品图片
        loadProductImage(row, productImage);
        // Set last, so isLoaded reports true only after the whole load has run.
        isBound = true;
    }

    @Override
    public boolean isLoaded() {
        return isBound;
    }

    @Override
    public void bindItem(int rowIndex, Row data, boolean delayLoad) {
        this.rowIndex = rowIndex;
        rowData = data;
        data.extras.put("RowIndex", rowIndex);
        setProduct(new ProductInfo(rowData.getUuid(rowData.table.getFieldIndex("productId"))));
        productName = rowData.getString(rowData.table.getFieldIndex("productName"));
        productModel = rowData.getString(rowData.table.getFieldIndex("ProductModel"));
        ValueHelper.setIndexText(this.rowIndex, 1, indexText);//显示行号
        if (rowData.getExtra("jylsj") != null) {
            lastPriceText.setText(rowData.getExtra("jylsj").toString());
        } else {
            lastPriceText.setText("--");
        }
        hideInputError();
        String name;
        // deliveryType 2201 shows the plain name, 2202 adds "(主)", 2203 adds "(子)", and any other
        // value leaves the name empty so only the model shows.
        if (getProduct().deliveryType == 2201) {
            name = getProduct().productName;
        } else {
            name = "";
        }
        if (getProduct().deliveryType == 2202) {
            name = getProduct().productName + "(主)";
        }
        if (getProduct().deliveryType == 2203) {
            name = getProduct().productName + "(子)";
        }
        String text = name + " " + productModel;
        SpannableString spannable = new SpannableString(text);
        // The model part after the name is drawn in a separate color at 0.8 of the text size.
        spannable.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)),
                name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.8F), name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameText.setText(spannable);
        if (getProduct().deliveryType == 2201) {
            productNameText.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            productNameText.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            productNameText.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }
        if (!delayLoad) {
            load();
        } else {
            isBound = false;
        }
    }

    /**
     * saletype 4 always returns 0. Type 1 uses the salesman's vehicle stock when useCarWarehouse
     * is set, and every other type uses the main warehouse. withFrozen adds back oldquantity, and
     * trackProduceDate switches both paths to the queries that take a production date.
     */
    public static int getAvailableQuantity(UUID productId, int saletype, Date producedate, boolean withFrozen, int oldquantity) {
        UUID warehouseId;
        switch (saletype) {
            case 1:
                if (UserSession.useCarWarehouse) {
                    warehouseId = UserSession.salesmanId;
                } else {
                    warehouseId = UserSession.warehouseId;
                }
                break;
            case 4:
                return 0;
            default:
                warehouseId = UserSession.warehouseId;
        }
        if (withFrozen) { // 包含订单冻结的数量
            if (UserSession.trackProduceDate) {
                return SalesQueries.getDatedStockWithFrozen(productId, warehouseId, producedate, oldquantity);
            } else {
                return SalesQueries.queryAvailableStock(productId, warehouseId, oldquantity);
            }
        } else {
            if (UserSession.trackProduceDate) {
                return SalesQueries.queryDailyStock(productId, warehouseId, producedate);
            } else {
                return SalesQueries.getStockOnHand(productId, warehouseId);
            }
        }

    }

    /**
     * Applies a picked sale type by id; setXSLX then posts the price recomputation.
     */
    public void onSaleTypeSelected(Row saleTypes) {
        int xslx = saleTypes.getInt(saleTypes.table.getFieldIndex("id"));
        setXSLX(xslx);
    }
}
