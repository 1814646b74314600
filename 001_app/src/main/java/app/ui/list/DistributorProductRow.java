/*
 * Binds the views of a product row in a sales-entry list and wires its clicks and text edits to
 * the editing logic inherited from SaleItemEditor. The constructor registers the row with its own
 * OnViewChangedNotifier. onFinishInflate then inflates the layout once and fires that notifier,
 * which calls onViewChanged to assign the inherited view fields and attach listeners. Those fields
 * stay null until this sequence has run, so onFinishInflate must come before anything touches
 * them. checkPriceLimit is overridden so the parent's check runs off the calling thread.
 */
package app.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.sale.fragment.SaleDetailFragment2;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 经销商品选择列表项
 */
public final class DistributorProductRow extends SaleItemEditor implements HasViews, OnViewChangedListener {
	/**
	 * Guards onFinishInflate so the layout is inflated and bound only once, even if
	 * onFinishInflate is called more than once.
	 */
	public boolean inflated = false;
	public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	public DistributorProductRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// replaceNotifier makes binder the current target so the static register call lands on
		// this instance. The previous notifier is restored afterwards so views built after this
		// one are not affected.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews finder) {
		// Each lookup returns null when the id is absent from the inflated layout, which is why
		// every listener below is null-guarded.
		indexText = finder.internalFindViewById(R.id.tvRowId);
		productNameText = finder.internalFindViewById(R.id.tvProductName);
		saleTypeText = finder.internalFindViewById(R.id.comType);
		priceLevelText = finder.internalFindViewById(R.id.labZHCJJ);
		lastPriceText = finder.internalFindViewById(R.id.textView_suggestionPrice);
		tipText = finder.internalFindViewById(R.id.tvKC);
		unitRow = finder.internalFindViewById(R.id.llDDW);
		bigMinusButton = finder.internalFindViewById(R.id.subtraction1);
		bigQuantityEdit = finder.internalFindViewById(R.id.txtDDWSL);
		bigPlusButton = finder.internalFindViewById(R.id.addition1);
		bigUnitText = finder.internalFindViewById(R.id.tvDDW);
		midUnitRow = finder.internalFindViewById(R.id.llFZDW);
		midMinusButton = finder.internalFindViewById(R.id.subtraction2);
		midQuantityEdit = finder.internalFindViewById(R.id.txtFZDWSL);
		midPlusButton = finder.internalFindViewById(R.id.addition2);
		midUnitText = finder.internalFindViewById(R.id.tvFZDW);
		smallUnitRow = finder.internalFindViewById(R.id.llXDW);
		smallMinusButton = finder.internalFindViewById(R.id.subtraction3);
		smallQuantityEdit = finder.internalFindViewById(R.id.txtXDWSL);
		smallPlusButton = finder.internalFindViewById(R.id.addition3);
		smallUnitText = finder.internalFindViewById(R.id.tvXDW);
		priceEdit = finder.internalFindViewById(R.id.txtDj);
		unitChoiceText = finder.internalFindViewById(R.id.tv_price);
		amountEdit = finder.internalFindViewById(R.id.txtJE);
		productImage = finder.internalFindViewById(R.id.iv_image);
		produceDateText = finder.internalFindViewById(R.id.tv_scrq);
		frozenStockText = finder.internalFindViewById(R.id.tvDJKC);
		errorText = finder.internalFindViewById(R.id.textView_barCode);
		inputErrorText = finder.internalFindViewById(R.id.txtdjErr);
		flagImage = finder.internalFindViewById(R.id.iv_pzt_flag);
		View dwTypeView = finder.internalFindViewById(R.id.iv_dwType);
		View addRowView = finder.internalFindViewById(R.id.tv_addNewRow);
		// The price-unit label and the unit-type icon open the same unit dialog.
		if (unitChoiceText != null) {
			unitChoiceText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showUnitDialog();
				}
			});
		}
		if (dwTypeView != null) {
			dwTypeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showUnitDialog();
				}
			});
		}
		if (saleTypeText != null) {
			saleTypeText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With one sale type or none there is nothing to choose, so the click does
					// nothing.
					if (getXSLX().getRowCount() > 1) {
						BigDecimal rawPrice = BigDecimal.ZERO;
						// The price is seeded when prices are editable and either modification is
						// allowed outside saleIndex 1 or discounts are allowed for saleIndex 1. In
						// that case a nonzero dj from the first brand-product row is used.
						if (UserSession.isPriceEditable) {
							if ((getAllowModifyPrice() && saleIndex != 1)
									|| (UserSession.isDiscountAllowed() && saleIndex == 1)) {
								Table tblBrand = SalesQueries.findBrandProducts(getProduct().productId,
										getKhda().id);
								if (tblBrand != null && tblBrand.getRowCount() > 0) {
									Row firstRow = tblBrand.getRow(0);
									BigDecimal dj = firstRow.getDecimal(firstRow.table.getFieldIndex("dj"), -1);
									if (dj.compareTo(BigDecimal.ZERO) != 0) {
										rawPrice = dj;
									}
								}
							}
						}
						// A zero here means no brand price applied, so the price entry from
						// SalesQueries.getPriceInfo becomes the base price.
						if (rawPrice.compareTo(BigDecimal.ZERO) == 0) {
							rawPrice = (BigDecimal) SalesQueries.getPriceInfo(
									getKhda().id,
									getProduct().productId,
									getProduct().getPpid()
							).get("price");
						}
						Bundle extras = ValueHelper.singleStringBundle("title", "选择销售类型");
						// Converts the base price to the selected unit: mode 0 multiplies by
						// bigRate, mode 1 multiplies by midRate only when it is positive, and any
						// other mode keeps the price. For example, 2.5 in mode 0 with bigRate 12
						// becomes 30.
						switch (unitMode) {
							case 0:
								rawPrice = rawPrice.multiply(bigRate);
								break;
							case 1:
								if (midRate.compareTo(BigDecimal.ZERO) > 0) {
									rawPrice = rawPrice.multiply(midRate);
								}
								break;
						}
						// The dialog receives the unit label and the converted price as plain
						// text, e.g. 30 rather than 3E+1.
						extras.putString("unitName", unitChoiceText.getText().toString());
						extras.putString("price", rawPrice.toPlainString());
						ListPickerDialog pickerDialog = ListPickerDialog.newInstance(extras);
						// The sale-type rows are handed to the picker directly, and the chosen
						// entry comes back through onSaleTypeSelected.
						pickerDialog.itemData = getXSLX();
						pickerDialog.showWithCallback(
								detailRow.getSupportFragmentManager(),
								selection -> onSaleTypeSelected(selection)
						);
					}
				}
			});
		}
		if (priceLevelText != null) {
			priceLevelText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BasePriceDialog dialog = BasePriceDialog.newInstance(getProduct(), getKhda());
					PriceInfo info = new PriceInfo();
					// The price dialog opens on the row's current priceLevel and reports changes
					// through a PriceChangeListener wrapping this row.
					info.priceType = priceLevel;
					dialog.priceParams = info;
					dialog.listener = new PriceChangeListener(DistributorProductRow.this);
					dialog.showDialog(detailRow.getSupportFragmentManager(), "priceDialog");
				}
			});
		}
		if (addRowView != null) {
			addRowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addNewRow();
				}
			});
		}
		// All six plus and minus buttons share onQuantityClick, which receives the clicked view.
		if (bigPlusButton != null) {
			bigPlusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuantityClick(v);
				}
			});
		}
		if (midPlusButton != null) {
			midPlusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuantityClick(v);
				}
			});
		}
		if (smallPlusButton != null) {
			smallPlusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuantityClick(v);
				}
			});
		}
		if (bigMinusButton != null) {
			bigMinusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuantityClick(v);
				}
			});
		}
		if (midMinusButton != null) {
			midMinusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuantityClick(v);
				}
			});
		}
		if (smallMinusButton != null) {
			smallMinusButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuantityClick(v);
				}
			});
		}
		if (productImage != null) {
			productImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ProductImageFragment2 imageFragment = ProductImageFragment2.newInstance();
					imageFragment.product = getProduct();
					getXSLX();
					imageFragment.dataManager = getKhda();
					// The detail fragment is loaded with this row's product, price source, sale
					// types, line template, saleIndex, add-row listener and priceLocked, then
					// attached to the image fragment.
					SaleDetailFragment2 detailFragment = SaleDetailFragment2.newInstance6(detailRow, getProductOperator());
					detailFragment.productInfo = getProduct();
					detailFragment.priceSource = getKhda();
					detailFragment.saleTypeList = getXSLX();
					detailFragment.lineTemplate = rowData;
					// rowData must carry RowIndex as an Integer extra for this cast to succeed.
					detailFragment.lineIndex = (Integer)rowData.getExtra("RowIndex");
					detailFragment.consignmentType = saleIndex;
					detailFragment.lineListener = addRowListener;
					detailFragment.batchMode = priceLocked;
					imageFragment.salesFragment = detailFragment;
					imageFragment.imageListener = detailFragment;
					detailRow.pushFragment(imageFragment, false);
				}
			});
		}
		// This is the same view as priceEdit, looked up again to attach a watcher.
		// afterTextChanged also fires on programmatic setText, so code that writes the field
		// re-runs onPriceEdited.
		TextView priceText = finder.internalFindViewById(R.id.txtDj);
		if (priceText != null) {
			priceText.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					onPriceEdited();
				}
			});
		}
		TextView totalText = finder.internalFindViewById(R.id.txtJE);
		if (totalText != null) {
			totalText.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					onAmountEdited();
				}
			});
		}
		// Each of the three quantity fields gets its own change handler.
		TextView bigSlText = finder.internalFindViewById(R.id.txtDDWSL);
		if (bigSlText != null) {
			bigSlText.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					onBigQuantityChanged();
				}
			});
		}
		TextView midSlText = finder.internalFindViewById(R.id.txtFZDWSL);
		if (midSlText != null) {
			midSlText.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					onMidQuantityChanged();
				}
			});
		}
		TextView smallSlText = finder.internalFindViewById(R.id.txtXDWSL);
		if (smallSlText != null) {
			smallSlText.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					onSmallQuantityChanged();
				}
			});
		}
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Lets onViewChanged search this row's own children by id.
		return findViewById(id);
	}

	/**
	 * 在后台延迟 500 毫秒执行父类的刷新
	 */
	@Override
	public void checkPriceLimit() {
		// Returns at once; BackgroundExecutor later runs the parent check on a worker thread under
		// the id priceValueChange.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("priceValueChange", 500L, "") {
			@Override
			public void execute() {
				try {
					DistributorProductRow.super.checkPriceLimit();
				} catch (Throwable e) {
					// Failures go to the default uncaught-exception handler because no caller is
					// waiting on the task.
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void onFinishInflate() {
		// Repeated calls skip inflation and rebinding, but super.onFinishInflate still runs every
		// time.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_select_product_category_three_distributor, this);
			// Fires the binder registered in the constructor, which calls onViewChanged with this
			// row as the finder.
			binder.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
