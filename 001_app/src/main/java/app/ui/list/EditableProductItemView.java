/*
 * Binds and wires one editable sale row. Each instance registers itself on its own
 * OnViewChangedNotifier when built, and the first onFinishInflate inflates list_item_preview_edit
 * into it and fires that notifier, so onViewChanged runs only once the child views exist.
 * onViewChanged stores the child views into fields inherited from SaleRowEditor2 and attaches
 * click, touch and text listeners that forward to inherited handlers such as onStepClick,
 * onPriceEdited and showUnitPicker. Other clicks add a copied row to the table, post a promotion
 * request on the default EventBus, or open a BasePriceDialog. requestPriceRefresh moves the
 * inherited refresh onto a background executor after a 500 ms delay.
 */
package app.ui.list;

import org.greenrobot.eventbus.EventBus;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import com.google.gson.JsonObject;
import app.data.Row;
import app.sales.PriceInfo;
import app.ui.dialog.BasePriceDialog;


/**
 * Acts as its own view finder (HasViews) and its own listener, so one object both supplies and
 * receives the looked-up child views.
 */
public final class EditableProductItemView extends SaleRowEditor2 implements HasViews, OnViewChangedListener {
	/**
	 * Row selection control; a click passes rowIndex to the item delete adapter's onSwiped, see
	 * onViewChanged.
	 */
	public View selectedCheck;
	public View inputBoxLayout;
	/**
	 * Set by the first onFinishInflate so a repeated call does not inflate the layout again and
	 * add a second set of children.
	 */
	public boolean inflated = false;
	/**
	 * Notifier owned by this view; the constructor registers this view on it and onFinishInflate
	 * fires it, so onViewChanged is reached through this instance only.
	 */
	public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();


	/**
	 * Restoring matters because registerOnViewChangedListener adds to whichever notifier is
	 * current; leaving this one current would make views built afterwards register here too.
	 */
	public EditableProductItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// register this view while its own notifier is the current one, then restore the previous notifier
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewBinder);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	/**
	 * Runs after inflation; each lookup returns null when the inflated layout lacks that id, which
	 * is why every listener below is attached only inside a null check.
	 */
	@Override public void onViewChanged(HasViews finder) {
		rowNumberView = finder.internalFindViewById(R.id.tvRowId);
		productNameView = finder.internalFindViewById(R.id.tvProductName);
		saleTypeView = finder.internalFindViewById(R.id.comType);
		priceLevelView = finder.internalFindViewById(R.id.labZHCJJ);
		messageView = finder.internalFindViewById(R.id.tvKC);
		bigUnitRow = finder.internalFindViewById(R.id.llDDW);
		dslMinusButton = finder.internalFindViewById(R.id.subtraction1);
		dslEdit = finder.internalFindViewById(R.id.txtDDWSL);
		dslPlusButton = finder.internalFindViewById(R.id.addition1);
		bigUnitView = finder.internalFindViewById(R.id.tvDDW);
		midUnitRow = finder.internalFindViewById(R.id.llFZDW);
		zslMinusButton = finder.internalFindViewById(R.id.subtraction2);
		zslEdit = finder.internalFindViewById(R.id.txtFZDWSL);
		zslPlusButton = finder.internalFindViewById(R.id.addition2);
		midUnitView = finder.internalFindViewById(R.id.tvFZDW);
		xslRow = finder.internalFindViewById(R.id.llXDW);
		xslMinusButton = finder.internalFindViewById(R.id.subtraction3);
		xslEdit = finder.internalFindViewById(R.id.txtXDWSL);
		xslPlusButton = finder.internalFindViewById(R.id.addition3);
		smallUnitView = finder.internalFindViewById(R.id.tvXDW);
		priceEdit = finder.internalFindViewById(R.id.txtDj);
		priceUnitLabel =finder.internalFindViewById(R.id.tv_price);
		amountEdit = finder.internalFindViewById(R.id.txtJE);
		productImage = finder.internalFindViewById(R.id.iv_image);
		produceDateView = finder.internalFindViewById(R.id.tv_scrq);
		historyLabel = finder.internalFindViewById(R.id.tv_lsxs);
		errorView = finder.internalFindViewById(R.id.txtdjErr);
		selectedCheck = finder.internalFindViewById(R.id.chk_selected);
		promoIcon = finder.internalFindViewById(R.id.iv_pzt_flag);
		priceRow = finder.internalFindViewById(R.id.ll_zjj_content);
		priceTipView = finder.internalFindViewById(R.id.tv_zjj1);
		stockInfoView = finder.internalFindViewById(R.id.tv_zjj2);
		inputBoxLayout = finder.internalFindViewById(R.id.ll_input_box_layout);
		cxLabel = finder.internalFindViewById(R.id.tvCXLabel);

		// These three are needed only to attach listeners, so they stay local instead of being
		// stored in fields.
		View addRowView = finder.internalFindViewById(R.id.tv_addNewRow);
		View unitView = finder.internalFindViewById(R.id.iv_dwType);
		View remarkView = finder.internalFindViewById(R.id.tv_bz);

		if (addRowView != null) {
			addRowView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// the new row is placed right after the current one
					Row newRow = currentRow.table.newRow();
					// The extras carry this editor's consignment type and stock id, and RowIndex
					// is one past this editor's rowIndex.
					newRow.extras.put("type", consignmentType);
					newRow.extras.put("RowIndex", rowIndex + 1);
					// the stock id must be non-null here, or this click throws.
					newRow.extras.put("ckid", getStockID().toString());
					// Product fields are copied from the current row first, so fillFromProduct
					// sees the copied values on the new row.
					SaleItemView2.copyProductFields(currentRow, newRow);
					fillFromProduct(newRow);
					// position is the current row's index in its table; the new row is handed on
					// only when a listener is set, otherwise nothing more is done with it here.
					int position = currentRow.table.indexOfRow(currentRow);
					SaleItemView2.OnAddNewRowListener listener = onAddNewRowListener;
					if (listener != null) {
						listener.onAddNewRow(newRow, position);
					}
				}
			});
		}
		if (cxLabel != null) {
			cxLabel.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Posts a JsonObject with cmd XZCX and the product id as cpid on the default
					// EventBus, where any subscriber for JsonObject receives it; product and its
					// productId must be non-null, or the toString call throws.
					JsonObject message = new JsonObject();
					message.addProperty("cmd", "XZCX");
					message.addProperty("cpid", product.productId.toString());
					EventBus.getDefault().post(message);
				}
			});
		}
		// The price label and the unit icon both open the same unit picker.
		if (priceUnitLabel != null) {
			priceUnitLabel.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showUnitPicker();
				}
			});
		}
		if (unitView != null) {
			unitView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showUnitPicker();
				}
			});
		}
		if (saleTypeView != null) {
			saleTypeView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showSaleTypePicker();
				}
			});
		}
		if (priceLevelView != null) {
			priceLevelView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The dialog is built from the current product and getKhda, and its PriceInfo
					// carries this editor's price field as priceValue.
					BasePriceDialog dialog = BasePriceDialog.newInstance(getProduct(), getKhda());
					PriceInfo priceInfo = new PriceInfo();
					priceInfo.priceValue = price;
					dialog.priceParams = priceInfo;
					// The selected price comes back through ProductPickListener, which holds this
					// view. The dialog is seeded with currentPrice.
					dialog.listener = new ProductPickListener(EditableProductItemView.this);
					// feedback supplies the support fragment manager, and the fragment is added
					// under the tag priceDialog.
					dialog.show(feedback.getSupportFragmentManager(), "priceDialog");
				}
			});
		}
		if (priceTipView != null) {
			priceTipView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Both price-scheme views carry the Row to select in their tag; a click with
					// no tag does nothing, and a tag that is not a Row throws ClassCastException.
					Row tag = (Row) v.getTag();
					if (tag != null) {
						selectPriceScheme(tag);
					}
				}
			});
		}
		if (stockInfoView != null) {
			stockInfoView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Row tag = (Row) v.getTag();
					if (tag != null) {
						selectPriceScheme(tag);
					}
				}
			});
		}
		// All six plus and minus buttons share onStepClick, and the clicked view passed to it is
		// the only thing that tells them apart.
		if (dslPlusButton != null) {
			dslPlusButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					onStepClick(v);
				}
			});
		}
		if (zslPlusButton != null) {
			zslPlusButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					onStepClick(v);
				}
			});
		}
		if (xslPlusButton != null) {
			xslPlusButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					onStepClick(v);
				}
			});
		}
		if (dslMinusButton != null) {
			dslMinusButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					onStepClick(v);
				}
			});
		}
		if (zslMinusButton != null) {
			zslMinusButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					onStepClick(v);
				}
			});
		}
		if (xslMinusButton != null) {
			xslMinusButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					onStepClick(v);
				}
			});
		}

		if (productImage != null) {
			productImage.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					openProductDialog();
				}
			});
		}
		if (selectedCheck != null) {
			selectedCheck.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// Does nothing unless an item delete adapter exists and the editor is enabled;
					// otherwise the adapter handles rowIndex as if that row had been swiped.
					if (getItemDeleteAdapter() != null && enabled) {
						getItemDeleteAdapter().onSwiped(rowIndex);
					}
				}
			});
		}
		if (remarkView != null) {
			// The remark view must be an EditText or the cast throws; onTouch returns whatever
			// handleClearTouch returns, and true consumes the touch.
			remarkView.setOnTouchListener(new View.OnTouchListener() {
				@Override public boolean onTouch(View v, MotionEvent event) {
					return handleClearTouch((EditText)v, event);
				}
			});
		}

		// The price field is looked up again as a TextView to attach a watcher; every change,
		// typed or set from code, ends in onPriceEdited after the text is updated.
		TextView priceEditText = finder.internalFindViewById(R.id.txtDj);
		if ( priceEditText != null) {
			priceEditText.addTextChangedListener(new TextWatcher() {

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override public void afterTextChanged(Editable s) {
					onPriceEdited();
				}
			});
		}

		// Same pattern for the amount field, ending in onAmountEdited after each change.
		TextView amountEditText = finder.internalFindViewById(R.id.txtJE);
		if ( amountEditText != null) {
			amountEditText.addTextChangedListener(new TextWatcher() {

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override public void afterTextChanged(Editable s) {
					onAmountEdited();
				}
			});
		}

		// The quantity field in bigUnitRow calls onDslChanged; the two below do the same for
		// midUnitRow with onZslChanged and xslRow with onXslChanged.
		TextView dslEditText = finder.internalFindViewById(R.id.txtDDWSL);
		if ( dslEditText != null) {
			dslEditText.addTextChangedListener(new TextWatcher() {

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override public void afterTextChanged(Editable s) {
					onDslChanged();
				}
			});
		}

		TextView zslEditText = finder.internalFindViewById(R.id.txtFZDWSL);
		if ( zslEditText != null) {
			zslEditText.addTextChangedListener(new TextWatcher() {

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override public void afterTextChanged(Editable s) {
					onZslChanged();
				}
			});
		}

		TextView xslEditText = finder.internalFindViewById(R.id.txtXDWSL);
		if ( xslEditText != null) {
			xslEditText.addTextChangedListener(new TextWatcher() {

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override public void afterTextChanged(Editable s) {
					onXslChanged();
				}
			});
		}

	}

	/**
	 * Inflation must come before notifyViewChanged, because onViewChanged finds the children with
	 * findViewById and would get null otherwise; super.onFinishInflate runs on every call.
	 */
	@Override
	public void onFinishInflate() {
		if(!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_preview_edit, this);
			viewBinder.notifyViewChanged((HasViews) this);
		}
		super.onFinishInflate();
	}

	/**
	 * Lets onViewChanged use this view as the finder, so lookups search this view's own hierarchy.
	 */
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	/**
	 * Runs the inherited refresh on a BackgroundExecutor thread after a 500 ms delay under task id
	 * priceValueChange, so the caller returns at once and the refresh happens off the calling
	 * thread.
	 */
	@Override public void requestPriceRefresh() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("priceValueChange", 500L, "") {
			@Override public void execute() {
				try {
					EditableProductItemView.super.requestPriceRefresh();
				} catch (Throwable e) {
					// Anything the refresh throws goes to the default uncaught-exception handler
					// with the worker thread, instead of being lost inside the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
