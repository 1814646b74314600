/*
 * Edits one sales order line: the product's large, medium and small unit quantity fields, its
 * price, stock and delivery date, and values restored from the current row. onCreate installs this
 * fragment's own view-change notifier and loads a default sale type before the superclass runs.
 * onCreateView keeps the superclass's view or inflates its own layout, and onViewCreated fires the
 * notifier, which calls onViewChanged to bind views, attach listeners and fill them. Inherited
 * state such as currentRow, config, stock, saleType, product and operator must be set before the
 * view is created, because onViewChanged dereferences it directly. Text watchers copy the delivery
 * date and remark back into editingRow, and onDestroyView clears the root and each bound view
 * field.
 */
package app.sale.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.ConfirmDialogBuilder;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * Acts as its own view finder (HasViews) for the notifier, and as the listener that receives the
 * bind callback (OnViewChangedListener).
 */
public final class SalesOrderEditFragment extends SaleEntryFragment implements HasViews, OnViewChangedListener {
    /**
     * Created once per instance. onCreate registers this fragment with it, and onViewCreated fires
     * it with this fragment as the finder.
     */
    public final OnViewChangedNotifier presenter;
    /**
     * Set by onCreateView and cleared by onDestroyView. internalFindViewById searches beneath it.
     */
    public View rootView;

    public SalesOrderEditFragment() {
        new HashMap();
        presenter = new OnViewChangedNotifier();
    }

    /**
     * Returns null rather than throwing when no root view exists, that is before onCreateView or
     * after onDestroyView.
     */
    @Override
    public <T extends View> T internalFindViewById(int i) {
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(i);
    }

    /**
     * A non-null view from the superclass is kept as is. Only a null result leads to inflating
     * fragment_psclxydd, with attachToRoot false because the container adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_psclxydd, viewGroup, false);
        }
        return this.rootView;
    }

    /**
     * Runs after super so the superclass tears down first. It then nulls every field that
     * onViewChanged binds, and the next onViewChanged rebinds them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.bigUnitLayout = null;
        this.bigUnitLabel = null;
        this.bigUnitPriceLabel = null;
        this.largeQtyInput = null;
        this.largePriceInput = null;
        this.bigUnitMinus = null;
        this.largeUnitButton = null;
        this.mediumUnitLayout = null;
        this.mediumUnitText = null;
        this.mediumUnitPriceLabel = null;
        this.mediumQtyInput = null;
        this.mediumPriceInput = null;
        this.mediumUnitMinus = null;
        this.mediumUnitButton = null;
        this.smallUnitText = null;
        this.smallUnitPriceLabel = null;
        this.smallQtyInput = null;
        this.basePriceInput = null;
        this.smallUnitMinus = null;
        this.smallUnitButton = null;
        this.saleTypeLayout = null;
        this.saleTypeText = null;
        this.amountInput = null;
        this.priceRowLayout = null;
        this.priceText = null;
        this.stockRowLayout = null;
        this.stockText = null;
        this.deliveryDateInput = null;
        this.remarkInput = null;
        this.statisticsViewTop = null;
        this.expandIcon = null;
        this.expandedPanel = null;
        this.collapsedPanel = null;
        this.statisticsViewBottom = null;
        this.totalAmountText = null;
        this.errorText = null;
        this.stockDetailText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Handing the fragment to the presenter as the finder triggers onViewChanged, which binds all
        // views; it must follow super.onViewCreated so the root view exists.
        this.presenter.notifyViewChanged(this);
    }

    /**
     * Binds each view by id, then attaches listeners, then fills the views from config, stock and
     * currentRow. Listener setup checks each view for null, but the later population code uses the
     * quantity, price and label views directly, so the layout must contain them.
     */
    @Override
    public void onViewChanged(HasViews finderVar) {
        this.bigUnitLayout = (LinearLayout) finderVar.internalFindViewById(R.id.llddw_layout);
        this.bigUnitLabel = (TextView) finderVar.internalFindViewById(R.id.tvDDW);
        this.bigUnitPriceLabel = (TextView) finderVar.internalFindViewById(R.id.tvDDW2);
        this.largeQtyInput = (EditTextDelayOnChanged) finderVar.internalFindViewById(R.id.txtDDWSL);
        this.largePriceInput = (EditTextDelayOnChanged) finderVar.internalFindViewById(R.id.txtddj);
        this.bigUnitMinus = (Button) finderVar.internalFindViewById(R.id.ddwSub);
        this.largeUnitButton = (Button) finderVar.internalFindViewById(R.id.ddwAdd);
        this.mediumUnitLayout = (LinearLayout) finderVar.internalFindViewById(R.id.llzdw_layout);
        this.mediumUnitText = (TextView) finderVar.internalFindViewById(R.id.tvZDW);
        this.mediumUnitPriceLabel = (TextView) finderVar.internalFindViewById(R.id.tvZDW2);
        this.mediumQtyInput = (EditTextDelayOnChanged) finderVar.internalFindViewById(R.id.txtZDWSL);
        this.mediumPriceInput = (EditTextDelayOnChanged) finderVar.internalFindViewById(R.id.txtzdj);
        this.mediumUnitMinus = (Button) finderVar.internalFindViewById(R.id.zdwSub);
        this.mediumUnitButton = (Button) finderVar.internalFindViewById(R.id.zdwAdd);
        this.smallUnitText = (TextView) finderVar.internalFindViewById(R.id.tvXDW);
        this.smallUnitPriceLabel = (TextView) finderVar.internalFindViewById(R.id.tvXDW2);
        this.smallQtyInput = (EditTextDelayOnChanged) finderVar.internalFindViewById(R.id.txtXDWSL);
        this.basePriceInput = (EditTextDelayOnChanged) finderVar.internalFindViewById(R.id.txtxdj);
        this.smallUnitMinus = (Button) finderVar.internalFindViewById(R.id.xdwSub);
        this.smallUnitButton = (Button) finderVar.internalFindViewById(R.id.xdwAdd);
        this.saleTypeLayout = (LinearLayout) finderVar.internalFindViewById(R.id.ll_xslx_layout);
        this.saleTypeText = (TextView) finderVar.internalFindViewById(R.id.comType);
        this.amountInput = (EditTextDelayOnChanged) finderVar.internalFindViewById(R.id.txtzje);
        this.priceRowLayout = (LinearLayout) finderVar.internalFindViewById(R.id.ll_jglb_layout);
        this.priceText = (TextView) finderVar.internalFindViewById(R.id.tv_jgjb_name);
        this.stockRowLayout = (LinearLayout) finderVar.internalFindViewById(R.id.ll_scrq_kc_layout);
        this.stockText = (TextView) finderVar.internalFindViewById(R.id.tv_kc);
        this.deliveryDateInput = (EditText) finderVar.internalFindViewById(R.id.et_scrq);
        this.remarkInput = (EditText) finderVar.internalFindViewById(R.id.tv_bz);
        this.statisticsViewTop = (StatisticsQuantityView) finderVar.internalFindViewById(R.id.tv_product_sale_count);
        this.expandIcon = (ImageView) finderVar.internalFindViewById(R.id.iv_jiantou);
        this.expandedPanel = (ConstraintLayout) finderVar.internalFindViewById(R.id.cl_content);
        this.collapsedPanel = (ConstraintLayout) finderVar.internalFindViewById(R.id.cl_sale_count_layout);
        this.statisticsViewBottom = (StatisticsQuantityView) finderVar.internalFindViewById(R.id.tv_product_sale_sum_count);
        this.totalAmountText = (TextView) finderVar.internalFindViewById(R.id.tv_product_sale_je_count);
        this.errorText = (TextView) finderVar.internalFindViewById(R.id.txtdjErr);
        this.stockDetailText = (TextView) finderVar.internalFindViewById(R.id.tv_dh_kc);
        // The delete view and the sale-type icon are only needed to attach click listeners, so
        // they stay local.
        View findViewById = finderVar.internalFindViewById(R.id.tv_delete);
        View findViewById2 = finderVar.internalFindViewById(R.id.comTypeImg);
        // The expand icon and the collapsed panel both call toggleDetails, so either one switches
        // the detail panel.
        ImageView imageView = this.expandIcon;
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.toggleDetails();
                }
            });
        }
        ConstraintLayout constraintLayout = this.collapsedPanel;
        if (constraintLayout != null) {
            constraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.toggleDetails();
                }
            });
        }
        if (findViewById != null) {
            findViewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String string;
                    BigDecimal converToBigeClerk = ConvertUtils.toBigDecimalOrZero(SalesOrderEditFragment.this.largeQtyInput.getText());
                    BigDecimal converToBigeClerk2 = ConvertUtils.toBigDecimalOrZero(SalesOrderEditFragment.this.mediumQtyInput.getText());
                    BigDecimal converToBigeClerk3 = ConvertUtils.toBigDecimalOrZero(SalesOrderEditFragment.this.smallQtyInput.getText());

                    // compareTo is used instead of equals because BigDecimal.equals also compares
                    // scale, so a parsed "0.00" would not equal BigDecimal.ZERO. When all three
                    // quantities are zero, a toast is shown and no dialog opens.
                    if (converToBigeClerk.compareTo(BigDecimal.ZERO) == 0 && converToBigeClerk2.compareTo(BigDecimal.ZERO) == 0 && converToBigeClerk3.compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                        return;
                    }
                    // Builds a summary of only the non-zero quantities, each followed by its unit
                    // name. For example, large 2, medium 0 and small 5 give "2" + bigUnitName +
                    // "5" + smallUnit.
                    if (converToBigeClerk.compareTo(BigDecimal.ZERO) != 0) {
                        string = converToBigeClerk.toPlainString() + SalesOrderEditFragment.this.config.bigUnitName;
                    } else {
                        string = "";
                    }
                    if (converToBigeClerk2.compareTo(BigDecimal.ZERO) != 0) {
                        string = ValueHelper.newBuilder(string).append(converToBigeClerk2.toPlainString()).append(SalesOrderEditFragment.this.config.midUnitName).toString();
                    }
                    if (converToBigeClerk3.compareTo(BigDecimal.ZERO) != 0) {
                        string = ValueHelper.newBuilder(string).append(converToBigeClerk3.toPlainString()).append(SalesOrderEditFragment.this.config.smallUnit).toString();
                    }

                    // The sale-type label's text and the quantity summary become the dialog body,
                    // placed after the fixed deletion question.
                    String appendViewTextAndStrings = ValueHelper.appendViewTextAndStrings(SalesOrderEditFragment.this.saleTypeText, new StringBuilder(), "，", string, "\n");
                    ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialogBuilder(SalesOrderEditFragment.this.activity);
                    confirmDialogBuilder.setTitle(R.string.tag);
                    confirmDialogBuilder.message = ValueHelper.concatStrings("您确定要删除吗？\n", appendViewTextAndStrings);
                    confirmDialogBuilder.setPositiveButton(R.string.delete);
                    confirmDialogBuilder.setNegativeButton(R.string.cancel);
                    // The delete itself happens only in ConfirmDialogListener, after the user
                    // confirms.
                    confirmDialogBuilder.listener = new ConfirmDialogListener(SalesOrderEditFragment.this);
                    confirmDialogBuilder.show();
                }
            });
        }
        // The sale-type row, its text and its icon all open the same picker, so any of the three
        // is a valid tap target.
        LinearLayout linearLayout = this.saleTypeLayout;
        if (linearLayout != null) {
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.showSaleTypePicker();
                }
            });
        }
        TextView textView = this.saleTypeText;
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.showSaleTypePicker();
                }
            });
        }
        if (findViewById2 != null) {
            findViewById2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.showSaleTypePicker();
                }
            });
        }
        // The minus and plus buttons of each unit share one handler for that unit. The handler
        // receives the clicked view and so can tell the two apart.
        Button button = this.bigUnitMinus;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.onLargeUnitClick(view);
                }
            });
        }
        Button button2 = this.largeUnitButton;
        if (button2 != null) {
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.onLargeUnitClick(view);
                }
            });
        }
        Button button3 = this.mediumUnitMinus;
        if (button3 != null) {
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.onMediumUnitClick(view);
                }
            });
        }
        Button button4 = this.mediumUnitButton;
        if (button4 != null) {
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.onMediumUnitClick(view);
                }
            });
        }
        Button button5 = this.smallUnitMinus;
        if (button5 != null) {
            button5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.onSmallUnitClick(view);
                }
            });
        }
        Button button6 = this.smallUnitButton;
        if (button6 != null) {
            button6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment.this.onSmallUnitClick(view);
                }
            });
        }
        // Opens the calendar picker through the child fragment manager under the tag "dateSelect".
        // The chosen date comes back through DateSelectListener.
        EditText editText = this.deliveryDateInput;
        if (editText != null) {
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesOrderEditFragment fragment = SalesOrderEditFragment.this;
                    DateShortcutDialog dialog = CalendarPickerDialog.newInstance();
                    dialog.listener = new DateSelectListener(fragment);
                    dialog.show(fragment.getChildFragmentManager(), "dateSelect");
                }
            });
        }
        TextView textView2 = this.stockDetailText;
        if (textView2 != null) {
            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // splitQuantity breaks the remaining stock into parts that this handler reads
                    // as [0] small, [1] medium and [2] large.
                    int[] splitQuantity = SalesOrderEditFragment.this.config.splitQuantity(SalesOrderEditFragment.this.stock.remainingQuantity.intValue());
                    // With a conversion rate of 1 there is only one unit, so the whole remaining
                    // count goes into the small field.
                    if (SalesOrderEditFragment.this.config.conversionRate.intValue() == 1) {
                        SalesOrderEditFragment.this.smallQtyInput.requestFocus();
                        SalesOrderEditFragment.this.smallQtyInput.setText(SalesOrderEditFragment.this.stock.remainingQuantity.intValue() + "");
                    } else if (!SalesOrderEditFragment.this.product.isVerified()) {
                        // For an unverified product every non-zero part is filled; the medium part
                        // is filled only when midUnitRatio is positive. With parts {3, 0, 2},
                        // large becomes 2 and small becomes 3. Focus is requested before each
                        // write, so the last field written ends up focused.
                        if (splitQuantity[2] > 0) {
                            SalesOrderEditFragment.this.largeQtyInput.requestFocus();
                            SalesOrderEditFragment.this.largeQtyInput.setText(splitQuantity[2] + "");
                        }
                        if (SalesOrderEditFragment.this.config.midUnitRatio > 0 && splitQuantity[1] > 0) {
                            SalesOrderEditFragment.this.mediumQtyInput.requestFocus();
                            SalesOrderEditFragment.this.mediumQtyInput.setText(splitQuantity[1] + "");
                        }
                        if (splitQuantity[0] > 0) {
                            SalesOrderEditFragment.this.smallQtyInput.requestFocus();
                            SalesOrderEditFragment.this.smallQtyInput.setText(splitQuantity[0] + "");
                        }
                    } else if (splitQuantity[2] > 0) {
                        // For a verified product only the largest non-zero part is written. With
                        // parts {3, 0, 2}, only large is set to 2 and small stays untouched.
                        SalesOrderEditFragment.this.largeQtyInput.requestFocus();
                        SalesOrderEditFragment.this.largeQtyInput.setText(splitQuantity[2] + "");
                    } else if (SalesOrderEditFragment.this.config.midUnitRatio > 0 && splitQuantity[1] > 0) {
                        SalesOrderEditFragment.this.mediumQtyInput.requestFocus();
                        SalesOrderEditFragment.this.mediumQtyInput.setText(splitQuantity[1] + "");
                    } else if (splitQuantity[0] > 0) {
                        SalesOrderEditFragment.this.smallQtyInput.requestFocus();
                        SalesOrderEditFragment.this.smallQtyInput.setText(splitQuantity[0] + "");
                    }
                }
            });
        }
        EditText editText2 = this.remarkInput;
        if (editText2 != null) {
            editText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiHelper.showEditDialog(SalesOrderEditFragment.this.remarkInput, SalesOrderEditFragment.this.activity);
                }
            });
            this.remarkInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    EditText editText3 = (EditText) view;
                    // Only a tap released on the right-hand drawable opens the selector.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP || motionEvent.getX() <= (editText3.getWidth() - editText3.getPaddingRight()) - editText3.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        // Returning false leaves the event to normal handling, so an ordinary tap
                        // still reaches the click listener that opens the edit dialog.
                        return false;
                    }
                    SalesOrderEditFragment.this.activity.requestCameraPermission();
                    // Consuming the ACTION_UP with true stops the click listener from also firing
                    // when the right-hand drawable is tapped.
                    return true;
                }
            });
        }
        // et_scrq is the same view as deliveryDateInput. The watcher copies each change into the
        // row's "dyyscrq" field.
        TextView produceDateText = (TextView) finderVar.internalFindViewById(R.id.et_scrq);
        if (produceDateText != null) {
            produceDateText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // editingRow is assigned only when the row has saved quantities, so date text
                    // set before that point is not written back.
                    Row row = SalesOrderEditFragment.this.editingRow;
                    if (row != null) {
                        Editable text = SalesOrderEditFragment.this.deliveryDateInput.getText();
                        // setValue receives the Editable itself, not a String copy of its text.
                        row.setValue(row.table.getFieldIndex("dyyscrq"), text);
                    }
                }
            });
        }
        // tv_bz is the remark input. Each change is stored as a String straight into the row's
        // values array at the "bz" index, bypassing setValue.
        TextView remarkText = (TextView) finderVar.internalFindViewById(R.id.tv_bz);
        if (remarkText != null) {
            remarkText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    Row row = SalesOrderEditFragment.this.editingRow;
                    if (row != null) {
                        String obj = SalesOrderEditFragment.this.remarkInput.getText().toString();
                        row.values[row.table.getFieldIndex("bz")] = obj;
                    }
                }
            });
        }
        // Only the three quantity inputs report delayed text changes to this fragment; the price
        // and amount inputs get just the highlight color.
        this.largeQtyInput.setOnTextChangedDelayListener(this);
        this.mediumQtyInput.setOnTextChangedDelayListener(this);
        this.smallQtyInput.setOnTextChangedDelayListener(this);
        this.largeQtyInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.mediumQtyInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.smallQtyInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.largePriceInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.mediumPriceInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.basePriceInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.amountInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        // currentRow must be non-null here, since its saleType field is read on the next lines.
        Row row = this.currentRow;
        this.largeQtyInput.clearFocus();
        this.mediumQtyInput.clearFocus();
        this.smallQtyInput.clearFocus();
        // Reloads the sale type from the row's saleType field, replacing the default loaded in
        // onCreate.
        loadSaleType(row.getInt(row.table.getFieldIndex("saleType")));
        // A conversion rate of 1 means the product has a single unit, so the large-unit row is
        // hidden. Otherwise its labels read the unit name and "元/" plus that name.
        if (this.config.conversionRate.intValue() == 1) {
            this.bigUnitLayout.setVisibility(View.GONE);
        } else {
            this.bigUnitLabel.setText(this.config.bigUnitName);
            TextView textView5 = this.bigUnitPriceLabel;
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.config.bigUnitName, textView5);
        }
        // The medium-unit row is shown and labelled only when midUnitRatio is non-zero.
        if (this.config.midUnitRatio != 0) {
            this.mediumUnitLayout.setVisibility(View.VISIBLE);
            this.mediumUnitText.setText(this.config.midUnitName);
            TextView textView6 = this.mediumUnitPriceLabel;
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.config.midUnitName, textView6);
        }
        this.smallUnitText.setText(this.config.smallUnit);
        TextView textView7 = this.smallUnitPriceLabel;
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.config.smallUnit, textView7);
        // All quantity and price inputs are blanked before any saved values are restored from the
        // row.
        this.largeQtyInput.setText("");
        this.largePriceInput.setText("");
        this.mediumQtyInput.setText("");
        this.mediumPriceInput.setText("");
        this.smallQtyInput.setText("");
        this.basePriceInput.setText("");
        // With a single unit, both statistics views get empty large and medium names, so only the
        // small unit is named.
        if (this.config.conversionRate.intValue() == 1) {
            this.statisticsViewTop.setUnitNames("", "", this.config.smallUnit);
            this.statisticsViewBottom.setUnitNames("", "", this.config.smallUnit);
        } else {
            this.statisticsViewTop.setUnitNames(this.config.bigUnitName, this.config.midUnitName, this.config.smallUnit);
            this.statisticsViewBottom.setUnitNames(this.config.bigUnitName, this.config.midUnitName, this.config.smallUnit);
        }
        this.saleTypeText.setText(this.saleType.name);
        // The starting unit price is the built price times the sale type's price. For example, a
        // priceValue of 10 and a saleType.price of 0.5 pass 5 to applyUnitPrice. Lines further
        // down replace this with the row's stored price.
        PriceInfo buildPrice = buildPrice();
        this.priceResult = buildPrice;
        this.priceText.setText(buildPrice.getPriceTypeName());
        applyUnitPrice(this.priceResult.priceValue.multiply(this.saleType.price), 0);
        this.amountInput.setText("");
        // The price and amount inputs are disabled, so the quantity fields are the only
        // user-editable figures.
        this.basePriceInput.setEnabled(false);
        this.mediumPriceInput.setEnabled(false);
        this.largePriceInput.setEnabled(false);
        this.amountInput.setEnabled(false);
        ProductInfo productInfo = this.config;
        // A sortOrder of 1 hides the stock row and skips this whole block. Date and remark are
        // still set again after the block.
        if (productInfo.sortOrder == 1) {
            this.stockRowLayout.setVisibility(View.GONE);
        } else {
            // Outside customer mode no stock figure is queried. The label shows asterisk
            // placeholders built with the unit names, adding the small unit only when the product
            // has more than one unit.
            if (!UserSession.isCustomerMode) {
                String stringBuilderPair = ValueHelper.newBuilder("**").append(productInfo.bigUnitName).toString();
                if (productInfo.conversionRate.intValue() != 1) {
                    stringBuilderPair = ValueHelper.newBuilderPair(stringBuilderPair, "**").append(productInfo.smallUnit).toString();
                }
                this.stockText.setText(stringBuilderPair);
            } else {
                // In customer mode, stock on hand is looked up by the product's display id and the
                // session's company. A result of 0 shows "无库存" instead of a formatted three-unit
                // quantity.
                int stockOnHand = SalesQueries.getStockOnHand(productInfo.getDisplayId(), UserSession.companyId);
                if (stockOnHand != 0) {
                    ValueHelper.setViewConcat("   库存：", SalesQueries.formatLongQuantityThreeUnits(stockOnHand, productInfo.conversionRate.intValue(), productInfo.bigUnitName, productInfo.smallUnit, productInfo.midUnitRatio, productInfo.midUnitName), this.stockText);
                } else {
                    this.stockText.setText("无库存");
                }
            }
            // A stored date equal to DateUtils.defaultDate() counts as unset and leaves the field
            // empty.
            Date date = this.currentRow.getDate(this.currentRow.table.getFieldIndex("dyyscrq"));
            if (date.compareTo(DateUtils.defaultDate()) != 0) {
                this.deliveryDateInput.setText(DateUtils.formatDate(date));
            } else {
                this.deliveryDateInput.setText("");
            }
            this.remarkInput.setText("");
            // The working quantities restart at zero for each view binding.
            this.largeQty = BigDecimal.ZERO;
            this.mediumQty = BigDecimal.ZERO;
            this.smallQty = BigDecimal.ZERO;
            // Builds "剩余：remaining = 协议：agreed - 已返：returned", where returned is agreed minus
            // remaining. An agreed quantity of 10 with 4 remaining shows 6 returned.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            String stringBuilder2 = ValueHelper.newBuilder("剩余：").append(this.config.formatQuantity(this.stock.remainingQuantity.intValue())).toString();
            spannableStringBuilder.append((CharSequence) stringBuilder2);
            spannableStringBuilder.append((CharSequence) " \r\n= ");
            spannableStringBuilder.append((CharSequence) ValueHelper.newBuilder("协议：").append(this.config.formatQuantity(this.stock.quantity.intValue())).toString());
            spannableStringBuilder.append((CharSequence) " - ");
            spannableStringBuilder.append((CharSequence) ("已返：" + this.config.formatQuantity(this.stock.quantity.intValue() - this.stock.remainingQuantity.intValue())));
            // Only the leading "剩余：" segment is colored blue2; the span ends at that segment's
            // length.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue2)), 0, stringBuilder2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.stockDetailText.setText(spannableStringBuilder);
            refreshSummary();
        }
        // The row's stored price type and price override the price computed above, and applyPrice
        // is then given the overriding values.
        this.priceResult.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        this.priceResult.priceValue = row.getDecimal(row.table.getFieldIndex("price"), -1);
        applyPrice(this.priceResult);
        this.priceText.setText(this.priceResult.getPriceTypeName());
        BigDecimal decimal = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal decimal2 = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal decimal3 = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        // Saved quantities are restored only when at least one of the three is non-zero; the block
        // is skipped when all three are zero.
        if (decimal.compareTo(BigDecimal.ZERO) != 0 || decimal2.compareTo(BigDecimal.ZERO) != 0 || decimal3.compareTo(BigDecimal.ZERO) != 0) {
            // All three inputs are written, including zero ones. Focus and selection then go to
            // the first non-zero field in large, medium, small order, so typing replaces that
            // value.
            this.largeQtyInput.setText(ConvertUtils.formatDecimal(decimal));
            this.mediumQtyInput.setText(ConvertUtils.formatDecimal(decimal2));
            this.smallQtyInput.setText(ConvertUtils.formatDecimal(decimal3));
            if (decimal.compareTo(BigDecimal.ZERO) != 0) {
                this.largeQtyInput.requestFocus();
                this.largeQtyInput.selectAll();
            } else if (decimal2.compareTo(BigDecimal.ZERO) != 0) {
                this.mediumQtyInput.requestFocus();
                this.mediumQtyInput.selectAll();
            } else if (decimal3.compareTo(BigDecimal.ZERO) != 0) {
                this.smallQtyInput.requestFocus();
                this.smallQtyInput.selectAll();
            }
            // The amount is restored together with the quantities.
            this.amountInput.setText(ConvertUtils.formatDecimal(row.getDecimal(row.table.getFieldIndex("amount"), -1)));
            // From here on the date and remark watchers write into this row.
            this.editingRow = row;
            // Increments the row's "RowIndex" extra by 1 and stores it back. The warehouse id and
            // consignment type are also stored in the row's extras.
            Integer integer = ValueHelper.addToInteger((Integer) row.getExtra("RowIndex"), 1);
            row.extras.put("RowIndex", integer);
            this.editingRow.extras.put("type", this.consignmentType);
            this.editingRow.extras.put("ckid", this.operator.warehouseId.toString());
        }
        // A stored "2000-01-01" is shown as an empty date. Any other value is copied from the
        // row's "dyyscrq" field into the input.
        if (ValueHelper.fieldEquals(row.table, "dyyscrq", row, "2000-01-01")) {
            this.deliveryDateInput.setText("");
        } else {
            ValueHelper.setEditFromField(row.table, "dyyscrq", row, this.deliveryDateInput);
        }
        // The remark input is loaded from the row's "bz" field, overwriting the blank set earlier.
        this.remarkInput.setText(row.getString(row.table.getFieldIndex("bz")));
        refreshSummary();
        // The amount input is limited to 2 digits via setDigits.
        this.amountInput.setDigits(2);
        // Focus listeners are attached only to the three quantity inputs.
        this.activity.attachFocusListeners(new EditText[]{this.largeQtyInput, this.mediumQtyInput, this.smallQtyInput});
        // Two 100 ms rotations about the view's center, 0 to 180 degrees and back.
        // setFillAfter(true) keeps the animated view at its end angle after each run.
        this.expandAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.expandAnimation.setDuration(100L);
        this.expandAnimation.setFillAfter(true);
        this.collapseAnimation = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.collapseAnimation.setDuration(100L);
        this.collapseAnimation.setFillAfter(true);
    }

    /**
     * The notifier swap wraps only registration, the default sale type and super.onCreate.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Install this fragment's notifier for the duration of creation, then restore the previous one.
        OnViewChangedNotifier presenter = this.presenter;
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(presenter);
        // Registration goes to whichever notifier is current, so it must fall between the two
        // replaceNotifier calls to reach this fragment's presenter.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // A default sale type is loaded before super.onCreate. onViewChanged replaces it with the
        // row's saleType.
        loadSaleType(1201);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
}
