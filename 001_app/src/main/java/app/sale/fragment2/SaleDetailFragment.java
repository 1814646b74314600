/*
 * Shows and edits one product line of a sale, with quantity and price fields for a big, mid and
 * small unit plus the amount, sale type, price scheme, production date, remark and refund
 * warehouse. onCreate registers the fragment with its own AndroidAnnotations notifier.
 * onCreateView stores rootView, and onViewCreated fires that notifier, which calls onViewChanged.
 * onViewChanged binds every view through internalFindViewById, wires listeners, then fills the
 * form from templateRecord and product. Text watchers copy the production date and remark into
 * currentRecord (and the remark into pendingRecord), and onDestroyView drops rootView and all view
 * references until the next view is built.
 */
package app.sale.fragment2;

import android.app.DatePickerDialog;
import android.content.res.Resources;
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

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * The deprecation suppression covers calls such as Resources.getColor(int) used for the highlight
 * colour below.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class SaleDetailFragment extends SaleEntryFragment3 implements HasViews, OnViewChangedListener
{
    // Root of the current view hierarchy; it is set in onCreateView and cleared in onDestroyView,
    // and it is the only place internalFindViewById searches.
    private View rootView;

    public SaleDetailFragment()
    {
        new HashMap<>();
    }

    // Returns null whenever no view exists, before onCreateView or after onDestroyView, so every
    // binding in onViewChanged depends on being called after rootView is set.
    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        if (rootView == null)
        {
            return null;
        }

        return rootView.findViewById(id);
    }

    // Per-instance notifier that onCreate installs temporarily as the shared one, so this
    // fragment's registration lands here and not in another fragment's notifier.
    private final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();


    // The superclass view is used when it returns one. Otherwise fragment_khth is inflated without
    // attaching to the container, since the fragment manager attaches the returned view itself.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null)
            rootView = inflater.inflate(R.layout.fragment_khth, container, false);
        return rootView;
    }

    // Every field bound in onViewChanged is cleared here, so the fragment keeps no references into
    // a destroyed hierarchy; the next onViewCreated rebinds them all.
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
        this.bigUnitLayout = null;
        this.bigUnitLabel = null;
        this.bigPriceLabel = null;
        this.bigUnitEdit = null;
        this.bigPriceEdit = null;
        this.bigUnitSubButton = null;
        this.bigUnitAddButton = null;
        this.midUnitLayout = null;
        this.midUnitLabel = null;
        this.midPriceLabel = null;
        this.midUnitEdit = null;
        this.midPriceEdit = null;
        this.midUnitSubButton = null;
        this.midUnitAddButton = null;
        this.smallUnitLabel = null;
        this.smallPriceLabel = null;
        this.smallUnitEdit = null;
        this.smallPriceEdit = null;
        this.smallUnitSubButton = null;
        this.smallUnitAddButton = null;
        this.detailLayout = null;
        this.customerNameText = null;
        this.amountEdit = null;
        this.priceLayout = null;
        this.priceText = null;
        this.produceDateEdit = null;
        this.remarkEdit = null;
        this.bigStatView = null;
        this.toggleArrow = null;
        this.summaryLayout = null;
        this.expandedLayout = null;
        this.summaryStatView = null;
        this.totalText = null;
        this.refundText = null;

    }

    // notifyViewChanged calls onViewChanged for each listener registered on eventBus, which
    // includes this fragment from onCreate, so view binding runs only once the view exists.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The shared static the current notifier points at this fragment's own eventBus only while registration
        // and super.onCreate run. The previous value is put back afterwards, so other fragments
        // keep their own instance. Registering and loading sale type 1201 must happen before
        // super.onCreate for code run from it to see them.
        OnViewChangedNotifier lastEventBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadSaleType(1201);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(lastEventBus);
    }


    // Binds the views, attaches click, touch and text listeners, then loads templateRecord into
    // the form; the template block at the end relies on all fields above being bound.
    @Override
    public void onViewChanged(HasViews finder)
    {
        this.bigUnitLayout = (LinearLayout) finder.internalFindViewById(R.id.llddw_layout);
        this.bigUnitLabel = (TextView)finder.internalFindViewById(R.id.tvDDW);
        this.bigPriceLabel = (TextView)finder.internalFindViewById(R.id.tvDDW2);
        bigUnitEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtDDWSL);
        bigPriceEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtddj);
        bigUnitSubButton = (Button)finder.internalFindViewById(R.id.ddwSub);
        bigUnitAddButton = (Button)finder.internalFindViewById(R.id.ddwAdd);
        this.midUnitLayout = (LinearLayout) finder.internalFindViewById(R.id.llzdw_layout);
        this.midUnitLabel = (TextView)finder.internalFindViewById(R.id.tvZDW);
        this.midPriceLabel = (TextView)finder.internalFindViewById(R.id.tvZDW2);
        midUnitEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtZDWSL);
        midPriceEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtzdj);
        midUnitSubButton = (Button)finder.internalFindViewById(R.id.zdwSub);
        midUnitAddButton = (Button)finder.internalFindViewById(R.id.zdwAdd);
        this.smallUnitLabel = (TextView)finder.internalFindViewById(R.id.tvXDW);
        this.smallPriceLabel = (TextView)finder.internalFindViewById(R.id.tvXDW2);
        smallUnitEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtXDWSL);
        smallPriceEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtxdj);
        smallUnitSubButton = (Button)finder.internalFindViewById(R.id.xdwSub);
        smallUnitAddButton = (Button)finder.internalFindViewById(R.id.xdwAdd);
        this.detailLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_xslx_layout);
        this.customerNameText = (TextView)finder.internalFindViewById(R.id.comType);
        amountEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtzje);
        this.priceLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_jglb_layout);
        priceText = (TextView)finder.internalFindViewById(R.id.tv_jgjb_name);
        produceDateEdit = (EditText)finder.internalFindViewById(R.id.et_scrq);
        remarkEdit = (EditText)finder.internalFindViewById(R.id.tv_bz);
        // No cast is written here; the generic return type of internalFindViewById is inferred
        // from the field's own type.
        bigStatView = finder.internalFindViewById(R.id.tv_product_sale_count);
        toggleArrow = (ImageView) finder.internalFindViewById(R.id.iv_jiantou);
        summaryLayout = (ConstraintLayout) finder.internalFindViewById(R.id.cl_content);
        expandedLayout = (ConstraintLayout) finder.internalFindViewById(R.id.cl_sale_count_layout);
        summaryStatView = finder.internalFindViewById(R.id.tv_product_sale_sum_count);
        totalText = (TextView)finder.internalFindViewById(R.id.tv_product_sale_je_count);
        refundText = (EditText)finder.internalFindViewById(R.id.et_thhck);

        // A single instance is shared by the three sale-type views below, so tapping any of them
        // opens the same sale type dialog.
        final View.OnClickListener onClickListener = new Listener1();
        // These two views are looked up only for their listeners and are not kept in fields, so
        // onDestroyView has nothing to clear for them.
        View comTypeImg = finder.internalFindViewById(R.id.comTypeImg);
        View cl_content_View = finder.internalFindViewById(R.id.tv_delete);
        if(detailLayout != null)
            detailLayout.setOnClickListener(onClickListener);
        if(customerNameText != null)
            customerNameText.setOnClickListener(onClickListener);
        if(comTypeImg != null)
            comTypeImg.setOnClickListener(onClickListener);

        if(priceLayout != null)
            priceLayout.setOnClickListener(new Listener2());
        if(priceText != null)
            priceText.setOnClickListener(new Listener2());

        if(toggleArrow != null)
            toggleArrow.setOnClickListener(new Listener3());
        if(expandedLayout != null)
            expandedLayout.setOnClickListener(new Listener3());
        if(cl_content_View != null) {
            // Quantities are compared with compareTo, so "0.0" and "0" both count as zero, whereas
            // BigDecimal.equals would treat 0.0 and 0 as different. When all three are zero only a
            // toast is shown and no dialog opens.
            cl_content_View.setOnClickListener(v -> {
                BigDecimal bigNumber = ConvertUtils.toBigDecimalOrZero(bigUnitEdit.getText());
                BigDecimal midNumber = ConvertUtils.toBigDecimalOrZero(midUnitEdit.getText());
                BigDecimal smallNumber = ConvertUtils.toBigDecimalOrZero(smallUnitEdit.getText());
                boolean cancel = bigNumber.compareTo(BigDecimal.ZERO) == 0 && midNumber.compareTo(BigDecimal.ZERO) == 0 && smallNumber.compareTo(BigDecimal.ZERO) == 0;
                if(cancel){
                    UiHelper.showToast("\u8fd8\u6ca1\u6709\u9500\u552e\u5185\u5bb9\u65e0\u9700\u5220\u9664\uff01");
                } else {
                    String productName = "";
                    if (!cancel) {
                        // Each nonzero quantity is followed by its unit name and zero levels are
                        // skipped. For example, big 2, mid 0, small 5 gives "2" + bigUnitName +
                        // "5" + smallUnit.
                        if (bigNumber.compareTo(BigDecimal.ZERO) != 0){
                            productName = bigNumber.toPlainString() + product.bigUnitName;
                        }
                        if (midNumber.compareTo(BigDecimal.ZERO) != 0){
                            productName = ValueHelper.newBuilder(productName).append(midNumber.toPlainString()).append(product.midUnitName).toString();
                        }
                        if (smallNumber.compareTo(BigDecimal.ZERO) != 0){
                            productName = ValueHelper.newBuilder(productName).append(smallNumber.toPlainString()).append(product.smallUnit).toString();
                        }
                        StringBuilder sb = new StringBuilder();
                        // The sale-type text from customerNameText is put before the quantity text
                        // with a separator, and a newline follows so the confirm message shows it
                        // on its own line.
                        productName = ValueHelper.appendViewTextAndStrings(customerNameText, sb, "\uff0c", productName, "\n");
                    }
                    String message = ValueHelper.concatStrings("\u60a8\u786e\u5b9a\u8981\u5220\u9664\u5417\uff1f\n", productName);
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                    builder.setTitle(R.string.tag);
                    builder.message = message;
                    builder.setPositiveButton(R.string.delete);
                    builder.setNegativeButton(R.string.cancel);
                    // Inside the lambda, this is the fragment itself, so SaveConfirmListener
                    // receives the fragment and not the clicked view.
                    builder.listener = new SaveConfirmListener(this);
                    builder.show();
                }
            });
        }

        // The subtract and add buttons of one level call the same handler with the clicked view,
        // so onBigUnitClick, onMidUnitClick and onSmallUnitClick must tell the two buttons apart
        // from that argument.
        if(bigUnitSubButton != null)
            bigUnitSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBigUnitClick(v);
                }
            });
        if(bigUnitAddButton != null)
            bigUnitAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBigUnitClick(v);
                }
            });
        if(midUnitSubButton != null)
            midUnitSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMidUnitClick(v);
                }
            });
        if(midUnitAddButton != null)
            midUnitAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMidUnitClick(v);
                }
            });
        if(smallUnitSubButton != null)
            smallUnitSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSmallUnitClick(v);
                }
            });
        if(smallUnitAddButton != null)
            smallUnitAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSmallUnitClick(v);
                }
            });


        if(produceDateEdit != null)
            produceDateEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SaleDetailFragment.this.showProduceDateDialog();
                }
            });

        if(refundText != null)
            refundText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SaleEntryFragment3 this3 = SaleDetailFragment.this;
                    // The picked warehouse is applied through setRefundWarehouse, which also writes the
                    // id into the current record.
                    this3.getParentRef().showWarehouseDialog(picked -> this3.setRefundWarehouse(picked));
                }
            });
        // A click opens an edit dialog on the remark field. Touches go to the parent's
        // handleClearTouch, and its boolean return decides whether the touch is consumed before
        // normal EditText handling.
        if(remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showEditDialog(remarkEdit, activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    return getParentRef().handleClearTouch((EditText) v, event);
                }
            });
        }

        // The same et_scrq view as produceDateEdit is looked up again here. Programmatic setText
        // calls also reach this watcher, so any date set later in this method is written into
        // currentRecord when one exists.
        TextView txt_view = (TextView) finder.internalFindViewById(R.id.et_scrq);
        if(txt_view != null)
            txt_view.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (currentRecord != null) {
                    // The date goes through setValue, while the remark watcher below writes
                    // straight into the values array.
                    currentRecord.setValue(currentRecord.table.getFieldIndex("ProduceDate"), produceDateEdit.getText());
                }
            }

            public void beforeTextChanged(CharSequence s,int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });
        txt_view = (TextView) finder.internalFindViewById(R.id.tv_bz);
        if(txt_view != null)
            txt_view.addTextChangedListener(new TextWatcher() {
            // The remark is copied to both the current and the pending record, if each exists, on
            // every keystroke and on every setText.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (currentRecord != null) {
                    String data = remarkEdit.getText().toString();
                    currentRecord.values[currentRecord.table.getFieldIndex("bz")] = data;
                }
                if (pendingRecord != null) {
                    String data = SaleDetailFragment.this.remarkEdit.getText().toString();
                    pendingRecord.values[pendingRecord.table.getFieldIndex("bz")] = data;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });
        // All seven numeric fields report delayed changes to this fragment, which implements the
        // delay listener through its superclass; recalculation of amounts happens there, not in
        // per-keystroke watchers.
        bigUnitEdit.setOnTextChangedDelayListener(this);
        midUnitEdit.setOnTextChangedDelayListener(this);
        smallUnitEdit.setOnTextChangedDelayListener(this);
        bigPriceEdit.setOnTextChangedDelayListener(this);
        midPriceEdit.setOnTextChangedDelayListener(this);
        smallPriceEdit.setOnTextChangedDelayListener(this);
        amountEdit.setOnTextChangedDelayListener(this);
        bigUnitEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        midUnitEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallUnitEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        bigPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        midPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));

        {
            // This block loads templateRecord into a freshly cleared form. Focus is cleared first
            // so that the requestFocus calls further down decide which field ends up focused.
            Row templateRecord = this.templateRecord;
            clearAllFocus();
            // This sale type, read from the template's saleType field, replaces the one loaded in
            // onCreate before product and saleType are used below.
            loadSaleType(templateRecord.getInt(templateRecord.table.getFieldIndex("saleType")));
            // A conversion rate of 1 hides the big-unit row, and the stat views then get empty big
            // and mid names. The mid row is made visible only when midUnitRatio is nonzero, and
            // otherwise keeps its layout visibility.
            if (product.conversionRate.intValue() == 1) {
                this.bigUnitLayout.setVisibility(ViewGroup.GONE);
            } else {
                bigUnitLabel.setText(product.bigUnitName);
                ValueHelper.appendAndShow(ValueHelper.newBuilder("\u5143/"), product.bigUnitName, bigPriceLabel);
            }
            if (product.midUnitRatio != 0) {
                this.midUnitLayout.setVisibility(ViewGroup.VISIBLE);
                midUnitLabel.setText(product.midUnitName);
                ValueHelper.appendAndShow(ValueHelper.newBuilder("\u5143/"), product.midUnitName, midPriceLabel);
            }
            smallUnitLabel.setText(product.smallUnit);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("\u5143/"), product.smallUnit, smallPriceLabel);
            // Edits are emptied before the template values are set, so values from a previous
            // record never stay behind.
            bigUnitEdit.setText("");
            bigPriceEdit.setText("");
            midUnitEdit.setText("");
            midPriceEdit.setText("");
            smallUnitEdit.setText("");
            smallPriceEdit.setText("");
            if (product.conversionRate.intValue() == 1) {
                bigStatView.setUnitNames("", "", product.smallUnit);
                summaryStatView.setUnitNames("", "", product.smallUnit);
            } else {
                this.bigStatView.setUnitNames(product.bigUnitName, product.midUnitName, product.smallUnit);
                this.summaryStatView.setUnitNames(product.bigUnitName, product.midUnitName, product.smallUnit);
            }
            customerNameText.setText(saleType.name);
            PriceInfo source = buildPriceItem();
            priceItem = source;
            priceText.setText(source.getPriceTypeName());
            // The unit price starts as the price item's value times the sale type's price. For
            // example, 10 × 0.9 gives 9.0, before the template's own price replaces the item
            // further down.
            setUnitPrice(priceItem.priceValue.multiply(saleType.price), 0);
            amountEdit.setText("");
            // Price and amount fields can be edited only when isLockedQuantity returns true;
            // otherwise all four are disabled.
            if (product.isLockedQuantity()) {
                this.smallPriceEdit.setEnabled(true);
                this.midPriceEdit.setEnabled(true);
                this.bigPriceEdit.setEnabled(true);
                this.amountEdit.setEnabled(true);
            } else {
                this.smallPriceEdit.setEnabled(false);
                this.midPriceEdit.setEnabled(false);
                this.bigPriceEdit.setEnabled(false);
                this.amountEdit.setEnabled(false);
            }
            // With day index 2 the date cannot be edited by hand. If the template date differs
            // from the sale date, the sale date is shown when company info exists, else the
            // template date. Setting text only when editEquals reports a difference avoids firing
            // the date watcher for nothing.
            if (UserSession.getDefaultDayIndex() == 2) {
                produceDateEdit.setEnabled(false);
                String sendDate = UserSession.getSaleDateText();
                String intPar = templateRecord.getString(templateRecord.table.getFieldIndex("ProduceDate"));
                if (!intPar.equals(sendDate)) {
                    if (UserSession.hasCompanyInfo) {
                        produceDateEdit.setText(sendDate);
                    } else if (!ValueHelper.editEquals(produceDateEdit, intPar)) {
                        produceDateEdit.setText(intPar);
                    }
                } else if (!ValueHelper.editEquals(produceDateEdit, intPar)) {
                    produceDateEdit.setText(intPar);
                }
            } else {
                // For the other day indexes the field stays editable, and showProduceDateDialog
                // handles index 1 with a limited day spinner.
                produceDateEdit.setEnabled(true);
            }
            this.remarkEdit.setText("");
            // Stored quantities and lastAmount are reset before the stats refresh, so the stats
            // show zero until template quantities are entered.
            this.bigQuantity = BigDecimal.ZERO;
            this.midQuantity = BigDecimal.ZERO;
            this.smallQuantity = BigDecimal.ZERO;
            lastAmount = BigDecimal.ZERO;
            this.refreshStatView();
            // The freshly built price item keeps its object but takes the template's price level
            // and price, and is then applied and shown.
            priceItem.priceType = templateRecord.getInt(templateRecord.table.getFieldIndex("jgjb"));
            priceItem.priceValue = templateRecord.getDecimal(templateRecord.table.getFieldIndex("price"), -1);
            applyPriceItem(priceItem);
            showPriceText(priceItem);
            BigDecimal glb = templateRecord.getDecimal(templateRecord.table.getFieldIndex("dsl"), -1);
            BigDecimal glb1 = templateRecord.getDecimal(templateRecord.table.getFieldIndex("zsl"), -1);
            BigDecimal glb2 = templateRecord.getDecimal(templateRecord.table.getFieldIndex("xsl"), -1);
            // entered unless all three stored quantities are zero
            if (!(glb.compareTo(BigDecimal.ZERO) == 0 && glb1.compareTo(BigDecimal.ZERO) == 0 && glb2.compareTo(BigDecimal.ZERO) == 0)) {
                bigUnitEdit.setText(ConvertUtils.formatDecimal(glb));
                midUnitEdit.setText(ConvertUtils.formatDecimal(glb1));
                smallUnitEdit.setText(ConvertUtils.formatDecimal(glb2));
                // The first nonzero level in the order big, mid, small gets focus with its text
                // selected. For example, quantities 0, 3, 0 focus the mid field.
                if (glb.compareTo(BigDecimal.ZERO) != 0) {
                    bigUnitEdit.requestFocus();
                    bigUnitEdit.selectAll();
                } else if (glb1.compareTo(BigDecimal.ZERO) != 0) {
                    midUnitEdit.requestFocus();
                    midUnitEdit.selectAll();
                } else if (glb2.compareTo(BigDecimal.ZERO) != 0) {
                    smallUnitEdit.requestFocus();
                    smallUnitEdit.selectAll();
                }

                // The amount is set after the three quantities, so the template's stored amount is
                // what the field shows after this block.
                glb = templateRecord.getDecimal(templateRecord.table.getFieldIndex("amount"), -1);
                amountEdit.setText(ConvertUtils.formatDecimal(glb));
                // From here on, edits write into the template row itself, because currentRecord
                // and templateRecord are the same object. This happens only when some stored
                // quantity is nonzero; otherwise currentRecord is left unchanged.
                this.currentRecord = templateRecord;
                // The RowIndex extra is increased by one through addBoxed and written back to the
                // same row.
                Integer valueOf = ValueHelper.addBoxed((Integer) templateRecord.getExtra("RowIndex"), 1);
                templateRecord.extras.put("RowIndex", valueOf);

                Row row3 = currentRecord;
                Integer type = consignmentType;
                row3.extras.put("type", type);
                Row row4 = currentRecord;
                String companyId = UserSession.companyId.toString();
                row4.extras.put("ckid", companyId);
            }
            // Despite its name, this holds the template's ProduceDate again. It overrides what the
            // day-index branch above set: the placeholder date literal becomes an empty field, and
            // any other date is shown as stored.
            String saleTypeId = templateRecord.getString(templateRecord.table.getFieldIndex("ProduceDate"));
            if (saleTypeId.equals("2000-01-01")) {
                if (!ValueHelper.editEquals(produceDateEdit, "")) {
                    produceDateEdit.setText("");
                }
            } else if (!ValueHelper.editEquals(produceDateEdit, saleTypeId)) {
                produceDateEdit.setText(saleTypeId);
            }
            // Because currentRecord may already be the template row, the remark watcher writes
            // this same text back into its bz field.
            remarkEdit.setText(templateRecord.getString(templateRecord.table.getFieldIndex("bz")));
            // Stats are refreshed a second time because the template quantities and amount were
            // set after the first refresh.
            this.refreshStatView();
            UUID templateWarehouseId = templateRecord.getUuid(templateRecord.table.getFieldIndex("ckckid"));
            // An empty warehouse id in ckckid falls back to the parent's getTHHCKDA warehouse;
            // otherwise the stored warehouse is loaded by id and shown.
            showRefund(templateWarehouseId.equals(GuidHelper.emptyGuid()) ? getParentRef().getTHHCKDA() : Warehouse.loadById(templateWarehouseId));
        }
        amountEdit.setDigits(2);
        // The seven numeric edits are handed to the activity together, so it can attach its focus
        // handling to each of them.
        final EditText[] focusableEdits = {
                this.bigUnitEdit,
                this.midUnitEdit,
                this.smallUnitEdit,
                this.bigPriceEdit,
                this.midPriceEdit,
                this.smallPriceEdit,
                this.amountEdit};

        activity.attachFocusListeners(focusableEdits);

        // Two 100 ms rotations about the view's centre, 0 to 180 degrees and back; setFillAfter
        // keeps the end angle after each one finishes.
        hideAnimation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        hideAnimation.setDuration(100L);
        hideAnimation.setFillAfter(true);
        showAnimation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        showAnimation.setDuration(100L);
        showAnimation.setFillAfter(true);
    }

    // Shared by detailLayout, customerNameText and comTypeImg; each tap opens the sale type
    // dialog.
    class Listener1 implements View.OnClickListener
    {
        Listener1() {}

        public void onClick(View v)
        {
            SaleDetailFragment.this.showSaleTypeDialog();
        }
    }

    // priceLayout and priceText each get their own instance, and both open the price scheme
    // dialog.
    class Listener2 implements View.OnClickListener
    {
        Listener2() {}

        public void onClick(View v)
        {
            SaleDetailFragment.this.showPriceSchemeDialog();
        }
    }

    // Used by both the arrow and the expanded stats layout, so tapping either one calls
    // toggleDetail.
    class Listener3 implements View.OnClickListener
    {
        Listener3() {}

        public void onClick(View v)
        {
            SaleDetailFragment.this.toggleDetail();
        }
    }

    /** Opens the production-date picker on the date in produceDateEdit (today when empty or the
     *  "2000-01-01" placeholder); with a locked day column the day is kept within the configured
     *  sale-day limit. The picked date goes to setProduceDate. */
    public void showProduceDateDialog() {
        Calendar calendar = Calendar.getInstance();
        // Clearing the calendar first means no leftover time-of-day fields remain once the date is
        // set.
        calendar.clear();
        calendar.setTime(!produceDateEdit.getText().toString().equals("")
                && !produceDateEdit.getText().toString().equals("2000-01-01")
                ? DateUtils.parseDate(produceDateEdit.getText().toString())
                : DateUtils.now());
        DatePickerDialog dialog = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT,
                (picker, year, month, day) -> setProduceDate(calendar, picker, year, month, day),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // With day index 1 the platform's own day spinner is found by the system id "day" and
        // disabled. Its date-changed listener is replaced through init, while setProduceDate still
        // receives the final pick through the dialog's set listener.
        if (UserSession.getDefaultDayIndex() == 1) {
            NumberPicker dayPicker = (NumberPicker) dialog.getDatePicker()
                    .findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
            dayPicker.setEnabled(false);
            dialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    new DayLimitDateListener(this, UserSession.getSaleDayOffset(), dayPicker, dialog));
        }
        dialog.show();
    }
}
