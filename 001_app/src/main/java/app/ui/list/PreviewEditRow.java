/*
 * Binds a sale-row editing layout to the fields of SaleRowView2 and wires its taps and text edits
 * to the base-class handlers. The constructor registers the view on its own notifier. The first
 * onFinishInflate inflates list_item_preview_edit and fires that notifier, which calls
 * onViewChanged to look up each child view and attach listeners. Quantity, price and amount edits
 * go back through the base handlers. Price reloads run on a BackgroundExecutor task rather than on
 * the calling thread. A view missing from the layout stays null and gets no listener.
 */
package app.ui.list;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.PriceInfo;
import app.ui.dialog.BasePriceDialog;


public final class PreviewEditRow extends SaleRowView2 implements HasViews, OnViewChangedListener {
	
	public boolean inflated = false;
	
	/**
	 * This notifier is private to this view; the constructor registers the view on it, so
	 * notifyViewChanged reaches onViewChanged.
	 */
	public final OnViewChangedNotifier bindings = new OnViewChangedNotifier();
	
	public PreviewEditRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// register this view on its own notifier, then restore the previous one
		OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(bindings);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(prev);
	}
	
	@Override
	public void onFinishInflate() {
		// Inflation is guarded so the layout is added only once. Without the guard, a second call
		// would inflate a duplicate set of children and rebind every field to them.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_preview_edit, this);
			bindings.notifyViewChanged((HasViews) this);
		}
		// The base onFinishInflate runs on every call, after the fields have been bound on the
		// first one.
		super.onFinishInflate();
	}
	
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}
	
	@Override
	public void onViewChanged(HasViews obj) {
		// Each lookup returns null when the id is absent from the inflated layout, so every
		// listener below is attached behind a null check.
		rowNumberView = obj.internalFindViewById(R.id.tvRowId);
		productNameView = obj.internalFindViewById(R.id.tvProductName);
		saleTypeView = obj.internalFindViewById(R.id.comType);
		priceLevelView = obj.internalFindViewById(R.id.labZHCJJ);
		stockInfoView = obj.internalFindViewById(R.id.tvKC);
		
		bigUnitLayout = obj.internalFindViewById(R.id.llDDW);
		bigQtyMinus = obj.internalFindViewById(R.id.subtraction1);
		bigQtyEdit = obj.internalFindViewById(R.id.txtDDWSL);
		bigQtyPlus = obj.internalFindViewById(R.id.addition1);
		bigUnitView = obj.internalFindViewById(R.id.tvDDW);
		
		midUnitLayout = obj.internalFindViewById(R.id.llFZDW);
		midQtyMinus = obj.internalFindViewById(R.id.subtraction2);
		midQtyEdit = obj.internalFindViewById(R.id.txtFZDWSL);
		midQtyPlus = obj.internalFindViewById(R.id.addition2);
		midUnitView = obj.internalFindViewById(R.id.tvFZDW);
		
		smallQtyLayout = obj.internalFindViewById(R.id.llXDW);
		smallQtyMinus = obj.internalFindViewById(R.id.subtraction3);
		smallQtyEdit = obj.internalFindViewById(R.id.txtXDWSL);
		smallQtyPlus = obj.internalFindViewById(R.id.addition3);
		smallUnitView = obj.internalFindViewById(R.id.tvXDW);
		
		priceEdit = obj.internalFindViewById(R.id.txtDj);
		unitSpinnerView = obj.internalFindViewById(R.id.tv_price);
		amountEdit = obj.internalFindViewById(R.id.txtJE);
		thumbView = obj.internalFindViewById(R.id.iv_image);
		produceDateView = obj.internalFindViewById(R.id.tv_scrq);
		detailLayout = obj.internalFindViewById(R.id.rl_01);
		tagView = obj.internalFindViewById(R.id.tv_lsxs);
		errorView = obj.internalFindViewById(R.id.txtdjErr);
		flagView = obj.internalFindViewById(R.id.iv_pzt_flag);
		infoLayout = obj.internalFindViewById(R.id.ll_zjj_content);
		hintView = obj.internalFindViewById(R.id.tv_zjj1);
		subHintView = obj.internalFindViewById(R.id.tv_zjj2);
		extraLayout = obj.internalFindViewById(R.id.ll_input_box_layout);
		
		// The add-row button and the unit-type image are kept only as locals, because they are
		// needed just to attach listeners.
		final View btnAddRow = obj.internalFindViewById(R.id.tv_addNewRow);
		final View imgDwType = obj.internalFindViewById(R.id.iv_dwType);
		
		if (btnAddRow != null) {
			btnAddRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new row comes from the same table as this row's data. It gets the
					// consignment type, a RowIndex one past this row's (rowIndex 3 gives 4), the
					// stock id as text and the product fields of currentRow. It is then bound as
					// an empty row before the listener receives it.
					Row row = rowData.table.newRow();
					
					row.extras.put("type", consignType);
					row.extras.put("RowIndex", rowIndex + 1);
					row.extras.put("ckid", stockId.toString());
					copyProductFields(currentRow, row);
					bindEmptyRow(row);
					// The index passed to the listener is the position of this row's own data in
					// the table, not the position of the new row.
					int index = rowData.table.indexOfRow(rowData);
					if (onAddNewRowListener != null) {
						onAddNewRowListener.onAddNewRow(row, index);
					}
				}
			});
		}
		
		// The unit label and the unit-type image both open the same unit dialog.
		if (unitSpinnerView != null) {
			unitSpinnerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showUnitDialog();
				}
			});
		}
		
		if (imgDwType != null) {
			imgDwType.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showUnitDialog();
				}
			});
		}
		
		if (saleTypeView != null) {
			saleTypeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showSaleTypeDialog();
				}
			});
		}
		
		if (priceLevelView != null) {
			priceLevelView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is built from getProduct() and getKhda() and preset with
					// priceLevel4 as its price type. It reports the choice through a
					// DataChangeListener on this row and is shown through feedback's support
					// fragment manager under the tag "priceDialog".
					BasePriceDialog dialog = BasePriceDialog.newInstance(getProduct(), getKhda());
					PriceInfo param = new PriceInfo();
					param.priceType = priceLevel4;
					dialog.priceParams = param;
					dialog.listener = new DataChangeListener(PreviewEditRow.this);
					dialog.show(feedback.getSupportFragmentManager(), "priceDialog");
				}
			});
		}
		
		if (hintView != null) {
			hintView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is a Row stored on the hint view. A hint view with no tag ignores
					// the tap.
					Row tag = (Row) v.getTag();
					if (tag != null) {
						selectPriceScheme(tag);
					}
				}
			});
		}
		if (subHintView != null) {
			subHintView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Row tag = (Row) v.getTag();
					if (tag != null) {
						selectPriceScheme(tag);
					}
				}
			});
		}
		
		// All six plus and minus buttons call onQtyClick with the tapped view. No unit or
		// direction is passed any other way.
		if (bigQtyPlus != null) {
			this.bigQtyPlus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onQtyClick(v);
				}
			});
		}
		if (midQtyPlus != null) {
			this.midQtyPlus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onQtyClick(v);
				}
			});
		}
		if (smallQtyPlus != null) {
			this.smallQtyPlus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onQtyClick(v);
				}
			});
		}
		
		if (bigQtyMinus != null) {
			this.bigQtyMinus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onQtyClick(v);
				}
			});
		}
		
		if (midQtyMinus != null) {
			this.midQtyMinus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onQtyClick(v);
				}
			});
		}
		
		if (smallQtyMinus != null) {
			this.smallQtyMinus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onQtyClick(v);
				}
			});
		}
		
		// Tapping the thumbnail opens the product detail.
		if (thumbView != null) {
			thumbView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showProductDetail();
				}
			});
		}
		
		// This is the same txtDj view as priceEdit, looked up again to attach a watcher. In this
		// watcher and the four below, only afterTextChanged acts. Android calls it for
		// programmatic setText as well as for typing, so writing these fields from code also
		// triggers their handlers.
		TextView editText = obj.internalFindViewById(R.id.txtDj);
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					onUnitPriceEdited();
				}
			});
		}
		// The amount field and the big, middle and small quantity fields follow the same pattern,
		// each calling its own handler after every change.
		editText = obj.internalFindViewById(R.id.txtJE);
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					onAmountEdited();
				}
			});
		}
		editText = obj.internalFindViewById(R.id.txtDDWSL);
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					onBigQtyChanged();
				}
			});
		}
		editText = obj.internalFindViewById(R.id.txtFZDWSL);
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					onMidQtyChanged();
				}
			});
		}
		editText = obj.internalFindViewById(R.id.txtXDWSL);
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					onSmallQtyChanged();
				}
			});
		}
	}
	
	// runs the base reload in the background, debounced under the "priceValueChange" id
	@Override
	public void reloadPrice() {
		// The task waits 500 ms before it runs and carries the "priceValueChange" id.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("priceValueChange", 500, "") {
			@Override
			public void execute() {
				try {
					// A throwable from the base reload is handed to the default uncaught exception
					// handler on the worker thread instead of being dropped by this catch.
					reloadPriceSuper();
				}
				catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
	
	/**
	 * This helper is needed because inside the anonymous task a plain reloadPrice() call would
	 * resolve to this override. That call would schedule another task instead of running the base
	 * reload.
	 */
	private void reloadPriceSuper() {
		super.reloadPrice();
	}
	
}
