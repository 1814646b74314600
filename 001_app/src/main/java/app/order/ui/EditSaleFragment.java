/*
 * Fragment screen for entering or editing one sale line. The line can hold quantities in up to
 * three units (big, middle and small), each with its own price, plus an amount, a date (column
 * hrscrq) and a remark. onCreate routes view-change notifications to this fragment's own notifier,
 * and onCreateView keeps the root view. onViewCreated fires that notifier, so onViewChanged binds
 * every widget, wires its listeners and fills the form from templateRow. The date and remark
 * watchers write straight into currentRow, and the remark also goes into tempRow. onDestroyView
 * drops every view reference, so lookups return null until the view is built again.
 */
package app.order.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config.UserSession;
import app.data.Row;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditSaleFragment extends SaleEntryFragment implements HasViews, OnViewChangedListener {
	/**
	 * The view returned by onCreateView, and the only place internalFindViewById searches. It is
	 * null before creation and after onDestroyView.
	 */
	public View rootView;

	/**
	 * Installed as the current notifier during onCreate so this fragment registers with it, then
	 * fired from onViewCreated once rootView exists.
	 */
	public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	/**
	 * Runs from binder.notifyViewChanged in onViewCreated, so every lookup resolves inside
	 * rootView. Click listeners are attached only to views that were found. The seven numeric
	 * editors and the label views are used without null checks, so the layout must contain them.
	 */
	@Override
	public void onViewChanged(HasViews finder)
	{
		rowLayout = (LinearLayout) finder.internalFindViewById(R.id.llddw_layout);
		label1 = (TextView) finder.internalFindViewById(R.id.tvDDW);
		label2 = (TextView) finder.internalFindViewById(R.id.tvDDW2);
		ddwEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtDDWSL);
		priceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtddj);
		ddjButton = (Button) finder.internalFindViewById(R.id.ddwSub);
		ddwButton = (Button) finder.internalFindViewById(R.id.ddwAdd);

		rowLayout2 = (LinearLayout) finder.internalFindViewById(R.id.llzdw_layout);
		label3 = (TextView) finder.internalFindViewById(R.id.tvZDW);
		label4 = (TextView) finder.internalFindViewById(R.id.tvZDW2);
		zdwEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtZDWSL);
		zdjEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzdj);
		zdjButton = (Button) finder.internalFindViewById(R.id.zdwSub);
		zdwButton = (Button) finder.internalFindViewById(R.id.zdwAdd);

		label5 = (TextView) finder.internalFindViewById(R.id.tvXDW);
		label6 = (TextView) finder.internalFindViewById(R.id.tvXDW2);
		xdwEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtXDWSL);
		xdjEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtxdj);
		xdjButton = (Button) finder.internalFindViewById(R.id.xdwSub);
		xUnitButton = (Button) finder.internalFindViewById(R.id.xdwAdd);

		stockPanelLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_xslx_layout);
		productNameView = (TextView) finder.internalFindViewById(R.id.comType);
		amountEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzje);
		bottomLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_jglb_layout);
		priceInfoView = (TextView) finder.internalFindViewById(R.id.tv_jgjb_name);
		dateEdit = (EditText) finder.internalFindViewById(R.id.et_scrq);
		remarkEdit = (EditText) finder.internalFindViewById(R.id.tv_bz);
		statsView = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_count);
		arrowImage = (ImageView) finder.internalFindViewById(R.id.iv_jiantou);
		expandLayout = (ConstraintLayout) finder.internalFindViewById(R.id.cl_content);
		collapseLayout = (ConstraintLayout) finder.internalFindViewById(R.id.cl_sale_count_layout);
		secondStatsView = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_sum_count);
		amountView = (TextView) finder.internalFindViewById(R.id.tv_product_sale_je_count);
		errorView = (TextView) finder.internalFindViewById(R.id.txtdjErr);
		// These two views are needed only for wiring clicks, so they are kept as locals rather
		// than fields.
		View imageView2 = finder.internalFindViewById(R.id.comTypeImg);
		View deleteView = finder.internalFindViewById(R.id.tv_delete);
		// The sale-type panel, its name text and its icon all open the same sale-type dialog,
		// which gives the user three tap targets.
		if (stockPanelLayout != null)
			stockPanelLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView)
				{
					showSaleTypeDialog();
				}
			});
		if (productNameView != null)
			productNameView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView)
				{
					showSaleTypeDialog();
				}
			});
		if (imageView2 != null)
			imageView2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView)
				{
					showSaleTypeDialog();
				}
			});
		// The price panel and its name text both open the price dialog.
		if (bottomLayout != null)
			bottomLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView)
				{
					showPriceDialog();
				}
			});
		if (priceInfoView != null)
			priceInfoView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView)
				{
					showPriceDialog();
				}
			});
		// The arrow and the collapsed summary header both call toggleDetails.
		if (arrowImage != null)
			arrowImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView)
				{
					toggleDetails();
				}
			});
		if (collapseLayout != null)
			collapseLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView)
				{
					toggleDetails();
				}
			});
		if (deleteView != null)
			deleteView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
                {
                    // toBigDecimalOrZero turns blank text into zero, so an untouched field counts
                    // as no quantity.
                    BigDecimal bigQuantity = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
                    BigDecimal midQuantity = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
                    BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
                    // compareTo is used instead of equals because BigDecimal.equals also compares
                    // scale: 0.00 matches ZERO under compareTo but not under equals.
                    boolean zeroBoks = bigQuantity.compareTo(BigDecimal.ZERO) == 0;
                    boolean zeroPieces = midQuantity.compareTo(BigDecimal.ZERO) == 0;
                    boolean zeroSingles = smallQuantity.compareTo(BigDecimal.ZERO) == 0;
                    boolean isEmpty = zeroBoks && zeroPieces && zeroSingles;
                    if (isEmpty) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                        return;
                    }
                    // Only non-zero quantities are listed, each followed by its unit name. For
                    // example, big 2, middle 0 and small 5 give the name, "，", then 2 plus bigUnit
                    // and 5 plus smallUnit. toPlainString keeps each number free of exponent
                    // notation.
                    String message = "";
                    if (!isEmpty)
                    {
                        if (!zeroBoks) {
                            message += bigQuantity.toPlainString() + productInfo.bigUnit;
                        }

                        if (!zeroPieces) {
                            message += midQuantity.toPlainString() + productInfo.midUnitName;
                        }

                        if (!zeroSingles) {
                            message += smallQuantity.toPlainString() + productInfo.smallUnit;
                        }

                        message = productNameView.getText().toString() + "，" + message + "\n";
                    }

                    message = "您确定要删除吗？\n" + message;
                    // Nothing is removed here; the decision goes to SaveSaleConfirmListener with
                    // this fragment as its owner.
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setTitle(R.string.tag);
                    dialog.message = message;
                    dialog.setPositiveButton(R.string.delete);
                    dialog.setNegativeButton(R.string.cancel);
                    dialog.listener = new SaveSaleConfirmListener(EditSaleFragment.this);
                    dialog.show();
                }
			});

		// Both buttons of a unit row share one handler, which receives the pressed view.
		if (ddjButton != null)
			ddjButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView) {
					onDdwClick(paramAnonymousView);
				}
			});

		if (ddwButton != null)
			ddwButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView)
				{
					onDdwClick(paramAnonymousView);
				}
			});
		if (zdjButton != null)
			zdjButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView)
				{
					onZdwClick(paramAnonymousView);
				}
			});
		if (zdwButton != null)
			zdwButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView)
				{
					onZdwClick(paramAnonymousView);
				}
			});
		if (xdjButton != null)
			xdjButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView)
				{
					onXdwClick(paramAnonymousView);
				}
			});
		if (xUnitButton != null)
			xUnitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView)
				{
					onXdwClick(paramAnonymousView);
				}
			});
		if (dateEdit != null)
			dateEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView) {
					showDatePickerDialog();
				}
			});

		// Tapping the remark opens an edit dialog bound to the field.
		if (remarkEdit != null) {
			remarkEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView) {
					UiHelper.showEditDialog(remarkEdit, activity);
				}
			});
			// The touch listener runs before click handling. When it consumes the release on the
			// right drawable, performClick is skipped and the edit dialog does not open.
			remarkEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
					return EditSaleFragment.this.removeRightDrawableOnClick(paramAnonymousMotionEvent, (EditText) paramAnonymousView);
				}
			});
		}
		// This is the same id as dateEdit. Every change, including the setText calls further down,
		// stores the text into currentRow's hrscrq column.
		TextView textViewDate = (TextView) finder.internalFindViewById(R.id.et_scrq);
		if (textViewDate != null)
			textViewDate.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable paramAnonymousEditable) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Nothing is stored while currentRow is null.
					if (currentRow != null) {
						currentRow.values[currentRow.table.getFieldIndex("hrscrq")] = dateEdit.getText().toString();
					}
				}
			});
		TextView textViewRemark = (TextView) finder.internalFindViewById(R.id.tv_bz);
		if (textViewRemark != null)
			textViewRemark.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable paramAnonymousEditable) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The remark is copied into currentRow and tempRow independently, each only
					// when it is non-null.
					if (currentRow != null) {
						currentRow.values[currentRow.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
					}
					if (tempRow != null) {
						tempRow.values[tempRow.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
					}
				}
			});
		// The fragment itself is the change listener for the three quantity editors, the three
		// price editors and the amount editor.
		ddwEdit.setOnTextChangedDelayListener(this);
		zdwEdit.setOnTextChangedDelayListener(this);
		xdwEdit.setOnTextChangedDelayListener(this);
		priceEdit.setOnTextChangedDelayListener(this);
		zdjEdit.setOnTextChangedDelayListener(this);
		xdjEdit.setOnTextChangedDelayListener(this);
		amountEdit.setOnTextChangedDelayListener(this);

		ddwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
		zdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
		xdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
		priceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
		zdjEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
		xdjEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
		amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));

		// templateRow is the line being edited. This method reads it and also writes a replacement
		// date back into it.
		Row targetRow = this.templateRow;

		this.clearAllFocus();

		// The sale type is reloaded from the row's saleType column, replacing the 1201 set in
		// onCreate.
		loadSaleType(targetRow.getInt(targetRow.table.getFieldIndex("saleType")));

		// intValue truncates, so any conversion rate from 1.0 up to just under 2 hides the
		// big-unit row. Otherwise its labels show the unit name and a "元/unit" price suffix.
		if (productInfo.conversionRate.intValue() == 1)
			rowLayout.setVisibility(View.GONE);
		else {
			label1.setText(productInfo.bigUnit);
			label2.setText("元/" + productInfo.bigUnit);
		}
		// The middle row is only ever made visible here, never hidden, so for a zero ratio its
		// visibility comes from the layout.
		if (productInfo.midUnitRatio != 0) {
			rowLayout2.setVisibility(View.VISIBLE);
			label3.setText(productInfo.midUnitName);
			label4.setText("元/" + productInfo.midUnitName);
		}
		label5.setText(productInfo.smallUnit);
		label6.setText("元/" + productInfo.smallUnit);
		// All six quantity and price editors are blanked before the row's values are filled in.
		ddwEdit.setText("");
		priceEdit.setText("");
		zdwEdit.setText("");
		zdjEdit.setText("");
		xdwEdit.setText("");
		xdjEdit.setText("");
		// When the big-unit row is hidden, both statistics views are given only the small unit
		// name.
		if (productInfo.conversionRate.intValue() == 1) {
			statsView.setValues("", "", productInfo.smallUnit);
			secondStatsView.setValues("", "", productInfo.smallUnit);
		} else {
			statsView.setValues(productInfo.bigUnit, productInfo.midUnitName, productInfo.smallUnit);
			secondStatsView.setValues(productInfo.bigUnit, productInfo.midUnitName, productInfo.smallUnit);
		}
		productNameView.setText(saleTypeInfo.name);

		// The starting price is the price item's value times saleTypeInfo.price; for example, 1.2
		// × 10 gives 12. The row's own jgjb and price are later written into the same priceItem
		// and applied.
		priceItem = buildPriceItem();
		priceInfoView.setText(priceItem.getPriceTypeName());
		setPrice(priceItem.priceValue.multiply(saleTypeInfo.price), 0);
		amountEdit.setText("");

		// The three price editors and the amount editor accept input only when isLockedQuantity
		// returns true.
		if (productInfo.isLockedQuantity()) {
			xdjEdit.setEnabled(true);
			zdjEdit.setEnabled(true);
			priceEdit.setEnabled(true);
			amountEdit.setEnabled(true);
		} else {
			xdjEdit.setEnabled(false);
			zdjEdit.setEnabled(false);
			priceEdit.setEnabled(false);
			amountEdit.setEnabled(false);
		}
		// A stored 2000-01-01 is replaced by the session sale date and written back into
		// templateRow, so later reads of hrscrq see the replacement.
		String saleDate = this.templateRow.getString(this.templateRow.table.getFieldIndex("hrscrq"));
		if (saleDate.equals("2000-01-01")) {
			saleDate = UserSession.getSaleDateText();
			this.templateRow.values[this.templateRow.table.getFieldIndex("hrscrq")] = saleDate;
		}
		dateEdit.setText(saleDate);
		remarkEdit.setText("");

		// 设置默认数量为零
		BigDecimal zero = BigDecimal.ZERO;
		// Quantities and amount are reset to zero before the first refreshDisplay.
		ddwQuantity = zero;
		zdwQuantity = zero;
		xdwQuantity = zero;
		amount = zero;
		refreshDisplay();
		// The row's price level and price overwrite those from buildPriceItem, and are then
		// applied and shown.
		priceItem.priceType = targetRow.getInt(targetRow.table.getFieldIndex("jgjb"));
		priceItem.priceValue = targetRow.getDecimal(targetRow.table.getFieldIndex("price"), -1);
		applyPriceItem(priceItem);
		showPriceText(priceItem);

		// All three quantities are read first so the form can decide whether the row has any
		// content.
		BigDecimal ddwValue = targetRow.getDecimal(targetRow.table.getFieldIndex("dsl"), -1);
		BigDecimal zdwValue = targetRow.getDecimal(targetRow.table.getFieldIndex("zsl"), -1);
		BigDecimal xdwValue = targetRow.getDecimal(targetRow.table.getFieldIndex("xsl"), -1);

		// The fields are filled from the row unless all three quantities are zero. In that case
		// the quantity fields stay blank and currentRow is not reassigned here.
		boolean allZero = ddwValue.compareTo(BigDecimal.ZERO) == 0 && zdwValue.compareTo(BigDecimal.ZERO) == 0 && xdwValue.compareTo(BigDecimal.ZERO) == 0;

		if (!allZero) {

            ddwEdit.setText(ConvertUtils.formatDecimal(ddwValue));
            zdwEdit.setText(ConvertUtils.formatDecimal(zdwValue));
            xdwEdit.setText(ConvertUtils.formatDecimal(xdwValue));

            // 根据输入的数量设置焦点
            if (ddwValue.compareTo(BigDecimal.ZERO) != 0) {
                ddwEdit.requestFocus();
                ddwEdit.selectAll();
            } else if (zdwValue.compareTo(BigDecimal.ZERO) != 0) {
                zdwEdit.requestFocus();
                zdwEdit.selectAll();
            } else if (xdwValue.compareTo(BigDecimal.ZERO) != 0) {
                xdwEdit.requestFocus();
                xdwEdit.selectAll();
            }

            // The amount is shown only when some quantity is non-zero; otherwise the amount editor
            // stays blank.
            BigDecimal amount = targetRow.getDecimal(targetRow.table.getFieldIndex("amount"), -1);
            amountEdit.setText(ConvertUtils.formatDecimal(amount));
            // From here the date and remark watchers write into the template row itself.
            currentRow = targetRow;

            // 设置行索引
            currentRow.extras.put("RowIndex", Integer.valueOf(((Integer) targetRow.getExtra("RowIndex")).intValue() + 1));
            currentRow.extras.put("type", saleType);
            // The user's warehouse id is stored as text under ckid, next to the sale type under
            // type.
            String ckid = userInfo.warehouseId.toString();
            currentRow.extras.put("ckid", ckid);
        }
			// Because the placeholder date was already replaced in this row above, the value read
			// here usually equals the field's text. setText runs only when they differ, which
			// avoids another watcher write.
			String saleDate1 = targetRow.getString(targetRow.table.getFieldIndex("hrscrq"));
			if (saleDate1.equals("2000-01-01")) {
				if (!dateEdit.getText().toString().equals("")) {
					dateEdit.setText("");
				}
			} else if (!dateEdit.getText().toString().equals(saleDate1)) {
				dateEdit.setText(saleDate1);
			}
			// Setting the remark fires the remark watcher, which copies the row's bz into
			// currentRow and tempRow.
			remarkEdit.setText(targetRow.getString(targetRow.table.getFieldIndex("bz")));
			// The display is refreshed again now that the row's quantities, amount, date and
			// remark are in the editors.
			refreshDisplay();
			amountEdit.setDigits(2);

			// The activity attaches its focus listeners to the same seven editors that report
			// changes to this fragment.
			EditText[] targets = new EditText[]{
					ddwEdit,
					zdwEdit,
					xdwEdit,
					priceEdit,
					zdjEdit,
					xdjEdit,
					amountEdit,
			};
			this.activity.attachFocusListeners(targets);

			// Both animations rotate about the view's centre for 100 ms, collapse from 0° to 180°
			// and expand back from 180° to 0°. fillAfter keeps the final angle once each animation
			// ends.
			this.collapseAnim = new RotateAnimation(0F, 180F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			this.collapseAnim.setDuration(100L);
			this.collapseAnim.setFillAfter(true);
			this.expandAnim = new RotateAnimation(180F, 0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			this.expandAnim.setDuration(100L);
			this.expandAnim.setFillAfter(true);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// replaceNotifier returns the previous notifier, so registration below goes into binder.
		// The old notifier is restored after super.onCreate so other components are unaffected.
		OnViewChangedNotifier prevBus = OnViewChangedNotifier.replaceNotifier(binder);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Sale type 1201 is in place before the superclass creation step runs.
		loadSaleType(1201);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(prevBus);
	}

    public EditSaleFragment() {
		new HashMap<>();
	}

    @Override
    public <T extends View> T internalFindViewById(int id) {
		// Returns null whenever there is no root view, for example after onDestroyView.
		return this.rootView == null ? null : this.rootView.findViewById(id);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass view is used when it supplies one. Otherwise the layout is inflated
		// without attaching, because the fragment host adds the returned view itself.
		this.rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.rootView == null) {
			this.rootView = inflater.inflate(R.layout.fragment_swapddsb, container, false);
		}

		return this.rootView;
	}

    @Override
    public void onDestroyView() {
		// Every bound view reference is cleared after the superclass teardown so the fragment does
		// not keep destroyed views.
		super.onDestroyView();
		this.rootView = null;
		this.rowLayout = null;
		this.label1 = null;
		this.label2 = null;
		this.ddwEdit = null;
		this.priceEdit = null;
		this.ddjButton = null;
		this.ddwButton = null;
		this.rowLayout2 = null;
		this.label3 = null;
		this.label4 = null;
		this.zdwEdit = null;
		this.zdjEdit = null;
		this.zdjButton = null;
		this.zdwButton = null;
		this.label5 = null;
		this.label6 = null;
		this.xdwEdit = null;
		this.xdjEdit = null;
		this.xdjButton = null;
		this.xUnitButton = null;
		this.stockPanelLayout = null;
		this.productNameView = null;
		this.amountEdit = null;
		this.bottomLayout = null;
		this.priceInfoView = null;
		this.dateEdit = null;
		this.remarkEdit = null;
		this.statsView = null;
		this.arrowImage = null;
		this.expandLayout = null;
		this.collapseLayout = null;
		this.secondStatsView = null;
		this.amountView = null;
		this.errorView = null;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fires onViewChanged for this fragment now that rootView is set and the view exists.
		this.binder.notifyViewChanged(this);
	}

    /** Opens the date picker on the date in dateEdit (today when empty); with a locked day column
     *  the day is clamped to the configured sale-day limit. The picked date goes to onDateSet. */
    public void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        // The calendar starts from the field's date, or from now when the field is empty or holds
        // 2000-01-01.
        calendar.clear();
        calendar.setTime(!ValueHelper.textEquals(dateEdit, "") && !ValueHelper.textEquals(dateEdit, "2000-01-01")
                ? ValueHelper.parseDate(dateEdit)
                : DateUtils.now());
        // The lambda passes this same calendar to onDateSet together with the picked year, month
        // and day.
        DatePickerDialog dialog = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT,
                (datePicker, year, month, day) -> onDateSet(calendar, datePicker, year, month, day),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // When the default day index is 1, the platform's day spinner is found by its internal
        // resource name and disabled. The picker is then re-initialised with EditDayLimitListener,
        // which receives the session sale-day offset, the spinner and the dialog.
        if (UserSession.getDefaultDayIndex() == 1) {
            NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dialog.getDatePicker());
            dayPicker.setEnabled(false);
            dialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    new EditDayLimitListener(this, UserSession.getSaleDayOffset(), dayPicker, dialog));
        }
        dialog.show();
    }

    /** A tap released on the remark's right-hand drawable starts the scan; the touch is then consumed. */
    public boolean removeRightDrawableOnClick(MotionEvent event, EditText editText) {
        // Index 2 of getCompoundDrawables is the right drawable. With width 600, right padding 20
        // and a 48-pixel icon, the threshold is 532, so a release at x = 550 counts as a hit.
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > editText.getWidth() - editText.getPaddingRight() - editText.getCompoundDrawables()[2].getIntrinsicWidth()) {
            activity.requestCameraPermission();
            return true;
        }
        // Any other touch returns false, so the field handles it normally and its click listener
        // still runs.
        return false;
    }
}
