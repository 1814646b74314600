/*
 * Shows and edits one product line of a sales order. Once the view exists, the AndroidAnnotations
 * notifier calls onViewChanged, which binds widgets by id, wires clicks and text watchers, and
 * then fills the widgets from currentRecord. The stored integer quantity is split into big, middle
 * and small units using the product's conversionRate and midUnitRatio, and the price, amount, date
 * and remark are copied in. Edits to the date and remark are written back into orderRecord, which
 * is assigned during that fill. onCreate must register the listener before super.onCreate,
 * onCreateView must set rootView before onViewCreated fires, and onDestroyView drops the view
 * references again.
 */
package app.order.detail;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.data.Row;
import app.sales.PriceInfo;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.DateShortcutDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

public final class SaleItemFragment extends ProductEntryFragment implements HasViews, OnViewChangedListener {
    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, internalFindViewById
     * finds nothing.
     */
    public View rootView;
	/**
	 * Per-fragment notifier: onCreate registers this fragment on it, and onViewCreated fires it,
	 * which runs onViewChanged.
	 */
	public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	/**
	 * Runs after rootView is set, so each lookup searches the inflated layout. A widget the layout
	 * lacks comes back null, which is why the click listeners below are guarded.
	 */
	@Override
    public void onViewChanged(HasViews vf) {
		this.headerPanel = vf.internalFindViewById(R.id.llddw_layout);
		this.headerTitleText = vf.internalFindViewById(R.id.tvDDW);
		this.headerSubtitleText = vf.internalFindViewById(R.id.tvDDW2);
		this.bigUnitQtyEdit = vf.internalFindViewById(R.id.txtDDWSL);
		this.bigUnitPriceEdit = vf.internalFindViewById(R.id.txtddj);
		this.bigUnitAddButton = vf.internalFindViewById(R.id.ddwSub);
		this.bigUnitSubButton = vf.internalFindViewById(R.id.ddwAdd);
		this.bigUnitPanel = vf.internalFindViewById(R.id.llzdw_layout);
		this.bigUnitLabelText = vf.internalFindViewById(R.id.tvZDW);
		this.bigUnitUnitText = vf.internalFindViewById(R.id.tvZDW2);
		this.midUnitQtyEdit = vf.internalFindViewById(R.id.txtZDWSL);
		this.midUnitPriceEdit = vf.internalFindViewById(R.id.txtzdj);
		this.midUnitAddButton = vf.internalFindViewById(R.id.zdwSub);
		this.midUnitSubButton = vf.internalFindViewById(R.id.zdwAdd);
		this.midUnitPanel = vf.internalFindViewById(R.id.llxdw_layout);
		this.midUnitLabelText = vf.internalFindViewById(R.id.tvXDW);
		this.midUnitUnitText = vf.internalFindViewById(R.id.tvXDW2);
		this.smallUnitQtyEdit = vf.internalFindViewById(R.id.txtXDWSL);
		this.smallUnitPriceEdit = vf.internalFindViewById(R.id.txtxdj);
		this.addButtonSmall = vf.internalFindViewById(R.id.xdwSub);
		this.subButtonSmall = vf.internalFindViewById(R.id.xdwAdd);
		this.totalAmountEdit = vf.internalFindViewById(R.id.txtzje);
		this.produceDateEdit = vf.internalFindViewById(R.id.et_scrq);
		this.remarkEdit = vf.internalFindViewById(R.id.tv_bz);
		this.statsView = vf.internalFindViewById(R.id.tv_product_sale_count);
		this.pdClmEdit = vf.internalFindViewById(R.id.et_clsl);
		this.pdZtEdit = vf.internalFindViewById(R.id.et_ztsl);
		this.arrowImage = vf.internalFindViewById(R.id.iv_jiantou);
		this.expandPanel = vf.internalFindViewById(R.id.cl_content);
		this.expandTitleText = vf.internalFindViewById(R.id.tv_delete);
		this.collapsePanel = vf.internalFindViewById(R.id.cl_sale_count_layout);
		this.statsViewSecond = vf.internalFindViewById(R.id.tv_product_sale_sum_count);
		this.totalAmountText = vf.internalFindViewById(R.id.tv_product_sale_je_count);
		this.footerPanel = vf.internalFindViewById(R.id.llDDW);
		// The arrow and the collapsed summary panel both go through the same toggle.
		ImageView imageView = this.arrowImage;
		if (imageView != null) {
			imageView.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					toggleDetailPanel();
				}
			});
		}
		ViewGroup viewGroup = this.collapsePanel;
		if (viewGroup != null) {
			viewGroup.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					toggleDetailPanel();
				}
			});
		}
		TextView textView = this.expandTitleText;
		if (textView != null) {
			textView.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					// Quantities are compared with compareTo, which ignores scale, so 0 and 0.00
					// both count as nothing on the line.
					BigDecimal bigQty = ConvertUtils.toDecimal(bigUnitQtyEdit.getText());
					BigDecimal midQty = ConvertUtils.toDecimal(midUnitQtyEdit.getText());
					BigDecimal smallQty = ConvertUtils.toDecimal(smallUnitQtyEdit.getText());
					boolean isEmpty = bigQty.compareTo(BigDecimal.ZERO) == 0 && midQty.compareTo(BigDecimal.ZERO) == 0
							&& smallQty.compareTo(BigDecimal.ZERO) == 0;
					// When all three quantities are zero, only a toast is shown and no dialog
					// opens.
					if (isEmpty) {
						UiHelper.showToast("还没有销售内容无需删除！");
					} else {
						// The message lists each non-zero quantity followed by its unit name with
						// no separator. For example, big 2, middle 0 and small 5 gives 2 plus
						// bigUnitName, then 5 plus smallUnit, then a newline.
						String text = "";
						
						if (!isEmpty) {
							if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
								text = bigQty.toPlainString() + product.bigUnitName;
							}
							
							if (midQty.compareTo(BigDecimal.ZERO) != 0) {
								text = text + midQty.toPlainString() + product.midUnitName;
							}
							
							if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
								text = text + smallQty.toPlainString() + product.smallUnit;
							}
							text = text + "\n";
						}
						String message = "您确定要删除吗？\n" + text;

						// The dialog's button listener is a ResetOnToggleListener bound to this
						// fragment; nothing on the line is changed here before the user answers.
						ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
						builder.setTitle(R.string.tag);
						builder.message = message;
						builder.setPositive(R.string.delete);
						builder.setNegative(R.string.cancel);
						builder.listener = new ResetOnToggleListener(SaleItemFragment.this);
						builder.show();
					}
				}
			});
		}
		// Both buttons of a unit row go to the same step handler, which receives the clicked view.
		Button button = this.bigUnitAddButton;
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					SaleItemFragment.this.onBigUnitStep(it);
				}
			});
		}
		button = this.bigUnitSubButton;
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					SaleItemFragment.this.onBigUnitStep(it);
				}
			});
		}
		button = this.midUnitAddButton;
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					SaleItemFragment.this.onMidUnitStep(it);
				}
			});
		}
		button = this.midUnitSubButton;
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					SaleItemFragment.this.onMidUnitStep(it);
				}
			});
		}
		button = this.addButtonSmall;
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					SaleItemFragment.this.onSmallUnitStep(it);
				}
			});
		}
		button = this.subButtonSmall;
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					SaleItemFragment.this.onSmallUnitStep(it);
				}
			});
		}
		EditText editText = this.produceDateEdit;
		if (editText != null) {
			editText.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					// The date comes from a shortcut dialog hosted by the child fragment manager
					// under the tag dateSelect, and DatePickerListener receives the choice.
					CalendarPickerDialog dialog = DateShortcutDialog.newInstance();
					dialog.dateListener = new DatePickerListener(SaleItemFragment.this);
					dialog.showDialog(getChildFragmentManager(), "dateSelect");
				}
			});
		}
		editText = this.remarkEdit;
		if (editText != null) {
			editText.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View it) {
					// The remark is edited through a dialog rather than typed in place.
					UiHelper.showEditDialog(remarkEdit, activity);
				}
			});
		}
		// The same date field is looked up again as a TextView so that each text change is copied
		// into the ProduceDate field of orderRecord. While orderRecord is null, a change is only
		// shown and not stored.
		TextView editText2 = (TextView) vf.internalFindViewById(R.id.et_scrq);
		if (editText2 != null) {
			editText2.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Row record = orderRecord;
					if (record != null) {
						Editable text = produceDateEdit.getText();
						// setValue receives the Editable itself, not a String.
						record.setValue(record.table.getFieldIndex("ProduceDate"), text);
					}
				}
			});
		}

		// Remark changes go straight into the row's values array under bz as a String, without
		// going through setValue.
		editText2 = (TextView) vf.internalFindViewById(R.id.tv_bz);
		if (editText2 != null) {
			editText2.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Row record = orderRecord;
					if (record != null) {
						String text = remarkEdit.getText().toString();
						record.values[record.table.getFieldIndex("bz")] = text;
					}

				}
			});
		}


		// The fragment receives the delayed text-change callbacks for all nine numeric inputs.
		// These calls dereference the inputs without a null check, so each input must exist in the
		// layout.
		this.bigUnitQtyEdit.setOnTextChangedDelayListener(this);

		this.midUnitQtyEdit.setOnTextChangedDelayListener(this);

		this.smallUnitQtyEdit.setOnTextChangedDelayListener(this);

		this.bigUnitPriceEdit.setOnTextChangedDelayListener(this);

		this.midUnitPriceEdit.setOnTextChangedDelayListener(this);

		this.smallUnitPriceEdit.setOnTextChangedDelayListener(this);

		this.totalAmountEdit.setOnTextChangedDelayListener(this);

		this.pdClmEdit.setOnTextChangedDelayListener(this);

		this.pdZtEdit.setOnTextChangedDelayListener(this);

		// Only the seven quantity, price and amount inputs get the blue highlight; the two Pd
		// inputs keep their default.
		this.bigUnitQtyEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));

		this.midUnitQtyEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));

		this.smallUnitQtyEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));

		this.bigUnitPriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));

		this.midUnitPriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));

		this.smallUnitPriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));

		this.totalAmountEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));


		/**
		 * 修改 item 的数量与价格
		 */
		Row record = this.currentRecord;
		clearAllFocus();
		// With conversionRate 1 the header row is hidden. Otherwise it is labelled with
		// bigUnitName and a per-unit price caption. intValue drops any fraction of the rate before
		// the comparison.
		if (this.product.conversionRate.intValue() == 1) {
			this.headerPanel.setVisibility(View.GONE);
		} else {
			this.headerTitleText.setText(this.product.bigUnitName);
			this.headerSubtitleText.setText("元/" + this.product.bigUnitName);
		}

		// This panel is made visible and labelled with midUnitName only when midUnitRatio is
		// non-zero, while the next row is always labelled with smallUnit.
		if (this.product.midUnitRatio != 0) {
			this.bigUnitPanel.setVisibility(View.VISIBLE);
			this.bigUnitLabelText.setText(this.product.midUnitName);
			this.bigUnitUnitText.setText("元/" + this.product.midUnitName);
		}

		this.midUnitLabelText.setText(this.product.smallUnit);
		this.midUnitUnitText.setText("元/" + this.product.smallUnit);
		this.bigUnitQtyEdit.setText("");
		this.bigUnitPriceEdit.setText("");
		this.midUnitQtyEdit.setText("");
		this.midUnitPriceEdit.setText("");
		this.smallUnitQtyEdit.setText("");
		this.smallUnitPriceEdit.setText("");
		// When conversionRate is 1, both summary views get empty big and middle names, so only
		// smallUnit is labelled.
		if (this.product.conversionRate.intValue() == 1) {
			this.statsView.setValues("", "", this.product.smallUnit);
			this.statsViewSecond.setValues("", "", this.product.smallUnit);
		} else {
			ProductInfo info = this.product;
			this.statsView.setValues(info.bigUnitName, info.midUnitName, info.smallUnit);
			info = this.product;
			this.statsViewSecond.setValues(info.bigUnitName, info.midUnitName, info.smallUnit);
		}

		// The price field is applied twice: once directly, and once through a new PriceInfo with
		// priceType 1. After that, recalculateAmount runs while the held quantities are still
		// zero.
		Row priceRecord = this.currentRecord;
		this.setUnitPrices(priceRecord.getDecimal(priceRecord.table.getFieldIndex("price"), -1), 0);
		this.totalAmountEdit.setText("");
		this.remarkEdit.setText("");
		this.bigUnitQty = BigDecimal.ZERO;
		this.midUnitQty = BigDecimal.ZERO;
		this.smallUnitQty = BigDecimal.ZERO;
		this.updateQuantityViews();

		this.pricePresenter = new PriceInfo();
		PriceInfo priceInfo = this.pricePresenter;
		priceInfo.priceType = 1;
		priceInfo.priceValue = record.getDecimal(record.table.getFieldIndex("price"), -1);
		priceInfo = this.pricePresenter;
		this.clearAllFocus();
		this.setUnitPrices(priceInfo.priceValue, 0);
		this.recalculateAmount();

		// 将数量拆分为大、中、小单位
		Row quantityRecord = this.currentRecord;
		// The stored integer quantity is split here. bigCount is quantity divided by
		// conversionRate with integer division, so 50 with rate 24 gives 2. When the rate is 1,
		// bigCount is 0.
		int quantity = quantityRecord.getInt(quantityRecord.table.getFieldIndex("quantity"));
		int bigCount = this.product.conversionRate.intValue() == 1 ? 0 : quantity / this.product.conversionRate.intValue();
		ProductInfo productInfo = this.product;
		int midCount;
		// The value ValueHelper.absDiffPlus derives from rate, bigCount and quantity is divided by
		// midUnitRatio to give midCount, and smallCount is what is left of it. If that value were
		// 17 with midUnitRatio 6, midCount is 2 and smallCount is 5. With midUnitRatio 0, the
		// whole value goes to smallCount.
		if (productInfo.midUnitRatio == 0) {
			midCount = 0;
		} else {
			midCount = ValueHelper.absDiffPlus(productInfo.conversionRate.intValue(), bigCount, quantity) / this.product.midUnitRatio;
		}

		int smallCount = ValueHelper.absDiffPlus(this.product.conversionRate.intValue(), bigCount, quantity) - this.product.midUnitRatio * midCount;
		this.bigUnitQty = BigDecimal.valueOf(bigCount);
		this.midUnitQty = BigDecimal.valueOf(midCount);
		this.smallUnitQty = BigDecimal.valueOf(smallCount);
		this.bigUnitQtyEdit.setText(ConvertUtils.formatDecimal(this.bigUnitQty));
		this.midUnitQtyEdit.setText(ConvertUtils.formatDecimal(this.midUnitQty));
		this.smallUnitQtyEdit.setText(ConvertUtils.formatDecimal(this.smallUnitQty));
		// Focus and full selection go to the first non-zero unit, largest first, so typing
		// replaces that number. If all three are zero, no input is focused here.
		if (this.bigUnitQty.compareTo(BigDecimal.ZERO) != 0) {
			this.bigUnitQtyEdit.requestFocus();
			this.bigUnitQtyEdit.selectAll();
		} else if (this.midUnitQty.compareTo(BigDecimal.ZERO) != 0) {
			this.midUnitQtyEdit.requestFocus();
			this.midUnitQtyEdit.selectAll();
		} else if (this.smallUnitQty.compareTo(BigDecimal.ZERO) != 0) {
			this.smallUnitQtyEdit.requestFocus();
			this.smallUnitQtyEdit.selectAll();
		}

		this.pdZtEdit.setText(ConvertUtils.formatDecimal(record.getDecimal(record.table.getFieldIndex("PdZt"), -1)));
		this.pdClmEdit.setText(ConvertUtils.formatDecimal(record.getDecimal(record.table.getFieldIndex("PdClm"), -1)));
		Row dateRecord = this.currentRecord;
		Date produceDate = dateRecord.getDate(dateRecord.table.getFieldIndex("ProduceDate"));
		// A date equal to DateUtils.defaultDate() leaves the field empty instead of being
		// formatted.
		if (produceDate.compareTo(DateUtils.defaultDate()) != 0) {
			this.produceDateEdit.setText(DateUtils.formatDate(produceDate));
		} else {
			this.produceDateEdit.setText("");
		}

		// The stored amount is written after the quantity and price inputs are filled. So within
		// this method, the record's amount replaces whatever recalculateAmount put in the field
		// earlier.
		BigDecimal amount = record.getDecimal(record.table.getFieldIndex("amount"), -1);
		this.totalAmountEdit.setText(ConvertUtils.formatDecimal(amount));
		// From here on, the date and remark watchers write into this record, so setting the remark
		// next also copies it back into bz.
		this.orderRecord = record;
		// Each time the view is bound, the RowIndex extra is replaced with ValueHelper.addBoxed of
		// its current value and 1.
		Integer index = ValueHelper.addBoxed((Integer) record.getExtra("RowIndex"), 1);
		record.extras.put("RowIndex", index);
		this.remarkEdit.setText(record.getString(record.table.getFieldIndex("bz")));
		updateQuantityViews();
		totalAmountEdit.setDigits(2);

		// The same nine numeric inputs are handed to the activity for its focus handling.
		EditText[] inputs = {
				this.bigUnitQtyEdit,
				this.midUnitQtyEdit,
				this.smallUnitQtyEdit,
				this.bigUnitPriceEdit,
				this.midUnitPriceEdit,
				this.smallUnitPriceEdit,
				this.totalAmountEdit,
				this.pdClmEdit,
				this.pdZtEdit
		};
		this.activity.setFocusListeners(inputs);

		
		// Two 100 ms half-turn rotations about the view's centre, one forward and one back.
		// setFillAfter keeps the end angle after each one finishes.
		slideInAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.slideInAnim.setDuration(100L);
		this.slideInAnim.setFillAfter(true);

		slideOutAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.slideOutAnim.setDuration(100L);
		this.slideOutAnim.setFillAfter(true);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is swapped out so that registerOnViewChangedListener attaches this
        // fragment to injector. It is restored after super.onCreate, so registration must happen
        // between the two swaps.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public SaleItemFragment() {
        new HashMap<>();
    }

    /**
     * A view supplied by the superclass is used if there is one. Otherwise fragment_khpd is
     * inflated without attaching it, because the fragment manager adds the returned view to the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_khpd, container, false);
        }

        return this.rootView;
    }

    /**
     * Drops the references into the destroyed hierarchy so the fragment does not keep it alive.
     * onViewChanged binds the fields again when a new view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.headerPanel = null;
        this.headerTitleText = null;
        this.headerSubtitleText = null;
        this.bigUnitQtyEdit = null;
        this.bigUnitPriceEdit = null;
        this.bigUnitAddButton = null;
        this.bigUnitSubButton = null;
        this.bigUnitPanel = null;
        this.bigUnitLabelText = null;
        this.bigUnitUnitText = null;
        this.midUnitQtyEdit = null;
        this.midUnitPriceEdit = null;
        this.midUnitAddButton = null;
        this.midUnitSubButton = null;
        this.midUnitLabelText = null;
        this.midUnitUnitText = null;
        this.smallUnitQtyEdit = null;
        this.smallUnitPriceEdit = null;
        this.addButtonSmall = null;
        this.subButtonSmall = null;
        this.totalAmountEdit = null;
        this.produceDateEdit = null;
        this.remarkEdit = null;
        this.statsView = null;
        this.pdClmEdit = null;
        this.pdZtEdit = null;
        this.arrowImage = null;
        this.expandPanel = null;
        this.expandTitleText = null;
        this.collapsePanel = null;
        this.statsViewSecond = null;
        this.totalAmountText = null;
    }

	/**
	 * onCreateView has already set rootView by this point, so the notification runs onViewChanged
	 * against the new layout.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.injector.notifyViewChanged(this);

	}

	/**
	 * Returns null when there is no root view or no matching id. The cast to T is unchecked, so a
	 * wrong target type fails only where the result is used.
	 */
	@Override
	public <T extends View> T internalFindViewById(int id) {
		View rootView = this.rootView;
		View v = (rootView == null) ? null : rootView.findViewById(id);
		return (T)v;
	}
}
