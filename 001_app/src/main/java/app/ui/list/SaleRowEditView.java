/*
 * Binds one sale-order list row to an editable item with big, middle and small unit quantities, a
 * unit price and a line amount, and keeps the bound Row, its linked "editrow" in the sale table
 * and the adapter in step. bindItem or load calls bindEditRow, which sets row to null while it
 * fills the fields and restores it afterwards, so the setters and change handlers that test row do
 * not write back during loading. Quantity edits pass through validateQuantities and commitEdit,
 * while price, amount and unit choices recompute each other through unitPrice, which is held per
 * smallest unit. Price lookups and redisplay run as uiHandler messages 2 and 5 on the main looper,
 * and stock text arrives as message 1 from a background executor.
 */
package app.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import app.adapter.SaleRowAdapter2;
import app.order.ui.SaleEntryFragment;
import app.sales.PriceInfo;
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *  可编辑数量和金额的销售订单列表项
 */
public class SaleRowEditView extends OrderItemHelper implements DelayBindRecyclerView.LazyItem
{
    //品名
    public TextView productNameText;
    
    //订货单笔金额
    public EditText amountEdit;
    
    //单价
    public EditText priceEdit;
    
    //大单位
    public TextView bigUnitNameText;
    /**
     * Quantity in big units; validateQuantities requires it times productConvertRate to be a whole
     * number of smallest units, and updateEditableFields enables it only when rowNumber is 0 or 1.
     */
    public EditText bigQuantityEdit;
    /**
     * Handled by onQuantityClick, which adds one big unit after validation; in edit mode with
     * bigQuantityEdit disabled the click ends at a toast instead.
     */
    public Button bigIncrementButton;
    /**
     * Handled by onQuantityClick: subtracts one, clamps at zero, and does nothing when the
     * committed bigQuantity is already zero.
     */
    public Button bigDecrementButton;
    /**
     * Shown only when the big and small unit names differ; otherwise INVISIBLE, which keeps its
     * space in the layout.
     */
    public LinearLayout bigUnitLayout;
    
    //中单位
    public TextView middleUnitNameText;
    /**
     * Middle-unit quantity, enabled only when rowNumber is 0 or 2; a nonzero value needs a
     * positive middleConvertRate and must convert to a whole number of smallest units.
     */
    public EditText middleQuantityEdit;
    public Button middleIncrementButton;
    public Button middleDecrementButton;
    /**
     * Shown only when middleConvertRate is positive and the middle unit name is non-empty;
     * otherwise GONE.
     */
    public LinearLayout middleUnitLayout;
    
    //小单位
    public TextView smallUnitNameText;
    /**
     * Smallest-unit quantity, added to the total unchanged; enabled only when rowNumber is 0 or 3.
     */
    public EditText smallQuantityEdit;
    public Button smallIncrementButton;
    public Button smallDecrementButton;
    public LinearLayout smallUnitLayout;
    
    //商品图片
    public ImageView productImage;
    
    //生产日期
    public TextView produceDateText;
    /**
     * Holds the hrscrq date; bindEditRow disables it when UserSession.getDefaultDayIndex() is 2,
     * and onProduceDateSet fills it and writes it back to the row.
     */
    public EditText produceDateEdit;
    
    //销售类型
    public TextView saleTypeText;
    
    /**
     * Visible only when the bound source row's lsxs flag is true.
     */
    public TextView salesFlagText;
    
    //价格方案名
    public TextView priceLevelText;
    //价格等级
    public int priceLevel;
    
    /**
     * Hidden by bindEditRow unless UserSession.hasCompanyInfo or UserSession.isUploading is set.
     */
    public LinearLayout priceRowLayout;
    //库存信息
    public TextView messageText;
    //单位
    public TextView unitNameText;// 元/XXX
    //序号
    public TextView rowNumberText;
    //行序号
    public int rowIndex = -1;
    //中单位换算比率
    public BigDecimal middleConvertRate = BigDecimal.ZERO;
	/**
	 * 0 is the big unit; 1 is the middle unit when a middle unit with a positive rate exists, else
	 * the small unit; 2 is the small unit when a middle unit exists, matching the order
	 * showUnitPicker builds.
	 */
	public int unitMode;//单价单位在单位列表中的位置
    /**
     * Smallest units per big unit, read from ProductConvertRate; big quantities and big-unit
     * prices are multiplied or divided by it, e.g. 2 big units at a rate of 12 count as 24.
     */
    public BigDecimal productConvertRate = BigDecimal.ZERO;
    
    //系统零售价
    public BigDecimal systemPrice = BigDecimal.ZERO;
    
    //输入的数量
    public BigDecimal bigQuantity = BigDecimal.ZERO, middleQuantity = BigDecimal.ZERO, smallQuantity = BigDecimal.ZERO;
    //单价
    public BigDecimal unitPrice = BigDecimal.ZERO;
    
    //修改前的原始数量
    public BigDecimal oldQuantity = BigDecimal.ZERO;
    //销售类型
    public SaleType saleType = null;
    //商品信息
    public ProductInfo product = null;
    //生产日期
	public String produceDate = "2000-01-01";
    //大中小单位的名称
    public String bigUnitName = "", middleUnitName = "", smallUnitName = "", productModel = "";
    //绑定的数据行
    public Row sourceRow;
    //是否已加载
    public boolean rowDirty;
    /**
     * Set in the constructor and attached by build to all five edit fields.
     */
    public View.OnTouchListener touchListener;
    /**
     * Runs on the main looper so background work and deferred price loads touch views on the UI
     * thread. Messages: 1 sets the stock text from msg.obj, 2 shows the sale type and reloads the
     * price, 5 redisplays price and amount from unitPrice and writes them into row, 8 reapplies
     * the bound row through applyEditRow. Callers remove pending 2 or 5 before posting or before
     * restoring saved values, so a queued reload cannot overwrite them.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case 1:
                    messageText.setText((String) msg.obj);
                    break;
                case 2:
                    showSaleTypeName();
                    loadPrice();
                    break;
                case 5:
                    // Focus is cleared before the text is replaced, since onPriceChanged acts only
                    // while priceEdit has focus; the shown price is unitPrice converted to the
                    // unit in unitNameText.
                    priceEdit.clearFocus();
                    priceEdit.setText(calcAmountText(unitPrice, unitMode, productConvertRate, middleConvertRate));
                    //价格方案名称
                    setPriceLevel(priceLevel);
                    //计算总数
                    BigDecimal qty1 = bigQuantity.multiply(productConvertRate).add(smallQuantity);
                    // Worked total: 2 big at rate 12, 1 middle at rate 6 and 3 small give 24 + 3 +
                    // 6 = 33 smallest units; at a unitPrice of 1.5 the amount is 49.50.
                    qty1 = qty1.add(middleQuantity.multiply(middleConvertRate));

                    BigDecimal amt1 = unitPrice.multiply(qty1).setScale(2, BigDecimal.ROUND_HALF_UP);

                    amountEdit.setText(formatAmount(amt1));
                    // row may be null here, in which case only the views are refreshed.
                    if (row != null)
                    {
                        row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
                        row.values[row.table.getFieldIndex("amount")] = amt1.toPlainString();
                    }
                    setEditRowValue(row);
                    sendPtcpUpdate();
                    // Only a positive total is saved into the linked edit row; a zero-quantity row
                    // is displayed but not stored here.
                    if(qty1.compareTo(BigDecimal.ZERO) > 0)
                        saveEditRow();
                    break;
                case 8:
                    applyEditRow(SaleRowEditView.this);
                    break;
            }
        }
    };

    /**
     * Reloads the view from its current row. row is set to null for the duration, so
     * setPriceLevel, setXSLX and the change handlers, which test row, do not write back while
     * fields are refilled; it is restored at the end and price editability recomputed. Pending
     * message 5 is removed so an older price redisplay cannot overwrite the stored price, and
     * message 2 is removed after setXSLX so the sale type change does not run loadPrice; the
     * stored price, level and amount are used instead. Needs non-null row and saleType.
     */
    public static void applyEditRow(SaleRowEditView _this) {
        Row r = _this.row; _this.row = null;
		BigDecimal price;

		_this.loadQuantities(r);

		//读取销售类型
		int index = r.table.getFieldIndex("saleType");
		int tempSaleType = r.getInt(index);

		_this.uiHandler.removeMessages(5);
		if (tempSaleType != _this.saleType.id)
			_this.setXSLX(tempSaleType);
		_this.uiHandler.removeMessages(2);

		index = r.table.getFieldIndex("price");
		price = r.getDecimal(index, -1);
		int priceLevel = r.getInt(r.table.getFieldIndex("jgjb"));
		_this.priceEdit.setText(_this.calcAmountText(price, _this.unitMode, _this.productConvertRate, _this.middleConvertRate));

		// unitPrice is kept per smallest unit at scale 8, while the text just set is in the
		// displayed unit.
		_this.unitPrice = price.setScale(8, BigDecimal.ROUND_HALF_UP);
		_this.setPriceLevel(priceLevel);
		_this.setXTDJ(_this.unitPrice);

		_this.showSaleTypeName();
			
		//显示单行金额
		index = r.table.getFieldIndex("Amount");
		BigDecimal amount = r.getDecimal(index, -1);
		_this.amountEdit.setText(_this.formatAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP)));
		index = r.table.getFieldIndex("ProduceDate");
		String strScrq = r.getString(index);
		// 2000-01-01 counts as no date and is shown as an empty field; the field is rewritten only
		// when its text differs.
		if (strScrq.equals("2000-01-01"))
		{
			if (!ValueHelper.editEquals(_this.produceDateEdit, ""))
				_this.produceDateEdit.setText("");
		}
		else if (!ValueHelper.editEquals(_this.produceDateEdit, strScrq))
			_this.produceDateEdit.setText(strScrq);

        _this.row = r;
        _this.updatePriceEditable();
	}

    /**
     * Handles the six plus and minus buttons. Increments are validated against all three current
     * quantities before the field changes; decrements are not validated but never go below zero.
     * Each field loses focus before its text is replaced, so the change handlers, which commit
     * only focused fields, do not commit it, and commitEdit is called directly. A view matching
     * none of the buttons returns without effect.
     */
    public void onQuantityClick(View view)
    {
        //先校验订货数量，通过再进行表达式计算，计算出的结果大于0则ok
        BigDecimal curDSQty, curZSQty, curXSQty, newQty;

        curDSQty = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
        curZSQty = ValueHelper.parseTrimmedDecimal(middleQuantityEdit);
        curXSQty = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);

        // Outside edit mode the increment works even on a disabled field; in edit mode a disabled
        // field skips this branch and ends at the toast below.
        if(view.getId() == bigIncrementButton.getId())
        {
            if(bigQuantityEdit.isEnabled() || !editing)//非编辑模式，忽略可编辑标志
            {
                bigQuantityEdit.clearFocus();
                newQty = ValueHelper.parseEditDecimal(bigQuantityEdit).add(BigDecimal.ONE);
                if (validateQuantities(newQty, curZSQty, curXSQty))
                {
                    bigQuantityEdit.setText(formatQuantity(newQty, ""));
                    UiHelper.focusEditText(bigQuantityEdit, false);
                    commitEdit();
                }

                // newShopClick is notified whether or not validation passed.
                if(newShopClick != null)
                    newShopClick.onArrived(view);

                return;
            }
        }
        else if(view.getId() == bigDecrementButton.getId())
        {
            // The zero test uses the last committed bigQuantity, while the new value comes from
            // the field text; e.g. a field showing 3 becomes 2.
            newQty = bigQuantity;
            if(newQty.compareTo(BigDecimal.ZERO) == 0)
                return;

            bigQuantityEdit.clearFocus();
            newQty = ValueHelper.parseEditDecimal(bigQuantityEdit).subtract(BigDecimal.ONE);
            if(newQty.compareTo(BigDecimal.ZERO) < 0)
                newQty = BigDecimal.ZERO;

            bigQuantityEdit.setText(formatAmount(newQty));
            UiHelper.focusEditText(bigQuantityEdit, false);
            commitEdit();

            return;
        }
        else if(view.getId() == middleIncrementButton.getId())
        {
            if(middleQuantityEdit.isEnabled() || !editing)//非编辑模式，忽略可编辑标志
            {
                middleQuantityEdit.clearFocus();
                newQty = ValueHelper.parseEditDecimal(middleQuantityEdit).add(BigDecimal.ONE);
                if (validateQuantities(curDSQty, newQty, curXSQty))
                {
                    middleQuantityEdit.setText(formatAmount(newQty));
                    UiHelper.focusEditText(middleQuantityEdit, false);
                    commitEdit();
                }

                if(newShopClick != null)
                    newShopClick.onArrived(view);

                return;
            }
        }
        else if(view.getId() == middleDecrementButton.getId())
        {
            newQty = middleQuantity;
            if(newQty.compareTo(BigDecimal.ZERO) == 0)
                return;

            middleQuantityEdit.clearFocus();
            newQty = ValueHelper.parseEditDecimal(middleQuantityEdit).subtract(BigDecimal.ONE);
            if(newQty.compareTo(BigDecimal.ZERO) < 0)
                newQty = BigDecimal.ZERO;

            middleQuantityEdit.setText(formatAmount(newQty));
            UiHelper.focusEditText(middleQuantityEdit, false);
            commitEdit();

            return;
        }
        else if(view.getId() == smallIncrementButton.getId())
        {
            if(smallQuantityEdit.isEnabled() || !editing)//非编辑模式，忽略可编辑标志
            {
                smallQuantityEdit.clearFocus();
                newQty = ValueHelper.parseEditDecimal(smallQuantityEdit).add(BigDecimal.ONE);
                if (validateQuantities(curDSQty, curZSQty, newQty))
                {
                    smallQuantityEdit.setText(formatAmount(newQty));
                    UiHelper.focusEditText(smallQuantityEdit, false);
                    commitEdit();
                }

                if(newShopClick != null)
                    newShopClick.onArrived(view);

                return;
            }
        }
        else if(view.getId() == smallDecrementButton.getId())
        {
            newQty = smallQuantity;
            if(newQty.compareTo(BigDecimal.ZERO) == 0)
                return;

            smallQuantityEdit.clearFocus();
            newQty = ValueHelper.parseEditDecimal(smallQuantityEdit).subtract(BigDecimal.ONE);
            if(newQty.compareTo(BigDecimal.ZERO) < 0)
                newQty = BigDecimal.ZERO;

            smallQuantityEdit.setText(formatAmount(newQty));
            UiHelper.focusEditText(smallQuantityEdit, false);
            commitEdit();

            return;
        }
        else
        {
            return;
        }
        // Reached only when an increment button was pressed in edit mode while its quantity field
        // was disabled.
        UiHelper.showToastRes(inputPanel, R.string.msg_ddw);
    }

	/**
	 * Reads dsl, zsl and xsl into the committed quantities and the edit texts, then applies the
	 * current rowNumber to the enabled states. Both callers null row first, so these text changes
	 * are not committed.
	 */
	public final void loadQuantities(Row r) {
		int index = r.table.getFieldIndex("dsl");
		bigQuantity = r.getDecimal(index, -1);

		index = r.table.getFieldIndex("zsl");
		middleQuantity = r.getDecimal(index, -1);

		index = r.table.getFieldIndex("xsl");
		smallQuantity = r.getDecimal(index, -1);

		bigQuantityEdit.setText(formatAmount(bigQuantity));
		middleQuantityEdit.setText(formatAmount(middleQuantity));
		smallQuantityEdit.setText(formatAmount(smallQuantity));

		//设置光标，可编辑与否
        updateEditableFields();
	}

    //设置单价是否可编辑
    public final void updatePriceEditable() {
        // A sale type whose price factor is zero always disables price and amount. Otherwise mode
        // 1 follows UserSession.isDiscountAllowed(); any other mode reads the row's SFXSNXGJG
        // field, where 0 defers to UserSession.isPrintEnabled, 1 enables, and any other value
        // leaves both disabled. That path needs a non-null row.
        boolean printFlag = false;
        if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            setDJEnable(false);
        } else {
            if (mode == 1)
                printFlag = UserSession.isDiscountAllowed();
            else {
				int index = row.table.getFieldIndex("SFXSNXGJG");
				int value = row.getInt(index);
				if (value == 0)
					printFlag = UserSession.isPrintEnabled;
				else if (value == 1)
					printFlag = true;
            }
            setDJEnable(printFlag);
        }
    }

    /**
     * Computes the default price for the current sale type and posts message 5 to show and store
     * it. unitPrice starts as the system price times the sale type factor, e.g. 2.00 at factor 0.9
     * gives 1.80. For type ids outside 1202–1209 with a nonzero factor, a nonzero brand price
     * found for this product and customer, looked up only when both session price flags are set,
     * replaces the base and sets level 3. Types 1202–1209 or a zero factor get price zero and
     * level 6. Runs on the main thread through message 2.
     */
    public void loadPrice(){
        updatePriceEditable();
		int ccId = saleType.id;
        boolean flag=false;
        HashMap<String, Object> map = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
        if(ccId== 1202|| ccId== 1203|| ccId== 1204|| ccId== 1205
                || ccId== 1206|| ccId== 1207|| ccId== 1208|| ccId== 1209){
            flag=true;
        }

        //系统零售价
        systemPrice=(BigDecimal)map.get("price");
        priceLevel = (Integer)map.get("jgjb");
        unitPrice=systemPrice.multiply(saleType.price);

        if(!flag && (saleType==null || saleType.price.compareTo(BigDecimal.ZERO)!=0)){
            //设置系统零售价
            setXTDJ(systemPrice);
            BigDecimal xtdj= BigDecimal.ZERO;
            if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                Table temp = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                if (temp != null && temp.getRowCount() > 0) {
                    Row r1 = temp.getRow(0);
                    xtdj = r1.getDecimal(r1.table.getFieldIndex("dj"), -1);
                }
            }
            if(xtdj.compareTo(BigDecimal.ZERO)!=0)//存在签订品牌价格方案
            {
                unitPrice=xtdj.multiply(saleType.price);
                priceLevel=3;
            }
        }
        else {
            unitPrice = BigDecimal.ZERO;
            priceLevel = 6;
            setXTDJ(systemPrice);
        }
        uiHandler.sendEmptyMessage(5);
    }

    /**
     * 打开商品信息界面对话框
     *
     */
    public void openDetailFragment() {
        // Pushes a product image fragment whose image listener is a SaleEntryFragment prepared
        // with this row's product, customer, sale types, template row and list position. sourceRow
        // must carry the RowIndex extra set in bindItem, or unboxing the null Integer throws.
        ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
        fragment.product = getProduct();
        getXSLX();
        fragment.dataManager = getKhda();

        SaleEntryFragment detail = SaleEntryFragment.newInstance(inputPanel, getProductOperator());
        detail.productInfo = getProduct();
        detail.customer = getKhda();
        detail.unitList = getXSLX();
        detail.templateRow = sourceRow;
        detail.rowIndex = (Integer) sourceRow.getExtra("RowIndex");
        detail.userInfo = Warehouse.loadById(this.tempId);
        detail.saleType = mode;
        detail.rowAdapter = this.onAddNewRowListener;
        detail.quantityLocked = editing;
        //设置图片点击事件关联的销售单输入对象
        fragment.salesFragment = detail;
        fragment.imageListener = detail;
        this.inputPanel.pushFragment(fragment, false);
    }

    /**
     * 弹出价格方案选择对话框
     */
    public void showPriceDialog()
    {
        // Opens the price scheme dialog preset to the current priceLevel; the chosen row goes to
        // applyPriceScheme, which does the permission and sale-type checks.
        final BasePriceDialog dialog = BasePriceDialog.newInstance(getProduct(),getKhda());
        PriceInfo priceData = new PriceInfo();
        priceData.priceType = priceLevel;
        dialog.priceParams = priceData;
        dialog.listener = selItemRow -> applyPriceScheme(SaleRowEditView.this, selItemRow);
        dialog.show(this.inputPanel.getSupportFragmentManager(), "priceDialog");
    }

    /**
     *  选择销售类型
     */
    public void showSaleTypeDialog()
    {
        // With one sale type or none there is nothing to choose, so no dialog opens.
        if(getXSLX().getRowCount() <= 1)
            return;
        // Reference price for the dialog: the brand price when both session flags allow it and it
        // is nonzero, else the system price, then converted to the displayed unit; e.g. 1.50 per
        // smallest unit in unitMode 0 at rate 12 is passed as 18.00.
        BigDecimal xtdj = BigDecimal.ZERO;
        if(UserSession.isPriceEditable && UserSession.isPrintEnabled)
        {
            //检查是否签订品牌价格方案
            Table temp = SalesQueries.findBrandProducts(getProduct().productId,getKhda().id);
            if(temp != null && temp.getRowCount() > 0)
            {
                Row r = temp.getRow(0);
                int index = r.table.getFieldIndex("dj");
                BigDecimal dj = r.getDecimal(index, -1);
                if(dj.compareTo(BigDecimal.ZERO) != 0)//品牌价格存在
                {
                    xtdj = dj;
                }
            }
        }
        if(xtdj.compareTo(BigDecimal.ZERO)==0){//没有品牌价格时取价格信息中的价格
            Map<String, Object> map = SalesQueries.getPriceInfo(getKhda().id,getProduct().productId, getProduct().getPpid());
            xtdj = (BigDecimal) map.get("price");
        }
        Bundle arg = ValueHelper.singleStringBundle("title", "选择销售类型");
        if (unitMode == 0) {
            xtdj = xtdj.multiply(productConvertRate);
        }
        else if (unitMode == 1 && middleConvertRate.compareTo(BigDecimal.ZERO) > 0) {
            xtdj = xtdj.multiply(middleConvertRate);
        }
        arg.putString("unitName", unitNameText.getText().toString());
        arg.putString("price", xtdj.toPlainString());
        ListPickerDialog dialog = ListPickerDialog.newInstance(arg);
        dialog.itemData = getXSLX();
        // Choosing a type calls setXSLX, which writes the id to row and posts message 2 to reload
        // the price for it.
        dialog.showWithCallback(inputPanel.getSupportFragmentManager(), selected -> setXSLX(selected.getInt(selected.table.getFieldIndex("id"))));
    }

    /**
     * Builds the product from the source row's productId and writes the name line: the name,
     * tagged by deliveryType, then a space and the model in a smaller tinted span. Only
     * deliveryType 2201, 2202 and 2203 set a name and a text color; any other value shows only the
     * model and keeps the current color.
     */
    public final void bindProductInfo() {
        int index = 0;
        UUID guid = sourceRow.getUuid(sourceRow.table.getFieldIndex("productId"));
        setProduct(new ProductInfo(guid));
        sourceRow.getString(sourceRow.table.getFieldIndex("productName"));
        index = sourceRow.table.getFieldIndex("ProductModel");
        productModel = sourceRow.getString(index);
        // Shows the row's index within its table, not the list position.
        setRowNumber(sourceRow.table.indexOfRow(sourceRow));
        salesFlagText.setVisibility(sourceRow.getBoolean("lsxs") ? View.VISIBLE : View.GONE);
        String temp = "";
        if (getProduct().deliveryType == 2201)
        {
            temp = getProduct().productName;
        }
        if (getProduct().deliveryType == 2202)
        {
            temp = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(主)");
        }
        if (getProduct().deliveryType == 2203)
        {
            temp = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(子)");
        }
        String str1 = ValueHelper.newBuilderPair(temp, " ").append(productModel).toString();
		SpannableString spannableStr = new SpannableString(str1);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor));
		// The span starts where the name ends, so it covers the separating space and the model.
		spannableStr.setSpan(colorSpan, temp.length(), str1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		RelativeSizeSpan relativeSpan = new RelativeSizeSpan(0.8f);
        spannableStr.setSpan(relativeSpan, temp.length(), str1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameText.setText(spannableStr);
        if (getProduct().deliveryType == 2201)
        {
            productNameText.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            productNameText.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            productNameText.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }
    }

    /**
     * Needs a non-null saleType; setXSLX sets a placeholder when no sale types exist.
     */
    public void showSaleTypeName() {
        saleTypeText.setText(saleType.name);
        saleTypeText.setVisibility(View.VISIBLE);
    }

    /**
     * 显示单价的单位选择列表
     */
    public void showUnitPicker() {
        // Lists "元/" plus each unit name in big, middle, small order; when big and small names
        // match only the big entry is listed, and the middle entry needs a non-empty name. The
        // chosen position becomes unitMode, so this order must match the one bindEditRow uses.
        ArrayList<String> unitNameList = new ArrayList<>();
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.bigUnitName, unitNameList);
        if (!bigUnitName.equals(smallUnitName)) {
            if (!middleUnitName.isEmpty())
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.middleUnitName, unitNameList);
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.smallUnitName, unitNameList);
        }

        //列表项：单价加单位名称
        ArrayList<String> unitItems = new ArrayList<>();
        // Each entry shows unitPrice in that unit: index 0 times productConvertRate, index 1 of a
        // three-entry list times middleConvertRate, any other the smallest-unit price; e.g. 0.25
        // with rates 24 and 6 gives 6, 1.5 and 0.25 before formatting.
        for (int i = 0; i < unitNameList.size(); i++) {
            String priceText;
            if (i == 0) {
                priceText = formatAmountOr(unitPrice.multiply(productConvertRate), 2, "0");
            } else if (i != 1 || unitNameList.size() != 3) {
                priceText = formatQuantity(unitPrice, "0");
            } else {
                priceText = formatAmountOr(unitPrice.multiply(middleConvertRate), 2, "0");
            }
            unitItems.add(ValueHelper.newBuilder(priceText).append(unitNameList.get(i)).toString());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, unitItems);
        ListDialog dialog = new ListDialog(getContext());
        dialog.title = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.listener = (di, position) -> {
            // Choosing the label already shown changes nothing.
            if (!unitNameText.getText().toString().equals(unitNameList.get(position))) {
                String sldw = unitNameList.get(position);
                boolean priceFocus = false;
                // Focus moves to amountEdit while the price text is rewritten, because
                // onPriceChanged acts only while priceEdit has focus and unitMode is not yet
                // updated, so the new text would be converted with the old unit.
                if (priceEdit.hasFocus()) {
                    amountEdit.requestFocus();
                    priceFocus = true;
                }
                priceEdit.setText(calcAmountText(unitPrice, position, productConvertRate, middleConvertRate));
                if (priceFocus)
                    priceEdit.requestFocus();
                unitNameText.setText(sldw);
                unitMode = position;
            }
        };
        //使用的适配器
        dialog.adapter = adapter;
        dialog.show();
    }

	//保存行
    public final void saveEditRow() {
        // Gets or creates the edit row linked under the "editrow" extra and hands a record built
        // from it to the adapter. A new one comes from the sale table's newRow, gets the product
        // fields and any "id" extra, and is linked only through the extra, not added to the table
        // by this method. Needs a non-null row and a SaleRowAdapter2 listener.
        Row editRow = (Row) row.getExtra("editrow");
        if(editRow == null)
        {
            Table salesTable = getSaleTable();
            editRow = salesTable.newRow();
            row.extras.put("editrow", editRow);
            copyProductFields(row, editRow);

            if (row.getExtra("id")!= null) //保存对应的id
            {
                Object strValue = row.getExtra("id");
                editRow.extras.put("id", strValue);
            }
        }
        ((SaleRowAdapter2) getDataRowChangeListener()).deleteTempItem(createSaleRecord(editRow, getKhda(),  mode));
    }
	
	//提交订单明细行的输入
	public final boolean commitEdit() {
        // Parses the three fields, converts them to smallest units, rounds the amount half-up to 2
        // places, and writes quantities, amount, price and XSDWLX into row. The linked sale-table
        // row is then updated, removed when the quantity is not positive, or created. Needs a
        // non-null row and always returns true.
        int index;
        //设置数量
        BigDecimal countUnitOne = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
        BigDecimal countUnitTwo = ValueHelper.parseTrimmedDecimal(middleQuantityEdit);
        BigDecimal countUnitThree = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);
        BigDecimal totalCount = countUnitOne.multiply(productConvertRate);
        //把大单位的订单数量转换为最小单位的订单数量，加上原本最小单位的订单数量，再加上中单位的订单数量转最小单位，
        totalCount = ValueHelper.sumDecimalProduct(countUnitTwo, middleConvertRate, totalCount, countUnitThree);//Count_tot为最小单位的数量
        // E.g. 33 smallest units at 1.255 give 41.415, stored as 41.42.
        BigDecimal amount = this.unitPrice.multiply(totalCount).setScale(2, BigDecimal.ROUND_HALF_UP);
        bigQuantity = countUnitOne;//保留原来输入的值
        middleQuantity = countUnitTwo;//中单位
        smallQuantity = countUnitThree;//保存原来输入的值
        // Price is rewritten only when the stored price differs from unitPrice.
        if (ValueHelper.compareFieldTo(row.table, "price", row, -1, this.unitPrice) != 0)
            row.values[row.table.getFieldIndex("price")] = this.unitPrice.toPlainString();
        amountEdit.setText(formatAmount(amount));
        row.setDecimal("quantity", totalCount);
        row.setDouble("Amount", amount.doubleValue());
        row.setDecimal("DSL", bigQuantity);
        row.setDecimal("ZSL", middleQuantity);
        row.setDecimal("XSL", smallQuantity);
        // rowNumber here is the unit type from getXSDWLX, 0 to 3.
        row.setInt("XSDWLX", rowNumber);//保存销售单位类型
        Table table = getSaleTable();
        if (table != null) {
            if (row.getExtra("editrow") != null) {
                Row editRow = (Row) row.getExtra("editrow");
                copyProductFields(row, editRow);
                // quantity is read back as an int; zero or below resets rowid, removes the edit
                // row from the table and unlinks it.
                index = row.getInt(row.table.getFieldIndex("quantity"));
                //数量小于等于0，则删除该条记录
                if (index <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0";
                    table.rows.remove(editRow);
                    row.extras.put("editrow", null);

					//在数据集合中删除这条记录
                    ((SaleRowAdapter2) getDataRowChangeListener()).deleteTempRecord(createSaleRecord(editRow, getKhda(), mode));
                }
                else {
                    ((SaleRowAdapter2) getDataRowChangeListener()).deleteTempItem(createSaleRecord(editRow, getKhda(), mode));
                }
            }
            else {
                // In locked mode a new edit row takes its rowid from addAndStoreField, is linked
                // through the extra and copied, with no addRow call in this branch.
                if (locked) {
                    Row newRow = table.newRow();
                    index = ValueHelper.addAndStoreField(table, "rowid", 1, newRow, "rowid");
                    row.setInt("rowid", index);
                    row.extras.put("editrow", newRow);
                    copyProductFields(row, newRow);
                    if (row.getExtra("id") != null) //保存对应的id
                    {
                        Object strValue = row.getExtra("id");
                        newRow.extras.put("id", strValue);
                    }
                    ((SaleRowAdapter2) getDataRowChangeListener()).deleteTempItem(createSaleRecord(newRow, getKhda(), mode));
                }
                else {
                    table = getSaleTable();
                    if (table != null) {
                        int rowLimit = AppConfig.getRowLimit();
                        // When the table already holds AppConfig.getRowLimit() rows the entry is
                        // rejected: row is nulled so clearing the fields does not commit,
                        // initNewRow resets the stored values, the fields are emptied, unfocused
                        // and enabled, and bindEditRow reloads the row.
                        if (table.getRowCount() >= rowLimit) {
                            ValueHelper.concat("单据明细最大允许", rowLimit, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                            Row oldRow = row; row = null;

							this.initNewRow(oldRow);
							amountEdit.setText("");
							priceEdit.setText("");
							bigQuantityEdit.setText("");
							smallQuantityEdit.setText("");
							middleQuantityEdit.setText("");

							bigQuantityEdit.clearFocus();
							middleQuantityEdit.clearFocus();
							smallQuantityEdit.clearFocus();

							bigQuantityEdit.setEnabled(true);
							smallQuantityEdit.setEnabled(true);
							middleQuantityEdit.setEnabled(true);
							row = oldRow;
							bindEditRow(oldRow, this.rowIndex);
						}
                        else {
                            Row newRow = table.newRow();
							newRow.extras.put("type", mode);//订单类型
							//指定新的行号
							index = table.getMaxLength("rowid") + 1;
							newRow.setInt("rowid", index);
							row.setInt("rowid", index);
							row.extras.put("editrow", newRow);
							copyProductFields(row, newRow);
                            table.addRow(newRow);
                            // Each appended row gets a fresh GUID in its "id" extra before it is
                            // passed to saveTempItem.
                            UUID uuid = GuidHelper.generateGuidNow();
                            newRow.extras.put("id", uuid);
							((SaleRowAdapter2) getDataRowChangeListener()).saveTempItem(createSaleRecord(newRow, getKhda(), mode));
                        }
                    }
                }
            }
        }
        sendPtcpUpdate();
        applyQuantityStyle(rowNumberText, row);
        return true;
    }
	
	//指定产品价格
	public static void applyPriceScheme(SaleRowEditView _this, Row priceSchemeRow) {

		// Applies a row picked in the price dialog. It is refused with a message when
		// UserSession.isPrintEnabled is off, when the sale type id is 1202–1208, or 1209 outside
		// mode 1. A null or isReadOnly row is ignored. A bigPrice of "--" marks a scheme the
		// customer cannot use: levels 2 and 4 get a message and other levels do nothing.
		if (!UserSession.isPrintEnabled){
			UiHelper.showMessage(_this.inputPanel, "没有修改单价的权限，不能选择指定价格方案。");
			return ;
		}

		int ccId = _this.saleType.id;
        if(ccId== 1202|| ccId== 1203|| ccId== 1204|| ccId== 1205
                || ccId== 1206|| ccId== 1207 || ccId== 1208
                || (ccId == 1209 && _this.mode != 1))
        {
            UiHelper.showMessage(_this.inputPanel, "非正常销售时，不能给产品指定单价。");
            return;
        }

		if (priceSchemeRow == null || priceSchemeRow.getBoolean("isReadOnly"))
			return;

		int index;
		BigDecimal price, amount;
		if (ValueHelper.fieldEquals(priceSchemeRow.table, "bigPrice", priceSchemeRow, "--")) {
			index = priceSchemeRow.table.getFieldIndex("jgjb");
            int value = priceSchemeRow.getInt(index);
            if (value == 2)
			{
				UiHelper.showMessage(_this.inputPanel, "客户不能使用此价格方案。");
			}
			else if (value == 4)
			{
				UiHelper.showMessage(_this.inputPanel, "客户不能使用此特价方案。");
			}
		}
		else {
			// The scheme price is per smallest unit; level 3 prices are used as is, other levels
			// are multiplied by the sale type factor. E.g. 2.00 at rate 12, factor 0.9, level 1,
			// unitMode 0 shows 21.60 and stores unitPrice 1.80000000.
			index = priceSchemeRow.table.getFieldIndex("price");
			price = priceSchemeRow.getDecimal(index, -1);
			int jgjb = priceSchemeRow.getInt(priceSchemeRow.table.getFieldIndex("jgjb"));
			BigDecimal priceText;
			if (_this.unitMode == 0) {
				BigDecimal p1 = price.multiply(_this.productConvertRate);
				if (jgjb != 3)
					p1 = p1.multiply(_this.saleType.price);
				priceText = p1.setScale(2, BigDecimal.ROUND_HALF_UP);
			}
			else if (!_this.middleUnitName.equals("") && _this.middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && _this.unitMode == 1) {
				BigDecimal p1 = price.multiply(_this.middleConvertRate);
				if (jgjb != 3)
					priceText = p1.multiply(_this.saleType.price);
				else
					priceText = p1.setScale(2, BigDecimal.ROUND_HALF_UP);
			}
			else {
				if (jgjb == 3)
					priceText = price.setScale(2, BigDecimal.ROUND_HALF_UP);
				else {
					priceText = price.multiply(_this.saleType.price).setScale(2, BigDecimal.ROUND_HALF_UP);
				}
			}
			ValueHelper.setDecimalText(priceText, _this.priceEdit);
			_this.unitPrice = (jgjb != 3 ? price.multiply(_this.saleType.price) : price).setScale(8, BigDecimal.ROUND_HALF_UP);
            double qty1 = _this.bigQuantity.doubleValue() + _this.smallQuantity.doubleValue();
            qty1 += _this.middleQuantity.doubleValue();

			// Amount and row are updated only when some quantity is entered; the level is set
			// either way, which writes jgjb into a non-null row.
			if (qty1 > 0) {
                BigDecimal qty = _this.bigQuantity.multiply(_this.productConvertRate).add(_this.smallQuantity);
                qty = qty.add(_this.middleQuantity.multiply(_this.middleConvertRate));

                amount = _this.unitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
                _this.amountEdit.setText(_this.formatAmount(amount));
                _this.row.setDecimal("Price", _this.unitPrice);
                _this.row.setDecimal("Amount", amount);
                _this.setEditRowValue(_this.row);
                _this.sendPtcpUpdate();
            }
            _this.setPriceLevel(jgjb);
        }
	}

	/**
	 * Loads editRow into the view. row is nulled first so setters and change handlers do not write
	 * while fields fill, and set to editRow after loadQuantities. An unlocked row with no linked
	 * edit row gets the default sale type and a fresh price through message 2; otherwise the saved
	 * type, system price and level are restored and message 5 redisplays the saved unitPrice. Ends
	 * by starting a stock lookup and loading the image.
	 */
	public final void bindEditRow(Row editRow, int rowIndex) {
        int index;
        row = null;
        produceDate = editRow.getString(editRow.table.getFieldIndex("ProduceDate"));
        bigUnitName = editRow.getString(editRow.table.getFieldIndex("ProductBigUnitName"));
        middleUnitName = editRow.getString(editRow.table.getFieldIndex("ZJLDW"));
        smallUnitName = editRow.getString(editRow.table.getFieldIndex("ProductSmallUnitName"));

		index = editRow.table.getFieldIndex("zjhsbl");
		middleConvertRate = editRow.getDecimal(index, -1);
		index = editRow.table.getFieldIndex("ProductConvertRate");
		productConvertRate = editRow.getDecimal(index, -1);

        index = editRow.table.getFieldIndex("mrxsdw");
        viewType = editRow.getInt(index);
        index = editRow.table.getFieldIndex("xsdwlx");
        rowNumber = editRow.getInt(index);
        index = editRow.table.getFieldIndex("Price");
        unitPrice = editRow.getDecimal(index, -1);

        index = editRow.table.getFieldIndex("oldQuantity");
        oldQuantity = editRow.getDecimal(index, -1);

        // The price row is hidden unless UserSession.hasCompanyInfo or UserSession.isUploading is
        // set.
        if (!UserSession.hasCompanyInfo && !UserSession.isUploading)
            priceRowLayout.setVisibility(View.GONE);

        if (UserSession.getDefaultDayIndex() == 2) {
            produceDateEdit.setEnabled(false);
        } else {
            produceDateEdit.setEnabled(true);
        }

        if (produceDate.equals("2000-01-01"))
            produceDateText.setText("");
        else {
			if (!produceDateText.getText().toString().equals(produceDate))
                produceDateText.setText(produceDate);
        }

		index = editRow.table.getFieldIndex("hrscrq");
        String strScrq = editRow.getString(index);
        // An hrscrq of 2000-01-01 counts as unset and is replaced by the session's sale date,
        // which is also written into the row's values.
        if (strScrq.equals("2000-01-01")) {
            strScrq = UserSession.getSaleDateText();
            produceDateEdit.setText(strScrq);
			editRow.values[index] = strScrq;
		}
        else if (!ValueHelper.editEquals(produceDateEdit, strScrq)) {
            produceDateEdit.setText(strScrq);
        }

        //保存单位名称
        String temp1 = bigUnitName;
        String temp2 = middleUnitName;
        String temp3 = smallUnitName;

        bigUnitNameText.setText(temp1);
        middleUnitNameText.setText(temp2);
        smallUnitNameText.setText(temp3);

        //当大单位和小单位不等时才显示大单位
        if (!temp1.equals(temp3))
            bigUnitLayout.setVisibility(View.VISIBLE);
        else
            bigUnitLayout.setVisibility(View.INVISIBLE);

        if(middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && !temp2.equals(""))
            middleUnitLayout.setVisibility(View.VISIBLE);
        else
            middleUnitLayout.setVisibility(View.GONE);

        //根据默认销售单位确定单价单位
        if ((viewType == 1 && AppConfig.isBigPriceSales())
				|| viewType == 2) {
            ValueHelper.setViewConcat("元/", temp1, unitNameText);
            unitMode = 0;
        }
        else if (viewType == 3 && middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(temp2)) {
            ValueHelper.setViewConcat("元/", temp2, unitNameText);
            unitMode = 1;
        } else {
            ValueHelper.setViewConcat("元/", temp3, unitNameText);
            if (middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && !temp2.equals(""))
                unitMode = 2;
            else
                unitMode = 1;
        }
        loadQuantities(editRow);

		//设置行关联
		row = editRow;
		this.rowIndex = rowIndex;

        applyQuantityStyle(rowNumberText, editRow);
		// The value of AppConfig.getDefaultPageSize() is passed as the sale type id; setXSLX then
		// posts message 2 to load the price.
		if (!locked && editRow.getExtra("editrow") == null) {
			setXSLX(AppConfig.getDefaultPageSize());
        } else {
            //读取销售类型和价格
            index = editRow.table.getFieldIndex("saleType");
            setXSLX(editRow.getInt(index));
            // Cancels the reload setXSLX just posted, so the saved price read into unitPrice is
            // kept and shown by message 5.
            uiHandler.removeMessages(2);
			showSaleTypeName();

			index = editRow.table.getFieldIndex("xtdj");
			systemPrice = editRow.getDecimal(index, -1);
            int priceLevel = editRow.getInt(editRow.table.getFieldIndex("jgjb"));

            this.priceLevel = priceLevel;
            updatePriceEditable();

            uiHandler.sendEmptyMessage(5);
		}

		//显示库存信息
        UUID id = this.getProduct().getDisplayId();
        // The lookup arguments are read on the main thread before the task starts; its result
        // reaches the view only through message 1.
        Date scrq = DateUtils.parseDate(produceDate);
        BigDecimal zhxs = editRow.getDecimal(editRow.table.getFieldIndex("ProductConvertRate"), -1); //转换率

        String bigName = editRow.getString(editRow.table.getFieldIndex("ProductBigUnitName"));
        String middleName = editRow.getString(editRow.table.getFieldIndex("zjldw"));
        String smallName = editRow.getString(editRow.table.getFieldIndex("ProductSmallUnitName"));

        int middleRate = editRow.getInt(editRow.table.getFieldIndex("zjhsbl"));

        CurrentApplication.singleThreadExecutor.execute(() -> {
                String strStock = SalesRepository.formatStockText(tempId, id, scrq, zhxs, bigName, middleName, smallName, middleRate);
                uiHandler.sendMessage(uiHandler.obtainMessage(1, strStock));
        });

        loadProductImage(editRow, productImage);
    }

    /**
     * 校验输入的大、中、小单位数量
     */
    public boolean validateQuantities(BigDecimal bigQty, BigDecimal middleQty, BigDecimal smallQty) {
        // Checks in order: each quantity at most 2147483647; stock, when the product's sortOrder
        // is 0, with the total in smallest units and oldQuantity, both as int; a zero unitPrice
        // under a nonzero sale type factor; a big quantity converting to whole smallest units; a
        // positive middle quantity needing a positive middleConvertRate and converting whole.
        // Failures show a toast and return false. E.g. 0.5 big at rate 12 gives 6 and passes; at
        // rate 5 it gives 2.5 and fails. Small quantities are not checked for fractions.
        String message;
        if (bigQty.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && middleQty.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && smallQty.compareTo(BigDecimal.valueOf(2147483647L)) <= 0) {
            if (getProduct().sortOrder == 0) {
                UUID storeId = this.tempId;
                UUID productId = getProduct().getDisplayId();
                Date scrq = DateUtils.parseDate(produceDate);
                BigDecimal bigInSmall = bigQty.multiply(productConvertRate);
                //检查库存
                if (!checkDateDefault(storeId, productId, scrq, ValueHelper.addScaledSum(middleQty, middleConvertRate, bigInSmall, smallQty).intValue(), oldQuantity.intValue())
                        && getProduct().sortOrder == 0) {
                    message = "库存不足！";
                    UiHelper.showToast(message);
                    return false;
                }
            }
            if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                message = "该产品的单价为0，不允许正常销售!";
            } else if (bigQty.compareTo(BigDecimal.ZERO) <= 0 || !(NumberUtils.fractionalPart(bigQty.multiply(productConvertRate)) > 0.0)) {
                if (middleQty.compareTo(BigDecimal.ZERO) <= 0) {
                    return true;
                }
                if (middleConvertRate.compareTo(BigDecimal.ZERO) == 0) {
                    message = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
                } else {
                    if (!(NumberUtils.fractionalPart(middleQty.multiply(middleConvertRate)) > 0.0)) {
                        return true;
                    }
                    message = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                }
            } else {
                message = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            }
        } else {
            message = "输入的数量过大，请重新输入！";
        }
        UiHelper.showToast(message);
        return false;
    }

	/**
     * 设置新行的默认值
     */
    public final void initNewRow(Row newRow) {
		// Resets a row to an empty entry: sale type 1201, blank quantities, amount and unit type,
		// RowId "0", an empty GUID in oldid, and jgjb and price from the current price info, with
		// xtdj set to the same price.
		Map<String, Object> map = getJgMap();
		int jgjb = (Integer) map.get("jgjb");
		BigDecimal price = (BigDecimal) map.get("price");
		newRow.setInt("saleType", 1201);
		newRow.values[newRow.table.getFieldIndex("DSL")] = "";
		newRow.values[newRow.table.getFieldIndex("ZSL")] = "";
		newRow.values[newRow.table.getFieldIndex("XSL")] = "";
		newRow.values[newRow.table.getFieldIndex("RowId")] = "0";
		newRow.values[newRow.table.getFieldIndex("quantity")] = "";
		newRow.values[newRow.table.getFieldIndex("Amount")] = "";
		newRow.values[newRow.table.getFieldIndex("XSDWLX")] = "";
		//使用空ID
		String oldGuidString = GuidHelper.emptyGuid().toString();
		newRow.values[newRow.table.getFieldIndex("oldid")] = oldGuidString;

		newRow.setInt("jgjb", jgjb);
		newRow.setDecimal("price", price);
        //系统单价
        newRow.setDecimal("xtdj", price);
    }

    /**
     * Creates an OrderAddRowView with the list_item_upload_data style attribute, calls
     * onFinishInflate on it directly before its fields are read, then registers the five edit
     * fields with the hosting activity and gives each the shared touch listener. context must be a
     * MainActivity or the cast throws ClassCastException.
     */
    public static SaleRowEditView build(Context context) {
        OrderAddRowView view = new OrderAddRowView(context, null, R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.registerInputField(view.bigQuantityEdit);
        activity.registerInputField(view.smallQuantityEdit);
        activity.registerInputField(view.middleQuantityEdit);
        activity.registerInputField(view.priceEdit);
        activity.registerInputField(view.amountEdit);
        view.inputPanel = activity;
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.bigQuantityEdit.setOnTouchListener(view.touchListener);
        view.middleQuantityEdit.setOnTouchListener(view.touchListener);
        view.smallQuantityEdit.setOnTouchListener(view.touchListener);
        return view;
    }

    //选择生产日期
    public void onProduceDateSet(Calendar calendar, DatePicker picker, int year, int month, int day) {
        // DatePicker and Calendar both count months from zero, so month passes straight through.
        // The formatted date goes to hrscrq and on through putEditRowValues; row must be non-null.
        calendar.set(year, month, day);
        produceDateEdit.setText(DateUtils.formatDate(calendar.getTime()));
        row.values[row.table.getFieldIndex("hrscrq")] = produceDateEdit.getText().toString();
        putEditRowValues(row, new String[]{"hrscrq"});
    }

    public SaleRowEditView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        new ArrayList<>();

		//通过touch事件处理输入焦点
		this.touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger-up event is handled; other actions return false so normal touch
				// handling goes on. On up the panel leaves and re-enters search mode and the
				// touched field takes focus, and returning true consumes the event, so the view's
				// own onTouchEvent does not run.
				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;

				//先清除输入状态
				inputPanel.exitSearchMode();

				//重新设置当前输入
				inputPanel.enterSearchMode();

				v.requestFocus();
				return true;
			}
		};
    }

	private Map<String, Object> getJgMap() {
		// initNewRow unboxes the "jgjb" and "price" entries of this map, so both must be present.
		return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
	}

    @Override
	public void bindItem(int position, Row row, boolean deferred)
	{
        // Entry point for list binding. The position is stored in the RowIndex extra for
        // openDetailFragment and the product line is shown at once; the full bindEditRow runs now
        // unless deferred, in which case load() runs it later and rowDirty stays false until then.
        this.rowIndex = position;
        this.sourceRow = row;
        this.sourceRow.extras.put("RowIndex", position);
        bindProductInfo();
		if (deferred == false) {
			bindEditRow(sourceRow, this.rowIndex);
			rowDirty = true;
		} else rowDirty = false;
	}

    private void setPriceLevel(int priceLevel) {
		// Levels below 1 are raised to 1. The label comes from AppConfig.getPrinterName(level) and
		// is set only when it differs. jgjb is written to row and its edit row only when row is
		// non-null and the value changes, so reloads with row nulled leave the data alone. Manual
		// price or amount input sets level 7.
		if (priceLevel < 1)
            priceLevel = 1;

        this.priceLevel = priceLevel;
        String name = AppConfig.getPrinterName(priceLevel);

        if (!name.equals(priceLevelText.getText().toString())) {
            priceLevelText.setText(name);
        }
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != priceLevel) {
            row.setInt("jgjb", priceLevel);
            setEditRowValue(row);
        }
	}

    private void setXSLX(int xslx) {
		//销售类型
        if (getXSLX().getRowCount() < 1) {
			//赋默认值
			saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
			if (!UiHelper.isAlertShowing()) {
				UiHelper.showMessage(inputPanel, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
			}
			return;
        }

        ArrayList<Row> rows = (ArrayList<Row>) getXSLX().findRows("id", xslx);
		//如果没有对应的销售类型，则取第一个类型
		BigDecimal price; String name;
		if (rows.size() > 0) {
			int index = rows.get(0).table.getFieldIndex("jgb");
            price = rows.get(0).getDecimal(index, -1);
			index = rows.get(0).table.getFieldIndex("mc");
            name = rows.get(0).getString(index);
            saleType = new SaleType(xslx, name, price);
		}
		else {
            Table table = getXSLX();
            Row temp = table.getRow(0);
            int index = temp.table.getFieldIndex("id");
            xslx = temp.getInt(index);
            index = temp.table.getFieldIndex("jgb");
            price = temp.getDecimal(index, -1);
            index = temp.table.getFieldIndex("mc");
            name = temp.getString(index);
            saleType = new SaleType(xslx, name, price);
		}
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != xslx)
            row.setInt("saleType", xslx);
		//先移除未处理的消息，避免重复加载价格
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    private ProductInfo getProduct() {
        return product;
    }

    private void setProduct(ProductInfo product)
    {
        this.product = product;
    }

	@Override
	public void load() {
		// Deferred half of bindItem: performs the full bind and marks the item loaded.
		bindEditRow(sourceRow, this.rowIndex);
		rowDirty = true;
	}

	@Override
	public boolean isLoaded() {
		return rowDirty;
	}

    private int getXSDWLX()
    {
        // Only in edit mode: the first unit with a positive quantity, big 1, middle 2, small 3,
        // else 0. With updateEditableFields this leaves only that field enabled; e.g. typing 2 in
        // big disables middle and small until big is cleared. Outside edit mode it is 0, so all
        // three stay enabled.
        int unitType = 0;
        if (editing)//编辑才处理
        {
            if (ValueHelper.parseEditDouble(bigQuantityEdit) > 0)
                unitType = 1;
            else if (ValueHelper.parseEditDouble(middleQuantityEdit) > 0)
                unitType = 2;
            else if (ValueHelper.parseEditIntValue(smallQuantityEdit) > 0)
                unitType = 3;
        }
        return unitType;
    }

    /**
     * 设置单价和金额输入框的可用状态
     * @param flag 是否可编辑
     */
    private void setDJEnable(boolean flag)
    {
        // Price and amount are enabled or disabled together, since each is derived from the other.
        priceEdit.setEnabled(flag);
        amountEdit.setEnabled(flag);
    }

	public void onBigQuantityChanged() {
        // Does nothing while row is null. A focused, invalid entry is rolled back to the last
        // committed bigQuantity, with focus cleared first so the rollback is not validated again.
        // The unit type and enabled fields are then recomputed, and only a focused field commits,
        // so text set from code never reaches commitEdit.
        if (row == null)
            return;

        if (bigQuantityEdit.hasFocus())
        {
            if (!checkQuantities())//输入有误则恢复原值
            {
                bigQuantityEdit.clearFocus();
                bigQuantityEdit.setText(formatAmount(bigQuantity));
				return;
            }
        }
        rowNumber = getXSDWLX();
        //设置光标，可编辑与否
        updateEditableFields();

        //只有在输入焦点时才执行自动提交！！！
        if (bigQuantityEdit.hasFocus())
        {
            commitEdit();
        }
    }

	//保存修改的单价和金额
	public void onPriceChanged() {
        // Only typed input counts: nothing happens unless row is set and priceEdit has focus. The
        // typed price is in the displayed unit and is converted back to a smallest-unit price,
        // e.g. 30 per big unit at rate 12 gives 2.50000000; in small-unit mode it is used
        // unchanged. The level becomes 7, and the amount is recomputed and the edit row saved only
        // when some quantity is entered.
        if (row == null || !priceEdit.hasFocus())
			return;

        BigDecimal price = ValueHelper.parseEditDecimal(priceEdit);
		//根据当前价格单位换算实际的单价数值
		if (unitMode == 0) {
            price = price.divide(productConvertRate, 8, RoundingMode.HALF_UP);
        }
		else if (!middleUnitName.equals("") && middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && (unitMode == 1)) {
            price = price.divide(middleConvertRate, 8, RoundingMode.HALF_UP);
        }

        unitPrice = price;
        row.setDecimal("Price", unitPrice);
        setPriceLevel(7);

        double qty1 = bigQuantity.doubleValue() + smallQuantity.doubleValue();
        qty1 += middleQuantity.doubleValue();
        if(qty1 > 0)
        {
            BigDecimal amount = bigQuantity.multiply(productConvertRate).add(smallQuantity);
            amount = amount.add(middleQuantity.multiply(middleConvertRate));
            amount = unitPrice.multiply(amount);

            amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatAmount(amount));
            row.setDecimal("Amount", amount);
            setEditRowValue(row);
            sendPtcpUpdate();

            saveEditRow();
        }
	}

	//改变中件数
    public void onMiddleQuantityChanged() {
        // Same flow as onBigQuantityChanged for the middle field, rolling back to middleQuantity.
        if (row == null)
			return;

        if (middleQuantityEdit.hasFocus())
        {
            if (!checkQuantities())//输入有误则恢复原值
            {
                middleQuantityEdit.clearFocus();
                middleQuantityEdit.setText(formatAmount(middleQuantity));
				return;
            }
        }

        rowNumber = getXSDWLX();
        //设置光标，可编辑与否
        updateEditableFields();

        //只有在输入焦点时才执行自动提交！！！
        if (middleQuantityEdit.hasFocus())
        {
            commitEdit();
        }
    }

	//改变单行金额
    public void onAmountChanged() {
        // Derives unitPrice from a typed amount divided by the quantity in smallest units, at
        // scale 8; e.g. 100 over 2 big at rate 12 plus 16 small, 40 units, gives 2.5, then shown
        // in the displayed unit. Needs focus on amountEdit and some entered quantity; sets level 7
        // and saves the edit row.
        if (row == null || !amountEdit.hasFocus())
			return;

		double qty1 = bigQuantity.doubleValue() + smallQuantity.doubleValue();
        qty1 += middleQuantity.doubleValue();
		if (qty1 > 0) {
            BigDecimal amount = ValueHelper.parseEditScaled(amountEdit, 2, 4);
            BigDecimal qty = bigQuantity.multiply(productConvertRate).add(middleQuantity.multiply(middleConvertRate));
            qty = qty.add(smallQuantity);
            BigDecimal price = unitPrice = amount.divide(qty, 8, BigDecimal.ROUND_HALF_UP);
            priceEdit.setText(calcAmountText(price, unitMode, productConvertRate, middleConvertRate));

            row.setDecimal("Amount", amount);
            row.setDecimal("price", unitPrice);
            setPriceLevel(7);

            setEditRowValue(row);
            sendPtcpUpdate();

            saveEditRow();
        }
	}

	//改变小件数
    public void onSmallQuantityChanged() {
        // Same flow as onBigQuantityChanged for the small field, rolling back to smallQuantity.
        if (row == null)
			return;

        if (smallQuantityEdit.hasFocus())
        {
            if (!checkQuantities())//输入有误则恢复原值
            {
                smallQuantityEdit.clearFocus();
                smallQuantityEdit.setText(formatAmount(smallQuantity));
				return;
			} 
        }

        rowNumber = getXSDWLX();
        //设置光标，可编辑与否
        updateEditableFields();
        //只有在输入焦点时才执行自动提交！！！
        if (smallQuantityEdit.hasFocus())
        {
            commitEdit();
        }
	}

    public boolean checkQuantities() {
        // Validates the current field texts, not the committed quantities.
        return validateQuantities(ValueHelper.parseEditDecimal(bigQuantityEdit), ValueHelper.parseEditDecimal(middleQuantityEdit), ConvertUtils.toBigDecimalOrZero(smallQuantityEdit.getText().toString()));
    }

    /**
     * 设置光标，可编辑与否
     */
    public final void updateEditableFields()
    {
        // rowNumber 0 enables all three fields; 1, 2 or 3 enables only the big, middle or small
        // field.
        bigQuantityEdit.setEnabled(rowNumber == 1 || rowNumber == 0);
        middleQuantityEdit.setEnabled(rowNumber == 2 || rowNumber == 0);
        smallQuantityEdit.setEnabled(rowNumber == 3 || rowNumber == 0);
    }

    @Override
    public void setRowNumber(int rowNumber)
    {
        // Shows the index passed in on rowNumberText through setTextSum with 1; it does not assign
        // the rowNumber field that controls which quantity fields are enabled.
        if(rowNumberText != null)
            ValueHelper.setTextSum(rowNumber, 1, rowNumberText);
    }
}
