/*
 * Edits one line of a sale: quantities in big, middle and small units, a price per unit, and the
 * line amount. Every quantity is turned into small units using productInfo.conversionRate (big)
 * and productInfo.midUnitRatio (middle). Typed edits arrive through onDelayedTextChanged, and step
 * buttons through the three step-click methods. Each accepted change checks stock through
 * stockChecker, recomputes prices and the amount, then calls saveCurrentLine. That writes
 * currentLine, a copy of lineTemplate, through fillLineParams and reports it to lineListener. A
 * price-scheme choice from the dialog is posted to PriceHandler, which applies it on the main
 * thread.
 */
package app.sale.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;

import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.customer.ui.ProductImageFragment2;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.SaleDetailView;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/** 销售明细 */
public class SaleDetailFragment2 extends BaseFragment 
	implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener
{
	/**
	 * Views used by the handlers and click methods below. Nothing in this class assigns them, so
	 * each must be set before any of those methods runs.
	 */
	public Button xdwButton;
	public LinearLayout quantityLayout;
	public TextView saleTypeView;
	public EditTextDelayOnChanged amountView;
	public LinearLayout priceLayout;
	public TextView priceView;
	public LinearLayout stockLayout;
	public TextView stockView;
	public TextView stockInfoView;
	public EditText dateEdit;
	public EditText remarkEdit;
	public StatisticsQuantityView statisticsView;
	public ImageView toggleImage;
	public ConstraintLayout detailPanel;
	public ConstraintLayout summaryPanel;
	public StatisticsQuantityView summaryStatisticsView;
	public TextView totalAmountView;
	public LinearLayout ddwRowLayout;
	public TextView errorView;
	public TextView customerNameView;
	public TextView hintView;
	public Animation slideInAnimation;
	public Animation slideOutAnimation;
	public LinearLayout unitLayout;
	public TextView ddwLabel;
	public TextView ddwUnitLabel;
	public EditTextDelayOnChanged ddwEdit;
	public EditTextDelayOnChanged ddwPriceEdit;
	public Button ddwSubButton;
	public Button ddwButton;
	public LinearLayout zdwLayout;
	public TextView zdwLabel;
	public TextView zdwUnitLabel;
	public EditTextDelayOnChanged zdwEdit;
	public EditTextDelayOnChanged zdwPriceEdit;
	public Button zdwSubButton;
	public Button zdwButton;
	public TextView xdwLabelView;
	public TextView xdwLabel;
	public TextView xdwUnitLabel;
	public EditTextDelayOnChanged xdwEdit;
	public EditTextDelayOnChanged xdwPriceEdit;
	public Button xdwSubButton;

    // 小单位单价
	public BigDecimal unitPrice = BigDecimal.ZERO;
	
	/**
	 * Big- and middle-unit prices derived from unitPrice by setUnitPrice. The price-edit cases
	 * compare against them to skip edits that did not change the value.
	 */
	public BigDecimal ddwPrice = BigDecimal.ZERO;
	public BigDecimal zdwPrice = BigDecimal.ZERO;

	// 大数量（单位）
	public BigDecimal ddwQuantity = BigDecimal.ZERO;
	// 中数量（单位）
	public BigDecimal zdwQuantity = BigDecimal.ZERO;
	// 小数量（单位）
	public BigDecimal xdwQuantity = BigDecimal.ZERO;
	// 最近一次确认的总小单位数量
	public int stockWarningIndex = 0;
	
	// 商品库存检查辅助
	public EntryHandler stockChecker = null;

	/**
	 * Receives price-scheme choices from showPriceSchemeDialog and applies them on the main
	 * looper.
	 */
	public Handler handler = new PriceHandler(this);

	/**
	 * Sale types offered by showSaleTypeDialog; the dialog is not shown when this table has one
	 * row or none.
	 */
	public Table saleTypeList = null;

	public ProductInfo productInfo = null;

	// 顾客
	public Customer priceSource = null;

	/**
	 * Row being edited. It stays null until the first non-empty save copies lineTemplate, and it
	 * is set back to null only by an undo inside saveCurrentLine.
	 */
	public Row currentLine = null;
	/**
	 * Source row for new lines. Its table supplies the row index passed to lineListener and the
	 * produce date used in stock checks.
	 */
	public Row lineTemplate = null;

	/**
	 * In batch mode, findActiveUnit locks entry to the first unit that holds a quantity. Outside
	 * batch mode, all three quantity fields stay enabled.
	 */
	public boolean batchMode = false;
	/**
	 * 0 for no unit, 1 for big, 2 for middle and 3 for small, as returned by findActiveUnit. It is
	 * stored in the row as xsdwlx.
	 */
	public int pricedUnitIndex = 0;

	// 销售类型
	public SaleType saleType = null;

	/**
	 * Current price and price type. Manual price or amount edits set priceType to 7, and
	 * forced-zero sale types set it to 6.
	 */
	public PriceInfo orderLine = null;

	/**
	 * Rows whose RowIndex extra is greater than this were added by this fragment, so
	 * saveCurrentLine undoes them when their quantities are cleared.
	 */
	public int lineIndex = 0;
	/**
	 * A value of 1 switches the permission check in the price-scheme dialog from isPrintEnabled to
	 * isDiscountAllowed. The value is stored in the row as ConsignmentType.
	 */
	public int consignmentType = 0;

	/**
	 * Last accepted amount, restored into amountView when a zero amount is typed.
	 */
	public BigDecimal lastAmount = BigDecimal.ZERO;

	/**
	 * Called by fillLineParams after every write to a row.
	 */
	public SaleDetailView.AddNewRowListener lineListener = null;
	
	/** 检测价格是否在最低价/最高价之间 */
    public boolean validatePrice(BigDecimal price)
    {
		// A nonzero sortOrder skips the limit check entirely, and checkStock skips its checks the
		// same way.
		if(productInfo.sortOrder!=0)
			return true;
		
        BigDecimal min = productInfo.minPrice, max = productInfo.maxPrice;
        // A limit of zero or less disables that side. Example: min 2.00, price 1.80 and priceType
        // 7 show the minimum warning and return false.
        if(min.doubleValue()>0.0 && price.compareTo(min)<0)
        {
            // 最低售价: 仅可修改的价格级别需要提示
            int jgjb = orderLine.priceType;
            // Only price types 1, 3 and 7 are blocked. Type 7 is what manual price and amount
            // edits set, so typed prices are always checked.
            if(jgjb == 1 || jgjb == 3 || jgjb == 7) {
                showPriceWarning(min, 0);
                return false;
            }
        }

        if(max.doubleValue()>0.0 && price.compareTo(max)>0) {
            // 最高售价
            int jgjb = orderLine.priceType;
            if(jgjb == 1 || jgjb == 3 || jgjb == 7) {
                showPriceWarning(max, 1);
                return false;
            }
        }
        
        // Reached only when the price passes, so an error from an earlier check is cleared.
        hideError();
        return true;
    }

	/**
	 * Writes the on-screen entry into row ui and ends by notifying lineListener. Example with a
	 * factor of 24, a middle ratio of 6 and unitPrice 1.5: 2 big, 1 middle and 3 small give
	 * quantity 57 and amount 85.50.
	 */
	public final void fillLineParams(Row ui) {
		ui.setInt("saleType", saleType.id);
		
    	BigDecimal ddwQuantity = ValueHelper.parseChangedDecimal(ddwEdit);
    	BigDecimal zdwQuantity = ValueHelper.parseChangedDecimal(zdwEdit);
    	BigDecimal xdwQuantity = ValueHelper.storeDecimalField(xdwEdit, ui, "dsl", ddwQuantity);
    	ui.setDecimal("zsl", zdwQuantity);
    	ui.setDecimal("xsl", xdwQuantity);
    	
		// 折算成小单位总数量
		BigDecimal fDDWXS = ddwQuantity.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
    	// The middle quantity is added only when it is positive, so a zero or negative middle
    	// entry does not change the total.
    	if(zdwQuantity.compareTo(BigDecimal.ZERO) > 0) {
			fDDWXS = fDDWXS.add(
				zdwQuantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))));
    	}
        BigDecimal totalQuantity = fDDWXS.add(xdwQuantity);
    	
        // The amount is rounded to 2 decimals half-up, the same rule updateAmountDisplay uses for
        // the shown amount.
        BigDecimal lineamount = unitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        ui.setDecimal("quantity", totalQuantity);
        ui.setInt("jgjb", orderLine.priceType);
        ui.setDecimal("price", unitPrice);      		// 显示单价
        ui.setDecimal("amount", lineamount); 			// 单据里面的货款

        BigDecimal amount;
        // jf is computed from productInfo.salesRate and amountRate only inside the session date
        // range and with a nonzero price; otherwise it is zero.
        if(UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
        	BigDecimal cost = productInfo.salesRate.multiply(totalQuantity);
        	amount = ValueHelper.roundDecimalSum(productInfo.amountRate, lineamount, cost);
        } else {
        	amount = BigDecimal.ZERO;
        }
        ui.values[ui.table.getFieldIndex("jf")] = amount.toPlainString();

        dateEdit.getText().toString().isEmpty();
        ui.values[ui.table.getFieldIndex("dyyscrq")] = dateEdit.getText().toString();
        ui.values[ui.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
        ui.setInt("ConsignmentType", consignmentType); 	// 寄存类型

        ui.setInt("xsdwlx", pricedUnitIndex);

        // The index passed is that of lineTemplate in its table, not the index of ui.
        lineListener.onRowAdded(ui, lineTemplate.table.rows.indexOf(lineTemplate));
	}
	
	@Override
	public boolean isPageReady() {
    	// 检测库存
    	if(!checkStock( calcTotalQuantity() )) {
    		return false;
    	}
    	
    	// 检测销售单价是否正确
    	if(currentLine != null) {
	        // The price read here is the one last saved into the row, not the text in the price
	        // fields.
	        BigDecimal price = currentLine.getDecimal(currentLine.table.getFieldIndex("price"), -1);
			if(!validatePrice(price)) {
				// A price outside the limits blocks the page only when a quantity has been
				// entered.
				if(calcTotalQuantity()>0) {
  					UiHelper.showToast("单价不正确请调整！");
  					return false;
				}
			}
    	}
    	
        return true;
	}
	
	// 检查库存
    public final boolean checkStock(int totalQuantity) {
        // A nonzero sortOrder accepts any quantity without checking.
        if(productInfo.sortOrder != 0) {
            return true;
        }

        // totalQuantity是当前控件的实时输入量
        if(totalQuantity==0) {
            // A zero quantity always passes and clears any stock or price error shown.
            hideError();
            return true;
        }

        // 单价为0时不允许正常销售
        if(totalQuantity >= stockWarningIndex) {
			if(unitPrice.compareTo(BigDecimal.ZERO)==0) {
				if(saleType.price.compareTo(BigDecimal.ZERO) != 0) {
					UiHelper.showToast("该产品的单价为0，不允许正常销售!");
					return false;
				}
			}
		}
        
        // stockChecker receives the current row (null before the first save), the product, the
        // template's produce date and the total in small units. A false result means the stock
        // cannot cover it.
        if(!stockChecker.recordEntry(
        	        currentLine,
					productInfo.productId,
					lineTemplate.getDate(lineTemplate.table.getFieldIndex("producedate")),
					totalQuantity))
		{
            UiHelper.showToast("出库超出库存数量！");

            showError("库存不足！");
            return false;
        }

        hideError();
        return true;
    }

	// 生成当前类型的UI数据
    public final void saveCurrentLine() {
    	// Reads the edit fields directly, so a blank field counts as zero.
    	BigDecimal ddwQuantity = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
    	BigDecimal zdwQuantity = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
    	BigDecimal xdwQuantity = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
    	boolean emptyrow = 
    		(ddwQuantity.compareTo(BigDecimal.ZERO)==0 &&
    		 zdwQuantity.compareTo(BigDecimal.ZERO)==0 &&
    		 xdwQuantity.compareTo(BigDecimal.ZERO)==0);
    	
        if(currentLine != null) {
            // 已经存在行: 检测是否要清空该行
        	if(emptyrow) {
            	// Marks the row as cleared before deciding whether it is removed or just rewritten
            	// with zero quantities.
            	currentLine.values[currentLine.table.getFieldIndex("rowid")] = "0";

            	// 新加入的行撤消
            	if(((Integer)currentLine.getExtra("RowIndex")).intValue() > lineIndex) {
            		Row srcline = currentLine;
            		clearLine(srcline);

            		// clearLine returns at once on null, so this call changes nothing.
            		clearLine((Row)null);
            		
            		// Tells stockChecker about the undone row, then returns without calling
            		// fillLineParams, so lineListener is not notified of the removal.
            		stockChecker.applyBoth(srcline, null);
            		return;
            	}
        	}
            fillLineParams(currentLine);
    	}
        else {
        	// 行不存在, 尝试建立
        	if(emptyrow)
        		return;
	    	// New rows copy lineTemplate and get RowIndex lineIndex + 1, which marks them as
	    	// undoable above.
	    	Row newline = lineTemplate.table.copyRow(lineTemplate);
	    	Integer nnewRow = lineIndex + 1;

	    	newline.extras.put("RowIndex", nnewRow);
	    	// The row is filled and reported before it becomes currentLine, so checkStock still
	    	// sees a null row until the next change.
	    	fillLineParams(newline);
	    	
	    	currentLine = newline;
	    }
	}

    /**
     * Copies the quantities into both statistic views and the total label. A missing big or middle
     * unit name shows an empty slot; otherwise a blank field shows "0".
     */
    public final void refreshQuantityViews() {
		String b3 = "0";
		String formatted = "";
		String b1;
		if(!productInfo.bigUnitName.isEmpty()) {
			b1 = ValueHelper.formatChangedDecimal(ddwEdit);
			if(b1.isEmpty()) b1 = "0";
		} else {
			b1 = "";
		}
		String b2;
		if(!productInfo.midUnitName.isEmpty()) {
			b2 = ValueHelper.formatChangedDecimal(zdwEdit);
			if(b2.isEmpty()) b2 = "0";
		} else {
			b2 = "";
		}
		// With no small unit name, formatted stays empty and b3 becomes "". With a name and a
		// blank field, b3 keeps "0"; otherwise b3 gets the field text.
		if(productInfo.smallUnit.isEmpty() || !(formatted = ValueHelper.formatChangedDecimal(xdwEdit)).isEmpty()) {
			b3 = formatted;
		}
		
		statisticsView.firstText.setText(b1);
		statisticsView.secondText.setText(b2);
		statisticsView.thirdText.setText(b3);

		summaryStatisticsView.firstText.setText(b1);
		summaryStatisticsView.secondText.setText(b2);
		summaryStatisticsView.thirdText.setText(b3);

		String total;
		// A blank amount shows as "0元" instead of an empty label.
		if(ValueHelper.editIsBlank(amountView)) {
			total = "0元";
		} else {
			total = ValueHelper.concatEditText(amountView, new StringBuilder(), "元");
		}
		totalAmountView.setText(total);
	}

	/**
	 * Total small-unit quantity from the current field text, combined into an int by
	 * ValueHelper.sumDecimalsToInt. Blank fields count as zero.
	 */
	public final int calcTotalQuantity() {
    	BigDecimal big = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
    	BigDecimal mid = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
    	BigDecimal xdw = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
		
    	big = big.multiply(productInfo.conversionRate);
    	
		return ValueHelper.sumDecimalsToInt(
			mid, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), big, xdw);
	}

	public final PriceInfo buildOrderLine() {
        // Starts from the price that productInfo resolves for priceSource.
        PriceInfo pi = productInfo.resolvePrice(priceSource);
        
        switch(saleType.id)
        {
        // Sale types 1202 to 1209 always get a zero price with priceType 6, whatever their price
        // ratio.
        case 1202:
        case 1203:
        case 1204:
        case 1205:
        case 1206:
        case 1207:
        case 1208:
        case 1209:
        	pi.priceValue = BigDecimal.ZERO;
        	pi.priceType = 6;
        	return pi;
        }

        // 价格比为0的销售类型, 单价强制为0
        if(saleType.price.compareTo(BigDecimal.ZERO)==0)  {
        	pi.priceValue = BigDecimal.ZERO;
        	pi.priceType = 6;
        	return pi;
        }
        
        return pi;
	}

	/** 切换明细/汇总面板 */
	public void toggleDetailPanel() {
        // Hiding the details also makes the quantity and price rows invisible (still laid out),
        // leaves search mode and shows the summary panel instead.
        if(detailPanel.getVisibility()==View.VISIBLE) { // 隐藏
            toggleImage.startAnimation(slideInAnimation);
            detailPanel.setVisibility(View.GONE);

    		quantityLayout.setVisibility(View.INVISIBLE);
    		priceLayout.setVisibility(View.INVISIBLE);

            activity.exitSearchMode();
			
			summaryPanel.setVisibility(View.VISIBLE);
        } 
        else {  // 显示所有
            // Showing the details restores both rows and hides the summary panel.
            toggleImage.startAnimation(slideOutAnimation);
            detailPanel.setVisibility(View.VISIBLE);

    		quantityLayout.setVisibility(View.VISIBLE);
    		priceLayout.setVisibility(View.VISIBLE);
			
			summaryPanel.setVisibility(View.GONE);
        }
	}

	/** 选择销售类型 */
	public void showSaleTypeDialog() {
		// With one sale type or none there is nothing to pick, so no dialog opens.
		if(saleTypeList.getRowCount() <= 1)
			return;

		Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");
		// The dialog shows a big-unit price: the resolved small-unit price times the conversion
		// factor.
		BigDecimal price = productInfo.resolvePrice(priceSource).priceValue
			.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
		ValueHelper.putBundleDecimal(bundle, "unitName", productInfo.bigUnitName, price, "price");
		ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);
		dialog.itemData = saleTypeList;
		dialog.showWithCallback(activity.getDialogFragmentManager(), this::onSaleTypeSelected);
	}

	/** 选择价格方案 */
	public void showPriceSchemeDialog() {
		BasePriceDialog dialog = BasePriceDialog.newInstance(productInfo, priceSource);
		dialog.priceInfo = orderLine;
		dialog.listener = new BasePriceDialog.OnPriceSelectedListener() {
			@Override
			public void onPriceSelected(Row row) {
				// Outside consignment type 1, choosing a scheme requires isPrintEnabled; in type 1
				// it requires isDiscountAllowed. Either failure shows a message and changes
				// nothing.
				if(!UserSession.isPrintEnabled && SaleDetailFragment2.this.consignmentType != 1
						|| !UserSession.isDiscountAllowed() && SaleDetailFragment2.this.consignmentType == 1) {
	                UiHelper.showMessage(SaleDetailFragment2.this.activity,
	                		"没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
	                return;
	            }

				String message;
				if(!row.getBoolean("isReadOnly")) {
					// A bigPrice of "--" marks a row with no usable price, and the messages below
					// are chosen for it.
					if(!ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
						// A sale type whose price ratio is zero stops here without applying the
						// chosen price.
						if(SaleDetailFragment2.this.saleType.price.compareTo(BigDecimal.ZERO) == 0) {
							ValueHelper.concatStrings(new StringBuilder(), SaleDetailFragment2.this.saleType.name,
									"价格比为0，只能使用赠品价。");
							return;
						}
						// 交给主线程更新价格
						Message msg = new Message();
						// what = 0 is the only code PriceHandler acts on. It carries the scheme's
						// jgjb and its price as a double.
						msg.what = 0;
						Bundle b = new Bundle();
						ValueHelper.copyIntToBundle(row.table, "jgjb", row, b, "jgjb");
						b.putDouble("price", row.getDouble(row.table.getFieldIndex("price"), -1));
						msg.setData(b);
						SaleDetailFragment2.this.handler.sendMessage(msg);
						return;
					}
					// A smallPrice of "更多..." marks the entry that loads more history; any other
					// row without a price is treated as not set for this customer.
					message = ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")
							? "加载更多的历史单价。"
							: "该客户此价格方案未设置，无法使用。";
				} else {
					message = "此价格方案无法使用。";
				}
				UiHelper.showToast(message);
			}
		};
		dialog.show(activity.getDialogFragmentManager(), "priceDialog");
	}

    /**
     * Recomputes the amount from the fields with the same conversion as fillLineParams. Example:
     * unitPrice 1.5 and 57 small units give 85.50. It also records the amount in lastAmount.
     */
    public final void updateAmountDisplay() {
    	// 带小单位金额, 需要总的小数量
    	BigDecimal duns = ValueHelper.parseChangedDecimal(ddwEdit);
    	BigDecimal dzds = ValueHelper.parseChangedDecimal(zdwEdit);
    	BigDecimal dxds = ValueHelper.parseChangedDecimal(xdwEdit);
    	
		duns = duns.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
		
    	if(dzds.compareTo(BigDecimal.ZERO)>0)
    		duns = duns.add(
				dzds.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))));
    	duns = duns.add(dxds);

    	// 销售金额 = 单价 * 数量
    	BigDecimal value = unitPrice.multiply(duns);
    	value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		amountView.setText(
			  ConvertUtils.formatDecimal(value));
		
		lastAmount = value;
	}

	public void onSaleTypeSelected(Row row) {
		try {
			// The chosen type is stored in saleType before buildOrderLine runs, because
			// buildOrderLine reads it.
			SaleType type = saleType = SaleType.loadById(row.getInt(row.table.getFieldIndex("id")));
			// customerNameView is used here to show the sale type's name.
			customerNameView.setText(type.name);
			applyOrderLine(orderLine = buildOrderLine());
			setPriceText(orderLine);
			saveCurrentLine();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same total as calcTotalQuantity, but for given values. This lets the step buttons test a
	 * candidate quantity against stock before writing it.
	 */
	public final int calcQuantity(BigDecimal big, BigDecimal mid, BigDecimal xdw) {
		big = big.multiply(productInfo.conversionRate);
		return ValueHelper.sumDecimalsToInt(mid, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), big, xdw);
	}
	
	// 表格行的专门设置
    public final void clearLine(Row ui) {
    	// A null row is ignored, which saveCurrentLine relies on.
    	if(ui == null)
    		return;

    	// Resets quantities, amounts, remark and unit index; the date field gets a fixed default.
    	ui.values[ui.table.getFieldIndex("rowid")] = "0";
    	ui.values[ui.table.getFieldIndex("dsl")] = "";
    	ui.values[ui.table.getFieldIndex("zsl")] = "";
    	ui.values[ui.table.getFieldIndex("xsl")] = "";
    	ui.values[ui.table.getFieldIndex("quantity")] = "";
    	ui.values[ui.table.getFieldIndex("amount")] = "0.00"; //单据里面的货款
    	ui.values[ui.table.getFieldIndex("jf")] = "0.00";
 
    	// 其它不参于统计的字段
    	ui.values[ui.table.getFieldIndex("dyyscrq")] = "2000-01-01";
    	ui.values[ui.table.getFieldIndex("bz")] = "";
        ui.values[ui.table.getFieldIndex("xsdwlx")] = "";
    }

	@Override
	public void onDelayedTextChanged(AppCompatEditText field, Editable s) {
		// Each case ignores changes while its field lacks focus. Text set from code while the
		// field is unfocused is therefore not handled as a user edit.
		switch(field.getId()) {
		case com.ixrilor.fenxiao.R.id.txtDDWSL: { // 大单位
			if(!ddwEdit.hasFocus()) {
				break; 
			}

            // A total that fails the stock check drops focus first, so restoring the old value
            // below is not handled again.
            if(!checkStock(calcTotalQuantity())) {
            	ddwEdit.clearFocus();
            } else {
	        	BigDecimal fduns = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());

				// 大单位不能拆分，不能接受有小数
				BigDecimal fduns2 = fduns.multiply(productInfo.conversionRate);
	            // Compares the converted amount with its integer part through fractionalRemainder.
	            // Example with a factor of 24: 0.5 gives 12 and is accepted, while 0.1 gives 2.4
	            // and is refused with a message.
	            double value = fduns2.doubleValue();
	            double whole = fduns2.intValue();
	            if(!(ValueHelper.fractionalRemainder(whole, whole, value, whole) > 0.0)) {
		        	// Recomputes the active unit and re-enables fields before storing the
		        	// quantity, so batch mode locks to the unit just entered.
		        	pricedUnitIndex = findActiveUnit();
		        	updateEditableFields();

		            ddwQuantity = fduns;
		            // The accepted total becomes the threshold for checkStock's zero-price rule.
		            stockWarningIndex = calcTotalQuantity();

		            updateAmountDisplay();
		            refreshQuantityViews();
		            saveCurrentLine();
		            break;
	            }
            	UiHelper.showToast("大数量无法转换成小单位");
            }
            // 恢复原来的值
            ddwEdit.setText(ConvertUtils.formatDecimal(ddwQuantity));
			break;
		}
		case com.ixrilor.fenxiao.R.id.txtZDWSL: { //中单位
            if(!zdwEdit.hasFocus())
            	break;

            if(!checkStock(calcTotalQuantity()))
            {
				zdwEdit.clearFocus();
            } else {
	            //界面值: 中单位数量
	        	BigDecimal fduns = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());

				// 中单位不能拆分，不能接受有小数
				BigDecimal fduns2 = fduns.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")));
	            double value = fduns2.doubleValue();
	            double whole = fduns2.intValue();
	            if(!(ValueHelper.fractionalRemainder(whole, whole, value, whole) > 0.0))
	            {
		            // An unchanged middle quantity stops here without saving. The big-unit case
		            // has no such check.
		            if(fduns.compareTo(zdwQuantity)==0) 
		            	break;

		        	pricedUnitIndex = findActiveUnit();
		        	updateEditableFields();

		            zdwQuantity = fduns;
		            stockWarningIndex = calcTotalQuantity();
		            
		            updateAmountDisplay();
		            refreshQuantityViews();
		            saveCurrentLine();
		            break;
	            }
            	UiHelper.showToast("中单位数量无法转换成小单位");
            }
			// 恢复原来的值
    		zdwEdit.setText(ConvertUtils.formatDecimal(zdwQuantity));
            break;
		}
		case com.ixrilor.fenxiao.R.id.txtXDWSL: { // 小单位
			if(!xdwEdit.hasFocus()) {
                break; 
			}
			
            // On a stock failure the small quantity is restored at once and nothing else changes.
            if(!checkStock(calcTotalQuantity())) {
				xdwEdit.clearFocus();
            	// 满足不了只能保持原来的数值
            	xdwEdit.setText(ConvertUtils.formatDecimal(xdwQuantity));
            	break;
            }

            BigDecimal xdw = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());

            // An unchanged value does nothing, which also skips the save.
            if(xdw.compareTo(xdwQuantity)==0) {
                break;
            }

            pricedUnitIndex = findActiveUnit();
            updateEditableFields();
            
            xdwQuantity = xdw;
            stockWarningIndex = calcTotalQuantity();

            updateAmountDisplay();
            refreshQuantityViews();
            saveCurrentLine();
			break;
		}
		case com.ixrilor.fenxiao.R.id.txtddj: { // 大单位单价
            if(!ddwPriceEdit.hasFocus())
            	break;

            BigDecimal price = ConvertUtils.toBigDecimalOrZero(ddwPriceEdit.getText());
        	// Converts the big-unit price to a small-unit price at 8 decimals. Example: 36 with a
        	// factor of 24 gives 1.5. This divides by conversionRate, so it must be nonzero.
        	BigDecimal fduns = price.divide(productInfo.conversionRate, 8, BigDecimal.ROUND_HALF_UP);
        	
        	// The change is detected against ddwPrice, the big price last derived from unitPrice.
        	if(ddwPrice.compareTo(price)==0)
        		break;

            // 显示到界面
        	setUnitPrice(fduns, com.ixrilor.fenxiao.R.id.txtddj);
            updateAmountDisplay();

            // 直接修改明细里面的值
            PriceInfo line = orderLine;
            line.priceValue = fduns;
            // Type 7 marks a manually entered price, which validatePrice checks against the
            // limits.
            line.priceType = 7;
            setPriceText(line);

            // The result only shows or clears the error text; the price is saved either way.
            validatePrice(fduns);
            
            // 保存表单值
            saveCurrentLine();
            break;
		}
		case com.ixrilor.fenxiao.R.id.txtzdj: { // 中单位单价
            if(!zdwPriceEdit.hasFocus())
                break;

            BigDecimal price = ConvertUtils.toBigDecimalOrZero(zdwPriceEdit.getText());
        	// Middle price divided by the middle ratio at 8 decimals. Example: 9 with a ratio of 6
        	// gives 1.5.
        	BigDecimal fduns = price.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);
        	
        	if(zdwPrice.compareTo(price)==0)
        		break;

            setUnitPrice(fduns, com.ixrilor.fenxiao.R.id.txtzdj);
            updateAmountDisplay();

            // 直接修改明细里面的值
            PriceInfo line = orderLine;
            line.priceValue = fduns;
            line.priceType = 7;
            setPriceText(line);
            
            validatePrice(fduns);
            
            // 保存表单值
            saveCurrentLine();
            break;
		}
		case com.ixrilor.fenxiao.R.id.txtxdj: { // 小单位价
            if(!xdwPriceEdit.hasFocus())
            	break;

            // The small price is read directly as the unit price, so no division is needed.
            BigDecimal price = ValueHelper.parseEditDecimal(xdwPriceEdit, 8, 4);
        	
        	if(unitPrice.compareTo(price)==0)
        		break;

            setUnitPrice(price, com.ixrilor.fenxiao.R.id.txtxdj);
            updateAmountDisplay();
            
            // 直接修改明细里面的值
            PriceInfo line = orderLine;
            line.priceValue = price;
            line.priceType = 7;
            setPriceText(line);

            validatePrice(price);

            // 保存表单值
            saveCurrentLine();
			break;
		}
		case com.ixrilor.fenxiao.R.id.txtzje: { // 销售金额
            if(!amountView.hasFocus())
                break;
            
            String message;
            // Emptiness is judged from the last accepted quantities, not from the field text.
            boolean bempty = (ddwQuantity.compareTo(BigDecimal.ZERO)==0 &&
                    zdwQuantity.compareTo(BigDecimal.ZERO)==0 &&
                    xdwQuantity.compareTo(BigDecimal.ZERO)==0);
            if(bempty)
            {
                lastAmount = BigDecimal.ZERO;
                amountView.setText("");
                message = "请先输入产品数量。";
            }
            else
            {
	            BigDecimal fJE = ValueHelper.parseChangedDecimal(amountView);
	            
	            // A zero amount is accepted only for a sale type whose price ratio is zero;
	            // otherwise the previous amount is restored below.
	            if(saleType.price.compareTo(BigDecimal.ZERO) == 0 || fJE.compareTo(BigDecimal.ZERO) != 0)
	            {
		            // 需要反算总金额到小单位单价
		        	BigDecimal big = ValueHelper.parseChangedDecimal(ddwEdit).multiply(productInfo.conversionRate);
		        	BigDecimal mid = ValueHelper.parseChangedDecimal(zdwEdit).multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")));
		        	BigDecimal xdw = ValueHelper.parseChangedDecimal(xdwEdit);
		            
		            // 单价
		            BigDecimal price2 = fJE.divide(big.add(mid).add(xdw), 8, BigDecimal.ROUND_HALF_UP);

		            // Passing 0 refreshes all three price fields, while the amount field keeps
		            // what the user typed.
		            setUnitPrice(price2, 0);
		            
		            // 直接修改明细里面的值
		            PriceInfo line = orderLine;
		            line.priceValue = price2;
		            line.priceType = 7;
		            setPriceText(line);

		            validatePrice(price2);

		            // 保存表单值
		            saveCurrentLine();

		            lastAmount = fJE;
		            break;
	            }

	            // 还原以前的金额
                amountView.setText(UiHelper.formatDecimal(lastAmount));
                message = "金额不能为0。";
            }
            UiHelper.showToast(message);
            break;
		}
        default:
        	break;
		}
	}

	public final void applyOrderLine(PriceInfo pi) {
		// Clears focus first so the price text written by setUnitPrice is not processed as user
		// edits.
		clearAllFocus();
		
		// 单价 = 基础单价*销售类型的价格比
        setUnitPrice(pi.priceValue.multiply(saleType.price), 0);
        
		// 计算显示金额
        updateAmountDisplay();
	}
	
    /** 提示价格错误 */
	public void showPriceWarning(BigDecimal price, int warningIndex) {
        StringBuilder builder = new StringBuilder();
        // The text is the stripped price, then "/", then the small unit name.
        ValueHelper.appendStripped(price, builder, "/");
        String sprice = builder.append(productInfo.smallUnit).toString(); 

        StringBuilder error;
        // warningIndex 0 means below the minimum, and any other value means above the maximum.
        // Depending on the session permission, the message is a hint or a request to adjust, but
        // both go through showError.
        if(warningIndex == 0)
        {
            if(!UserSession.isSaleAllowed())
            {
                error = new StringBuilder();
                ValueHelper.appendAll(error, "低于最低价(", sprice, ")，请调整。");
            }
            else
            {
                error = new StringBuilder();
                ValueHelper.appendAll(error, "提示！产品最低售价(", sprice, ")");
            }
        }
        else if(!UserSession.isMonthlyCollectionAllowed())
        {
            error = new StringBuilder();
            ValueHelper.appendAll(error, "高于最高价(", sprice, ")，请调整。");
        }
        else
        {
            error = new StringBuilder();
            ValueHelper.appendAll(error, "提示！产品最高售价(", sprice, ")");
        }
        
        showError(error.toString());
    }
	
	/**
	 * Stores the small-unit price and derives the middle and big prices from it. Example: 1.5 with
	 * a factor of 24 and a ratio of 6 gives 36 and 9. The field whose id equals nignoreId is left
	 * untouched.
	 */
	public final void setUnitPrice(BigDecimal unitPrice, int nignoreId) {
		BigDecimal dxs = unitPrice.multiply(productInfo.conversionRate); 
		BigDecimal zxs = unitPrice.multiply(new BigDecimal(productInfo.midUnitRatio));
		
	    this.ddwPrice = dxs;
	    this.zdwPrice = zxs;
		this.unitPrice = unitPrice;

		// A zero price blanks the three fields instead of showing zeros.
		if(unitPrice.compareTo(BigDecimal.ZERO) != 0) {
			if(xdwPriceEdit.getId() != nignoreId)
			    ValueHelper.setChangedScaled(unitPrice, 8,4, xdwPriceEdit);
			if(zdwPriceEdit.getId() != nignoreId)
			    ValueHelper.setChangedScaled(zxs, 8,4,zdwPriceEdit);
			if(ddwPriceEdit.getId() != nignoreId)
			    ValueHelper.setChangedScaled(dxs, 2,4,ddwPriceEdit);
		}
		else {
			if(xdwPriceEdit.getId() != nignoreId)
			    xdwPriceEdit.setText("");
			if(zdwPriceEdit.getId() != nignoreId)
			    zdwPriceEdit.setText("");
			if(ddwPriceEdit.getId() != nignoreId)
			    ddwPriceEdit.setText("");
		}
	}

	/** 显示库存 */
	public final void showStockInfo(ProductInfo pi, int max) {
		// max is a small-unit quantity, shown split across the product's three units.
		ValueHelper.setViewConcat("   库存：",
			SalesQueries.formatLongQuantityThreeUnits(max, pi.conversionRate.intValue(), pi.bigUnitName, pi.smallUnit, pi.midUnitRatio, pi.midUnitName),
			stockInfoView);
	}
	
    public SaleDetailFragment2() { }

	public static SaleDetailFragment2 newInstance6(MainActivity activity, EntryHandler stockChecker) {
		// The instance built is SaleDetailFragment3, a subclass, and it receives the activity and
		// stock checker.
		SaleDetailFragment3 page = new SaleDetailFragment3();
		
		page.activity = activity;
		page.stockChecker = stockChecker;
		return page;
	}
	
	public final void setQuantityText(EditText edit, String s) {
	    // Puts text into a quantity field through ValueHelper.setTextWithSelection, passing 0 as
	    // its last argument.
	    ValueHelper.setTextWithSelection(edit, s, 0);
	}

	public final void setPriceText(PriceInfo pi) {
        priceView.setText(pi.getPriceTypeName());
	}
	
	@SuppressLint("SetTextI18n")
	@Override
	public void onImageChanged(String text) {
		EditText edit = remarkEdit;
		StringBuilder builder = new StringBuilder();
		// Passes the chosen image text and the remark field to ValueHelper.appendText.
		ValueHelper.appendText(remarkEdit, builder, text, edit);
	}

	// 大单位加减
	public void onDdwStepClick(View v) {
        // In batch mode, pressing this step button while the big field is disabled shows a message
        // instead of changing anything.
        if(v.getId()==ddwButton.getId() && !ddwEdit.isEnabled() && batchMode) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }
        
		BigDecimal zdw = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
		BigDecimal xdw = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        
        // The field takes focus before its text changes, so the delayed listener treats the new
        // value as a user edit and runs its full checks.
        ddwEdit.requestFocus();
        
    	BigDecimal fduns = BigDecimal.ZERO;
    	if(!ValueHelper.editIsBlank(ddwEdit))
    		fduns = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());

		switch(v.getId()) {
		case com.ixrilor.fenxiao.R.id.ddwAdd:
			fduns = fduns.add(BigDecimal.ONE); 
			break;
		case com.ixrilor.fenxiao.R.id.ddwSub:
			// Values above one drop by one, and values of one or less become zero.
			if(fduns.compareTo(BigDecimal.ONE)>=1)
				fduns = fduns.subtract(BigDecimal.ONE);
			else
				fduns = BigDecimal.ZERO;
			break;
		default:
			break;
		}

		// A zero result clears the field. A nonzero result is written only when the total with the
		// candidate value passes checkStock.
		if(fduns.compareTo(BigDecimal.ZERO)==0)
			ddwEdit.setText("");
		else if(checkStock(calcQuantity(fduns,zdw,xdw)))
			setQuantityText(ddwEdit, ConvertUtils.formatDecimal(fduns));
	}

	// 小单位加减
	public void onXdwStepClick(View v) {
        // Same batch-mode guard as the big-unit button, for the small field.
        if(v.getId()==xdwButton.getId() && !xdwEdit.isEnabled() && batchMode) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }
        
    	BigDecimal duns = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
    	BigDecimal tempZDW = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
    	
    	xdwEdit.requestFocus();
        
    	BigDecimal fduns = BigDecimal.ZERO;
    	if(!ValueHelper.editIsBlank(xdwEdit))
    		fduns = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());

		switch(v.getId()) {
		case com.ixrilor.fenxiao.R.id.xdwAdd:
			fduns = fduns.add(BigDecimal.ONE);
			break;
		case com.ixrilor.fenxiao.R.id.xdwSub:
			// Values of one or more drop by one, and smaller values become zero.
			if(fduns.compareTo(BigDecimal.ONE)>=0)
				fduns = fduns.subtract(BigDecimal.ONE);
			else
				fduns = BigDecimal.ZERO;
			break;
		default:
			break;
		}

		if(fduns.compareTo(BigDecimal.ZERO)==0)
			xdwEdit.setText("");
		else if(checkStock(calcQuantity(duns, tempZDW, fduns)))
			setQuantityText(xdwEdit, ConvertUtils.formatDecimal(fduns));
	}

	// 销售类型, 找不到时使用正常销售
	public final void loadSaleType(int id) {
		try {
			// Any failure to load falls back to normal sale, type 1201, with a price ratio of 1.
			saleType = SaleType.loadById(id);
		} catch(Exception e) {
			saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
		}
	}

	// 中单位加减
	public void onZdwStepClick(View v) {
        // Same batch-mode guard, for the middle field.
        if(v.getId()==zdwButton.getId() && !zdwEdit.isEnabled() && batchMode) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }

    	BigDecimal duns = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
    	BigDecimal xdw = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());

    	zdwEdit.requestFocus();
    	
		BigDecimal fduns = BigDecimal.ZERO;
		if(!ValueHelper.editIsBlank(zdwEdit))
			fduns = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
    	
		switch(v.getId()) {
		case com.ixrilor.fenxiao.R.id.zdwAdd:
			fduns = fduns.add(BigDecimal.ONE);
			break;
		case com.ixrilor.fenxiao.R.id.zdwSub:
			if(fduns.compareTo(BigDecimal.ONE)>=0)
				fduns = fduns.subtract(BigDecimal.ONE);
			else
				fduns = BigDecimal.ZERO;
			break;
		default:
			break;
		}

		// A zero result clears the field; otherwise the candidate middle value is checked with the
		// other two before it is written.
		if(fduns.compareTo(BigDecimal.ZERO)==0)
			zdwEdit.setText("");
		else if(checkStock(calcQuantity(duns, fduns, xdw)))
			setQuantityText(zdwEdit, ConvertUtils.formatDecimal(fduns));
	}

	public final void showError(String error) {
		// Makes the error line visible and sets the message as its text.
		errorView.setVisibility(View.VISIBLE);
		errorView.setError("");
		errorView.setText(error);
	}

	public final void clearAllFocus() {
		// Dropping focus from every field makes later code-driven text changes bypass the delayed
		// edit handling.
		ddwPriceEdit.clearFocus();
		zdwPriceEdit.clearFocus();
		xdwPriceEdit.clearFocus();
		amountView.clearFocus();
		
		ddwEdit.clearFocus();
		zdwEdit.clearFocus();
		xdwEdit.clearFocus();

		amountView.clearFocus();
    }
	
    /** 返回当前有数量输入的单位: 0无, 1大, 2中, 3小 */
	public final int findActiveUnit() {
		int ncurrent = 0;
		// Outside batch mode the result is always 0, which keeps all quantity fields enabled.
		// Otherwise big, then middle, then small wins, by which one first holds a positive
		// quantity.
		if(batchMode) {
		    if(ValueHelper.parseChangedDouble(ddwEdit) > 0)
		    	ncurrent = 1;
		    else if(ValueHelper.parseChangedDouble(zdwEdit) > 0)
		    	ncurrent = 2;
		    else if(ValueHelper.parseEditInt(xdwEdit) > 0)
		    	ncurrent = 3;
		}
		return ncurrent;
	}

	public final void hideError() {
		// Does nothing when the error line is already hidden.
		if(errorView.getVisibility()==View.GONE)
			return;
		
		errorView.setVisibility(View.GONE);
		errorView.setError(null);
		errorView.setText("");
	}

	public final void updateEditableFields() {
		// Index 0 enables all three fields; otherwise only the active unit stays editable.
		// Example: middle quantity 2 in batch mode leaves only the middle field enabled.
		ddwEdit.setEnabled(pricedUnitIndex==1 || pricedUnitIndex==0);
		zdwEdit.setEnabled(pricedUnitIndex==2 || pricedUnitIndex==0);
		xdwEdit.setEnabled(pricedUnitIndex==3 || pricedUnitIndex==0);
	}
	
	// 价格方案选择后在主线程更新当前行
	public static class PriceHandler extends Handler {
		public WeakReference<SaleDetailFragment2> fragmentRef = null;
		
		public PriceHandler(SaleDetailFragment2 fragment) {
			// Bound to the main looper, so price updates always run on the UI thread.
			super(Looper.getMainLooper());
			// Holds the fragment weakly, so a pending message does not keep it alive; a cleared
			// reference drops the message.
			fragmentRef = new WeakReference<>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(fragmentRef == null)
				return;
			
			SaleDetailFragment2 fragment = fragmentRef.get();
			if(fragment == null)
				return;

			super.handleMessage(msg);

			if(msg.what == 0) {
				Bundle b = msg.getData();
				fragment.orderLine.priceType = b.getInt("jgjb");
				// The price travels as a double and is turned back through its string form.
				// Example: 1.5 becomes "1.5".
				fragment.orderLine.priceValue = new BigDecimal(""+b.getDouble("price"));
				
				// 显示方案, 计算明细
				fragment.applyOrderLine(fragment.orderLine);
				
				PriceInfo pi = fragment.orderLine;
				fragment.priceView.setText(pi.getPriceTypeName());

				// 更新UI表格
				fragment.saveCurrentLine();
			}
		}
    }
}
