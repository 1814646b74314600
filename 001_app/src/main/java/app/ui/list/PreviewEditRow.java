package app.ui.list;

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

import k.a.a.e.c_2;

/**
 * Row view for editing one sale line, bound by id to list_item_preview_edit; the binding code
 * below assigns the fields it inherits.
 */
public final class PreviewEditRow extends SaleRowView2 implements k.a.a.e.a, k.a.a.e.b {
	
	public boolean inflated = false;
	
	public final c_2 bindings = new c_2();
	
	public PreviewEditRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// register this view on its own notifier, then restore the previous one
		c_2 prev = c_2.b;
		c_2.b = bindings;
		c_2.a((k.a.a.e.b) this);
		c_2.b = prev;
	}
	
	@Override
	public void onFinishInflate() {
		// The flag makes the layout inflate and bind once, even if onFinishInflate runs again.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_preview_edit, this);
			// Binding comes after inflate so the lookups in a() can find the child views.
			bindings.a((k.a.a.e.a) this);
		}
		super.onFinishInflate();
	}
	
	@Override
	public <T extends View> T b(int id) {
		return findViewById(id);
	}
	
	@Override
	public void a(k.a.a.e.a obj) {
		rowNumberView = obj.b(R.id.tvRowId);
		productNameView = obj.b(R.id.tvProductName);
		saleTypeView = obj.b(R.id.comType);
		priceLevelView = obj.b(R.id.labZHCJJ);
		stockInfoView = obj.b(R.id.tvKC);
		
		bigUnitLayout = obj.b(R.id.llDDW);
		bigQtyMinus = obj.b(R.id.subtraction1);
		bigQtyEdit = obj.b(R.id.txtDDWSL);
		bigQtyPlus = obj.b(R.id.addition1);
		bigUnitView = obj.b(R.id.tvDDW);
		
		midUnitLayout = obj.b(R.id.llFZDW);
		midQtyMinus = obj.b(R.id.subtraction2);
		midQtyEdit = obj.b(R.id.txtFZDWSL);
		midQtyPlus = obj.b(R.id.addition2);
		midUnitView = obj.b(R.id.tvFZDW);
		
		smallQtyLayout = obj.b(R.id.llXDW);
		smallQtyMinus = obj.b(R.id.subtraction3);
		smallQtyEdit = obj.b(R.id.txtXDWSL);
		smallQtyPlus = obj.b(R.id.addition3);
		smallUnitView = obj.b(R.id.tvXDW);
		
		priceEdit = obj.b(R.id.txtDj);
		unitSpinnerView = obj.b(R.id.tv_price);
		amountEdit = obj.b(R.id.txtJE);
		thumbView = obj.b(R.id.iv_image);
		produceDateView = obj.b(R.id.tv_scrq);
		detailLayout = obj.b(R.id.rl_01);
		tagView = obj.b(R.id.tv_lsxs);
		errorView = obj.b(R.id.txtdjErr);
		flagView = obj.b(R.id.iv_pzt_flag);
		infoLayout = obj.b(R.id.ll_zjj_content);
		hintView = obj.b(R.id.tv_zjj1);
		subHintView = obj.b(R.id.tv_zjj2);
		extraLayout = obj.b(R.id.ll_input_box_layout);
		
		final View btnAddRow = obj.b(R.id.tv_addNewRow);
		final View imgDwType = obj.b(R.id.iv_dwType);
		
		if (btnAddRow != null) {
			btnAddRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new row is taken from the current row's table and starts with the
					// product fields copied and the edit fields reset.
					Row row = rowData.table.newRow();
					
					row.extras.put("type", consignType);
					// The new row's index is one after this row's.
					row.extras.put("RowIndex", rowIndex + 1);
					// stockId must be non-null here, or toString throws.
					row.extras.put("ckid", stockId.toString());
					copyProductFields(currentRow, row);
					resetEditRow(row);
					// The position of the current row, not the new one, is passed to the listener,
					// which decides where to insert.
					int index = rowData.table.indexOf(rowData);
					if (onAddNewRowListener != null) {
						onAddNewRowListener.onAddNewRow(row, index);
					}
				}
			});
		}
		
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
					// The price dialog opens with the current product and customer, and
					// priceLevel4 as its preselected price type.
					BasePriceDialog dialog = BasePriceDialog.newInstance(getProduct(), getKhda());
					PriceInfo param = new PriceInfo();
					param.priceType = priceLevel4;
					dialog.priceParams = param;
					dialog.onSelectListener = new EditRowPriceListener(PreviewEditRow.this);
					dialog.show(feedback.b(), "priceDialog");
				}
			});
		}
		
		if (hintView != null) {
			hintView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The hint views carry their target Row as a tag; a view with no tag ignores
					// the click.
					Row tag = (Row) v.getTag();
					if (tag != null) {
						onHintRowClick(tag);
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
						onHintRowClick(tag);
					}
				}
			});
		}
		
		// All six plus and minus buttons share onQtyClick, which tells them apart by the view
		// passed in.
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
		
		if (thumbView != null) {
			thumbView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showProductDetail();
				}
			});
		}
		
		// The afterTextChanged hooks fire on every change, including text set by code, so the
		// handlers must allow re-entry.
		TextView editText = obj.b(R.id.txtDj);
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
		editText = obj.b(R.id.txtJE);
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
		editText = obj.b(R.id.txtDDWSL);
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
					onBigQtyEdited();
				}
			});
		}
		editText = obj.b(R.id.txtFZDWSL);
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
					onMidQtyEdited();
				}
			});
		}
		editText = obj.b(R.id.txtXDWSL);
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
					onSmallQtyEdited();
				}
			});
		}
	}
	
	// runs the base reload in the background, debounced under the "priceValueChange" id
	@Override
	public void reloadPrice() {
		k.a.a.a.a(new k.a.a.a.b("priceValueChange", 500, "") {
			@Override
			public void a() {
				try {
					// Runs under the "priceValueChange" id with a 500 value, so a burst of edits
					// leads to one reload. A failure goes to the default uncaught handler instead
					// of being swallowed on the worker.
					reloadPriceSuper();
				}
				catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
	
	/**
	 * Lets the anonymous task reach the base reloadPrice, which this class overrides.
	 */
	private void reloadPriceSuper() {
		super.reloadPrice();
	}
	
}
