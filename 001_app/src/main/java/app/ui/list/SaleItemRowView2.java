package app.ui.list;

import org.greenrobot.eventbus.EventBus;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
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

import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceOption;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListDialog;
import app.config.AppConfig;
import app.config.BillType;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.customer.ui.ProductDetailFragment;
import app.layout.SaleOrderActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// 销售明细行视图 / Sales order line-item row view; binding of the row data can be delayed (LazyItem)
public class SaleItemRowView2 extends SaleItemView9 implements DelayBindRecyclerView.LazyItem {

    // 等待延迟绑定的行数据 / Row data waiting for delayed binding
    public Row pendingRow;
    /**
     * When true, syncQuantities skips the row-limit check and reports a newly created table row
     * through onUpdate instead of onSave, and onAddRow restores the saved sale type name, system
     * price and price level at once instead of waiting for a fresh price lookup.
     */
    public boolean modifyMode = false;

    /** 行序号文本框 / Row number TextView */
    public TextView rowNumberText;
    /** 产品名称文本框 / Product name TextView */
    public TextView productNameText;
    /** 销售类型名称文本框 / Sale type name TextView */
    public TextView comTypeText;
    /** 价格等级显示文本框 / Price level label TextView */
    public TextView priceLevelText;
    /** 库存显示文本框 / Stock TextView */
    public TextView stockText;
    /** 大单位行 / Major-unit row */
    public LinearLayout bigUnitLayout;
    /** 大单位减少按钮 / Major-unit decrement button */
    public Button bigMinusButton;
    /** 大单位数量输入框 / Major-unit quantity EditText */
    public EditText bigQtyEdit;
    /** 大单位增加按钮 / Major-unit increment button */
    public Button bigPlusButton;
    /** 大单位名称文本框 / Major-unit name TextView */
    public TextView bigUnitText;
    /** 中单位行 / Middle-unit row */
    public LinearLayout midUnitLayout;
    /** 中单位减少按钮 / Middle-unit decrement button */
    public Button midMinusButton;
    /** 中单位数量输入框 / Middle-unit quantity EditText */
    public EditText midQtyEdit;
    /** 中单位增加按钮 / Middle-unit increment button */
    public Button midPlusButton;
    /** 中单位名称文本框 / Middle-unit name TextView */
    public TextView midUnitText;
    /** 小单位行 / Minor-unit row */
    public LinearLayout smallUnitLayout;
    /** 小单位减少按钮 / Minor-unit decrement button */
    public Button smallMinusButton;
    /** 小单位数量输入框 / Minor-unit quantity EditText */
    public EditText smallQtyEdit;
    /** 小单位增加按钮 / Minor-unit increment button */
    public Button smallPlusButton;
    /** 小单位名称文本框 / Minor-unit name TextView */
    public TextView smallUnitText;
    /** 单价输入框 / Unit price EditText */
    public EditText priceEdit;
    /** 单位显示文本框（点击可选销售单位）/ Unit label TextView (tap to choose the sale unit) */
    public TextView unitText;
    /** 金额输入框 / Amount EditText */
    public EditText amountEdit;
    /** 产品图片 / Product image */
    public ImageView productImage;
    /** 生产日期文本框 / Production date TextView */
    public TextView produceDateText;
    public TextView infoText;
    /** 车库库存文本框 / Vehicle stock TextView */
    public TextView vehicleStockText;

    /** 价格等级 / Price level */
    public int priceLevel;
    /** 行序号 / Row index in list */
    public int rowIndex = -1;
    /** 中单位换算比率 / Middle unit conversion rate */
    public BigDecimal zhl;
    /** 大单位换算比率 / Major unit conversion rate */
    public BigDecimal jhl;
    /** 当前销售单位 / Current sale unit: 0=大单位 1=中单位 2=小单位(有中单位时) */
    public int saleUnit;
    /** 当前销售类型编号 / Current sale type code */
    public int saleType;
    /** 当前销售类型名称 / Current sale type name */
    public String saleTypeName;
    /** 系统单价 / System price (xtdj) */
    public BigDecimal systemPrice;

    /** 大单位数量 / Major unit quantity */
    public BigDecimal bigQty;
    /** 中单位数量 / Middle unit quantity */
    public BigDecimal midQty;
    /** 小单位数量 / Minor unit quantity */
    public BigDecimal smallQty;
    /** 单价（按最小单位）/ Unit price per smallest unit */
    public BigDecimal price;
    /** 当前使用的销售类型对象 / Currently active sale type object */
    public SaleType currentSaleType;
    /** 产品信息对象 / Product info object */
    public ProductInfo product;
    /** 产品生产日期 / Product production date */
    public String produceDate;
    /** 大单位名称 / Major unit name */
    public String bigUnitName;
    /** 中单位名称 / Middle unit name */
    public String midUnitName;
    /** 小单位名称 / Minor unit name */
    public String smallUnitName;
    /** 产品型号 / Product model */
    public String productModel;

    /** 当前打开的价格选择弹框 / Currently open price selection dialog */
    public AlertDialog priceDialog;
    // 是否已完成绑定 / Whether the row has been bound
    public boolean loaded;
    // 销售目标客户信息 / Sales target customer info
    public Customer customer;

    /** 主线程UI更新Handler：1=库存文本，2=销售类型已变更，5=刷新单价与金额 / Main-thread handler: 1=stock text, 2=sale type changed, 5=refresh price and amount */
    public Handler uiHandler;
    /**
     * Attached in create to all five input boxes. On ACTION_UP it resets the presenter's search
     * mode, focuses the touched box and consumes the event; any other action returns false and
     * passes through.
     */
    public View.OnTouchListener touchListener;

    /**
     * 选择价格方案再修改单价。
     */
    public static void selectPriceScheme(SaleItemRowView2 pk1, Row row) {
        // Static entry point called with a price-scheme row picked from a list. The checks run in
        // a fixed order: permission first, then the sale type, then a null or read-only row, and
        // each failure returns before any price changes.
        if (!pk1.getAllowModifyPrice()) {
            UiHelper.showMessage(pk1.presenter, "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
            return;
        }
        // Sale type codes 1202 through 1209 refuse a chosen price here; the message-2 branch of
        // uiHandler forces the price to zero for the same set of codes.
        int i = pk1.saleType;
        if (i == 1202 || i == 1203 || i == 1204 || i == 1205 || i == 1206 || i == 1207
                || i == 1208 || i == 1209) {
            UiHelper.showMessage(pk1.presenter, "非正常销售时，不能给产品指定单价。", new Object[0]);
            return;
        }
        if (row == null || row.getBoolean("isReadOnly")) {
            return;
        }
        // A row whose smallPrice field reads "更多..." ("More...") opens a history-price list
        // instead of applying a price; a pick from that list is applied with level 3, so
        // applyPrice does not multiply it by the sale-type ratio.
        if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(pk1.presenter);
            Customer findById = Customer.findById(UserSession.currentCustomerId);
            PriceOption priceOption = new PriceOption();
            priceOption.id = UserSession.userId;
            // The value 308 passed here is the same value passed to queryRecentSalePrices in the
            // message-2 branch of uiHandler.
            PriceListView historyPriceListView = HistoryPriceListView.create(pk1.presenter, pk1.product, findById, priceOption, 308);

            // The listener dismisses the dialog first, so a null pick just closes it without
            // changing the price.
            historyPriceListView.setOnPriceItemClickedListener(row2 -> {
                pk1.priceDialog.dismiss();
                if (row2 != null) {
                    pk1.applyPrice(row2.getDecimal(row2.table.getFieldIndex("dj"), -1), 3);
                }
            });
            builder.setView(historyPriceListView);
            // The dialog is kept in priceDialog so that the item listener above can dismiss it.
            pk1.priceDialog = builder.create();
            pk1.priceDialog.show();
            // 设置对话框的宽度和高度
            pk1.priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));
        } else if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
            UiHelper.showMessage(pk1.presenter, "客户不能使用此价格方案。", new Object[0]);
        } else {
            // Applies the scheme's own price and jgjb level. For any level other than 3,
            // applyPrice multiplies the price by the current sale-type ratio.
            pk1.applyPrice(row.getDecimal(row.table.getFieldIndex("price"), -1), row.getInt(row.table.getFieldIndex("jgjb")));
        }
    }

    /** 判断当前价格是否允许手动修改（依据单据参数 SFXSNXGJG）/ Determines whether the price may be modified (bill parameter SFXSNXGJG) */
    private boolean getAllowModifyPrice() {
        // SFXSNXGJG is read from the bound row, so rowData must already be set. 1 always allows a
        // change, 2 never does, and 0 or any other value falls back to UserSession.isPrintEnabled;
        // refreshPriceEditState uses the same mapping.
        int SFXSNXGJG = rowData.getInt(rowData.table.getFieldIndex("SFXSNXGJG"));
        switch (SFXSNXGJG) {
            case 0:
            default:
                return UserSession.isPrintEnabled;
            case 1:
                return true;
            case 2:
                return false;
        }
    }

    /**
     * 查询当前客户和产品的价格信息。
     */
    private Map<String, Object> getJgMap() {
        // Takes the customer from the customer field, so setKhda must have run before this; the
        // result map supplies "jgjb" and "price" to resetRowDefaults.
        UUID userId = getKhda().id;
        ProductInfo productInfo = this.product;
        return SalesQueries.getPriceInfo(userId, productInfo.productId, productInfo.getPpid());
    }

    /**
     * 取库存所在的仓库ID。
     */
    private UUID getStockId() {
        // A saleTableIndex of 0 reads stock under the company id, and any other index reads it
        // under the salesman id.
        return saleTableIndex == 0 ? UserSession.companyId : UserSession.salesmanId;
    }

    /**
     * 设置价格等级（最小为1）并写回行数据。
     */
    private void setPriceLevel(int i) {
        // Levels below 1 are clamped to 1, so 0 or -5 both become 1.
        if (i < 1) {
            i = 1;
        }
        this.priceLevel = i;
        String printerName = AppConfig.getPrinterName(i);
        // The label text is set only when it differs from what is already shown.
        if (!printerName.equals(this.priceLevelText.getText().toString())) {
            this.priceLevelText.setText(printerName);
        }
        Row row = this.rowData;
        // The level is written back to jgjb and pushed through setEditRowValue only when rowData
        // is bound and the stored level differs. While rowData is null, for example during
        // onAddRow, only the label changes.
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != i) {
            this.rowData.setInt("jgjb", i);
            setEditRowValue(this.rowData);
        }
    }

    /**
     * 设置销售类型，找不到时取第一个，然后通知Handler刷新价格。
     */
    private void setXSLX(int saleTypeId) {
        // With an empty sale-type table, a placeholder type with ratio zero is installed and the
        // method returns without posting message 2, so saleType and the row keep their previous
        // values. The alert is skipped when another alert is already showing.
        if (getXslx().getRowCount() < 1) {
            this.currentSaleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(presenter, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据", new Object[0]);
            }
            return;
        }
        BigDecimal jgb;
        // findRows matches on id. Only the first match is used for the ratio (jgb) and the name
        // (mc).
        ArrayList<Row> arrayList = (ArrayList) getXslx().findRows("id", Integer.valueOf(saleTypeId));
        if (arrayList.size() > 0) {
            Row row = arrayList.get(0);
            jgb = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            Row row2 = arrayList.get(0);
            saleTypeName = row2.getString(row2.table.getFieldIndex("mc"));
        } else {
            // An unknown id falls back to the first sale type, and saleTypeId itself is replaced,
            // so the row and the saleType field receive the fallback id rather than the requested
            // one.
            Row first = getXslx().getRow(0);
            saleTypeId = first.getInt(first.table.getFieldIndex("id"));
            jgb = first.getDecimal(first.table.getFieldIndex("jgb"), -1);
            saleTypeName = first.getString(first.table.getFieldIndex("mc"));
        }
        currentSaleType = new SaleType(saleTypeId, saleTypeName, jgb);
        Row row3 = rowData;
        // The row's saleType field is written only when it differs from the resolved id.
        if (row3 != null && row3.getInt(row3.table.getFieldIndex("saleType")) != saleTypeId) {
            rowData.setInt("saleType", saleTypeId);
        }
        saleType = saleTypeId;
        // Removing any pending message 2 first means several quick changes lead to a single price
        // lookup, carrying the latest name.
        uiHandler.removeMessages(2);
        Message obtainMessage = uiHandler.obtainMessage();
        obtainMessage.what = 2;
        obtainMessage.obj = saleTypeName;
        // The message carries the type name and is handled on the main looper by the message-2
        // branch of uiHandler, which looks up the price and then posts message 5.
        obtainMessage.sendToTarget();
    }

    /**
     * 三种单位的加减按钮点击处理。
     */
    public void onStepClick(View view) {
        // All three boxes are parsed before anything changes, so each plus-button check validates
        // the incremented unit together with the other two values as currently typed.
        BigDecimal bigInput = ValueHelper.parseEditQuantity(bigQtyEdit);
        BigDecimal midInput = ValueHelper.parseEditQuantity(midQtyEdit);
        BigDecimal smallInput = ValueHelper.parseEditQuantity(smallQtyEdit);
        // For each plus button, the box text is updated and synced only when validateQuantities
        // accepts the incremented value; a rejected value leaves the text unchanged after a toast.
        if (view.getId() == bigPlusButton.getId()) {
            bigQtyEdit.clearFocus();
            BigDecimal value = ValueHelper.parseEditDecimal(bigQtyEdit).add(BigDecimal.ONE);
            if (validateQuantities(value, midInput, smallInput)) {
                bigQtyEdit.setText(formatDecimalOrDefault(value, ""));
                UiHelper.focusEditText(bigQtyEdit, false);
                syncQuantities();
            }
            // The arrival listener runs after every plus press, whether or not validation accepted
            // the new value.
            FlyAnimator.ArrivalListener listener = this.newShopClickListener;
            if (listener != null) {
                listener.onArrived(view);
            }
            return;
        }
        EditText editText;
        if (view.getId() == bigMinusButton.getId()) {
            // The minus buttons compare the last synced quantity field, not the box text, and
            // return at once when it is already zero.
            if (bigQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            bigQtyEdit.clearFocus();
            BigDecimal value = ValueHelper.parseEditDecimal(bigQtyEdit).subtract(BigDecimal.ONE);
            // The result is clamped at zero. For example, a box holding 0.5 becomes -0.5 after
            // subtracting 1 and is then set to 0.
            BigDecimal result = value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
            bigQtyEdit.setText(formatDecimal(result));
            // Major and middle decrements fall through to the shared tail below, while the minor
            // decrement syncs inside its own branch.
            editText = bigQtyEdit;
        } else {
            if (view.getId() == midPlusButton.getId()) {
                midQtyEdit.clearFocus();
                BigDecimal value = ValueHelper.parseEditDecimal(midQtyEdit).add(BigDecimal.ONE);
                if (validateQuantities(bigInput, value, smallInput)) {
                    midQtyEdit.setText(formatDecimal(value));
                    UiHelper.focusEditText(midQtyEdit, false);
                    syncQuantities();
                }
                FlyAnimator.ArrivalListener listener = this.newShopClickListener;
                if (listener != null) {
                    listener.onArrived(view);
                }
                return;
            }
            // A view matching none of the six buttons reaches the return after the minor-unit
            // checks and changes nothing.
            if (view.getId() != midMinusButton.getId()) {
                if (view.getId() == smallPlusButton.getId()) {
                    smallQtyEdit.clearFocus();
                    BigDecimal value = ValueHelper.parseEditDecimal(smallQtyEdit).add(BigDecimal.ONE);
                    if (validateQuantities(bigInput, midInput, value)) {
                        smallQtyEdit.setText(formatDecimal(value));
                        UiHelper.focusEditText(smallQtyEdit, false);
                        syncQuantities();
                    }
                    FlyAnimator.ArrivalListener listener = this.newShopClickListener;
                    if (listener != null) {
                        listener.onArrived(view);
                    }
                    return;
                }
                if (view.getId() == smallMinusButton.getId()) {
                    if (smallQty.compareTo(BigDecimal.ZERO) == 0) {
                        return;
                    }
                    smallQtyEdit.clearFocus();
                    BigDecimal value = ValueHelper.parseEditDecimal(smallQtyEdit).subtract(BigDecimal.ONE);
                    BigDecimal result = value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
                    smallQtyEdit.setText(formatDecimal(result));
                    UiHelper.focusEditText(smallQtyEdit, false);
                    syncQuantities();
                }
                return;
            }
            if (midQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            midQtyEdit.clearFocus();
            BigDecimal value = ValueHelper.parseEditDecimal(midQtyEdit).subtract(BigDecimal.ONE);
            BigDecimal result = value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
            midQtyEdit.setText(formatDecimal(result));
            editText = midQtyEdit;
        }
        // Shared tail for the major and middle decrements: it resets focus on the changed box and
        // recomputes the totals.
        UiHelper.setEditFocus(editText, false);
        syncQuantities();
    }

    /**
     * 根据销售类型和单据参数刷新单价/金额输入框是否可编辑。
     */
    public final void refreshPriceEditState() {
        SaleType saleTypeInfo = this.currentSaleType;
        boolean enabled = false;
        if (saleTypeInfo != null && saleTypeInfo.price.compareTo(BigDecimal.ZERO) == 0) {
            priceEdit.setEnabled(false);
            amountEdit.setEnabled(false);
        }
        Row row = this.rowData;
        // The enabled state of both boxes is decided by SFXSNXGJG, using the same mapping as
        // getAllowModifyPrice: 1 enables, 2 disables, and any other value follows
        // UserSession.isPrintEnabled.
        int flag = row.getInt(row.table.getFieldIndex("SFXSNXGJG"));
        if (flag != 1) {
            if (flag != 2) {
                enabled = UserSession.isPrintEnabled;
            }
        } else {
            enabled = true;
        }
        priceEdit.setEnabled(enabled);
        amountEdit.setEnabled(enabled);
    }

    /**
     * 打开产品详情页。
     */
    public void openProductDetail() {
        // Gathers the product, current customer, sale-type table, both warehouses and the add-row
        // listener into a SaleOrderActivity, then shows the detail fragment with that object as
        // both its sales handler and its image listener.
        ProductDetailFragment fragment = ProductDetailFragment.newInstance();
        fragment.product = product;
        getXslx();
        SaleOrderActivity params = SaleOrderActivity.newInstance(presenter, getProductOperator());
        params.productInfo = product;
        params.customer = Customer.findById(UserSession.currentCustomerId);
        params.saleTypeTable = getXslx();
        // Also sets baseOrderLine to pendingRow. The RowIndex extra it reads is stored by
        // bindItem, so bindItem must have run first for the Integer cast to find a value.
        params.rowIndex = (Integer) (params.baseOrderLine = pendingRow).getExtra("RowIndex");
        // The car warehouse comes from getStockId, while the main warehouse is loaded from rowId.
        params.carWarehouse = Warehouse.loadById(getStockId());
        params.mainWarehouse = Warehouse.loadById(rowId);
        // saleTypeId receives saleTableIndex, the same index that getStockId branches on.
        params.saleTypeId = saleTableIndex;
        params.rowAddListener = addNewRowListener;
        fragment.salesFragment = params;
        fragment.imageListener = params;
        presenter.showFragment(fragment, false);
    }

    /**
     * 显示产品名称、型号和主/子件标记。
     */
    public final void bindProductInfo() {
        Row row;
        // The product is rebuilt from the pending row's productId on every bind, so pendingRow
        // must be set before this runs, which bindItem does.
        this.product = new ProductInfo((row = pendingRow).getUuid(row.table.getFieldIndex("productId")));
        Row row1 = pendingRow;
        row1.getString(row1.table.getFieldIndex("productName"));
        Row row2 = pendingRow;
        productModel = row2.getString(row2.table.getFieldIndex("ProductModel"));
        Row row3 = pendingRow;
        // The number shown is the row's position in its own table, and setRowNumber displays it
        // one higher.
        setRowNumber(row3.table.indexOfRow(row3));
        ProductInfo productInfo = this.product;
        String name;
        // Delivery type 2201 shows the plain name, 2202 appends "(主)", 2203 appends "(子)", and any
        // other type leaves the name empty so that only the model is shown.
        if (productInfo.deliveryType == 2201) {
            name = productInfo.productName;
        } else {
            name = "";
        }
        if (this.product.deliveryType == 2202) {
            name = ValueHelper.appendTwoReturn(new StringBuilder(), this.product.productName, "(主)");
        }
        if (this.product.deliveryType == 2203) {
            name = ValueHelper.appendTwoReturn(new StringBuilder(), this.product.productName, "(子)");
        }
        // The spans start at name.length(), so the separating space and the model are drawn in the
        // secondary colour at 80% size. For a name "Cola(主)" of 7 characters and a model "500ml",
        // the span covers characters 7 to 13 of "Cola(主) 500ml".
        String text = ValueHelper.concatBuilder(name, " ").append(productModel).toString();
        SpannableString string = new SpannableString(text);
        string.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(),
                R.color.date_dialog_textColor)), name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new RelativeSizeSpan(0.8F), name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameText.setText(string);
        int type = this.product.deliveryType;
        TextView view;
        Resources resources;
        int color;
        // The text colour follows the same delivery types; for any other type the method returns
        // and leaves the current colour as it is.
        if (type == 2201) {
            view = productNameText;
            resources = getResources();
            color = R.color.text_color;
        } else if (type == 2202) {
            view = productNameText;
            resources = getResources();
            color = R.color.ics_swatch_orange16;
        } else {
            if (type != 2203) {
                return;
            }
            view = productNameText;
            resources = getResources();
            color = R.color.ics_swatch_green16;
        }
        view.setTextColor(resources.getColor(color));
    }

    /**
     * 广播购物车更新。
     */
    public final void broadcastPtcpUpdate() {
        // Signals the update twice, as a broadcast limited to the app's package and as an EventBus
        // post with the same action string, so listeners on either channel refresh.
        Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
        EventBus.getDefault().post("com.ixrilor.action.ptcp_update");
    }

    /** 弹出单位选择列表对话框，允许用户在可选单位间切换 / Open a unit-picker list dialog that lets the user switch between the available units */
    public void showUnitPicker() {
        // 构建价格标签：每个单位对应的单价
        ArrayList<String> list = new ArrayList<>();
        // list2 is a final alias of the label list so the click lambda can compare and show the
        // labels without the price prefix.
        final List<String> list2 = list;
        // The list has one entry when the major and minor unit names match, two when there is no
        // middle unit name, and three otherwise, in major, middle, minor order, matching the
        // saleUnit indices.
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, list);
        if (!bigUnitName.equals(smallUnitName)) {
            if (!midUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), midUnitName, list);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, list);
        }
        ArrayList<String> arrayList2 = new ArrayList<>();
        // Each label is prefixed with the price for that unit: index 0 is price times jhl, index 1
        // of a three-entry list is price times zhl, and anything else is the per-smallest-unit
        // price. With price 0.5, jhl 24 and zhl 6, the entries start with 12, 3 and 0.5.
        for (int i = 0; i < list.size(); i++) {
            BigDecimal unitPrice;
            String str3;
            if (i == 0) {
                unitPrice = price;
                // 大单位单价
                unitPrice = unitPrice.multiply(jhl);
                str3 = formatDecimalScaled(unitPrice, 2, "0");
            } else if (i != 1 || list.size() != 3) {
                str3 = formatDecimalOrDefault(price, "0");
            } else {
                unitPrice = price;
                // 中单位单价
                unitPrice = unitPrice.multiply(zhl);
                str3 = formatDecimalScaled(unitPrice, 2, "0");
            }
            StringBuilder sb = ValueHelper.newBuilder(str3);
            sb.append(list.get(i));
            arrayList2.add(sb.toString());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.getContext(), R.layout.simple_spinner_item2, arrayList2);
        DialogInterface.OnClickListener onClick = (dialogInterface, i) -> {
            // Picking the unit already shown in unitText does nothing; the comparison uses the
            // labels without the price prefix.
            if (!unitText.getText().toString().equals(list2.get(i))) {
                String str = list2.get(i);
                boolean hasFocus = false;
                // commitPriceEdit returns early while priceEdit lacks focus, so focus is moved to
                // the amount box while the converted price is written and handed back afterwards;
                // this keeps the new text from being taken as a manual price.
                if (priceEdit.hasFocus()) {
                    amountEdit.requestFocus();
                    hasFocus = true;
                }
                // 按所选单位换算单价后回显
                priceEdit.setText(calcAmount(price, i, jhl, zhl));
                //保持选中状态
                if (hasFocus) {
                    priceEdit.requestFocus();
                }
                unitText.setText(str);
                // saleUnit takes the dialog index, so with two entries index 1 is the minor unit;
                // applyPrice and commitPriceEdit treat 1 as middle only when a middle name and a
                // positive zhl exist.
                saleUnit = i;
            }
        };
        // The title, listener and adapter are assigned before show.
        ListDialog lb = new ListDialog(getContext());
        lb.title = "选择销售单位";
        lb.setCancelable(true);
        lb.setOnCancelListener(null);
        lb.listener = onClick;
        lb.adapter = arrayAdapter;
        lb.show();
    }

    /**
     * 保存编辑行：没有编辑行时先新建并复制字段，然后通知行已修改。
     */
    public final void saveEditRow() {
        // The "editrow" extra links the displayed row to its row in the sale table. When none
        // exists yet, a new one is created, filled from rowData and given the same "id" extra
        // before being reported.
        Row rowValue = (Row) rowData.getExtra("editrow");
        if (rowValue == null) {
            rowValue = getSaleTable().newRow();
            rowData.extras.put("editrow", rowValue);
            SaleItemView9.copyRowFields(rowData, rowValue);
            if (rowData.getExtra("id") != null) {
                Object id = rowData.getExtra("id");
                rowValue.extras.put("id", id);
            }
        }
        // The entry is built from the table row, the customer and saleTableIndex and is reported
        // as an update.
        getDataRowChangeListener().onUpdate(SaleItemView9.createSaleEntry(rowValue, getKhda(), saleTableIndex));
    }

    /**
     * 读取三种数量，重算数量和金额，并同步到销售明细表。
     */
    public final void syncQuantities() {
        // Quantities are re-read from the boxes, so the fields always match what is typed after a
        // sync.
        bigQty = ValueHelper.parseEditQuantity(bigQtyEdit);
        midQty = ValueHelper.parseEditQuantity(midQtyEdit);
        smallQty = ValueHelper.parseEditQuantity(smallQtyEdit);
        // The total is counted in smallest units. With jhl 24 and zhl 6, 2 major, 1 middle and 3
        // minor give 48 + 6 + 3 = 57, and at a price of 0.5 the amount is 28.50.
        BigDecimal add = bigQty.multiply(jhl).add(midQty.multiply(zhl)).add(smallQty);
        BigDecimal amount = this.price.multiply(add).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal bigDecimal = this.price;
        Row row = rowData;
        // The row's price text is rewritten only when its decimal value differs from the price
        // field.
        if (ValueHelper.compareFieldDecimal(row.table, "price", row, -1, bigDecimal) != 0) {
            rowData.values[rowData.table.getFieldIndex("price")] = this.price.toPlainString();
        }
        amountEdit.setText(formatDecimal(amount));// 销售额
        //保存
        rowData.setDecimal("quantity", add);
        rowData.setDouble("Amount", amount.doubleValue());
        rowData.setDecimal("DSL", bigQty);
        rowData.setDecimal("ZSL", midQty);
        rowData.setDecimal("XSL", smallQty);
        // xtdj is always overwritten with systemPrice, which is set by the message-2 lookup or
        // read back from the row in onAddRow.
        rowData.values[rowData.table.getFieldIndex("xtdj")] = systemPrice.toPlainString();
        Table saleTable = getSaleTable();
        if (saleTable != null) {
            // Three paths: an existing editrow is updated or deleted; without one, and outside
            // modifyMode, a new table row is added subject to the row limit; in modifyMode a new
            // row is created and reported as an update.
            if (rowData.getExtra("editrow") != null) {
                Row rowValue = (Row) rowData.getExtra("editrow");
                SaleItemView9.copyRowFields(rowData, rowValue);
                // A total of zero or less removes the table row, resets rowid to "0" and clears
                // editrow, so the next positive quantity goes through the add path again; the
                // removal is reported through onDelete.
                if (rowData.getInt(rowData.table.getFieldIndex("quantity")) <= 0) {
                    rowData.values[rowData.table.getFieldIndex("rowid")] = "0";
                    saleTable.rows.remove(rowValue);
                    // 置null表示编辑行已删除
                    rowData.extras.put("editrow", null);
                    getDataRowChangeListener().onDelete(SaleItemView9.createSaleEntry(rowValue, getKhda(), saleTableIndex));
                } else {
                    getDataRowChangeListener().onUpdate(SaleItemView9.createSaleEntry(rowValue, getKhda(), saleTableIndex));
                }
            } else if (!modifyMode) {
                Table saleTable2 = getSaleTable();
                if (saleTable2 != null) {
                    // Once the table already holds the configured maximum number of rows, the
                    // entry is refused instead of being added.
                    int i = AppConfig.getRowLimit();
                    if (saleTable2.getRowCount() >= i) {
                        ValueHelper.logConcat("单据明细最大允许", i, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");

                        // 超过明细上限：重置当前行并重新绑定 / Row limit reached: reset the current row and bind it again
                        Row backupRow = rowData;
                        // commitPriceEdit and commitAmountEdit return early while rowData is null,
                        // so clearing the boxes here is not taken as an edit; the row then gets
                        // defaults from resetRowDefaults and is bound again through onAddRow.
                        rowData = null;
                        resetRowDefaults(backupRow);
                        amountEdit.setText("");
                        priceEdit.setText("");
                        bigQtyEdit.setText("");
                        smallQtyEdit.setText("");
                        midQtyEdit.setText("");
                        bigQtyEdit.clearFocus();
                        midQtyEdit.clearFocus();
                        smallQtyEdit.clearFocus();
                        bigQtyEdit.setEnabled(true);
                        smallQtyEdit.setEnabled(true);
                        midQtyEdit.setEnabled(true);

                        rowData = backupRow;
                        onAddRow(backupRow, rowIndex);
                    } else {
                        Row row2 = saleTable2.newRow();
                        // The rowid returned by addAndStoreField is stored on rowData and then
                        // copied onto the new table row by copyRowFields.
                        int a = ValueHelper.addAndStoreField(saleTable2, "rowid", 1, row2, "rowid");

                        rowData.setInt("rowid", a);
                        rowData.extras.put("editrow", row2);
                        SaleItemView9.copyRowFields(rowData, row2);
                        saleTable2.addRow(row2);
                        // A first-time add gives the table row a fresh GUID as its "id" extra and
                        // is reported through onSave, not onUpdate.
                        UUID newId = GuidHelper.generateGuidNow();
                        row2.extras.put("id", newId);

                        getDataRowChangeListener().onSave(SaleItemView9.createSaleEntry(row2, getKhda(), saleTableIndex));
                    }
                }
            } else {
                // In modifyMode the new table row keeps rowData's existing "id" extra, if it has
                // one, and is reported as an update with no row-limit check.
                Row rowValue2 = saleTable.newRow();
                int addAndStoreField = ValueHelper.addAndStoreField(saleTable, "rowid", 1, rowValue2, "rowid");
                rowData.setInt("rowid", addAndStoreField);
                rowData.extras.put("editrow", rowValue2);
                SaleItemView9.copyRowFields(rowData, rowValue2);
                if (rowData.getExtra("id") != null) {
                    rowValue2.extras.put("id", rowData.getExtra("id"));
                }
                getDataRowChangeListener().onUpdate(SaleItemView9.createSaleEntry(rowValue2, getKhda(), saleTableIndex));
            }
        }
        // The update signal and the stock colour run on every call, including after the row-limit
        // reset.
        broadcastPtcpUpdate();
        applyStockColor(rowNumberText, rowData);
    }

    /**
     * 绑定行数据：读取单位、比率、单价和数量，刷新库存、价格和产品图片。
     */
    public final void onAddRow(Row row, int i) {
        // rowData stays null while the fields are loaded so that side effects which check it, such
        // as setPriceLevel's write-back, do nothing; it is set again just before setXSLX runs.
        this.rowData = null;

        this.saleType = row.getInt(row.table.getFieldIndex("SaleType"));
        this.priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
        this.produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        this.bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        this.midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        this.smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        this.zhl = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        this.jhl = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        this.price = row.getDecimal(row.table.getFieldIndex("Price"), -1);

        String imgUrl = "";
        // "2000-01-01", also the constructor default, is treated as no date and shown as empty.
        // Both date texts are set only when they differ from what is shown.
        if (this.produceDate.equals("2000-01-01")) {
            if (!ValueHelper.viewEquals(produceDateText, "")) {
                produceDateText.setText("");
            }
        } else if (!produceDateText.getText().toString().equals(this.produceDate)) {
            produceDateText.setText(this.produceDate);
        }
        String str = this.bigUnitName;
        String str2 = this.midUnitName;
        String str3 = this.smallUnitName;
        bigUnitText.setText(str);
        midUnitText.setText(str2);
        smallUnitText.setText(str3);
        // The major-unit row is hidden but keeps its space when the major and minor names match.
        // The middle-unit row is removed from the layout unless zhl is positive and a middle name
        // exists.
        if (!str.equals(str3)) {
            bigUnitLayout.setVisibility(View.VISIBLE);
        } else {
            bigUnitLayout.setVisibility(View.INVISIBLE);
        }
        if (this.zhl.compareTo(BigDecimal.ZERO) > 0 && !str2.equals("")) {
            midUnitLayout.setVisibility(View.VISIBLE);
        } else {
            midUnitLayout.setVisibility(View.GONE);
        }
        // The default sale unit is major (0) in big-price mode; otherwise it is the minor unit,
        // which is index 2 when a middle unit exists and 1 when it does not, matching the unit
        // picker's indices.
        if (AppConfig.isBigPriceSales()) {
            ValueHelper.setViewConcat("元/", str, unitText);
            saleUnit = 0;
        } else {
            ValueHelper.setViewConcat("元/", str3, unitText);
            this.saleUnit = (this.zhl.compareTo(BigDecimal.ZERO) > 0 && !str2.equals("")) ? 2 : 1;
        }

        String ProductBigUnitName = this.bigUnitName;
        // Uses the product built by bindProductInfo, so that must have run first. The rates are
        // truncated to int for formatting, and a zero stock is shown as "无库存" (no stock).
        if (UserSession.isCustomerMode) {
            int stock;
            if (UserSession.hasCompanyInfo) {
                stock = SalesQueries.getStockBalance(product.getDisplayId(), getStockId(), DateUtils.parseDate(produceDate));
            } else {
                stock = SalesQueries.getStockQuantity(product.getDisplayId(), getStockId());
            }
            String stockStr = SalesQueries.formatQuantity(
                    stock,
                    jhl.intValue(), zhl.intValue(),
                    bigUnitName, midUnitName, smallUnitName
            );
            ValueHelper.appendAndShow(
                    ValueHelper.newBuilder("车库:"),
                    stock == 0 ? "无库存" : stockStr,
                    vehicleStockText
            );
        } else {
            ValueHelper.appendAndShow(
                    ValueHelper.newBuilder("车库:**").append(ProductBigUnitName).append("**"),
                    smallUnitName,
                    vehicleStockText
            );
        }

        BigDecimal dsl = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal zsl = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal xsl = row.getDecimal(row.table.getFieldIndex("xsl"), -1);

        int quantity = row.getInt(row.table.getFieldIndex("quantity"));
        // 只有总数量时，按换算比率拆分成三种单位数量
        if (dsl.compareTo(BigDecimal.ZERO) == 0 &&
                zsl.compareTo(BigDecimal.ZERO) == 0 &&
                xsl.compareTo(BigDecimal.ZERO) == 0 &&
                quantity != 0
                ) {
            int smallCount;
            if (bigUnitName.equals(smallUnitName)) {
                dsl = BigDecimal.ZERO;
                if (zhl.intValue() == 0) {
                    zsl = BigDecimal.ZERO;
                } else {
                    int bigCount = dsl.intValue();
                    zsl = BigDecimal.valueOf(ValueHelper.subtractProduct(jhl, bigCount, quantity) / zhl.intValue());
                }
                smallCount = quantity / jhl.intValue();
            } else {
                dsl = BigDecimal.valueOf(quantity / jhl.intValue());
                if (zhl.intValue() == 0) {
                    zsl = BigDecimal.ZERO;
                } else {
                    int bigCount = dsl.intValue();
                    zsl = BigDecimal.valueOf(ValueHelper.subtractProduct(jhl, bigCount, quantity) / zhl.intValue());
                }
                int bigCount = dsl.intValue();
                int rest = ValueHelper.subtractProduct(jhl, bigCount, quantity);
                int midCount = zsl.intValue();
                smallCount = ValueHelper.subtractProduct(zhl, midCount, rest);
            }
            xsl = BigDecimal.valueOf(smallCount);
            // The split values are written back to DSL, ZSL and XSL so that later binds of this
            // row skip the split.
            row.values[row.table.getFieldIndex("DSL")] = dsl.toPlainString();
            row.values[row.table.getFieldIndex("ZSL")] = zsl.toPlainString();
            row.values[row.table.getFieldIndex("XSL")] = xsl.toPlainString();
        }
        bigQty = dsl;
        midQty = zsl;
        smallQty = xsl;

        this.bigQtyEdit.setText(formatDecimal(dsl));
        this.midQtyEdit.setText(formatDecimal(midQty));
        this.smallQtyEdit.setText(formatDecimal(smallQty));
        rowData = row;
        rowIndex = i;
        applyStockColor(rowNumberText, row);
        // 应用销售类型（内含设置通知）
        setXSLX(saleType);
        // For rows being modified or already in the table, the queued message 2 is dropped and the
        // saved xtdj and jgjb are used, and message 5 then redraws the price and amount; otherwise
        // message 2 looks up a fresh price.
        if (this.modifyMode || row.getExtra("editrow") != null) {
            uiHandler.removeMessages(2);
            setComTypeName(saleTypeName);
            systemPrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
            priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
            refreshPriceEditState();
            uiHandler.sendEmptyMessage(5);
        }

        // When spsx is 0, the stock is queried on the app's single-thread executor so the database
        // read stays off the main thread; otherwise both stock texts are hidden.
        if (row.getInt(row.table.getFieldIndex("spsx")) == 0) {
            // 后台线程查询库存 / Load the stock on a background thread
            CurrentApplication.singleThreadExecutor.execute(new DeferredSaveTask(
                    this,
                    product.getDisplayId(),
                    DateUtils.parseDate(produceDate),
                    rowData.getInt(rowData.table.getFieldIndex("ProductConvertRate")),
                    rowData.getString(rowData.table.getFieldIndex("ProductBigUnitName")),
                    rowData.getString(rowData.table.getFieldIndex("zjldw")),
                    rowData.getString(rowData.table.getFieldIndex("ProductSmallUnitName")),
                    rowData.getInt(rowData.table.getFieldIndex("zjhsbl"))
            ));
        } else {
            stockText.setVisibility(View.GONE);
            vehicleStockText.setVisibility(View.GONE);
        }
        ImageView imageView = productImage;
        if (row.getExtra("imgUrl") != null) {
            imgUrl = row.getExtra("imgUrl").toString();
        } else {
            Table attachment = SalesQueries.findAttachment(row.getUuid(row.table.getFieldIndex("productId")), BillType.CPZP);
            if (attachment.getRowCount() > 0) {
                Row attRow = attachment.getRow(0);
                String fileAddress = attRow.getString(attRow.table.getFieldIndex("fileAddress"));
                StringBuilder sb;
                Table table;
                String field;
                if (fileAddress.trim().isEmpty()) {
                    sb = ValueHelper.newBuilder("https://");
                    sb.append(AppConfig.getServerAddress());
                    table = attRow.table;
                    field = "weburl";
                } else {
                    sb = ValueHelper.newBuilder(fileAddress);
                    table = attRow.table;
                    field = "fileName";
                }
                String url = ValueHelper.appendFieldReturn(table, field, attRow, sb);
                row.extras.put("imgUrl", url);
                loadProductImage(url, imageView);
                // Returning here keeps the image from loading a second time below; with no
                // attachment, the empty URL is passed on instead.
                return;
            }
        }
        loadProductImage(imgUrl, imageView);
    }

    /**
     * 选择销售类型。
     */
    public void onSaleTypeSelected(Row row) {
        // The price is not refreshed here directly; setXSLX posts message 2, and uiHandler
        // recomputes the price later on the main looper.
        setXSLX(row.getInt(row.table.getFieldIndex("id")));
    }

    /**
     * 检查三种数量输入是否合法，不合法时提示并返回false。
     */
    public boolean validateQuantities(BigDecimal maxQ, BigDecimal minQ, BigDecimal average) {
        String str;
        // Each of the three quantities must be at most Integer.MAX_VALUE (2147483647).
        if (maxQ.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && minQ.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && average.compareTo(BigDecimal.valueOf(2147483647L)) <= 0) {
            // A positive major quantity must give a whole number of smallest units. With jhl 24,
            // 0.5 gives 12 and passes, while 0.3 gives 7.2 and is rejected.
            if (maxQ.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.fractionalPart(maxQ.multiply(jhl)) > 0.0) {
                str = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            } else {
                if (minQ.compareTo(BigDecimal.ZERO) > 0) {
                    // A positive middle quantity needs zhl to be set and must give a whole number
                    // of smallest units.
                    if (zhl.compareTo(BigDecimal.ZERO) == 0) {
                        str = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
                        UiHelper.showToast(str);
                        return false;
                    }
                    if (NumberUtils.fractionalPart(minQ.multiply(zhl)) > 0.0) {
                        str = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                        UiHelper.showToast(str);
                        return false;
                    }
                }
                // A zero price passes only when the current sale type's ratio is also zero. For
                // example, a price of 0 with a ratio of 1 is rejected with the zero-price message.
                if (price.compareTo(BigDecimal.ZERO) != 0 || currentSaleType.price.compareTo(BigDecimal.ZERO) == 0) {
                    return true;
                }
                str = "该产品的单价为0，不允许正常销售!";
            }
        } else {
            str = "输入的数量过大，请重新输入！";
        }
        // Shared exit for the messages that are not already shown as a toast above.
        UiHelper.showToast(str);
        return false;
    }

    /**
     * 重置行的默认值（销售类型、数量、金额、价格）。
     */
    public void resetRowDefaults(Row row) {
        // The defaults come from getJgMap, so a customer must be set. The sale type becomes 1201,
        // the quantities and amount are blanked, RowId becomes "0", and both price and xtdj take
        // the looked-up price.
        Map<String, Object> jgMap = getJgMap();
        int intValue = (Integer) jgMap.get("jgjb");
        BigDecimal bigDecimal = (BigDecimal) jgMap.get("price");
        row.setInt("saleType", 1201);
        row.values[row.table.getFieldIndex("DSL")] = "";
        row.values[row.table.getFieldIndex("ZSL")] = "";
        row.values[row.table.getFieldIndex("XSL")] = "";
        row.values[row.table.getFieldIndex("RowId")] = "0";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("Amount")] = "";
        row.setInt("jgjb", intValue);
        row.setDecimal("price", bigDecimal);
        row.setDecimal("xtdj", bigDecimal);
    }

    // 设置行数据；delayed为true时只显示产品信息，稍后由 load() 完成绑定
    @Override
    public void bindItem(int index, Row row, boolean delayed) {
        // The index is kept in the "RowIndex" extra for openProductDetail. bindProductInfo runs
        // even for delayed items, so the name appears before load completes the binding.
        this.rowIndex = index;
        pendingRow = row;
        Integer boxedIndex = index;
        row.extras.put("RowIndex", boxedIndex);
        bindProductInfo();
        if (!delayed) {
            onAddRow(pendingRow, this.rowIndex);
            loaded = true;
        } else {
            loaded = false;
        }
    }

    /**
     * 创建行视图并注册输入框和触摸监听。
     */
    public static SaleItemRowView2 create(Context context) {
        // The context must be a MainActivity for the cast to succeed. onFinishInflate is called
        // directly before the input boxes are registered and given touchListener, and the view is
        // returned as its SaleItemRowView2 supertype.
        ProductThreeUnitItem view = new ProductThreeUnitItem(context, null, R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.registerInput(view.bigQtyEdit);
        activity.registerInput(view.smallQtyEdit);
        activity.registerInput(view.midQtyEdit);
        activity.registerInput(view.priceEdit);
        activity.registerInput(view.amountEdit);
        view.presenter = activity;
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.bigQtyEdit.setOnTouchListener(view.touchListener);
        view.midQtyEdit.setOnTouchListener(view.touchListener);
        view.smallQtyEdit.setOnTouchListener(view.touchListener);
        view.productImage.setImageBitmap(null);
        return view;
    }

    /** 查询产品库存，通过 uiHandler 更新库存文本 / Query the product stock and update the stock TextView via uiHandler */
    public void loadStockAsync(UUID prdt, Date baseDate, int convertRate, String bigUnit, String midUnit, String smallUnit, int midRate) {
        // rowId selects the warehouse. When it equals GuidHelper.emptyGuid(), stock is read
        // without a warehouse; in both cases UserSession.hasCompanyInfo chooses between the
        // date-based query and the plain one.
        UUID warehouseId = rowId;
        int quantity;
        if (warehouseId.equals(GuidHelper.emptyGuid())) {
            if (UserSession.hasCompanyInfo) {
                quantity = SalesQueries.getStockQuantity(prdt, baseDate);
            } else {
                quantity = SalesQueries.getAvailableStock2(prdt);
            }
        } else {
            if (UserSession.hasCompanyInfo) {
                quantity = SalesQueries.queryDailyStock(prdt, warehouseId, baseDate);
            } else {
                quantity = SalesQueries.getStockOnHand(prdt, warehouseId);
            }
        }
        String formattedDisplay = SalesQueries.formatQuantity(
                quantity,
                convertRate,
                midRate,
                bigUnit, midUnit, smallUnit
        );
        String display;
        // An empty formatted text is shown as "无库存" (no stock), while onAddRow decides this by
        // checking for a zero quantity.
        if (formattedDisplay.equals("")) {
            display = "无库存";
        } else {
            display = formattedDisplay;
        }
        Handler handler = uiHandler;
        // The text is passed as message 1 to the main-looper handler, so the TextView is updated
        // on the main thread wherever this method runs.
        handler.sendMessage(handler.obtainMessage(1, display));
    }

    /**
     * 应用指定价格：按当前销售单位回显单价，重算金额并设置价格等级（3=指定价格，不乘销售类型比率）。
     */
    public final void applyPrice(BigDecimal bigDecimal, int i2) {
        EditText editText;
        BigDecimal value;

        // The displayed price is the per-smallest-unit price scaled to the selected unit,
        // multiplied by the sale-type ratio unless the level is 3, and rounded to 2 places. With
        // base 0.5, jhl 24, ratio 0.9 and saleUnit 0, the box shows 10.80 while price stores 0.45
        // at 8 places.
        if (saleUnit == 0) {
            value = bigDecimal.multiply(jhl);
            if (i2 != 3) {
                value = value.multiply(currentSaleType.price);
            }
            editText = priceEdit;
            value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (!midUnitName.equals("") && zhl.compareTo(BigDecimal.ZERO) > 0 && saleUnit == 1) {
            value = bigDecimal.multiply(zhl);
            if (i2 != 3) {
                value = value.multiply(currentSaleType.price);
            }
            editText = priceEdit;
            value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            value = bigDecimal;
            if (i2 != 3) {
                value = value.multiply(currentSaleType.price);
            }
            editText = priceEdit;
            value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        ValueHelper.setEditStripped(value, editText);
        price = (i2 != 3 ? bigDecimal.multiply(currentSaleType.price) : bigDecimal)
                .setScale(8, BigDecimal.ROUND_HALF_UP);
        // The amount is recomputed and saved only when the raw quantities add up to more than
        // zero; the price level is updated in every case.
        double bigUnitAmount = bigQty.doubleValue();
        double smallUnitAmount = smallQty.doubleValue() + bigUnitAmount;
        if (midQty.doubleValue() + smallUnitAmount > 0.0d) {
            BigDecimal multiply = bigQty.multiply(jhl).add(smallQty).add(midQty.multiply(zhl));
            BigDecimal amount = price.multiply(multiply).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(amount));
            rowData.setDecimal("Price", price);
            rowData.setDecimal("Amount", amount);
            setEditRowValue(rowData);
            broadcastPtcpUpdate();
        }
        setPriceLevel(i2);
    }

    /**
     * Rates, quantities and prices start at BigDecimal.ZERO so that arithmetic run before the
     * first bind does not meet a null.
     */
    public SaleItemRowView2(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        BigDecimal zero = BigDecimal.ZERO;
        this.zhl = zero;
        this.jhl = zero;
        this.saleUnit = 0;
        this.saleType = 0;
        this.saleTypeName = "";
        this.systemPrice = zero;
        this.bigQty = zero;
        this.midQty = zero;
        this.smallQty = zero;
        this.price = zero;
        this.currentSaleType = null;
        this.product = null;
        this.produceDate = "2000-01-01";
        this.bigUnitName = "";
        this.midUnitName = "";
        this.smallUnitName = "";
        this.productModel = "";
        this.priceDialog = null;
        this.loaded = false;
        this.customer = null;
        // Runs on the main looper: message 1 sets the stock text, message 2 reacts to a sale-type
        // change, and message 5 redraws the price and amount.
        this.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override // android.os.Handler
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                if (what != 1) {
                    if (what != 2) {
                        if (what == 5) {
                            // The price box loses focus before its text is set, so commitPriceEdit
                            // ignores this programmatic change.
                            priceEdit.clearFocus();
                            priceEdit.setText(SaleItemRowView2.this.calcAmount(price, saleUnit, jhl, zhl));
                            applyPriceLevel(SaleItemRowView2.this, priceLevel);
                            // The total is counted in smallest units, and the amount is rounded
                            // half-up to 2 places, as in syncQuantities.
                            BigDecimal add = bigQty.multiply(jhl).add(smallQty);
                            BigDecimal total = add.add(midQty.multiply(zhl));
                            BigDecimal scale = price.multiply(total).setScale(2, BigDecimal.ROUND_HALF_UP);
                            amountEdit.setText(formatDecimal(scale));
                            Row row = rowData;
                            if (row != null) {
                                // The price and amount fields are written only when a row is
                                // bound, but setEditRowValue and the update signal run either way.
                                row.values[row.table.getFieldIndex("price")] = price.toPlainString();
                                rowData.values[rowData.table.getFieldIndex("amount")] = scale.toPlainString();
                            }
                            SaleItemRowView2.this.setEditRowValue(rowData);
                            broadcastPtcpUpdate();
                            // saveEditRow runs only for a positive total, so a row with no
                            // quantity does not get a table row created and reported.
                            if (total.compareTo(BigDecimal.ZERO) > 0) {
                                saveEditRow();
                            }
                        }
                    } else {
                        // 销售类型已变更：重新取价格 / Sale type changed: look up the price again
                        updateComTypeName(SaleItemRowView2.this, (String) message.obj);
                        SaleItemRowView2 view = SaleItemRowView2.this;
                        view.refreshPriceEditState();
                        // For a normal sale type with a nonzero ratio, or with no sale-type
                        // object, the price is the system price times the ratio; codes 1202 to
                        // 1209 and zero-ratio types fall through to a zero price at level 6 with
                        // both boxes disabled.
                        int type = view.saleType;
                        priceCheck: {
                            if (type != 1202 && type != 1203 && type != 1204 && type != 1205 && type != 1206
                                    && type != 1207 && type != 1208 && type != 1209) {
                                SaleType current = view.currentSaleType;
                                if (current == null || current.price.compareTo(BigDecimal.ZERO) != 0) {
                                    UUID customerId = UserSession.currentCustomerId;
                                    ProductInfo productInfo = view.product;
                                    HashMap<String, Object> map = SalesQueries.getPriceInfo(customerId, productInfo.productId, productInfo.getPpid());
                                    view.systemPrice = (BigDecimal) map.get("price");
                                    view.priceLevel = (Integer) map.get("jgjb");
                                    // For example, a system price of 2.00 with a ratio of 0.9
                                    // gives 1.80; if the most recent history price is 1.90 and
                                    // history prices are enabled, it becomes 1.71 at level 3.
                                    view.price = view.systemPrice.multiply(view.currentSaleType.price);
                                    BigDecimal historyPrice = BigDecimal.ZERO;
                                    // The history price is used only when both historyPriceEnabled
                                    // and isPrintEnabled are set, and only the first row returned
                                    // is read.
                                    if (UserSession.historyPriceEnabled && UserSession.isPrintEnabled) {
                                        Table prices = SalesQueries.queryRecentSalePrices(view.product.productId, UserSession.currentCustomerId, 308);
                                        if (prices != null && prices.getRowCount() > 0) {
                                            Row first = prices.getRow(0);
                                            historyPrice = first.getDecimal(first.table.getFieldIndex("dj"), -1);
                                        }
                                    }
                                    if (historyPrice.compareTo(BigDecimal.ZERO) != 0) {
                                        view.price = historyPrice.multiply(view.currentSaleType.price);
                                        view.priceLevel = 3;
                                    }
                                    break priceCheck;
                                }
                            }
                            view.systemPrice = view.price = BigDecimal.ZERO;
                            view.priceLevel = 6;
                            view.priceEdit.setEnabled(false);
                            view.amountEdit.setEnabled(false);
                        }
                        // Message 5 is posted after either branch, so the boxes are always redrawn
                        // after a sale-type change.
                        view.uiHandler.sendEmptyMessage(5);
                    }
                } else {
                    stockText.setText((String) message.obj);
                }
            }
        };
        this.touchListener = new View.OnTouchListener() {
            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                presenter.exitSearchMode();
                presenter.enterSearchMode();
                view.requestFocus();
                return true;
            }
        };
    }

    /**
     * Reaches the private setPriceLevel and is called from the message-5 branch of uiHandler.
     */
    public static void applyPriceLevel(SaleItemRowView2 pk, int i) {
        pk.setPriceLevel(i);
    }

    /**
     * Reaches the private setComTypeName and is called from the message-2 branch of uiHandler.
     */
    public static void updateComTypeName(SaleItemRowView2 pk, String str) {
        pk.setComTypeName(str);
    }

    private void setComTypeName(String str) {
        // The label is made visible whenever a name is set, even an empty one.
        comTypeText.setVisibility(VISIBLE);
        comTypeText.setText(str);
    }

    // 延迟加载：完成行数据绑定
    @Override
    public void load() {
        // Completes a delayed bind using the pendingRow and rowIndex stored by bindItem.
        onAddRow(pendingRow, rowIndex);
        loaded = true;
    }

    /**
     * 是否已加载。
     */
    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * 手动修改单价后，换算成最小单位单价并重算金额。
     */
    public void commitPriceEdit() {
        // Acts only when a row is bound and the price box has focus, so text set by code while the
        // box is unfocused is ignored.
        if (rowData == null) {
            return;
        }
        if (!priceEdit.hasFocus()) {
            return;
        }

        BigDecimal value = ValueHelper.parseEditDecimal(priceEdit);
        // The typed price is converted to a per-smallest-unit price at 8 places: divided by jhl
        // for the major unit, by zhl for the middle unit, and unchanged for the minor unit. Typing
        // 12 for a unit of 24 stores 0.5.
        if (saleUnit == 0) {//大单位
            value = value.divide(jhl, 8, RoundingMode.HALF_UP);
        } else if (!midUnitName.equals("") && zhl.compareTo(BigDecimal.ZERO) > 0 && saleUnit == 1) {//中单位
            value = value.divide(zhl, 8, RoundingMode.HALF_UP);
        }
        price = value;
        rowData.setDecimal("Price", price);
        // Level 7 is set whenever the price is typed by hand.
        setPriceLevel(7);
        double bigunit = bigQty.doubleValue();
        double smallunit = smallQty.doubleValue() + bigunit;
        // The price is stored even when every quantity is zero, but the amount, the update signal
        // and saveEditRow need a positive quantity.
        if (midQty.doubleValue() + smallunit > 0d) {
            BigDecimal cnt =
                    bigQty.multiply(jhl)
                    .add(smallQty)
                    .add(midQty.multiply(zhl));
            BigDecimal amount = price.multiply(cnt).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(amount));
            rowData.setDecimal("Amount", amount);
            setEditRowValue(rowData);
            broadcastPtcpUpdate();
            saveEditRow();
        }
    }

    /**
     * 手动修改金额后，按数量反算单价。
     */
    public void commitAmountEdit() {
        if (rowData == null) {
            return;
        }
        if (!amountEdit.hasFocus()) {
            return;
        }

        // Works backward from the amount: the unit price is the amount divided by the total in
        // smallest units at 8 places. An amount of 30 over 57 units gives 0.52631579, and the
        // price box then shows it for the selected unit.
        double bigunit = bigQty.doubleValue();
        double smallunit = smallQty.doubleValue() + bigunit;
        if (midQty.doubleValue() + smallunit > 0d) {
            BigDecimal amount = ValueHelper.parseEditScaled(amountEdit, 2, 4);
            BigDecimal unitPrice = price = amount.divide(
                    bigQty.multiply(jhl)
                    .add(midQty.multiply(zhl))
                    .add(smallQty),
                    8, BigDecimal.ROUND_HALF_UP);
            priceEdit.setText(calcAmount(unitPrice, saleUnit, jhl, zhl));
            rowData.setDecimal("Amount", amount);
            rowData.setDecimal("price", price);
            // Like a typed price, a typed amount sets level 7, updates the row and saves it
            // through saveEditRow.
            setPriceLevel(7);
            setEditRowValue(rowData);
            broadcastPtcpUpdate();
            saveEditRow();
        }
    }

    /**
     * 校验三个数量输入框的内容。
     */
    public boolean checkQuantities() {
        // Validates the values as they are currently typed, with no increment; the minor box is
        // parsed through ConvertUtils and falls back to zero.
        return validateQuantities(ValueHelper.parseEditDecimal(bigQtyEdit), ValueHelper.parseEditDecimal(midQtyEdit),
                ConvertUtils.toBigDecimalOrZero((Object) smallQtyEdit.getText().toString()));
    }

    /**
     * 获取客户。
     */
    public Customer getKhda() {
        return this.customer;
    }

    /**
     * 设置客户。
     */
    public void setKhda(Customer customer) {
        this.customer = customer;
    }

    /**
     * 显示行序号（从1开始）。
     */
    @Override
    public void setRowNumber(int number) {
        TextView view = this.rowNumberText;
        if (view != null) {
            // Shows the index one higher, so table position 4 is shown as 5; nothing happens when
            // the view has no row-number text.
            ValueHelper.setTextSum(number, 1, view);
        }
    }

    /** First-commit name of onStepClick (ProductThreeUnitItem calls it so). */
    public void onQuantityButtonClick(View v) {
        // Forwards every press to onStepClick, so both names behave the same.
        onStepClick(v);
    }
}
