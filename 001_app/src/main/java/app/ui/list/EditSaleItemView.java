/*
 * Binds a sale-line edit row to the list_item_preview_edit_huanhuo layout and connects its widgets
 * to the handlers it inherits from SaleRowView10. The constructor registers this view with its own
 * OnViewChangedNotifier. onFinishInflate inflates the layout once and fires that notifier, which
 * runs onViewChanged. onViewChanged looks up each widget by id, stores it in the inherited fields,
 * and attaches click listeners and text watchers. Clicks open the warehouse, date, unit, sale type
 * and price pickers, step quantities, or insert a copied row after the current one. Edits to the
 * price, amount and the three quantity fields call the matching change handler.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util2.DateUtils;
import app.util2.ConvertUtils;
import app.config.UserSession;
import app.util.bind.ValueHelper;

import java.util.Calendar;

/**
 * The inflated flag and binder together make layout inflation and widget binding happen at most
 * once per instance.
 */
public
final class EditSaleItemView extends SaleRowView10 implements HasViews, OnViewChangedListener {
    /**
     * Set to true by the first onFinishInflate, so a later call neither inflates the layout again
     * nor rebinds the widgets.
     */
    public boolean inflated;
    /**
     * Notifier whose only listener is this view; firing it in onFinishInflate is what triggers
     * onViewChanged.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public
    EditSaleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflated = false;

        // The static current notifier is swapped for binder for a moment, so
        // registerOnViewChangedListener attaches this view to binder and not to whatever notifier
        // was active. The previous notifier is restored right after, so it does not pick up this
        // view as a listener.
        OnViewChangedNotifier prev_1 = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(prev_1);
    }

    @Override
    public
    void onViewChanged(HasViews finder) {
        // Each lookup stores its result in a field without a check; the listeners further down are
        // only attached after a null check on the view they use.
        TextView tvRowId = (TextView) finder.internalFindViewById(R.id.tvRowId);
        this.rowNumberText = tvRowId;

        TextView tvProductName = (TextView) finder.internalFindViewById(R.id.tvProductName);
        this.productNameText = tvProductName;
        TextView comType = (TextView) finder.internalFindViewById(R.id.comType);
        this.saleTypeText = comType;

        TextView labZHCJJ = (TextView) finder.internalFindViewById(R.id.labZHCJJ);
        this.priceLevelText = labZHCJJ;
        TextView tvKC = (TextView) finder.internalFindViewById(R.id.tvKC);
        this.statusText = tvKC;

        // The big, medium and small unit rows each have a minus button, a quantity edit, a plus
        // button and a unit label.
        LinearLayout llDDW = (LinearLayout) finder.internalFindViewById(R.id.llDDW);
        this.convertRowLayout = llDDW;

        Button subtraction1 = (Button) finder.internalFindViewById(R.id.subtraction1);
        this.bigMinusButton = subtraction1;
        EditText txtDDWSL = (EditText) finder.internalFindViewById(R.id.txtDDWSL);
        this.bigQuantityEdit = txtDDWSL;

        Button addition1 = (Button) finder.internalFindViewById(R.id.addition1);
        this.bigPlusButton = addition1;
        TextView tvDDW = (TextView) finder.internalFindViewById(R.id.tvDDW);
        this.bigUnitText = tvDDW;

        LinearLayout llFZDW = (LinearLayout) finder.internalFindViewById(R.id.llFZDW);
        this.mediumUnitRow = llFZDW;

        Button subtraction2 = (Button) finder.internalFindViewById(R.id.subtraction2);
        this.mediumMinusButton = subtraction2;
        EditText txtFZDWSL = (EditText) finder.internalFindViewById(R.id.txtFZDWSL);
        this.mediumQuantityEdit = txtFZDWSL;

        Button addition2 = (Button) finder.internalFindViewById(R.id.addition2);
        this.mediumPlusButton = addition2;
        TextView tvFZDW = (TextView) finder.internalFindViewById(R.id.tvFZDW);
        this.mediumUnitText = tvFZDW;

        LinearLayout llXDW = (LinearLayout) finder.internalFindViewById(R.id.llXDW);
        this.smallUnitRow= llXDW;

        Button subtraction3 = (Button) finder.internalFindViewById(R.id.subtraction3);
        this.smallMinusButton = subtraction3;
        EditText txtXDWSL = (EditText) finder.internalFindViewById(R.id.txtXDWSL);
        this.smallQuantityEdit = txtXDWSL;

        Button addition3 = (Button) finder.internalFindViewById(R.id.addition3);
        this.smallPlusButton = addition3;
        TextView tvXDW = (TextView) finder.internalFindViewById(R.id.tvXDW);
        this.smallUnitText = tvXDW;

        EditText txtDj = (EditText) finder.internalFindViewById(R.id.txtDj);
        this.priceEdit = txtDj;
        TextView tv_price = (TextView) finder.internalFindViewById(R.id.tv_price);
        this.unitText = tv_price;

        EditText txtJE = (EditText) finder.internalFindViewById(R.id.txtJE);
        this.amountEdit = txtJE;
        ImageView iv_image = (ImageView) finder.internalFindViewById(R.id.iv_image);
        this.lookupImage = iv_image;

        TextView comBackStock = (TextView) finder.internalFindViewById(R.id.comBackStock);
        this.warehouseText = comBackStock;
        ImageView iv_comBackStock_price = (ImageView) finder.internalFindViewById(R.id.iv_comBackStock_price);
        this.warehouseIcon = iv_comBackStock_price;

        TextView tv_scrq = (TextView) finder.internalFindViewById(R.id.tv_scrq);
        this.produceDateText = tv_scrq;
        EditText et_scrq = (EditText) finder.internalFindViewById(R.id.et_scrq);
        this.dateEdit = et_scrq;

        TextView tv_lsxs = (TextView) finder.internalFindViewById(R.id.tv_lsxs);
        this.promotionText = tv_lsxs;
        // These two views only get click listeners here and are not kept in fields.
        View iv_dwType = finder.internalFindViewById(R.id.iv_dwType);
        View tv_addNewRow = finder.internalFindViewById(R.id.tv_addNewRow);



        // The warehouse label and its icon both open the same return-warehouse selector, each
        // click passing a new WarehouseSelectHandler for this row.
        if (this.warehouseText != null) {
            this.warehouseText.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        SaleRowView10 _this = EditSaleItemView.this;
        _this.selectReturnWarehouse(new WarehouseSelectHandler(_this));
    }
});
        }

        if (this.warehouseIcon != null) {
            this.warehouseIcon.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        SaleRowView10 _this = EditSaleItemView.this;
        _this.selectReturnWarehouse(new WarehouseSelectHandler(_this));
    }
});
        }

        if (this.dateEdit != null) {
            this.dateEdit.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        SaleRowView10 _this = EditSaleItemView.this;
                // The calendar is first set from the field's text through ConvertUtils.toDate; it
                // is then overwritten below with the date that actually opens the picker.
                java.util.Calendar cal = java.util.Calendar.getInstance();
                java.util.Date date= ConvertUtils.toDate((Object) _this.dateEdit.getText().toString());
                cal.setTime(date);

        // An empty field, or the value 2000-01-01, counts as having no date, so the picker opens
        // on today. Any other text is parsed from the edit and used as the starting date.
        if(!ValueHelper.editEquals(_this.dateEdit,"") &&!ValueHelper.editEquals(_this.dateEdit,"2000-01-01")){
             date= ValueHelper.parseEditDate(_this.dateEdit);

        }
        else {
           date= DateUtils.getToday();
        }

                 cal.setTime(date);
        // The lambda captures the same calendar instance and passes it to onDateSet along with the
        // picked year, month and day.
        DatePickerDialog picker = new DatePickerDialog(_this.context, DatePickerDialog.THEME_HOLO_LIGHT,
                 (view, year, month, dayOfMonth) -> {_this.onDateSet( cal,view,year,month,dayOfMonth);}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        // A default day index of exactly 1 switches the dialog into the restricted mode below; any
        // other value leaves the picker fully free.
        int dayIndex = UserSession.getDefaultDayIndex();
        boolean dayFlag= dayIndex ==1;


       if(dayFlag){
            // The day spinner is found by its platform resource name "day" inside the DatePicker
            // and disabled, so only the year and month can be turned. The picker is then
            // re-initialised on the same date with a DatePickerLimitListener. That listener gets
            // the sale day offset, the disabled spinner and the dialog.
            NumberPicker dp = (NumberPicker)ValueHelper.findViewByResourceName("day", "id", "android",picker.getDatePicker());//获取“日”布局。
            dp.setEnabled(false);
            int lessDay = UserSession.getSaleDayOffset();
           picker.getDatePicker().init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePickerLimitListener(_this, lessDay,dp, picker));
        }

                picker.show();
            }
});
        }

        // Both the price unit label and the unit-type icon call setRowUnit.
        if (this.unitText != null) {
            this.unitText.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.setRowUnit();
    }
});
        }

        if (iv_dwType != null) {
            iv_dwType.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditSaleItemView.this.setRowUnit();
                }
            });
        }

        // Tapping the sale type label opens the sale type dialog for this row.
        if (this.saleTypeText != null) {
            this.saleTypeText.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.showSaleTypeDialog();
    }
});
        }

        // Tapping the price level label opens the price dialog.
        if (this.priceLevelText != null) {
            this.priceLevelText.setOnClickListener(new android.view.View.OnClickListener() {
    
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.showPriceDialog();
    }
});
        }

        // All six plus and minus buttons call onQuantityButtonClick with the clicked view, so that
        // handler has to tell the buttons apart by the view it receives.
        if (this.bigPlusButton != null) {
            this.bigPlusButton.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.onQuantityButtonClick(_view);
    }
});
        }

        if (this.mediumPlusButton != null) {
            this.mediumPlusButton.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.onQuantityButtonClick(_view);
    }
});
        }

        if (this.smallPlusButton != null) {
            this.smallPlusButton.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.onQuantityButtonClick(_view);
    }
});
        }

        if (this.bigMinusButton != null) {
            this.bigMinusButton.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.onQuantityButtonClick(_view);
    }
});
        }

        if (this.mediumMinusButton != null) {
            this.mediumMinusButton.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.onQuantityButtonClick(_view);
    }
});
        }

        if (this.smallMinusButton != null) {
            this.smallMinusButton.setOnClickListener(new android.view.View.OnClickListener() {
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.onQuantityButtonClick(_view);
    }
});
        }

        // Tapping the image opens the row editor for this line.
        if (this.lookupImage != null) {
            this.lookupImage.setOnClickListener(new android.view.View.OnClickListener() {
    
    public void onClick(final android.view.View _view) {
        EditSaleItemView.this.openRowEditor();
    }
});
        }

        // Adds a row after the current one. The new row is created from the current row's table
        // and gets three extras: the consignment type, the next row index and the stock id. It
        // then receives the current row's product fields before initNewRow runs.
        if (tv_addNewRow != null) {
            tv_addNewRow.setOnClickListener(new android.view.View.OnClickListener() {
    @Override
    public void onClick(final android.view.View _view) {

        EditSaleItemView _this = EditSaleItemView.this;

        Row newRow =  _this.currentRow2.table.newRow();
        Integer type = _this.consignmentType ;
         newRow. extras. put ( "type" , type ) ;
        // Example: when this view shows row index 3, the new row's RowIndex extra is 4.
        Integer nextIndex =  _this.rowIndex+1;
        newRow. extras. put ( "RowIndex" , nextIndex ) ;
        // The stock id is stored in its string form under the key ckid.
        String ckid =_this.getStockID().toString();
        newRow. extras. put ( "ckid" , ckid ) ;

        SaleItemView2.copyProductFields(_this.currentRow2, newRow);
        _this.initNewRow(newRow);

        // The listener gets the current row's position inside its table, looked up with
        // indexOfRow, not the rowIndex field.
        Row pointRow = _this.currentRow2;
        int currentIndex =pointRow.table.indexOfRow(pointRow);
        SaleItemView2.OnAddNewRowListener listener = _this.onAddNewRowListener;

        // With no listener registered, the new row is built and initialised but handed to no one.
        if(listener !=null){
            listener.onAddNewRow(newRow,currentIndex);
        }
    }
});
        }

        // The watchers look the edits up again by id instead of using the stored fields. Only
        // afterTextChanged does any work, so each handler runs once per finished change, and that
        // includes text set by code.
        TextView price = (TextView)finder.internalFindViewById(R.id.txtDj);
        if(price !=null){
            price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                  EditSaleItemView.this.onPriceChanged();
                }
            });
        }

        // Any change to the amount edit calls onAmountChanged.
        TextView companyPrice = (TextView)finder.internalFindViewById(R.id.txtJE);
        if(companyPrice !=null){
            companyPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                  EditSaleItemView.this.onAmountChanged();
                }
            });
        }

        // Each quantity edit has its own handler: big, medium and small units are handled
        // separately.
        TextView bigQuantityView = (TextView)finder.internalFindViewById(R.id.txtDDWSL);
        if(bigQuantityView !=null){
            bigQuantityView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    EditSaleItemView.this.onBigQuantityChanged();
                }
            });
        }

        TextView mediumQuantityView = (TextView)finder.internalFindViewById(R.id.txtFZDWSL);
        if(mediumQuantityView !=null){
            mediumQuantityView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    EditSaleItemView.this.onMediumQuantityChanged();
                }
            });
        }
        TextView smallQuantityView = (TextView)finder.internalFindViewById(R.id.txtXDWSL);
        if(smallQuantityView !=null){
            smallQuantityView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    EditSaleItemView.this.onSmallQuantityChanged();
                }
            });
        }


    }

    /**
     * Unchecked cast: the view type the caller expects is not verified here, so a wrong type only
     * fails with ClassCastException where the result is used.
     */
    @Override
    public
    <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Inflating and notifying before super.onFinishInflate means the widget fields and listeners
     * are in place by the time the superclass hook runs.
     */
    @Override
    public
    void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // Inflates the layout with this view as the parent, so the children are attached
            // directly to it.
            inflate(getContext(), R.layout.list_item_preview_edit_huanhuo, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
