/*
 * Edits one sale line for one product: a quantity in up to three units (big, mid, small), a price
 * and an amount, all written into a Row. Typing in a box reaches onDelayedTextChanged after a
 * delay, which checks the entry with checkQuantity, stores the accepted value, recomputes the
 * amount and the summary views, and calls refreshRecord. refreshRecord creates a row copied from
 * templateRecord, refills the current one, or drops it when every quantity is zero; fillRecord
 * writes the fields and passes the row to saveCallback. unitPrice is the price per small unit, and
 * the big and mid prices are derived from it through product.conversionRate and
 * product.midUnitRatio. product, customerInfo, saleType, priceItem, templateRecord and
 * saveCallback are dereferenced without null checks, so they must be set before any edit.
 */
package app.sale.fragment2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.SaleItemRowView;
import app.ui.list.SaleItemView2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

/**
 * 销售明细页，负责单条销售记录的编辑
 */
public class SaleEntryFragment3 extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    public TextView customerNameText;//销售类型名称
	public EditTextDelayOnChanged bigUnitEdit;//大单位
	public EditTextDelayOnChanged midUnitEdit;//中单位
	public EditTextDelayOnChanged smallUnitEdit;//小单位
    public EditTextDelayOnChanged amountEdit;//金额输入组件
    public Button bigUnitAddButton;
    public Button midUnitAddButton;
    public Button smallUnitAddButton;

    public TextView smallUnitLabel;
	public EditTextDelayOnChanged bigPriceEdit;//大单位价格
	public EditTextDelayOnChanged midPriceEdit;//中单位价格
	public EditTextDelayOnChanged smallPriceEdit;//小单位价格
	
	public TextView bigPriceLabel;//大单位价格
	public TextView midPriceLabel;//中单位价格
	public TextView smallPriceLabel;//小单位价格
    public TextView priceText;

    public Button smallUnitSubButton;//小单位减
    public Button midUnitSubButton;
    public Button bigUnitSubButton;
    public TextView bigUnitLabel;//大单位名称文本框
    public TextView midUnitLabel;//中单位名称文本框

	public EditText produceDateEdit;
	public EditText remarkEdit;

    public EditText refundText;
    public StatisticsQuantityView bigStatView;//合并的统计视图
    public StatisticsQuantityView summaryStatView;//合并的统计视图
    public LinearLayout detailLayout;
    public ImageView toggleArrow;//箭头图标
    public ConstraintLayout summaryLayout;//展开后
    public ConstraintLayout expandedLayout;//收缩后
    public TextView totalText;

    public Animation showAnimation;
    public Animation hideAnimation;

    public LinearLayout bigUnitLayout;//大单位所在的layout
    public LinearLayout midUnitLayout;//中单位所在的layout
    public LinearLayout priceLayout;//价格layout

    /**
     * Base price per small unit; setUnitPrice derives bigPrice and midPrice from it, and
     * updateAmount and fillRecord multiply it by the quantity in small units.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;//表示本行单价
    /**
     * Last big-unit price written by setUnitPrice; an edit of the big price box that equals it
     * returns without changes.
     */
    public BigDecimal bigPrice = BigDecimal.ZERO;//大单位价格
    public BigDecimal midPrice = BigDecimal.ZERO;
    /**
     * Last accepted big quantity, restored into the box when an entry is refused; the mid and
     * small buttons also pass it to calcSmallUnitCount.
     */
    public BigDecimal bigQuantity = BigDecimal.ZERO;//大单位数量
    public BigDecimal midQuantity = BigDecimal.ZERO;
    public BigDecimal smallQuantity = BigDecimal.ZERO;
    /**
     * Reset by countSmallUnits after each accepted quantity edit; checkQuantity compares new
     * totals against it.
     */
    public int totalSmallUnits = 0;//合计小单位数量
    /**
     * Receives a line's record through applyBoth when refreshRecord drops a line whose quantities
     * were all set back to zero.
     */
    public EntryHandler saleListener = null;
    public Handler messageHandler = new SaleHandler(this);
    /**
     * Runs on the main looper and holds the fragment only weakly, so a queued message does not
     * keep a closed fragment alive. A message with what 0 carries the "jgjb" int and the "price"
     * double from the price dialog.
     */
    public static class SaleHandler extends Handler{
        public WeakReference<SaleEntryFragment3> owner = null;
        public SaleHandler(SaleEntryFragment3 fragment) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg){
            if(owner==null) return;
            SaleEntryFragment3 fragment = owner.get();
            if(fragment==null) return;
            super.handleMessage(msg);
            if (msg.what == 0){
                Bundle bundle = msg.getData();
                fragment.priceItem.priceType = bundle.getInt("jgjb");
                // Building from the string form keeps the short decimal text of the double, so 0.1
                // stays 0.1 instead of the long binary expansion that new BigDecimal(double) would
                // give.
                fragment.priceItem.priceValue = new BigDecimal("" + bundle.getDouble("price"));
                fragment.applyPriceItem(fragment.priceItem);
                fragment.priceText.setText(fragment.priceItem.getPriceTypeName());
                fragment.refreshRecord();
            }
        }
    }

    /**
     * Rows offered by showSaleTypeDialog; loadRecord reads the chosen row's "id" field as the sale
     * type id.
     */
    public Table priceSchemeList = null; //销售类型列表
    /**
     * A new record gets rowIndex + 1 as its "RowIndex" extra, and refreshRecord compares that
     * extra with rowIndex when a line is zeroed.
     */
    public int rowIndex=0;//单据行号
    public ProductInfo product = null;
    public Customer customerInfo =null; // 客户信息
    /**
     * Row being edited; it stays null until a nonzero quantity is entered and becomes null again
     * when refreshRecord drops the line.
     */
    public Row currentRecord = null;
    public Row pendingRecord = null;
    /**
     * Source copied for each new record; its position in its own table is the index passed to
     * onAddNewRow.
     */
    public Row templateRecord = null;//新建时的原始记录
    public boolean readOnly = false;//是否只读
    /**
     * updateEditableFields enables the quantity boxes from this value, and findActiveUnit resets
     * it after each accepted quantity edit.
     */
    public int lineType=0; //行类型，0-自动判断，1-大单位，2-中单位，3-小单位
    public SaleType saleType = null;//销售类型
    /**
     * Current price choice: the price handlers set priceType to 7 and priceValue to the typed
     * price converted to small units; buildPriceItem replaces it when the sale type changes.
     */
    public PriceInfo priceItem = null;
    /**
     * Copied into a new record's "type" extra and written under "ConsignmentType" by fillRecord.
     */
    public int consignmentType = 0;
    public WeakReference<SaleItemRowView> parentRef = null;
    /**
     * Amount last written by updateAmount or accepted from the amount box; a refused zero amount
     * puts this value back.
     */
    public BigDecimal lastAmount=BigDecimal.ZERO;

    /**
     * Builds a SaleDetailFragment and returns it as this type, setting only the activity and the
     * entry listener; every other field still has to be assigned by the caller.
     */
    public static SaleEntryFragment3 newInstance2(MainActivity activity, EntryHandler saleListener){
        SaleDetailFragment fragment = new SaleDetailFragment();
        fragment.activity = activity;
        fragment.saleListener = saleListener;
        return fragment;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String message) {
        // Passes the message and the remark box to ValueHelper.setAppendedText; whatever the
        // remark box then holds is what fillRecord stores under "bz".
        ValueHelper.setAppendedText(remarkEdit, new StringBuilder(), message, remarkEdit);
    }

    // 设置日期
    public void setProduceDate(Calendar calendar, DatePicker view, int year, int month, int day) {
        // fillRecord later saves this text under "ProduceDate", and it substitutes a fixed default
        // date when the box is empty.
        calendar.set(year, month, day);
        produceDateEdit.setText(DateUtils.formatDate(calendar.getTime()));
    }

    // 展开明细
    public void toggleDetail() {
        // The current visibility of summaryLayout decides the direction. Collapsing also leaves
        // search mode on the activity and makes the detail and price layouts INVISIBLE, so they
        // keep their space, while expanding hides expandedLayout completely.
        if(summaryLayout.getVisibility()==View.VISIBLE){
            toggleArrow.startAnimation(hideAnimation);
            summaryLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            expandedLayout.setVisibility(View.VISIBLE);
        }else{
            toggleArrow.startAnimation(showAnimation);
            summaryLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);
            expandedLayout.setVisibility(View.GONE);
        }
	}
    //销售类型切换
    public void showSaleTypeDialog(){
        // With one row or none there is nothing to choose, so no dialog opens.
        if(priceSchemeList.getRowCount()<=1) return;
        Bundle data = ValueHelper.singleStringBundle("title", "选择销售类型");
        PriceInfo priceItem =product.resolvePrice(customerInfo);
        // The dialog header shows the customer's price per big unit, that is, the resolved
        // small-unit price times conversionRate; for example, 2.5 at a rate of 12 gives 30.
        BigDecimal price=priceItem.priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(),product.conversionRate,"")));
        ValueHelper.putBundleDecimal(data,"unitName",product.bigUnitName,price,"price");
        ListPickerDialog f = ListPickerDialog.newInstance(data);
        f.itemData = priceSchemeList;
        // The chosen sale type row goes to loadRecord, which reprices and refreshes the line.
        f.showWithCallback(activity.getCurrentFragment(),item->this.loadRecord(item));
    }
    // 选择单价，显示价格对话框
    public void showPriceSchemeDialog() {
        BasePriceDialog dialog = BasePriceDialog.newInstance(product, customerInfo);
        dialog.priceParams = priceItem;
        dialog.listener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row record) {
                // When UserSession.isLocked is false, the user gets a message and the choice is
                // dropped.
                if(!UserSession.isLocked){
                    UiHelper.showMessage(activity,"没有修改单价的权限，不能选择指定价格方案。",new Object[0]);
                    return;
                }
                String errMessage=null;
                if(record.getBoolean("isReadOnly")){
                    errMessage="此价格方案无法使用。";
                }else{
                    // A row whose "bigPrice" field holds "--" cannot be applied: it is either the
                    // "更多..." row, told apart by its "smallPrice" field, or a scheme not set for
                    // this customer.
                    if(!ValueHelper.fieldEquals(record.table,"bigPrice",record,"--")){
                        // With a zero sale type ratio, this branch only builds and logs a message;
                        // the price is left as it was.
                        if(saleType.price.compareTo(BigDecimal.ZERO)==0)
                            ValueHelper.appendAndLog(new StringBuilder(), saleType.name,"价格比为0，只能使用赠品价。");
                        else {
                            // The choice is posted to messageHandler instead of being applied
                            // here, so SaleHandler applies it on the main looper and then calls
                            // refreshRecord.
                            Message message = new Message();
                            message.what = 0;
                            Bundle data = new Bundle();
                            ValueHelper.putFieldIntBundle(record.table, "jgjb", record, data, "jgjb");
                            data.putDouble("price", record.getDouble(record.table.getFieldIndex("price"), -1));
                            message.setData(data);
                            messageHandler.sendMessage(message);
                        }
                        // Both usable outcomes return here, so the toast below only shows for
                        // refused rows.
                        return;
                    }else{
                        if(ValueHelper.fieldEquals(record.table,"smallPrice",record,"更多...")){
                            errMessage="加载更多的历史单价。";
                        }else
                            errMessage="该客户此价格方案未设置，无法使用。";
                    }
                }
                UiHelper.showToast(errMessage);
            }
        };
        dialog.show(activity.getCurrentFragment(), "priceDialog");
    }

    public final void updateAmount(){//重新计算总金额
        // Converts the three boxes to small units: big × conversionRate + mid × midUnitRatio +
        // small, where the mid term is added only when mid is positive. For example, 2 big at 12,
        // 1 mid at 6 and 3 small give 33; at a unitPrice of 1.5 this is 49.50, rounded half up to
        // two places.
        BigDecimal bigDivisor= ValueHelper.parseChangedDecimal(bigUnitEdit);
        BigDecimal midDivisor= ValueHelper.parseChangedDecimal(midUnitEdit);
        BigDecimal smallDivisor= ValueHelper.parseChangedDecimal(smallUnitEdit);
        BigDecimal bigSmall=bigDivisor.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(),product.conversionRate,"")));
        BigDecimal total = midDivisor.compareTo(BigDecimal.ZERO)>0 ? bigSmall.add(midDivisor.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(),product.midUnitRatio,""))).add(smallDivisor)) : bigSmall.add(smallDivisor);
        BigDecimal amount = unitPrice.multiply(total).setScale(2, BigDecimal.ROUND_HALF_UP);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));
        lastAmount = amount;
    }
    /**
     * Clearing focus first matters because every handler in onDelayedTextChanged returns unless
     * its own box has focus, so the text that setUnitPrice writes is not treated as user input.
     * The price is scaled by the sale type ratio, so 3.00 at a ratio of 0.5 becomes 1.50, and
     * source id 0 rewrites all three price boxes.
     */
    public final void applyPriceItem(PriceInfo priceItem) {
        clearAllFocus();
        setUnitPrice(priceItem.priceValue.multiply(saleType.price),0);
        updateAmount();
    }
    /**
     * Checks only apply to products with sortOrder 0, as in the other editors. A zero total is
     * always allowed; otherwise a total at or above totalSmallUnits with a zero unit price is
     * refused unless the sale type's ratio is zero.
     */
    public final boolean checkQuantity(int total){
        if(product.sortOrder!=0){
            return true;
        }
        if(total==0) return true;
        // For example, with totalSmallUnits at 24, a new total of 30 at a unit price of 0 and a
        // sale type ratio of 1 is refused with a toast.
        if(total >= totalSmallUnits && unitPrice.compareTo(BigDecimal.ZERO)==0 && saleType.price.compareTo(BigDecimal.ZERO)!=0){
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }
        return true;
    }

    /**
     * Any exception while loading falls back to sale type 1201 with a ratio of 1, so saleType is
     * never left null by this method.
     */
    public final void loadSaleType(int saleTypeId){
        try {//设置销售类型
            saleType = SaleType.loadById(saleTypeId);
        } catch (Exception e) { saleType = new SaleType(1201,"正常销售",new BigDecimal("1")); }
    }
    /**
     * A unit whose name is empty shows blank, and a named unit with an empty box shows "0"; the
     * same three strings go to both statistics views.
     */
    public final void refreshStatView(){
        String d = product.bigUnitName.isEmpty() ? "" : ValueHelper.formatChangedDecimal(bigUnitEdit);
        if(!product.bigUnitName.isEmpty() && d.isEmpty()) d= "0";

        String z = product.midUnitName.isEmpty() ? "" : ValueHelper.formatChangedDecimal(midUnitEdit);
        if(!product.midUnitName.isEmpty() && z.isEmpty()) z ="0";

        String x = product.smallUnit.isEmpty() ? "" : ValueHelper.formatChangedDecimal(smallUnitEdit);
        if(!product.smallUnit.isEmpty() && x.isEmpty()) x = "0";
        bigStatView.bigQuantityText.setText(d);
        bigStatView.midQuantityText.setText(z);
        bigStatView.smallQuantityText.setText(x);
        summaryStatView.bigQuantityText.setText(d);
        summaryStatView.midQuantityText.setText(z);
        summaryStatView.smallQuantityText.setText(x);

        // A blank amount box shows "0元"; otherwise the box text is shown with "元" appended.
        totalText.setText(ValueHelper.editIsBlank(amountEdit) ? "0元" : ValueHelper.appendEditText(amountEdit,new StringBuilder(),"元"));
    }

    /**
     * Reads the box texts directly, not the stored quantity fields, so it reflects what has been
     * typed even before it is accepted; ValueHelper.sumDecimalsToInt combines the mid count and
     * ratio with the big count in small units and the small count.
     */
    public final int countSmallUnits() {
        BigDecimal bigDivisor=ConvertUtils.toBigDecimalOrZero(bigUnitEdit.getText());
        BigDecimal midDivisor=ConvertUtils.toBigDecimalOrZero(midUnitEdit.getText());
        BigDecimal smallDivisor=ConvertUtils.toBigDecimalOrZero(smallUnitEdit.getText());
        BigDecimal bigSmall=bigDivisor.multiply(product.conversionRate);
        return ValueHelper.sumDecimalsToInt(midDivisor,new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder() ,product.midUnitRatio,"")),bigSmall,smallDivisor);
    }
    /**
     * Writes the sale type, the three box values, the quantity in small units, the price type and
     * price, the rounded amount, the profit, the date, the remark, consignmentType and lineType,
     * then hands the row to saveCallback for both new and existing records.
     */
    public final void fillRecord(Row pendingRecord){//刷新currentRecord
        pendingRecord.setInt("saleType",saleType.id);
        BigDecimal d=ValueHelper.parseChangedDecimal(bigUnitEdit);
        BigDecimal z=ValueHelper.parseChangedDecimal(midUnitEdit);
        // The small value comes back from ValueHelper.storeDecimalField, which is also given the
        // record, the "dsl" key and the big value d.
        BigDecimal x=ValueHelper.storeDecimalField(smallUnitEdit, pendingRecord, "dsl", d);
        pendingRecord.setDecimal("zsl",z);
        pendingRecord.setDecimal("xsl",x);
        BigDecimal bigSmall=d.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate,"")));
        BigDecimal quantity= z.compareTo(BigDecimal.ZERO)>0 ? bigSmall.add(z.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(),product.midUnitRatio,"")))).add(x) : bigSmall.add(x);
        BigDecimal amount = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        pendingRecord.setDecimal("quantity",quantity);
        pendingRecord.setInt("jgjb", priceItem.priceType);
        pendingRecord.setDecimal("price",unitPrice);
        pendingRecord.setDecimal("amount",amount);
        BigDecimal profit = BigDecimal.ZERO;
        // Profit is computed only when UserSession.isInDateRange() is true and the price is
        // nonzero, using the product's amountRate, the amount and a cost of salesRate × quantity;
        // otherwise "jf" gets "0".
        if(UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO)!=0){
            BigDecimal costAmount=product.salesRate.multiply(quantity);
            profit = ValueHelper.roundDecimalSum(product.amountRate,amount,costAmount);
        }
        pendingRecord.values[pendingRecord.table.getFieldIndex("jf")] = profit.toPlainString();
        String date = produceDateEdit.getText().toString();
        // An empty date box is stored as a fixed default date, the same one clearRecordFields
        // writes.
        pendingRecord.values[pendingRecord.table.getFieldIndex("ProduceDate")] =date.isEmpty() ? "2000-01-01" : date;
        String remark = remarkEdit.getText().toString();
        pendingRecord.values[pendingRecord.table.getFieldIndex("bz")] =remark;
        pendingRecord.setInt("ConsignmentType",consignmentType);
        pendingRecord.setInt("xsdwlx",lineType);
        // The index is the template row's position in its table, not the position of the record
        // being saved.
        saveCallback.onAddNewRow(pendingRecord,templateRecord.table.rows.indexOf(templateRecord));
    }
    /**
     * Resets the quantity, amount, profit, date, remark and unit type fields of a dropped line;
     * rowid becomes "0", and a null record is ignored.
     */
    public final void clearRecordFields(Row record){
        if(record==null) return;
        record.values[record.table.getFieldIndex("rowid")] = "0";
        record.values[record.table.getFieldIndex("dsl")] = "";
        record.values[record.table.getFieldIndex("zsl")] = "";
        record.values[record.table.getFieldIndex("xsl")] = "";
        record.values[record.table.getFieldIndex("quantity")] = "";
        record.values[record.table.getFieldIndex("amount")] = "0.00";
        record.values[record.table.getFieldIndex("jf")] = "0.00";
        record.values[record.table.getFieldIndex("ProduceDate")] = "2000-01-01";
        record.values[record.table.getFieldIndex("bz")] = "";
        record.values[record.table.getFieldIndex("xsdwlx")] ="";
    }
    /**
     * Decides between three outcomes: drop the current line when it is zeroed past rowIndex,
     * refill the current line, or create a line the first time a quantity is nonzero.
     */
    public final void refreshRecord(){//更新currentRecord;否则添加;如果前面没有行且数量都是0则返回
        BigDecimal d = ConvertUtils.toBigDecimalOrZero(bigUnitEdit.getText());
        BigDecimal z = ConvertUtils.toBigDecimalOrZero(midUnitEdit.getText());
        BigDecimal x = ConvertUtils.toBigDecimalOrZero(smallUnitEdit.getText());
        // Zero is judged from the box texts, with blank or unparsable text counting as zero.
        boolean isAllZero= d.compareTo(BigDecimal.ZERO)==0 && z.compareTo(BigDecimal.ZERO)==0 && x.compareTo(BigDecimal.ZERO)==0;

        if(currentRecord!=null){
            if(isAllZero){
                currentRecord.values[currentRecord.table.getFieldIndex("rowid")]="0";
                // A record whose "RowIndex" extra is greater than rowIndex is cleared, passed to
                // saleListener and forgotten; a zeroed record at or below rowIndex falls through
                // and is refilled with rowid "0".
                if((int)currentRecord.getExtra("RowIndex")>rowIndex){
                    Row removed = currentRecord;
                    clearRecordFields(removed);
                    clearRecordFields(null);
                    saleListener.applyBoth(removed, null);
                    currentRecord = null;
                    return;
                }
            }
            fillRecord(currentRecord);
        }else{
            if(isAllZero)
                return;
            // For example, with rowIndex 4 the copy gets RowIndex 5, so zeroing it later removes
            // it through the branch above; the company id is also stored as the "ckid" extra.
            Row record = templateRecord.table.copyRow(templateRecord);
            record.extras.put("type", consignmentType);
            record.extras.put("RowIndex", rowIndex + 1);
            record.extras.put("ckid", UserSession.companyId.toString());
            fillRecord(record);
            currentRecord = record;
        }
    }
    public final PriceInfo buildPriceItem(){
        // Starts from the customer's resolved price; sale type ids 1202 to 1209, and any type
        // whose ratio is zero, get price 0 and price type 6, while other types keep the resolved
        // values.
        PriceInfo item = product.resolvePrice(customerInfo);
        switch (saleType.id){
            case 1202:
            case 1203:
            case 1204:
            case 1205:
            case 1206:
            case 1207:
            case 1208:
            case 1209:
                item.priceValue = BigDecimal.ZERO;
                item.priceType = 6;
                break;
            default:
                if (saleType.price.compareTo(BigDecimal.ZERO)==0) {
                    item.priceValue = BigDecimal.ZERO;
                    item.priceType = 6;
                }
        }
        return item;
    }
    public void loadRecord(Row row){//加载指定行的信息
        try{
            // The chosen row's "id" becomes the sale type, and its name is shown in
            // customerNameText. Any exception is printed and swallowed, so the steps after a
            // failure are skipped and the earlier fields stay changed.
            int typeId=row.getInt(row.table.getFieldIndex("id"));
            saleType = SaleType.loadById(typeId);
            customerNameText.setText(saleType.name);
            priceItem =buildPriceItem();
            applyPriceItem(priceItem);
            showPriceText(priceItem);
            refreshRecord();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    // 设置退入仓库
    public void setRefundWarehouse(UUID warehouseId){
        // The label always changes, but the id is stored under "ckckid" only when a record already
        // exists.
        showRefund(Warehouse.loadById(warehouseId));
        if(currentRecord!=null){
            currentRecord.values[currentRecord.table.getFieldIndex("ckckid")] = warehouseId.toString();
        }
    }
    public final void showRefund(Warehouse warehouse){  //显示退入仓库
        StringBuilder sb = new StringBuilder();
        sb.append("退入");
	    sb.append(warehouse.warehouseName);
	    refundText.setText(sb.toString());
    }
    /**
     * Used before writing prices so that the focus-guarded handlers in onDelayedTextChanged ignore
     * the programmatic text.
     */
    public final void clearAllFocus() {
        bigPriceEdit.clearFocus();
        midPriceEdit.clearFocus();
        smallPriceEdit.clearFocus();
        amountEdit.clearFocus();
        bigUnitEdit.clearFocus();
        midUnitEdit.clearFocus();
        smallUnitEdit.clearFocus();
    }
    /**
     * Sets big = unit × conversionRate and mid = unit × midUnitRatio; for example, 0.5 at a rate
     * of 24 and a ratio of 6 gives 12 and 3. The box whose id equals sourceViewId is skipped so
     * the user's own typing is not overwritten, and a zero price empties the other boxes.
     */
    public final void setUnitPrice(BigDecimal unitPrice, int sourceViewId){//设置单价
        BigDecimal priceInBig = unitPrice.multiply(product.conversionRate);
        BigDecimal priceInMid = unitPrice.multiply(new BigDecimal(product.midUnitRatio));
        bigPrice =priceInBig;
        midPrice =priceInMid;
        this.unitPrice = unitPrice;
        if (unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            if (smallPriceEdit.getId() != sourceViewId) {
                ValueHelper.setChangedScaled(unitPrice,8,4,smallPriceEdit);
            }
            if (midPriceEdit.getId() != sourceViewId) {
                ValueHelper.setChangedScaled(priceInMid,8,4,midPriceEdit);
            }
            if (bigPriceEdit.getId() != sourceViewId) {
                ValueHelper.setChangedScaled(priceInBig,2,4,bigPriceEdit);
            }
        } else {
            if (smallPriceEdit.getId() != sourceViewId) {
                smallPriceEdit.setText("");
            }
            if (midPriceEdit.getId() != sourceViewId) {
                midPriceEdit.setText("");
            }
            if (bigPriceEdit.getId() != sourceViewId) {
                bigPriceEdit.setText("");
            }
        }
    }
    public void onBigUnitClick(View view){
        // The add button is refused only when the box is disabled and the line is read-only.
        if(view.getId()==bigUnitAddButton.getId() && !bigUnitEdit.isEnabled()&& readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
	    // Focus is requested before the text is set so that the delayed handler, which needs
	    // focus, accepts the new value and stores it into bigQuantity.
	    bigUnitEdit.requestFocus();
        BigDecimal number=BigDecimal.ZERO;
        if(!ValueHelper.editIsBlank(bigUnitEdit)){
            number = ConvertUtils.toBigDecimalOrZero(bigUnitEdit.getText());
        }
        switch (view.getId()){
            case R.id.ddwAdd:
                number = number.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // compareTo returns only -1, 0 or 1, so this branch means more than one; exactly 1
                // and fractions below it both fall to zero in the else branch.
                if(number.compareTo(BigDecimal.ONE)>=1){
                    number = number.subtract(BigDecimal.ONE);
                }else{
                    number = BigDecimal.ZERO;
                }
                break;
        }
        if(number.compareTo(BigDecimal.ZERO)==0)
            bigUnitEdit.setText("");
        else {
            // The total uses the stored mid and small quantities with the new big count, and the
            // box is written only if checkQuantity accepts it.
            int total = calcSmallUnitCount(number,midQuantity,smallQuantity);
            if (checkQuantity(total)) setQuantityText(bigUnitEdit, ConvertUtils.formatDecimal(number));
	    }
    }

    public void onMidUnitClick(View view){
        // Works like onBigUnitClick for the mid box, but its subtract check lets exactly 1 go
        // through the subtract branch; values below 1 still go to zero.
        if(view.getId()==midUnitAddButton.getId() && !midUnitEdit.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
	    midUnitEdit.requestFocus();
        BigDecimal number=BigDecimal.ZERO;
        if(!ValueHelper.editIsBlank(midUnitEdit)){
            number = ConvertUtils.toBigDecimalOrZero(midUnitEdit.getText());
        }
        switch (view.getId()){
            case R.id.zdwAdd:
                number = number.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if(number.compareTo(BigDecimal.ONE)>=0){
                    number = number.subtract(BigDecimal.ONE);
                }else{
                    number = BigDecimal.ZERO;
                }
                break;
        }
        if(number.compareTo(BigDecimal.ZERO)==0)
            midUnitEdit.setText("");
        else{
            int total = calcSmallUnitCount(bigQuantity,number,smallQuantity);
            if(checkQuantity(total)) setQuantityText(midUnitEdit, ConvertUtils.formatDecimal(number));
        }
    }

    public void onSmallUnitClick(View view){
        // Works like onMidUnitClick for the small box, checking the new small count against the
        // stored big and mid quantities.
        if(view.getId()==smallUnitAddButton.getId() && !smallUnitEdit.isEnabled() && readOnly){
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
	    smallUnitEdit.requestFocus();
        BigDecimal number=BigDecimal.ZERO;
        if(!ValueHelper.editIsBlank(smallUnitEdit)){
            number = ConvertUtils.toBigDecimalOrZero(smallUnitEdit.getText());
        }
        switch (view.getId()){
            case R.id.xdwAdd:
                number = number.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if(number.compareTo(BigDecimal.ONE)>=0){
                    number = number.subtract(BigDecimal.ONE);
                }else {
                    number = BigDecimal.ZERO;
                }
                break;
        }
        if(number.compareTo(BigDecimal.ZERO)==0){
            smallUnitEdit.setText("");
        }else{
            int total = calcSmallUnitCount(bigQuantity, midQuantity, number);
            if(checkQuantity(total)) setQuantityText(smallUnitEdit, ConvertUtils.formatDecimal(number));
        }
    }

    public SaleItemView2.OnAddNewRowListener saveCallback = null;

    public final void setQuantityText(EditText targetView,String value){//设置数量输入框中的值
        ValueHelper.setTextWithSelection(targetView,value,0);
    }

    /**
     * Does the same sum as countSmallUnits but on given values, so a button press can check a
     * candidate count before it is written to a box.
     */
    public final int calcSmallUnitCount(BigDecimal bigQty, BigDecimal midQty, BigDecimal unitQty){//计算总的小单位数量
        BigDecimal bigSmall = bigQty.multiply(product.conversionRate);
        return ValueHelper.sumDecimalsToInt(midQty, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")), bigSmall, unitQty);
    }

    public final int findActiveUnit(){
        // When the line is not read-only this is always 0, which keeps all three boxes enabled;
        // otherwise the first unit with a positive value gives 1, 2 or 3.
        int activeUnitType=0;
        if(readOnly){
            if(ValueHelper.parseChangedDouble(bigUnitEdit)>0){
                activeUnitType=1;
            }else if(ValueHelper.parseChangedDouble(midUnitEdit)>0){
                activeUnitType=2;
            }else if(ValueHelper.parseEditInt(smallUnitEdit)>0) {
                activeUnitType=3;
            }
        }
        return activeUnitType;
    }
    public final void updateEditableFields(){
        // Type 0 enables every quantity box, while types 1 to 3 enable only the matching unit's
        // box.
        bigUnitEdit.setEnabled(lineType==1 || lineType==0);
        midUnitEdit.setEnabled(lineType==2 || lineType==0);
        smallUnitEdit.setEnabled(lineType==3 || lineType==0);
    }
    public final SaleItemRowView getParentRef(){
        return parentRef==null ? null : parentRef.get();
    }

    public final void showPriceText(PriceInfo priceItem){
        priceText.setText(priceItem.getPriceTypeName());
    }

    @Override
    public boolean isPageReady(){
        // Runs the same quantity check on the current box values before the page is accepted.
        int total=countSmallUnits();
        if(!checkQuantity(total))
            return false;
        return true;
    }

    //输入框内容延迟变化后，更新数量、单价与金额
    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        String message;
        switch (view.getId()){
            case R.id.txtDDWSL:
                // Every case returns unless its own box has focus, so text written by code while
                // the box is unfocused is not reprocessed.
                if(!bigUnitEdit.hasFocus()) return;
                int total = countSmallUnits();
                if(checkQuantity(total)){
                    BigDecimal number = ConvertUtils.toBigDecimalOrZero(bigUnitEdit.getText());
                    // The big count must convert to a whole number of small units; 0.5 at a rate
                    // of 12 gives 6 and is kept, while 0.1 gives 1.2 and is refused, putting the
                    // old value back.
                    boolean hasError = number.multiply(product.conversionRate).doubleValue()-number.multiply(product.conversionRate).intValue()>0;
                    if(hasError) {
                        UiHelper.showToast("大数量无法转换成小单位");
                        bigUnitEdit.setText(ConvertUtils.formatDecimal(bigQuantity));
                        return;
                    }
                    // lineType is recomputed before the new quantity is stored, and
                    // totalSmallUnits after it, so the next check compares against this accepted
                    // total.
                    lineType = findActiveUnit();
                    updateEditableFields();
                    bigQuantity = number;
                    totalSmallUnits = countSmallUnits();
                    updateAmount();
                    refreshStatView();
                    refreshRecord();
                    break;
                }else{
                    // Focus is cleared before the old value is restored below, so the restoring
                    // setText is not taken as a new entry.
                    bigUnitEdit.clearFocus();
                }
                bigUnitEdit.setText(ConvertUtils.formatDecimal(bigQuantity));
                break;
            case R.id.txtZDWSL:
                if(!midUnitEdit.hasFocus()) return;
                total = countSmallUnits();
                if(checkQuantity(total)){
                    BigDecimal number = ConvertUtils.toBigDecimalOrZero(midUnitEdit.getText());
                    boolean hasError = number.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""))).doubleValue()
                        -number.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""))).intValue()>0;
                    if(hasError) {
                        UiHelper.showToast("中单位数量无法转换成小单位");
                        midUnitEdit.setText(ConvertUtils.formatDecimal(midQuantity));
                        return;
                    }
                    // An unchanged mid count returns before any update, a check the big case does
                    // not make.
                    if(number.compareTo(midQuantity)==0) return;

                    lineType=findActiveUnit();
                    updateEditableFields();
                    midQuantity = number;
                    totalSmallUnits = countSmallUnits();

                    updateAmount();
                    refreshStatView();
                    refreshRecord();
                    break;
                }else{
                    midUnitEdit.clearFocus();
                }
                midUnitEdit.setText(ConvertUtils.formatDecimal(midQuantity));
                break;
            case R.id.txtXDWSL:
                if(!smallUnitEdit.hasFocus()) return;
                total = countSmallUnits();
                if(checkQuantity(total)){
                    BigDecimal number=ConvertUtils.toBigDecimalOrZero(smallUnitEdit.getText());
                    if(number.compareTo(smallQuantity)==0) return;

                    lineType=findActiveUnit();
                    updateEditableFields();
                    smallQuantity = number;
                    totalSmallUnits = countSmallUnits();
                    updateAmount();
                    refreshStatView();
                    refreshRecord();
                }else{
                    smallUnitEdit.clearFocus();
                    smallUnitEdit.setText(ConvertUtils.formatDecimal(smallQuantity));
                }
                break;
            case R.id.txtddj:
                if(!bigPriceEdit.hasFocus()) return;
                BigDecimal price=ConvertUtils.toBigDecimalOrZero(bigPriceEdit.getText());
                // The big price is divided by conversionRate at 8 places to get the small-unit
                // price; for example, 30 at a rate of 12 gives 2.50000000. The unchanged check
                // compares the typed value with bigPrice, in big units.
                BigDecimal inSmall = price.divide(product.conversionRate,8, BigDecimal.ROUND_HALF_UP);
                if(bigPrice.compareTo(price)==0) return;

                setUnitPrice(inSmall,R.id.txtddj);
                updateAmount();
                // A typed price sets priceType to 7 with the converted small-unit price, and
                // showPriceText shows the name for that type.
                priceItem.priceType=7;
                priceItem.priceValue=inSmall;
                showPriceText(priceItem);
                refreshRecord();
                break;
            case R.id.txtxdj:
                if(!smallPriceEdit.hasFocus()) return;
                // The small price needs no conversion and is compared directly with unitPrice.
                price=ValueHelper.parseEditScaled(smallPriceEdit,8,4);
                if(unitPrice.compareTo(price)==0) return;

                setUnitPrice(price,R.id.txtxdj);
                updateAmount();
                priceItem.priceType=7;
                priceItem.priceValue = price;
                showPriceText(priceItem);
                refreshRecord();
                break;
            case R.id.txtzdj:
                if(!midPriceEdit.hasFocus()) return;
                price=ConvertUtils.toBigDecimalOrZero(midPriceEdit.getText());
                // The mid price is divided by midUnitRatio at 8 places, in the same way as the big
                // price.
                inSmall = price.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")),8, BigDecimal.ROUND_HALF_UP);
                if(midPrice.compareTo(price)==0) return;

                setUnitPrice(inSmall,R.id.txtzdj);
                updateAmount();
                priceItem.priceType=7;
                priceItem.priceValue=inSmall;
                showPriceText(priceItem);
                refreshRecord();
                break;
            case R.id.txtzje://设置总金额
                if(!amountEdit.hasFocus()) return;
                // This test reads the stored quantities; with all of them zero, the amount box is
                // cleared and lastAmount is reset.
                if(bigQuantity.compareTo(BigDecimal.ZERO)==0 && midQuantity.compareTo(BigDecimal.ZERO)==0 && smallQuantity.compareTo(BigDecimal.ZERO)==0
                ){
                    lastAmount=BigDecimal.ZERO;
                    amountEdit.setText("");
                    message="请先输入产品数量。";
                    UiHelper.showToast(message);
                    return;
                }
                price = ValueHelper.parseChangedDecimal(amountEdit);
                // A zero amount is refused unless the sale type ratio is zero, and the last amount
                // is put back.
                if(saleType.price.compareTo(BigDecimal.ZERO)!=0 && price.compareTo(BigDecimal.ZERO)==0) {
                    amountEdit.setText(UiHelper.formatAmount(lastAmount));
                    message="金额不能为0。";
                    UiHelper.showToast(message);
                    return;
                }
                BigDecimal bigNumber = ValueHelper.parseChangedDecimal(bigUnitEdit).multiply(product.conversionRate);
                BigDecimal midNumber = ValueHelper.parseChangedDecimal(midUnitEdit).multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
                BigDecimal smallNumber = ValueHelper.parseChangedDecimal(smallUnitEdit);
                // Price per small unit is the amount divided by the total in small units; 2 big at
                // a rate of 12 plus 3 small is 27, so an amount of 54.00 gives 2.00000000. The
                // all-zero check above reads the stored quantities, so the boxes' total is
                // checked for zero here.
                if(bigNumber.add(midNumber).add(smallNumber).compareTo(BigDecimal.ZERO)==0){
                    UiHelper.showToast("请先输入产品数量。");
                    return;
                }
                inSmall = price.divide(bigNumber.add(midNumber).add(smallNumber),8, BigDecimal.ROUND_HALF_UP);
                // Source id 0 rewrites all three price boxes; the amount box keeps the typed
                // value, because updateAmount is not called, and the typed value becomes
                // lastAmount.
                setUnitPrice(inSmall,0);
                priceItem.priceType=7;
                priceItem.priceValue=inSmall;
                showPriceText(priceItem);
                lastAmount = price;
                refreshRecord();
                break;
        }
    }

}
