/*
 * Drives one editable line of a sales order list: it binds a data Row for a product, shows big,
 * middle and small unit quantities, a unit price and an amount, and writes user edits back into
 * that Row and into a mirror row from the sale table kept under the row's "editrow" extra.
 * bindItem (unless binding is delayed) or load calls loadRow, which reads units, conversion rates
 * and quantities, restores or looks up the sale type and price, and starts background queries
 * whose results arrive on the main thread. Quantity edits and plus/minus buttons pass through
 * validateQuantities and commitRow, while price, amount and unit changes convert between the shown
 * unit and a per-small-unit unitPrice. Price refreshes and limit checks are queued on uiHandler as
 * messages 2, 5 and 10; message 2 always posts 5 after recomputing the price. The change handlers
 * return while row is null, which loadRow and the row-limit path in commitRow rely on.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import org.androidannotations.api.BackgroundExecutor;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import app.main.MainActivity;
import app.adapter.SaleRowAdapter2;
import app.sales.PriceOption;
import app.sales.Settlement;
import app.sales.query.OrderDetailTempDao;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListDialog;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.config.AppConfig;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 销售录单行视图
 */
public class SaleRowView7 extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {
    /**
     * Price level of the current unitPrice: uiHandler case 2 sets 6 for zero-priced sale types and
     * 3 for a brand price, a history price picked under "更多..." uses 3, and manual price or amount
     * edits use 7. checkPriceRange reports limits only for levels 1, 3 and 7.
     */
    public int priceLevel;//价格级别
    public TextView rowNumberText, productNameText, saleTypeText, priceLevelText, statusText;
    public LinearLayout bigUnitLayout;
    /**
     * Row handed in by bindItem and reused by load; the inherited row field points at it only
     * after loadRow finishes, so the two differ while loading.
     */
    public Row currentRow;
    public Button quantityMinusButton;
    public EditText quantityEdit;
    public Button quantityPlusButton;
    public TextView bigUnitText;
    public LinearLayout middleUnitLayout;
    public Button bigMinusButton;
    public EditText bigQuantityEdit;
    public Button bigPlusButton;
    public TextView middleUnitText;
    public LinearLayout middleQuantityLayout;
    public Button middleMinusButton;
    public EditText middleQuantityEdit;
    public Button middlePlusButton;
    public TextView smallUnitText;
    public EditText priceEdit;
    public TextView unitChoiceText;
    public EditText amountEdit;
    public ImageView productImage;//产品图片
    public TextView produceDateText, remarkText, errorText;
    public Button extraButton;
    public LinearLayout extraLayout;
    public TextView produceDateLabel, stockTipText, promoTagText;
    public final String TAG = SaleRowView7.class.getSimpleName();
    /**
     * Position passed to bindItem; -1 until the view is first bound.
     */
    public int rowIndex = -1;
    /**
     * Both rates convert into small units: with convertRate 6 and bigToSmallRate 12, one middle
     * unit is 6 small units and one big unit is 12. loadRow reads them from zjhsbl and
     * ProductConvertRate, and a convertRate of zero or less hides the middle unit block.
     */
    public BigDecimal convertRate = BigDecimal.ZERO, bigToSmallRate = BigDecimal.ZERO;//中小单位转换比率，大小单位转换比率
    /**
     * When the product has no middle unit, loadRow and showUnitPicker use 1 for the small unit,
     * and onPriceEditChanged treats 1 as small unless both a middle unit name and a positive
     * convertRate exist.
     */
    public int unitMode = 0; // 0 大单位，1中单位，2 小单位
    /**
     * System price per small unit, taken from the customer price lookup in uiHandler case 2 or
     * from the xtdj column in loadRow; multiplied by saleType.price it gives unitPrice.
     */
    public BigDecimal basePrice = BigDecimal.ZERO;
    /**
     * The three quantities mirror the edit fields as commitRow stores them: primaryQuantity from
     * quantityEdit, secondaryQuantity from bigQuantityEdit and tertiaryQuantity from
     * middleQuantityEdit, written to DSL, ZSL and XSL.
     */
    public BigDecimal primaryQuantity = BigDecimal.ZERO; // 大单位数量
    public BigDecimal secondaryQuantity = BigDecimal.ZERO; // 中单位数量
    public BigDecimal tertiaryQuantity = BigDecimal.ZERO; // 小单位数量
    /**
     * Price per small unit used for every amount; it is converted to the selected unit only for
     * display in priceEdit and in the unit picker.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;
    public SaleType saleType = null;//销售类型
    public ProductInfo productInfo = null;//产品信息
    /**
     * Random until loadRow reads BrandId; used by the price lookup in uiHandler case 2.
     */
    public UUID brandId = GuidHelper.generateGuid();//品牌ID
    /**
     * loadRow treats "2000-01-01" as no date and shows an empty field for it.
     */
    public String produceDate = "2000-01-01";//生产日期
    public String bigUnitName = "";//产品大单位
    public String middleUnitName = "";//产品中单位
    public String smallUnitName = "";//产品小单位
    public String productName = "", productModel = "";//商品名称、商品型号
    /**
     * Read from spsx in loadRow. When it is 0, validateQuantities checks stock and checkPriceRange
     * checks price limits; any other value skips both and lets priceEdit accept a signed number.
     */
    public int specialFlag = 0;
    /**
     * Bound to the main looper so the views can be updated whatever thread posts. Message 2
     * recomputes the price from the sale type and then posts 5; 5 shows price and amount and
     * writes them to the row; 10 runs checkPriceRange; 1 shows msg.obj as status text.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://更新状态信息
                    statusText.setText((String) msg.obj);
                    break;

                // Posted by postPriceChange, so the limit check runs on the main thread after the
                // messages already queued.
                case 10:
                    checkPriceRange(SaleRowView7.this);
                    break;

                case 2://刷新销售类型
                    saleTypeText.setText(saleType.name);
                    saleTypeText.setVisibility(VISIBLE);
                    refreshPriceEnable();
                    int saleTypeId = saleType.id;
                    // Looks up the customer's price and level for this product and brandId; the
                    // price is per small unit and is scaled by the sale type ratio. Example: base
                    // price 2.00 with saleType.price 0.9 gives unitPrice 1.80.
                    Map<String, Object> infos = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, brandId);
                    basePrice = (BigDecimal) infos.get("price");
                    priceLevel = (Integer) infos.get("jgjb");
                    unitPrice = basePrice.multiply(saleType.price);
                    // Sale types 1202 to 1209, or any type whose ratio is zero, sell at price 0
                    // with level 6; setXTDJ still gets the base price.
                    if (saleTypeId == 1202 || saleTypeId == 1203 || saleTypeId == 1204 ||
                            saleTypeId == 1205 || saleTypeId == 1206 || saleTypeId == 1207 ||
                            saleTypeId == 1208 || saleTypeId == 1209 || saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                        unitPrice = BigDecimal.ZERO;
                        priceLevel = 6;
                        setXTDJ(basePrice);
                    } else {
                        setXTDJ(basePrice);
                        // Only when price editing and isPrintEnabled are both on may the first
                        // brand-product row's dj replace the price; a null table or no rows leaves
                        // bigPrice at zero.
                        BigDecimal bigPrice = BigDecimal.ZERO;
                        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                            Table tabBrand = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                            if (tabBrand != null && tabBrand.getRowCount() > 0) {
                                Row rowBrand = tabBrand.getRow(0);
                                bigPrice = rowBrand.getDecimal(rowBrand.table.getFieldIndex("dj"), -1);
                            }
                        }
                        // A zero brand price keeps the customer price; a nonzero one is scaled by
                        // the ratio and marked level 3.
                        if (bigPrice.compareTo(BigDecimal.ZERO) != 0) {
                            unitPrice = bigPrice.multiply(saleType.price);
                            priceLevel = 3;
                        }
                    }
                    // Case 5 redraws the price field and the amount from the values just computed.
                    uiHandler.sendEmptyMessage(5);
                    break;

                case 5://选择指定价格更新控件
                    priceEdit.clearFocus();
                    // unitPrice is passed with unitMode and both rates so the field shows the
                    // price of the selected unit.
                    priceEdit.setText(calcAmountText(unitPrice, unitMode, bigToSmallRate, convertRate));
                    setPriceLevelFor(SaleRowView7.this, priceLevel);
                    // Total in small units. Example: rates 12 and 6 with 2 big, 1 middle and 3
                    // small give 2×12 + 3 + 1×6 = 33; at unitPrice 1.50 the amount rounds half up
                    // to 49.50.
                    BigDecimal decimal = primaryQuantity.multiply(bigToSmallRate).add(tertiaryQuantity).add(secondaryQuantity.multiply(convertRate));
                    BigDecimal amount = unitPrice.multiply(decimal).setScale(2, BigDecimal.ROUND_HALF_UP);
                    amountEdit.setText(formatAmount(amount));
                    // row is null while loadRow fills the views, so the write-back is skipped
                    // then.
                    if (null != row) {
                        row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
                        row.values[row.table.getFieldIndex("amount")] = amount.toPlainString();
                    }
                    setEditRowValue(row);
                    sendPtcpUpdate();
                    // Only a positive total is passed to saveEditRow; a line with nothing ordered
                    // is only redrawn.
                    if (decimal.compareTo(BigDecimal.ZERO) > 0) {
                        saveEditRow();
                    }
                    break;

            }

        }
    };
    /**
     * 是否已加载数据
     */
    public boolean pendingRefresh = false;
    /**
     * Held in a field so the history price click handler can dismiss the dialog it was shown in.
     */
    public AlertDialog priceDialog = null;
    /**
     * Shared by the five edit fields. On finger-up it hides the keyboard, notifies the input panel
     * and requests focus itself; returning true consumes the up event, so the EditText's own
     * handling of it is skipped. Other actions return false and pass through.
     */
    public OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP)
                return false;
            inputPanel.hideKeyboard();
            inputPanel.onInputTouched();
            v.requestFocus();
            return true;
        }
    };
    /**
     * Copied from the row's SFXSNXGJG column by refreshPriceEnable and read by
     * getAllowModifyPrice: 1 allows price edits, 2 forbids them, any other value follows
     * UserSession.isPrintEnabled.
     */
    public int priceMode = 0;

    public SaleRowView7(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
    }

    /**
     * Builds the OrderLineItemView subtype with its list item style attribute, wires the five edit
     * fields to the activity and the shared touch listener, and clears the product image left from
     * any earlier use.
     */
    public static SaleRowView7 createView(Context context) {
        OrderLineItemView result =
                new OrderLineItemView(context, null, com.ixrilor.fenxiao.R.attr.list_item_upload_data);
        // onFinishInflate is called by hand because the view is constructed directly rather than
        // inflated, and the child fields used below must be set up first.
        result.onFinishInflate();
        // The context must be a MainActivity or the cast fails; the activity becomes inputPanel
        // and registers all five edit fields.
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.attachInputField(result.quantityEdit);
        mainActivity.attachInputField(result.middleQuantityEdit);
        mainActivity.attachInputField(result.bigQuantityEdit);
        mainActivity.attachInputField(result.priceEdit);
        mainActivity.attachInputField(result.amountEdit);
        result.priceEdit.setOnTouchListener(result.touchListener);
        result.amountEdit.setOnTouchListener(result.touchListener);
        result.quantityEdit.setOnTouchListener(result.touchListener);
        result.bigQuantityEdit.setOnTouchListener(result.touchListener);
        result.middleQuantityEdit.setOnTouchListener(result.touchListener);
        result.inputPanel = mainActivity;
        result.productImage.setImageBitmap(null);
        return result;
    }

    /**
     * Compares the row's stored Price with the limits, shows the first breach and returns, else
     * clears the error. Mode 1 uses clzdsj and clzgsj; modes 0 and 3 use zdsj and zgsj, and only
     * when price editing is allowed. A nonzero specialFlag skips all checks, and a null row
     * returns without touching the error.
     */
    public static void checkPriceRange(SaleRowView7 _this) {
        if (_this.row == null) return;
        BigDecimal price = _this.row.getDecimal(_this.row.table.getFieldIndex("Price"), -1);
        if (_this.mode == 1 && 0 == _this.specialFlag) {
            BigDecimal zgsj = _this.row.getDecimal(_this.row.table.getFieldIndex("clzgsj"), -1);
            BigDecimal zdsj = _this.row.getDecimal(_this.row.table.getFieldIndex("clzdsj"), -1);
            if (price.compareTo(zdsj) < 0) {
                if (_this.priceLevel == 1 || _this.priceLevel == 3 || _this.priceLevel == 7) {
                    _this.showPriceLimitError(zdsj, 0);
                    return;
                }
            }
            // A maximum of 0 or less means no upper limit, so only a positive maximum is compared.
            // Example: price 5.00 against clzgsj 4.80 at level 7 shows the maximum error.
            if (zgsj.doubleValue() > 0 && price.compareTo(zgsj) > 0) {
                if (_this.priceLevel == 1 || _this.priceLevel == 3 || _this.priceLevel == 7) {
                    _this.showPriceLimitError(zgsj, 1);
                    return;
                }
            }
        }
        if ((_this.mode == 0 || _this.mode == 3) && _this.getAllowModifyPrice() && 0 == _this.specialFlag) {
            BigDecimal zdsj = _this.row.getDecimal(_this.row.table.getFieldIndex("zdsj"), -1);
            BigDecimal zgsj = _this.row.getDecimal(_this.row.table.getFieldIndex("zgsj"), -1);
            if (price.compareTo(zdsj) < 0) {
                if (_this.priceLevel == 1 || _this.priceLevel == 3 || _this.priceLevel == 7) {
                    _this.showPriceLimitError(zdsj, 0);
                    return;
                }
            }

            if (zgsj.doubleValue() > 0 && price.compareTo(zgsj) > 0) {
                //大于最高限价
                if (_this.priceLevel == 1 || _this.priceLevel == 3 || _this.priceLevel == 7) {
                    _this.showPriceLimitError(zgsj, 1);
                    return;
                }
            }
        }

        // Reached only when no limit was breached, so an earlier error message is cleared.
        _this.hideError();
    }

    /**
     * 根据定价类型，判断是否允许修改单价
     *
     * @return true可以修改
     */
    private boolean getAllowModifyPrice() {
        // priceMode is 0 until refreshPriceEnable has copied it from the row, so before that the
        // session's isPrintEnabled flag decides.
        switch (priceMode) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                return UserSession.isPrintEnabled;
        }
    }

    /**
     * Static forwarder that lets code holding the view reach the private setPriceLevel.
     */
    public static void setPriceLevelFor(SaleRowView7 saleRowView, int priceLevel) {
        saleRowView.setPriceLevel(priceLevel);
    }

    /**
     * Forwards a price plan row to chooseSalePrice.
     */
    public static void applyChoice(SaleRowView7 saleRowView, Row row) {
        saleRowView.chooseSalePrice(row);
    }

    /**
     * 获取价格
     *
     * @return 价格及价格级别
     */
    private Map<String, Object> getJgMap() {
        // Looks up by the product's getPpid rather than the brandId field used in uiHandler case
        // 2; resetRow reads price and jgjb from the returned map.
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * 设置价格级别
     *
     * @param jgjb 价格级别
     */
    private void setPriceLevel(int jgjb) {
        // Levels of 0 or below are stored as 1.
        if (jgjb < 1) jgjb = 1;
        priceLevel = jgjb;
        String levelText = AppConfig.getPrinterName(jgjb);
        // The label comes from AppConfig.getPrinterName for the level, and setText runs only when
        // the text differs.
        if (!levelText.equals(priceLevelText.getText().toString()))
            priceLevelText.setText(levelText);
        // The row is written, and setEditRowValue called, only when the stored jgjb differs, so
        // repeating the same level leaves the row alone.
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != jgjb) {
            row.setInt("jgjb", jgjb);
            setEditRowValue(row);
        }
    }

    /**
     * 设置销售类型
     *
     * @param id 销售类型id
     */
    private void setXSLX(int id) {
        BigDecimal price;
        String mc;
        // With no sale types at all a placeholder with ratio 0 is used and no refresh message is
        // posted; the warning is not shown over an alert that is already showing.
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            //销售类型未找到
            if (!UiHelper.isAlertShowing())
                UiHelper.showMessage(inputPanel, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            return;
        }
        // A matching id takes its ratio from jgb and its name from mc; an unknown id falls back to
        // the first sale type and adopts that type's id.
        List<Row> rows = getXSLX().findRows("id", id);
        if (rows.size() > 0) {
            price = rows.get(0).getDecimal(rows.get(0).table.getFieldIndex("jgb"), -1);
            mc = rows.get(0).getString(rows.get(0).table.getFieldIndex("mc"));

        } else {
            Row row = getXSLX().getRow(0);
            id = row.getInt(row.table.getFieldIndex("id"));
            price = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            mc = row.getString(row.table.getFieldIndex("mc"));
        }

        saleType = new SaleType(id, mc, price);
        // Only the row's saleType column is written here, and only when it differs.
        if (row != null) {
            if (row.getInt(row.table.getFieldIndex("saleType")) != id)
                row.setInt("saleType", id);
        }
        //刷新销售类型
        uiHandler.removeMessages(2);
        // Removing first leaves at most one message 2 pending, so several calls in a row price the
        // line once.
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * 加减按钮点击
     *
     * @param view 被点击的按钮
     */
    public void onStepButtonClick(View view) {
        // The fields do not match their names: quantityEdit holds big, bigQuantityEdit middle and
        // middleQuantityEdit small units, which is how bigQty, middleQty and smallQty are read.
        BigDecimal bigQty = ValueHelper.parseEditDecimal(quantityEdit);
        BigDecimal middleQty = ValueHelper.parseEditDecimal(bigQuantityEdit);
        BigDecimal smallQty = ValueHelper.parseEditDecimal(middleQuantityEdit);
        if (view.getId() == quantityPlusButton.getId()) {
            // A plus click acts when its field is enabled or the row is not being edited;
            // validation sees the other two fields' current text together with the raised value.
            if (quantityEdit.isEnabled() || !editing) {
                quantityEdit.clearFocus();
                BigDecimal value = ValueHelper.parseEditValue(quantityEdit).add(BigDecimal.ONE);
                if (validateQuantities(value, middleQty, smallQty)) {
                    quantityEdit.setText(formatAmount(value));
                    UiHelper.focusEditText(quantityEdit, false);
                    commitRow();
                }
                // The arrival listener is called even when validation rejects the new value.
                FlyAnimator.ArrivalListener listener = newShopClick;
                if (listener != null) {
                    listener.onArrived(view);
                }
                return;
            }
        } else if (view.getId() == quantityMinusButton.getId()) {
            // Minus checks the stored primaryQuantity, not the field text, and does nothing at
            // zero; it lowers by one, never below zero, and does not call validateQuantities.
            if (primaryQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            quantityEdit.clearFocus();
            BigDecimal value = ValueHelper.parseEditValue(quantityEdit).subtract(BigDecimal.ONE);
            BigDecimal result = value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
            quantityEdit.setText(formatAmount(result));
            UiHelper.focusEditText(quantityEdit, false);
            commitRow();
            return;
        } else if (view.getId() == bigPlusButton.getId()) {
            if (bigQuantityEdit.isEnabled() || !editing) {
                bigQuantityEdit.clearFocus();
                BigDecimal value = ValueHelper.parseEditValue(bigQuantityEdit).add(BigDecimal.ONE);
                if (validateQuantities(bigQty, value, smallQty)) {
                    bigQuantityEdit.setText(formatAmount(value));
                    UiHelper.focusEditText(bigQuantityEdit, false);
                    commitRow();
                }
                FlyAnimator.ArrivalListener listener = newShopClick;
                if (listener != null) {
                    listener.onArrived(view);
                }
                return;
            }
        } else if (view.getId() == bigMinusButton.getId()) {
            if (secondaryQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            bigQuantityEdit.clearFocus();
            BigDecimal value = ValueHelper.parseEditValue(bigQuantityEdit).subtract(BigDecimal.ONE);
            BigDecimal result = value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
            bigQuantityEdit.setText(formatAmount(result));
            UiHelper.focusEditText(bigQuantityEdit, false);
            commitRow();
            return;
        } else if (view.getId() == middlePlusButton.getId()) {
            if (middleQuantityEdit.isEnabled() || !editing) {
                middleQuantityEdit.clearFocus();
                BigDecimal value = ValueHelper.parseEditValue(middleQuantityEdit).add(BigDecimal.ONE);
                if (validateQuantities(bigQty, middleQty, value)) {
                    middleQuantityEdit.setText(formatAmount(value));
                    UiHelper.focusEditText(middleQuantityEdit, false);
                    commitRow();
                }
                FlyAnimator.ArrivalListener listener = newShopClick;
                if (listener != null) {
                    listener.onArrived(view);
                }
                return;
            }
        } else {
            // Any view other than the minus buttons returns here without a message.
            if (view.getId() == middleMinusButton.getId()) {
                if (tertiaryQuantity.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                middleQuantityEdit.clearFocus();
                BigDecimal value = ValueHelper.parseEditValue(middleQuantityEdit).subtract(BigDecimal.ONE);
                BigDecimal result = value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
                middleQuantityEdit.setText(formatAmount(result));
                UiHelper.focusEditText(middleQuantityEdit, false);
                commitRow();
            }
            return;
        }
        // Reached only by a plus click on a disabled field while editing, which happens when
        // setEnableByMode has locked that field because another unit holds a quantity.
        UiUtils.showMessageRes(inputPanel, com.ixrilor.fenxiao.R.string.msg_ddw);
    }

    /**
     * 计算数量是否符合要求
     *
     * @return 是否符合
     */
    public boolean onPriceEditedCheck() {
        // Validates the three fields as they read now: big from quantityEdit, middle from
        // bigQuantityEdit, small from middleQuantityEdit.
        BigDecimal d = ValueHelper.parseEditValue(quantityEdit);
        BigDecimal e = ValueHelper.parseEditValue(bigQuantityEdit);
        BigDecimal f = ConvertUtils.toBigDecimalOrZero((Object) middleQuantityEdit.getText().toString());
        return validateQuantities(d, e, f);
    }

    /**
     * 根据价格方案选择单价
     *
     * @param row2 价格方案行
     */
    public final void chooseSalePrice(Row row2) {
        // Without the isPrintEnabled right a plan price can be chosen only in mode 1.
        if (!UserSession.isPrintEnabled && mode != 1) {
            UiUtils.showMessage(inputPanel, "没有修改单价的权限，不能选择指定价格方案。");
            return;
        }
        int saletypeid = saleType.id;
        // Sale types 1202 to 1208 always block plan prices; 1209 blocks them except in mode 1.
        if (saletypeid == 1202 || saletypeid == 1203 || saletypeid == 1204 ||
                saletypeid == 1205 || saletypeid == 1206 || saletypeid == 1207 ||
                saletypeid == 1208 || (saletypeid == 1209 && mode != 1)) {
            UiUtils.showMessage(inputPanel, "非正常销售时，不能给产品指定单价。");
            return;

        }

        if (row2 == null) return;
        // Checks run in order: null plan, read-only plan, the "更多..." row, then a "--" bigPrice
        // for a plan the customer cannot use.
        if (row2.getBoolean("isReadOnly")) return;//如果是不可选择的方案，则直接返回
        //点击更多
        if (ValueHelper.fieldEquals(row2.table, "smallPrice", row2, "更多...")) {
            // The "更多..." row opens a history price list for this product and customer. A picked
            // dj is applied at level 3, so applyPrice does not scale it by the sale type ratio,
            // and the change is logged; the dialog is dismissed before the null check, so closing
            // without a pick still closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(inputPanel);
            PriceOption priceOption = new PriceOption();
            priceOption.id = UserSession.userId;
            PriceListView priceListView = HistoryPriceListView.create(inputPanel, getProduct(), getKhda(), priceOption, 303);
            priceListView.setOnPriceItemClickedListener(item -> {
                priceDialog.dismiss();
                if (item != null) {
                    BigDecimal itemPrice = item.getDecimal(item.table.getFieldIndex("dj"), -1);
                    applyPrice(itemPrice, 3);
                    StringBuilder builder1 = new StringBuilder();
                    builder1.append("调用更多单价，选择历史价。 ");
                    builder1.append(productName);
                    builder1.append("，");
                    ValueHelper.appendDecimalPart(builder1, productModel, "，修改单价为：",
                            itemPrice, "，价格级别：");
                    ValueHelper.reportAppend(builder1, 3, "修改单价");
                }

            });
            builder.setView(priceListView);
            (priceDialog = builder.create()).show();
            // The window is sized to 300 by 400 dp once the dialog has been shown.
            priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));
            return;
        }
        // jgjb 2 and 4 each get their own message; any other level returns without one.
        if (ValueHelper.fieldEquals(row2.table, "bigPrice", row2, "--")) {//不可选择的方案
            int JTGKLX = row2.getInt(row2.table.getFieldIndex("jgjb"));
            if (JTGKLX == 2) {
                UiUtils.showMessage(inputPanel, "客户不能使用此价格方案。");
            } else if (JTGKLX == 4) {
                UiUtils.showMessage(inputPanel, "客户不能使用此特价方案。");
            }
            return;
        }
        // A normal plan applies its price and level, and the choice is logged with product name,
        // model, price and level.
        BigDecimal price = row2.getDecimal(row2.table.getFieldIndex("price"), -1);
        int jgjb = row2.getInt(row2.table.getFieldIndex("jgjb"));
        {
            applyPrice(price, jgjb);
            StringBuilder builder1 = ValueHelper.newBuilder("从价格方案中选择单价。 ");
            builder1.append(productName);
            builder1.append("，");
            ValueHelper.appendDecimalPart(builder1, productModel, "，修改单价为：",
                    price, "，价格级别：");
            ValueHelper.reportAppend(builder1, jgjb, "修改单价");
        }
    }

    /**
     * 刷新价格是否能够修改
     */
    public final void refreshPriceEnable() {
        boolean flag;
        // A sale type with ratio zero always locks price and amount. Otherwise mode 1 follows
        // isDiscountAllowed, and other modes read SFXSNXGJG into priceMode, so row must be set for
        // them.
        if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            flag = false;
        } else {
            if (mode == 1) {
                flag = UserSession.isDiscountAllowed();
            } else {
                priceMode = row.getInt(row.table.getFieldIndex("SFXSNXGJG"));//根据定价类型，判断是否允许修改单价
                flag = getAllowModifyPrice();
            }
        }

        setDJEnable(flag);//设置是否允许修改
    }

    /**
     * 绑定产品名称、型号等信息
     */
    public final void checkStockAndBind() {
        // Replaces productInfo from currentRow's productId, so getProduct returns the new product
        // only after this runs; bindItem calls it before loadRow, which uses the product.
        productInfo = new ProductInfo(currentRow.getUuid(currentRow.table.getFieldIndex("productId")));
        productName = currentRow.getString(currentRow.table.getFieldIndex("productName"));
        productModel = currentRow.getString(currentRow.table.getFieldIndex("ProductModel"));
        setRowNumber(currentRow.table.indexOfRow(currentRow));
        // The lsxs flag of the row decides whether the remark marker is visible.
        if (currentRow.getBoolean("lsxs")) {
            remarkText.setVisibility(VISIBLE);
        } else {
            remarkText.setVisibility(GONE);
        }
        String title;
        // Delivery type 2201 shows the plain name, 2202 appends "(主)", 2203 appends "(子)"; any
        // other type gets an empty title, leaving only the model.
        if (getProduct().deliveryType == 2201) {
            title = getProduct().productName;
        } else {
            title = "";
        }
        if (getProduct().deliveryType == 2202) {
            title = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(主)");
        }
        if (getProduct().deliveryType == 2203) {
            title = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(子)");
        }
        // Both spans start at title.length(), so only the separator and the model are recolored
        // and drawn at 80% size. Example: with a title of 6 characters the spans run from index 6
        // to the end.
        String text = ValueHelper.builderOf(title, " ").append(productModel).toString();
        SpannableString string = new SpannableString(text);
        string.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(),
                com.ixrilor.fenxiao.R.color.date_dialog_textColor)), title.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new RelativeSizeSpan(0.8F), title.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameText.setText(string);
        Resources resources = getResources();
        // The name color follows the same delivery types; any other type keeps whatever color this
        // reused view last had.
        if (getProduct().deliveryType == 2201) {
            productNameText.setTextColor(resources.getColor(com.ixrilor.fenxiao.R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            productNameText.setTextColor(resources.getColor(com.ixrilor.fenxiao.R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            productNameText.setTextColor(resources.getColor(com.ixrilor.fenxiao.R.color.ics_swatch_green16));
        }
        hideError();
    }

    /**
     * 产品设置销售单位
     */
    public void showUnitPicker() {
        // Builds the choices as "元/" plus a unit name. If the big and small names match only the
        // big entry is listed; the middle entry appears only when its name is non-empty.
        final List<String> units = new ArrayList<>();
        ArrayList<String> itemsSpinner = new ArrayList<>();
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, units);
        if (!bigUnitName.equals(smallUnitName)) {
            if (!middleUnitName.isEmpty())
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), middleUnitName, units);
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, units);
        }
        for (int i = 0; i < units.size(); i++) {
            String childName;
            // Entry prices come from the per-small-unit unitPrice: index 0 times bigToSmallRate,
            // index 1 times convertRate when there are three entries, the rest as they are.
            // Example: unitPrice 1.50 with rates 12 and 6 gives 18.00, 9.00 and 1.50.
            if (i == 0) {//大单位
                childName = formatAmountOr(unitPrice.multiply(bigToSmallRate), 2, "0");
            } else if (i != 1 || units.size() != 3) {//小单位
                childName = formatQuantity(unitPrice, "0");
            } else {//中单位
                childName = formatAmountOr(unitPrice.multiply(convertRate), 2, "0");
            }
            String name = ValueHelper.newBuilder(childName)
                    .append(units.get(i)).toString();
            itemsSpinner.add(name);
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), com.ixrilor.fenxiao.R.layout.simple_spinner_item2, itemsSpinner);
        Context context = getContext();
        // which is the list index and becomes the new unitMode; with two entries index 1 is the
        // small unit, matching loadRow's use of 1 when there is no middle unit.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            //单位与之前不同，才修改单位
            if (!unitChoiceText.getText().toString().equals(units.get(which))) {
                String name = units.get(which);
                boolean flag = false;

                // Focus moves to amountEdit while the text is replaced, because onPriceEditChanged
                // returns when priceEdit lacks focus; the converted text is therefore not taken as
                // a typed price, and focus is given back afterwards.
                if (priceEdit.hasFocus()) {
                    amountEdit.requestFocus();
                    flag = true;
                }

                //切换单位
                priceEdit.setText(calcAmountText(unitPrice, which, bigToSmallRate, convertRate));
                if (flag) {
                    priceEdit.requestFocus();
                }
                unitChoiceText.setText(name);
                unitMode = which;
            }
        };

        // The dialog is cancelable with no cancel listener, so cancelling leaves the unit
        // unchanged.
        ListDialog dialog = new ListDialog(context);
        dialog.title = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.clickListener = listener;
        dialog.listAdapter = spinnerAdapter;
        dialog.show();


    }

    /**
     * 保存销售明细
     */
    public final void saveEditRow() {
        // 获取编辑行数据
        Row rowOld = (Row) row.getExtra("editrow");
        // When the row has no mirror yet, one is created from the sale table, stored under
        // "editrow", given the product fields and any "id" extra.
        if (rowOld == null) {
            rowOld = getSaleTable().newRow();
            row.extras.put("editrow", rowOld);
            OrderItemHelper.copyProductFields(row, rowOld);
            if (row.getExtra("id") != null) {
                Object id = row.getExtra("id");
                rowOld.extras.put("id", id);
            }
        }

        // The change listener must be a SaleRowAdapter2 or the cast fails; a settlement record
        // built from the mirror row, customer and mode is passed to deleteTempItem.
        OrderDetailTempDao.OrderDetailTempMarker updateListener = getDataRowChangeListener();
        Settlement stl = OrderItemHelper.createSaleRecord(rowOld, getKhda(), mode);
        ((SaleRowAdapter2) updateListener).deleteTempItem(stl);
        // In locked mode the row is also passed to the product operator's applyFirst.
        if (locked) {
            getProductOperator().applyFirst(row);
        }
    }

    /**
     * 保存销售明细
     */
    public final boolean commitRow() {
        // Recomputes the line from the three fields, writes quantities, price and amount into row,
        // then keeps the mirror row and the temp records in step; it returns false only when no
        // sale type exists.
        if (!checkSaleType()) return false;//检查销售类型
        //获取大中小的输入值
        BigDecimal qty = ValueHelper.parseEditDecimal(quantityEdit);//大
        BigDecimal bigQty = ValueHelper.parseEditDecimal(bigQuantityEdit);//中
        BigDecimal middleQty = ValueHelper.parseEditDecimal(middleQuantityEdit);//小

        //得到具体数值  处理金额
        BigDecimal primaryCount = qty.multiply(bigToSmallRate);
        BigDecimal quantity = ValueHelper.sumDecimalProduct(bigQty, convertRate, primaryCount, middleQty);
        // Amount is unitPrice times the small-unit total, rounded half up to 2 places; 33 units at
        // 1.50 give 49.50.
        BigDecimal amount = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);//单价*数量

        primaryQuantity = qty;//大数量
        secondaryQuantity = bigQty;//中数量
        tertiaryQuantity = middleQty;//小数量
        // price is rewritten only when it differs from unitPrice.
        if (ValueHelper.compareFieldTo(row.table, "price", row, -1, unitPrice) != 0)
            row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
        amountEdit.setText(formatAmount(amount));
        row.setDecimal("quantity", quantity);//小单位总数量
        row.setDouble("Amount", amount.doubleValue());//金额

        row.setDecimal("DSL", primaryQuantity);//大数量
        row.setDecimal("ZSL", secondaryQuantity);//中数量
        row.setDecimal("XSL", tertiaryQuantity);//小数量

        // XSDWLX stores rowNumber, the unit being edited as set by getXSDWLX; loadRow reads it
        // back to decide which fields are enabled.
        row.setInt("XSDWLX", rowNumber);

        Table table = getSaleTable();
        if (null != table) {
            // An existing mirror is refreshed from row. When quantity reads as 0 or less the line
            // is taken out: rowid becomes "0", the mirror leaves the table and the extra, and its
            // settlement goes to deleteTempRecord.
            if (null != row.getExtra("editrow")) { //编辑行不为空时更新

                Row rowOld = (Row) row.getExtra("editrow");//销售明细
                OrderItemHelper.copyProductFields(row, rowOld);
                int intValue = row.getInt(row.table.getFieldIndex("quantity"));
                if (intValue <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0"; //需要删除的行记录改成0
                    table.rows.remove(rowOld);//从table中删除掉销售明细
                    row.extras.put("editrow", null);
                    OrderDetailTempDao.OrderDetailTempMarker updateListener = getDataRowChangeListener();
                    Settlement stl = OrderItemHelper.createSaleRecord(rowOld, getKhda(), mode);
                    ((SaleRowAdapter2) updateListener).deleteTempRecord(stl);
                } else {
                    OrderDetailTempDao.OrderDetailTempMarker updateListener = getDataRowChangeListener();
                    Settlement stl = OrderItemHelper.createSaleRecord(rowOld, getKhda(), mode);
                    ((SaleRowAdapter2) updateListener).deleteTempItem(stl);
                }
                if (locked) {
                    getProductOperator().applyFirst(row);
                }
            } else {
                // Locked mode without a mirror: the next rowid comes from addAndStoreField on the
                // table, the new mirror is linked and gets any "id" extra, and its settlement goes
                // to deleteTempItem.
                if (locked) {
                    Row newRow = table.newRow();
                    int maxRowNum = ValueHelper.addAndStoreField(table, "rowid", 1, newRow, "rowid");
                    row.setInt("rowid", maxRowNum);
                    row.extras.put("editrow", newRow);      //记录编辑行
                    OrderItemHelper.copyProductFields(row, newRow);

                    if (row.getExtra("id") != null) {
                        Object id = row.getExtra("id");
                        newRow.extras.put("id", id);
                    }

                    getProductOperator().applyFirst(row);
                    OrderDetailTempDao.OrderDetailTempMarker updateListener = getDataRowChangeListener();
                    Settlement stl = OrderItemHelper.createSaleRecord(newRow, getKhda(), mode);
                    ((SaleRowAdapter2) updateListener).deleteTempItem(stl);

                } else {

                    table = getSaleTable();
                    if (table != null) {
                        // Unlocked new lines are capped by AppConfig.getRowLimit; at or above the
                        // cap the line is reset instead of added.
                        int orderSize = AppConfig.getRowLimit();
                        int childCount = table.getRowCount();

                        if (childCount >= orderSize) {
                            ValueHelper.logConcat("单据明细最大允许", orderSize, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                            // row is nulled while the fields are cleared so the change handlers,
                            // which return on a null row, ignore these setText calls; it is then
                            // restored and loadRow redraws it from the values resetRow wrote.
                            Row saveRow = row;
                            row = null;
                            resetRow(saveRow);
                            amountEdit.setText("");
                            priceEdit.setText("");
                            quantityEdit.setText("");
                            middleQuantityEdit.setText("");
                            bigQuantityEdit.setText("");
                            quantityEdit.clearFocus();
                            bigQuantityEdit.clearFocus();
                            middleQuantityEdit.clearFocus();
                            quantityEdit.setEnabled(true);
                            middleQuantityEdit.setEnabled(true);
                            bigQuantityEdit.setEnabled(true);
                            row = saveRow;
                            loadRow(saveRow, rowIndex);
                        } else {
                            // Below the cap a new mirror is tagged with the mode, given
                            // getMaxLength("rowid") plus one as rowid shared with row, added to
                            // the table, given a fresh id and passed to saveTempItem.
                            Row newRow = table.newRow();
                            newRow.extras.put("type", mode);
                            int rowid = table.getMaxLength("rowid") + 1;
                            newRow.setInt("rowid", rowid);
                            row.setInt("rowid", rowid);

                            row.extras.put("editrow", newRow);
                            OrderItemHelper.copyProductFields(row, newRow);
                            table.addRow(newRow);
                            UUID POSGuid = GuidHelper.generateGuidNow();
                            newRow.extras.put("id", POSGuid);
                            OrderDetailTempDao.OrderDetailTempMarker updateListener = getDataRowChangeListener();
                            Settlement stl = OrderItemHelper.createSaleRecord(newRow, getKhda(), mode);
                            ((SaleRowAdapter2) updateListener).saveTempItem(stl);//插入临时表
                        }
                    }
                }
            }
        }

        // Runs after every successful commit, whichever branch was taken.
        sendPtcpUpdate();//刷新 明细
        applyQuantityStyle(rowNumberText, row);
        return true;
    }

    /**
     * 加载数据到显示行
     *
     * @param rowView 销售行信息
     * @param index   行号
     */
    public final void loadRow(Row rowView, int index) {
        // row stays null until the views are filled, so change handlers fired by the setText calls
        // below return at once.
        row = null;
        brandId = rowView.getUuid(rowView.table.getFieldIndex("BrandId"));   //品牌ID
        produceDate = rowView.getString(rowView.table.getFieldIndex("ProduceDate"));  //生产日期
        bigUnitName = rowView.getString(rowView.table.getFieldIndex("ProductBigUnitName"));  //大单位名称
        middleUnitName = rowView.getString(rowView.table.getFieldIndex("ZJLDW"));  //中单位名称
        smallUnitName = rowView.getString(rowView.table.getFieldIndex("ProductSmallUnitName"));  //小单位名称
        convertRate = rowView.getDecimal(rowView.table.getFieldIndex("zjhsbl"), -1);   //中换算比率
        bigToSmallRate = rowView.getDecimal(rowView.table.getFieldIndex("ProductConvertRate"), -1); //大换算比率
        // viewType picks the default price unit; rowNumber is the saved edit unit that
        // setEnableByMode uses.
        viewType = rowView.getInt(rowView.table.getFieldIndex("mrxsdw"));   //默认销售单位
        rowNumber = rowView.getInt(rowView.table.getFieldIndex("xsdwlx"));  //销售单位类型
        specialFlag = rowView.getInt(rowView.table.getFieldIndex("spsx")); //特殊属性
        rowView.getDecimal(rowView.table.getFieldIndex("oldQuantity"), -1);
        // A row whose specialFlag is not 0 may take a negative price.
        if (specialFlag == 0)
            priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else
            priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        unitPrice = rowView.getDecimal(rowView.table.getFieldIndex("Price"), -1);//单价
        //设置生产日期
        if (produceDate.equals("2000-01-01")) {
            // The default date is shown as empty, and each text is set only when it differs from
            // what is shown.
            if (!produceDateText.getText().equals(""))
                produceDateText.setText("");
        } else {
            if (!produceDateText.getText().equals(produceDate)) {
                produceDateText.setText(produceDate);
            }
        }
        //设置产品单位
        String bigUnit = bigUnitName;
        String middleUnit = middleUnitName;
        String smallUnit = smallUnitName;
        bigUnitText.setText(bigUnit);
        middleUnitText.setText(middleUnit);
        smallUnitText.setText(smallUnit);

        //设置大单位
        if (!bigUnit.equals(smallUnit)) {  //如果大小单位不同则显示 否则隐藏
            bigUnitLayout.setVisibility(VISIBLE);
        } else {
            // Equal big and small names hide the big block with INVISIBLE, which keeps its space,
            // while a missing middle unit uses GONE.
            bigUnitLayout.setVisibility(View.INVISIBLE);
        }

        //设置中单位
        if (convertRate.compareTo(BigDecimal.ZERO) > 0 && !middleUnit.equals("")) {  //有中单位则显示 否则隐藏
            middleUnitLayout.setVisibility(VISIBLE);
        } else {
            middleUnitLayout.setVisibility(View.GONE);
        }

        //设置默认单位
        if ((viewType == 1 && AppConfig.isBigPriceSales()) || viewType == 2) {
            // Default unit: viewType 2, or 1 with isBigPriceSales, picks big (0); 3 picks middle
            // (1) when it exists; anything else picks small, coded 2 when a middle unit exists and
            // 1 when not.
            ValueHelper.setViewConcat("元/", bigUnit, unitChoiceText);
            unitMode = 0;
        } else if (viewType == 3 && convertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(middleUnit)) {
            ValueHelper.setViewConcat("元/", middleUnit, unitChoiceText);
            unitMode = 1;
        } else {
            ValueHelper.setViewConcat("元/", smallUnit, unitChoiceText);
            if (convertRate.compareTo(BigDecimal.ZERO) > 0 && !middleUnit.equals("")) {
                unitMode = 2;
            } else {
                unitMode = 1;
            }

        }
        //设置各个单位数量
        primaryQuantity = rowView.getDecimal(rowView.table.getFieldIndex("dsl"), -1);
        secondaryQuantity = rowView.getDecimal(rowView.table.getFieldIndex("zsl"), -1);
        tertiaryQuantity = rowView.getDecimal(rowView.table.getFieldIndex("xsl"), -1);
        // Field texts come from dsl, zsl and xsl, then setEnableByMode applies the saved
        // rowNumber.
        quantityEdit.setText(formatAmount(primaryQuantity));
        bigQuantityEdit.setText(formatAmount(secondaryQuantity));
        middleQuantityEdit.setText(formatAmount(tertiaryQuantity));
        setEnableByMode();

        //如果是新行
        if (rowView.getInt(rowView.table.getFieldIndex("rowid")) == 0) {
            // A new line, with rowid 0, copies producedate into dyyscrq.
            Object produceDate = rowView.getValue(rowView.table.getFieldIndex("producedate"));
            rowView.setValue(rowView.table.getFieldIndex("dyyscrq"), produceDate);
        }

        // From here on the change handlers act on this row.
        row = rowView;
        rowIndex = index;
        applyQuantityStyle(rowNumberText, rowView);

        if (locked || null != rowView.getExtra("editrow")) {
            // A saved line keeps its stored price: setXSLX posts message 2, which would look the
            // price up again, so it is removed at once, the name is shown directly, and message 5
            // redraws from the Price, xtdj and jgjb read here. Levels 1, 3 and 7 also queue a
            // limit check.
            setXSLX(rowView.getInt(rowView.table.getFieldIndex("saleType")));   //设置销售类型
            //刷新销售类型
            uiHandler.removeMessages(2);
            saleTypeText.setText(saleType.name);
            saleTypeText.setVisibility(VISIBLE);
            basePrice = rowView.getDecimal(rowView.table.getFieldIndex("xtdj"), -1); //基础单价
            int jgjb = rowView.getInt(rowView.table.getFieldIndex("jgjb"));  //获取价格级别
            priceLevel = jgjb;
            if (jgjb == 1 || jgjb == 3 || jgjb == 7) {
                postPriceChange();
            }
            refreshPriceEnable();
            uiHandler.sendEmptyMessage(5);

        } else {
            // A new line takes the configured default sale type id, and message 2 then looks up
            // its price.
            setXSLX(AppConfig.getLineCount());
        }

        //获取商品信息
        UUID productId = getProduct().getDisplayId();
        Date date = DateUtils.parseDate(produceDate);
        BigDecimal productConvertRate = rowView.getDecimal(rowView.table.getFieldIndex("ProductConvertRate"), -1);
        String bigUnitName = rowView.getString(rowView.table.getFieldIndex("ProductBigUnitName"));
        String zjldw = rowView.getString(rowView.table.getFieldIndex("zjldw"));
        String smallUnitName = rowView.getString(rowView.table.getFieldIndex("ProductSmallUnitName"));
        int Zjhsbl = rowView.getInt(rowView.table.getFieldIndex("zjhsbl"));
        // Product details are queried on an IO thread with the unit names and rates read from the
        // row, and OrderTextObserver receives the result on the main thread.
        Observable.create(new ProductQueryLoader(this, productId, date, productConvertRate, bigUnitName, zjldw, smallUnitName, Zjhsbl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OrderTextObserver(this));

        loadProductImage(rowView, productImage);//加载图片

        // The price source query runs only when a customer is set.
        if (null != getKhda()) {
            Observable.create(new ProductPriceSource(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SearchResultObserver(this));

        }
        Row row2 = row;
        // A row marked isCX shows the promotion tag at once; otherwise the tag is hidden and
        // CxCheckObserver checks on an IO thread, with VisibilityObserver handling the result on
        // the main thread.
        boolean isCX = ConvertUtils.toBoolean(row2.getExtra("isCX")); //是否参与活动，false否 true是
        if (isCX) {
            promoTagText.setVisibility(VISIBLE);
        } else {
            promoTagText.setVisibility(GONE);
            Observable.create(new CxCheckObserver(this, row2))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new VisibilityObserver(this));
        }

    }

    /**
     * 重新刷新销售类型
     *
     * @param row 销售类型行
     */
    public void reloadSaleType(Row row) {
        // row is a sale type row; its id goes through setXSLX, which re-prices the line through
        // message 2.
        int xslx = row.getInt(row.table.getFieldIndex("id"));
        setXSLX(xslx);
    }

    /**
     * Each rejection shows a toast and returns false; a missing sale type is reported by
     * checkSaleType instead.
     */
    public boolean validateQuantities(BigDecimal bigQuantity, BigDecimal middleQuantity, BigDecimal smallQuantity) {
        if (!checkSaleType()) return false;
        String tipText;
        // Any of the three quantities above Integer.MAX_VALUE is rejected before any conversion.
        BigDecimal bigBound = BigDecimal.valueOf(Integer.MAX_VALUE);
        if (bigQuantity.compareTo(bigBound) > 0 || middleQuantity.compareTo(bigBound) > 0 || smallQuantity.compareTo(bigBound) > 0) {
            tipText = "输入的数量过大，请重新输入！";
            UiUtils.showToast(tipText);
            return false;
        }

        // With specialFlag 0 the total small-unit quantity is offered to the product operator for
        // this row, product and production date, and a refusal is reported as out of stock.
        if (specialFlag == 0) {
            //不允许超出库存销售
            BigDecimal yuanssl = bigQuantity.multiply(bigToSmallRate);
            int quantity = ValueHelper.sumDecimalsToInt(middleQuantity, convertRate, yuanssl, smallQuantity);
            Row saleRow = row;

            UUID productId = getProduct().getDisplayId();//商品id
            Date date = DateUtils.parseDate(produceDate);//生产日期
            if (!getProductOperator().recordEntry(saleRow, productId, date, quantity) && specialFlag == 0) {
                tipText = "库存不足！";
                UiUtils.showToast(tipText);
                return false;
            }
        }

        // A zero unitPrice is rejected unless the sale type ratio is zero too, since uiHandler
        // case 2 prices zero-ratio types at 0.
        if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            tipText = "该产品的单价为0，不允许正常销售!";
        } else if (bigQuantity.compareTo(BigDecimal.ZERO) <= 0 || !(NumberUtils.toDouble(bigQuantity.multiply(bigToSmallRate)) > 0)) {
            if (middleQuantity.compareTo(BigDecimal.ZERO) <= 0) {
                return true;
            }
            if (convertRate.compareTo(BigDecimal.ZERO) == 0) {
                tipText = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
            } else {
                if (!(NumberUtils.toDouble(middleQuantity.multiply(convertRate)) > 0)) {
                    return true;
                }
                tipText = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            }
        } else {
            tipText = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
        }
        UiUtils.showToast(tipText);
        return false;
    }

    /**
     * 恢复行的默认价格与数量
     *
     * @param target 销售行
     */
    public final void resetRow(Row target) {
        // Returns a line to an unsold state: sale type 1201, empty quantities, amount and XSDWLX,
        // RowId "0", a new random oldid, and price, xtdj and jgjb from getJgMap.
        Map<String, Object> jgMap = getJgMap();
        int intValue = (Integer) jgMap.get("jgjb");
        BigDecimal decimal = (BigDecimal) jgMap.get("price");
        target.setInt("saleType", 1201);
        target.values[target.table.getFieldIndex("DSL")] = "";
        target.values[target.table.getFieldIndex("ZSL")] = "";
        target.values[target.table.getFieldIndex("XSL")] = "";
        target.values[target.table.getFieldIndex("RowId")] = "0";
        target.values[target.table.getFieldIndex("quantity")] = "";
        target.values[target.table.getFieldIndex("Amount")] = "";
        target.values[target.table.getFieldIndex("XSDWLX")] = "";
        String oldId = GuidHelper.generateGuid().toString();
        target.values[target.table.getFieldIndex("oldid")] = oldId;
        target.setInt("jgjb", intValue);
        target.setDecimal("price", decimal);
        target.setDecimal("xtdj", decimal);
    }

    /**
     * 应用选择的单价
     *
     * @param price 单价
     * @param jgjb  价格级别
     */
    public final void applyPrice(BigDecimal price, int jgjb) {
        // Both fields lose focus first, so their change handlers, which need focus, do not take
        // the new text as user input.
        priceEdit.clearFocus();
        amountEdit.clearFocus();
        BigDecimal unitValue;
        BigDecimal shown;
        // price is per small unit. For the big unit the shown price is price × bigToSmallRate,
        // times the ratio unless jgjb is 3, rounded to 2 places. Example: 1.50, rate 12, ratio 0.9
        // shows 16.20, and 18.00 at level 3.
        if (unitMode == 0) {
            unitValue = price.multiply(bigToSmallRate);
            if (jgjb != 3) {
                unitValue = unitValue.multiply(saleType.price);
            }
            shown = unitValue.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (!middleUnitName.equals("") && convertRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            unitValue = price.multiply(convertRate);
            if (jgjb != 3) {
                shown = unitValue.multiply(saleType.price);
            } else {
                shown = unitValue.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            // For the small unit the price is shown as it is at level 3, or scaled by the ratio
            // otherwise.
            if (jgjb == 3) {
                shown = price.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                unitValue = price.multiply(saleType.price);
                shown = unitValue.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }
        ValueHelper.setDecimalText(shown, priceEdit);
        // The stored unitPrice stays per small unit at 8 decimals, scaled by the ratio except at
        // level 3: 1.50 at ratio 0.9 becomes 1.35000000.
        unitPrice = (jgjb != 3 ? price.multiply(saleType.price) : price).setScale(8, BigDecimal.ROUND_HALF_UP);
        // Row price and amount are written only when some quantity is positive; otherwise only the
        // field and the level change.
        if (secondaryQuantity.doubleValue() + (tertiaryQuantity.doubleValue() + primaryQuantity.doubleValue()) > 0.0) {
            BigDecimal quantity = primaryQuantity.multiply(bigToSmallRate).add(tertiaryQuantity).add(secondaryQuantity.multiply(convertRate));
            BigDecimal amount = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatAmount(amount));
            row.setDecimal("Price", unitPrice);
            row.setDecimal("Amount", amount);
            setEditRowValue(row);
            sendPtcpUpdate();
        }
        // The level is set and a limit check queued in every case.
        setPriceLevel(jgjb);
        notifyPriceChange();
    }

    /**
     * 大单位数量变化
     */
    public void onQuantityEditChanged() {
        // Handles changes to quantityEdit, the big unit field; a null row means loadRow is filling
        // the views.
        if (row == null) return;
        // A typed value that fails validation is replaced by the last committed primaryQuantity;
        // focus is cleared first, so the reset text is not validated again.
        if (quantityEdit.hasFocus() && !onPriceEditedCheck()) {
            quantityEdit.clearFocus();
            quantityEdit.setText(formatAmount(primaryQuantity));
            return;
        }

        // The edit unit is recomputed and the fields re-enabled on every change, but a commit
        // happens only while the field has focus, so texts set by code do not commit.
        rowNumber = getXSDWLX();
        setEnableByMode();

        if (quantityEdit.hasFocus()) {
            commitRow();
        }
    }

    /**
     * 修改单价
     */
    public void onPriceEditChanged() {
        // Acts only while priceEdit has focus, so texts set by applyPrice, uiHandler case 5 and
        // the unit picker are ignored.
        if (row == null) return;
        if (!priceEdit.hasFocus()) return;
        BigDecimal price = ValueHelper.parseEditValue(priceEdit);//获取录入单价
        // The typed price becomes a per-small-unit price at 8 decimals: 18.00 per big unit with
        // bigToSmallRate 12 becomes 1.50000000.
        if (unitMode == 0) {
            price = price.divide(bigToSmallRate, 8, RoundingMode.HALF_UP);//大单位换算为小单位单价
        } else if (!middleUnitName.equals("") && convertRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            // A price typed per middle unit is divided by convertRate. This branch is only taken
            // when a middle unit name and rate exist. Otherwise unitMode 1 means the small unit and
            // the typed price is stored as it is.
            price = price.divide(convertRate, 8, RoundingMode.HALF_UP);//中单位
        }
        // Any manual price is level 7, which checkPriceRange checks.
        priceLevel = 7;
        unitPrice = price;
        row.setDecimal("Price", price);
        setPriceLevel(priceLevel);
        StringBuilder sb = ValueHelper.newBuilder("手动修改单价。 ");
        sb.append(productName);
        sb.append("，");
        ValueHelper.appendDecimalPart(sb, productModel, "，修改单价为：",
                price, "，价格级别：");
        ValueHelper.reportAppend(sb, priceLevel, "修改单价");
        // Amount, edit row and mirror are updated only when some quantity is positive; with none,
        // only the row's Price changes.
        if (secondaryQuantity.doubleValue() + (tertiaryQuantity.doubleValue() + primaryQuantity.doubleValue()) > 0.0) {
            BigDecimal convertPrice = primaryQuantity.multiply(bigToSmallRate).add(tertiaryQuantity).add(secondaryQuantity.multiply(convertRate));
            BigDecimal amount = unitPrice.multiply(convertPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(this.formatAmount(amount));//金额变化
            row.setDecimal("Amount", amount);
            setEditRowValue(row);
            sendPtcpUpdate();//刷新 明细
            saveEditRow();
        }
        notifyPriceChange();
    }

    /**
     * 中单位数量变化
     */
    public void onBigQuantityEditChanged() {
        // Handles changes to bigQuantityEdit, the middle unit field, restoring secondaryQuantity
        // on a failed check; otherwise it works as onQuantityEditChanged.
        if (row == null) return;
        if (bigQuantityEdit.hasFocus() && !onPriceEditedCheck()) {
            bigQuantityEdit.clearFocus();
            bigQuantityEdit.setText(formatAmount(secondaryQuantity));
            return;
        }
        rowNumber = getXSDWLX();
        setEnableByMode();
        if (bigQuantityEdit.hasFocus()) {
            commitRow();
        }
    }

    /**
     * 获取产品信息
     *
     * @return 产品信息
     */
    public ProductInfo getProduct() {
        // Null until checkStockAndBind or setProduct sets it.
        return productInfo;
    }

    /**
     * 手动输入金额计算单价
     */
    public void onAmountEditChanged() {
        if (row == null) return;
        if (!amountEdit.hasFocus()) return;
        // Works back from a typed amount: price = amount / total small units, 8 decimals half up.
        // Example: 49.50 over 2×12 + 1×6 + 3 = 33 units gives 1.50000000; priceEdit then shows it
        // in the selected unit and the level becomes 7.
        if (secondaryQuantity.doubleValue() + (tertiaryQuantity.doubleValue() + primaryQuantity.doubleValue()) > 0.0) {
            BigDecimal amount = ValueHelper.parseEditScaled(amountEdit, 2, 4);
            BigDecimal price = amount.divide(primaryQuantity.multiply(bigToSmallRate).add(secondaryQuantity.multiply(convertRate)).add(tertiaryQuantity), 8, BigDecimal.ROUND_HALF_UP);
            priceLevel = 7;
            StringBuilder sb = ValueHelper.newBuilder("手动修改金额导致单价变化。 ");
            sb.append(productName);
            sb.append("，");
            ValueHelper.appendDecimalPart(sb, productModel, "，修改单价为：",
                    price, "，价格级别：");
            ValueHelper.reportAppend(sb, priceLevel, "修改单价");

            unitPrice = price;
            // priceEdit is set while amountEdit holds focus, so onPriceEditChanged ignores this
            // text.
            priceEdit.setText(calcAmountText(price, unitMode, bigToSmallRate, convertRate));
            row.setDecimal("Amount", amount);
            row.setDecimal("price", unitPrice);
            setPriceLevel(priceLevel);
            setEditRowValue(row);

            sendPtcpUpdate();//刷新 明细
            notifyPriceChange();
            saveEditRow();
        }
    }

    /**
     * 小单位数量变化
     */
    public void onMiddleQuantityEditChanged() {
        // Handles changes to middleQuantityEdit, the small unit field, restoring tertiaryQuantity
        // on a failed check.
        if (row == null) return;
        if (middleQuantityEdit.hasFocus() && !onPriceEditedCheck()) {
            middleQuantityEdit.clearFocus();
            middleQuantityEdit.setText(formatAmount(tertiaryQuantity));
            return;
        }
        rowNumber = getXSDWLX();
        setEnableByMode();
        if (middleQuantityEdit.hasFocus()) {
            commitRow();
        }
    }

    /**
     * 检查销售类型
     *
     * @return 是否有销售类型
     */
    public final boolean checkSaleType() {
        // Guard used by commitRow and validateQuantities; with no sale types nothing is saved and
        // a setup message is shown.
        if (getXSLX().getRowCount() <= 0) {
            UiUtils.showMessage(inputPanel, "没有指定销售类型，无法完成销售。\n\n" +
                    "请到后台【资料】-【公共参数】-【销售类型】，为相应的销售单添加销售类型。\n\n" +
                    "添加完成之后终端进行数据下载。");
            return false;
        }
        return true;
    }

    /**
     * 更新绑定值
     *
     * @param position    行号
     * @param data        数据
     * @param forcedbhind 是否延迟绑定
     */
    @Override
    public void bindItem(int position, Row data, boolean forcedbhind) {
        // Stores the position in the row's RowIndex extra and binds the product name at once;
        // loadRow runs now unless delayed binding is requested, in which case load() runs it
        // later.
        rowIndex = position;
        currentRow = data;
        data.extras.put("RowIndex", position);
        checkStockAndBind();
        // pendingRefresh is what isLoaded reports: true once loadRow has run for this binding,
        // false while it is deferred.
        if (!forcedbhind) {
            loadRow(currentRow, rowIndex);
            pendingRefresh = true;
        } else {
            pendingRefresh = false;
        }
    }

    /**
     * 隐藏错误信息
     */
    public final void hideError() {
        // Returns early when already hidden, so repeated checks leave the view alone.
        if (errorText.getVisibility() == GONE) {
            return;
        }
        errorText.setVisibility(GONE);
        errorText.setError(null);
        errorText.setText("");
    }

    private void setDJEnable(boolean f) {
        // Price and amount are enabled together, since editing either one changes the price.
        priceEdit.setEnabled(f);
        amountEdit.setEnabled(f);
    }

    /**
     * 通知价格变化
     */
    public final void notifyPriceChange() {
        // Cancels background tasks with the id "priceValueChange", letting running ones be
        // interrupted, before queuing the limit check.
        BackgroundExecutor.cancelAll("priceValueChange", true);
        postPriceChange();
    }

    @Override
    public void load() {
        // Deferred loading after a delayed bind: loads currentRow at rowIndex and marks the view
        // loaded.
        loadRow(currentRow, rowIndex);
        pendingRefresh = true;
    }

    /**
     * 显示错误信息
     *
     * @param text 错误信息
     */
    public final void showError(String text) {
        errorText.setVisibility(VISIBLE);
        // A non-null error, even an empty one, marks the field with the error icon; hideError
        // clears it by passing null.
        errorText.setError("");
        errorText.setText(text);
    }

    @Override
    public boolean isLoaded() {
        return pendingRefresh;
    }

    public void showPriceLimitError(BigDecimal price, int type) {//type =0 is min set =1 is max set
        StringBuilder priceBuilder;
        String unitName;
        // Limits are per small unit and are shown in the selected unit: big multiplies by
        // bigToSmallRate, middle by convertRate when positive, otherwise the small price is shown
        // as it is. Example: a minimum of 1.20 with bigToSmallRate 12 reads 14.40 per big unit.
        if (unitMode != 1) {
            if (unitMode != 2) {
                priceBuilder = new StringBuilder();
                ValueHelper.appendScaledProduct(price, bigToSmallRate, 2, 4, priceBuilder);
                priceBuilder.append("/");
                unitName = bigUnitName;
            } else {
                priceBuilder = new StringBuilder();
                ValueHelper.appendDecimal(price, priceBuilder, "/");
                unitName = smallUnitName;
            }
        } else if (convertRate.compareTo(BigDecimal.ZERO) > 0) {
            priceBuilder = new StringBuilder();
            ValueHelper.appendMultiplied(price, convertRate, 2, 4, priceBuilder);
            priceBuilder.append("/");
            unitName = middleUnitName;
        } else {
            priceBuilder = new StringBuilder();
            ValueHelper.appendDecimal(price, priceBuilder, "/");
            unitName = smallUnitName;
        }
        String sj_str = priceBuilder.append(unitName).toString();
        StringBuilder message = new StringBuilder();
        // A minimum breach reads as a demand to adjust when isSaleAllowed is false or mode is 1,
        // and as a hint otherwise; a maximum breach does the same with isMonthlyCollectionAllowed.
        if (type == 0) {
            if (!UserSession.isSaleAllowed() || mode == 1) {
                ValueHelper.appendAll(message, "低于最低价(", sj_str, ")，请调整");
            } else {
                ValueHelper.appendAll(message, "提示！产品最低售价(", sj_str, ")");
            }
        } else if (!UserSession.isMonthlyCollectionAllowed() || mode == 1) {
            ValueHelper.appendAll(message, "高于最高价(", sj_str, ")，请调整");
        } else {
            ValueHelper.appendAll(message, "提示！产品最高售价(", sj_str, ")");
        }
        showError(message.toString());
    }

    /**
     * 设置商品信息
     *
     * @param product 商品信息
     */
    public void setProduct(ProductInfo product) {
        // checkStockAndBind replaces it again on the next bind.
        productInfo = product;
    }

    /**
     * 设置行标号
     *
     * @param number 行号
     */
    @Override
    public void setRowNumber(int number) {
        // Does nothing when the row number view is absent.
        if (rowNumberText != null) {
            ValueHelper.setTextSum(number, 1, rowNumberText);
        }
    }

    /**
     * 检查当前单价是否超出限价
     */
    public void postPriceChange() {
        // Always posts to uiHandler, so the check runs on the main thread after messages already
        // queued, such as a pending 5.
        uiHandler.sendEmptyMessage(10);
        Log.d(TAG, "loadPriceChagne: ");
    }

    public final void setEnableByMode() {

        // rowNumber 0 enables all three fields; 1, 2 or 3 enables only quantityEdit,
        // bigQuantityEdit or middleQuantityEdit, so one unit is edited at a time.
        quantityEdit.setEnabled(rowNumber == 1 || rowNumber == 0);
        bigQuantityEdit.setEnabled(rowNumber == 2 || rowNumber == 0);
        middleQuantityEdit.setEnabled(rowNumber == 3 || rowNumber == 0);
    }

    /**
     * 获取当前是编辑大单位 还是中单位 还是小单位
     *
     * @return 0，1，2，3
     */
    private int getXSDWLX() {
        int result = 0;
        // Outside editing the result is 0. While editing, the first field with a positive value
        // wins, in the order quantityEdit, bigQuantityEdit, middleQuantityEdit; typing 2 into
        // quantityEdit gives 1 and locks the other two until it is cleared.
        if (editing) {
            if (ValueHelper.parseEditDouble(quantityEdit) > 0) result = 1;
            else if (ValueHelper.parseEditDouble(bigQuantityEdit) > 0) result = 2;
            else if (ValueHelper.parseEditIntValue(middleQuantityEdit) > 0) result = 3;
        }

        return result;
    }



    /** First-commit name of onStepButtonClick (OrderLineItemView calls it so). */
    public void onQuantityButtonClick(View v) {
        onStepButtonClick(v);
    }
}
