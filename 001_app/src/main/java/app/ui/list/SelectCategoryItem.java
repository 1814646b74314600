/*
 * Sale-entry list row for a product with three quantity levels, bound to
 * list_item_select_product_category_three_bdclxy_distributor. onFinishInflate inflates the layout
 * once and fires the view's notifier, whose onViewChanged fills the inherited view fields and
 * attaches listeners. The plus and minus buttons all go to onStepClick, and each quantity edit
 * goes to its own change handler. The status view opens a sale-type picker priced for the current
 * unit level. The product image opens an image fragment linked to a sale-entry fragment built from
 * this row's state.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.sale.fragment.SaleEntryFragment;
import app.data.Row;
import app.data.Table;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;


import java.math.BigDecimal;

public final class SelectCategoryItem extends SaleItemView5 implements HasViews, OnViewChangedListener {

	public boolean inflated = false;
	public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

	public SelectCategoryItem(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The static current notifier is saved, swapped for this view's own injector while registerOnViewChangedListener runs with
		// this view, then put back. Dropping the restore would leave this injector in place for
		// views built later.
		OnViewChangedNotifier boundBus = OnViewChangedNotifier.replaceNotifier(viewInjector);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(boundBus);
	}

	@Override
	public void onFinishInflate() {
		if(!inflated) {
			// Setting the flag first means a repeat call skips both inflation and the listener
			// wiring, so listeners are never attached twice.
			inflated = true;
			ViewGroup.inflate(getContext(), R.layout.list_item_select_product_category_three_bdclxy_distributor, this);
			viewInjector.notifyViewChanged((HasViews) this);
		}
		super.onFinishInflate();
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews finder) {
		rowNumberView = finder.internalFindViewById(R.id.tvRowId);
		nameView = finder.internalFindViewById(R.id.tvProductName);
		statusView = finder.internalFindViewById(R.id.comType);
		stockView = finder.internalFindViewById(R.id.tvKC);
		bigUnitRow = finder.internalFindViewById(R.id.llDDW);
		dslMinusButton = finder.internalFindViewById(R.id.subtraction1);
		dslEdit = finder.internalFindViewById(R.id.txtDDWSL);
		dslPlusButton = finder.internalFindViewById(R.id.addition1);
		bigUnitView = finder.internalFindViewById(R.id.tvDDW);
		smallUnitRow = finder.internalFindViewById(R.id.llFZDW);
		zslMinusButton = finder.internalFindViewById(R.id.subtraction2);
		zslEdit = finder.internalFindViewById(R.id.txtFZDWSL);
		zslPlusButton = finder.internalFindViewById(R.id.addition2);
		zjUnitView = finder.internalFindViewById(R.id.tvFZDW);
		xslRow = finder.internalFindViewById(R.id.llXDW);
		xslMinusButton = finder.internalFindViewById(R.id.subtraction3);
		xslEdit = finder.internalFindViewById(R.id.txtXDWSL);
		xslPlusButton = finder.internalFindViewById(R.id.addition3);
		smallUnitView = finder.internalFindViewById(R.id.tvXDW);

		productImage = finder.internalFindViewById(R.id.iv_image);
		errorView = finder.internalFindViewById(R.id.txtdjErr);

		agreementView = finder.internalFindViewById(R.id.tv_xysl);

		// statusView may be missing from the layout, in which case no sale-type picker is wired.
		if(statusView != null) {
			statusView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					//处理销售类型选择
					if(saleTypeTable.getRowCount() > 1) { // 多于1项的时候才有弹出。

						BigDecimal specifiedPrice = BigDecimal.ZERO;
						// The brand price is only looked up when both session flags are on;
						// otherwise specifiedPrice stays zero and the fallback below supplies it.
						if (UserSession.isPriceEditable&& UserSession.isPrintEnabled) {
							Table table = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
							if (table != null && table.getRowCount() > 0) {
								Row row = table.getRow(0);
								specifiedPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
								if (specifiedPrice.compareTo(BigDecimal.ZERO) == 0) {
									specifiedPrice = BigDecimal.ZERO;
								}
							}
						}

						// 如果没有品牌价格、商品价格信息等。
						if(specifiedPrice.compareTo(BigDecimal.ZERO) ==0) {
							specifiedPrice = (BigDecimal) SalesQueries.getPriceInfo(getKhda().id,
									getProduct().productId,getProduct().getPpid()).get("price");
						}

						Bundle extras = ValueHelper.singleStringBundle("title", "选择销售类型");
						// Scales the base price to the current unit level. Type 0 multiplies by
						// convertRate, type 1 multiplies by zjRate only when zjRate is positive,
						// and any other type keeps the price as it is. For example, a base price
						// of 2.50 with type 0 and a convertRate of 12 gives 30.00.
						switch(xsdwType) {
							case 0: {
								specifiedPrice = specifiedPrice.multiply(convertRate);
								break;
							}
							case 1:{
								if(zjRate.compareTo(BigDecimal.ZERO) > 0) {
									specifiedPrice = specifiedPrice.multiply(zjRate);
								}
								break;
							}
						}

						ValueHelper.putBundleDecimal(extras, "unitName", "销售类型", specifiedPrice, "price");
						ListPickerDialog picker = ListPickerDialog.newInstance(extras);
						picker.itemData = saleTypeTable;
						// The picker shows saleTypeTable with the scaled price in its extras and
						// hands the chosen item to onSaleTypeSelected.
						picker.showWithCallback(detailRow.getSupportFragmentManager(), selected -> onSaleTypeSelected(selected));
					}
				}
			});
		}
		// The six step buttons share one handler; onStepClick receives the clicked view and has to
		// tell the buttons apart by it.
		if(dslPlusButton != null) {
			dslPlusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					onStepClick(view);
				}
			});
		}
		if(zslPlusButton != null) {
			zslPlusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					onStepClick(view);
				}
			});
		}
		if(xslPlusButton != null) {
			xslPlusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					onStepClick(view);
				}
			});
		}
		if(dslMinusButton != null) {
			dslMinusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					onStepClick(view);
				}
			});
		}
		if(zslMinusButton != null) {
			zslMinusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					onStepClick(view);
				}
			});
		}
		if(xslMinusButton != null) {
			xslMinusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					onStepClick(view);
				}
			});
		}
		if(productImage != null) {
			productImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
					fragment.product = getProduct();
					getXSLX();
					fragment.dataManager = getKhda();

					// The sale-entry fragment is created from detailRow and getProductOperator,
					// then filled from this row: getProduct, getKhda, getXSLX, the row data and
					// priceLocked as readOnly.
					SaleEntryFragment salesFragment= SaleEntryFragment.newInstance(detailRow, getProductOperator());
					salesFragment.config = getProduct();
					salesFragment.product = getKhda();
					salesFragment.dataTable = getXSLX();
					salesFragment.currentRow = rowData;
					// RowIndex is read from the row's extras and cast to Integer, so it has to
					// have been stored there as an Integer.
					salesFragment.rowIndex = (Integer)rowData.getExtra("RowIndex");

					// operator is loaded by saleId, the same id that is then set as currentUuid.
					salesFragment.operator = Warehouse.loadById(saleId);
					salesFragment.stock = agreement;
					salesFragment.currentUuid = saleId;
					salesFragment.readOnly = priceLocked;
					salesFragment.saver = addRowListener;

					// The sale-entry fragment is both stored on the image fragment and set as its
					// imageListener.
					fragment.salesFragment = salesFragment;
					fragment.imageListener = salesFragment;
					detailRow.showFragment(fragment,false);
				}
			});
		}

		// Looks up the same id as dslEdit again. The watcher runs onDslChanged after every text
		// change, including changes made in code through setText.
		TextView dslEditText = finder.internalFindViewById(R.id.txtDDWSL);
		if(dslEditText != null) {
			dslEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					onDslChanged();
				}
			});
		}
		// Same pattern for the middle level: each edit runs onZslChanged.
		TextView zslEditText = finder.internalFindViewById(R.id.txtFZDWSL);
		if(zslEditText != null) {
			zslEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					onZslChanged();
				}
			});
		}
		// Last level: each edit of txtXDWSL runs onXslChanged.
		TextView xslEditText = finder.internalFindViewById(R.id.txtXDWSL);
		if(xslEditText != null) {
			xslEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					onXslChanged();
				}
			});
		}
	}
}
