/*
 * Lets the user pick the warehouses that returned goods are booked into before the return order
 * screen opens. Each of three text fields opens a picker over the warehouse options table and
 * hands the chosen row to an inherited selection callback. The submit button copies the static
 * selected warehouse ids and this fragment's order model, customer and pending data into a new
 * ReturnOrderFragment and pushes it. onCreate registers this fragment with its own notifier, and
 * onViewCreated fires that notifier, so onViewChanged finds the views, wires the listeners and, on
 * first entry only, builds the empty order tables and loads the defaults.
 */
package app.refund;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixrilor.fenxiao.R;

import app.adapter.SelectableItemAdapter;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.ui.dialog.CustomerPickerFragment;
import app.ui.dialog.SelectListFragment;
import app.util2.GuidHelper;

import java.util.HashMap;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * 选择入库信息
 */
public final class ReturnWarehouseSelectFragment extends OrderEditFragment implements HasViews, OnViewChangedListener {

    /**
     * This binder is installed as the static the current notifier only while onCreate runs, then the previous one
     * is restored.
     */
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public ReturnWarehouseSelectFragment() {
        new HashMap<>();
    }

    /**
     * Holds the inflated layout from onCreateView until onDestroyView. While it is null,
     * internalFindViewById returns null for every id.
     */
    public View rootView;

    @Override
    public <T extends View> T internalFindViewById(int i) {
        return rootView == null ? null : rootView.findViewById(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass takes priority. Only when the superclass returns null
        // is the warehouse-selection layout inflated, left unattached because the framework adds
        // the returned view to the container.
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            rootView = inflater.inflate(R.layout.fragment_tuihuo_xuanze_ruku_cangku, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Runs after the base teardown and drops every view reference this class keeps, so no part
        // of the destroyed hierarchy stays reachable; the next onViewChanged looks the views up
        // again.
        super.onDestroyView();
        rootView = null;
        customerEdit = null;
        supplierEdit = null;
        brandEdit = null;
        customerLayout = null;
        supplierLayout = null;
        bottomLayout = null;
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Found views go into inherited fields that onDestroyView clears. The submit and back
        // views stay local because they are needed only for wiring. Any lookup may return null, so
        // listeners are attached only to views that were found.
        customerEdit = (EditText) finder.internalFindViewById(R.id.txtRK_ZCP);
        supplierEdit = (EditText) finder.internalFindViewById(R.id.txtRK_CLP);
        brandEdit = (EditText) finder.internalFindViewById(R.id.txtRK_THP);
        customerLayout = (LinearLayout) finder.internalFindViewById(R.id.llclp);
        supplierLayout = (LinearLayout) finder.internalFindViewById(R.id.llthp);
        bottomLayout = (RelativeLayout) finder.internalFindViewById(R.id.relative_TuiHuo_explain);
        View btnSubmit = finder.internalFindViewById(R.id.btnSubmit);
        View headerBack = finder.internalFindViewById(R.id.textView_title_back);
        if (customerEdit != null) {
            // The three pickers differ only in title and callback: this field picks the
            // normal-goods warehouse through onSecondPartnerSelected, the next the handled-goods
            // warehouse through onThirdPartnerSelected, and the third the returned-goods warehouse
            // through onFirstPartnerSelected.
            customerEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderEditFragment fragment = ReturnWarehouseSelectFragment.this;
                    SelectListFragment listFragment = CustomerPickerFragment.newInstance();
                    // The picker reads tableCopy at click time, so it lists whatever warehouse
                    // options the one-time setup loaded.
                    listFragment.dataSource = fragment.tableCopy;
                    listFragment.title = "选择正常品入库仓库";
                    listFragment.callback = warehouse -> fragment.onSecondPartnerSelected(warehouse);
                    listFragment.show(fragment.getChildFragmentManager(), null);
                }
            });
        }
        if (supplierEdit != null) {
            supplierEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderEditFragment fragment = ReturnWarehouseSelectFragment.this;
                    SelectListFragment listFragment = CustomerPickerFragment.newInstance();
                    listFragment.dataSource = fragment.tableCopy;
                    listFragment.title = "选择处理品入库仓库";
                    listFragment.callback = warehouse -> fragment.onThirdPartnerSelected(warehouse);
                    listFragment.show(fragment.getChildFragmentManager(), null);
                }
            });
        }
        if (brandEdit != null) {
            brandEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderEditFragment fragment = ReturnWarehouseSelectFragment.this;
                    SelectListFragment listFragment = CustomerPickerFragment.newInstance();
                    listFragment.dataSource = fragment.tableCopy;
                    listFragment.title = "选择退货品入库仓库";
                    listFragment.callback = warehouse -> fragment.onFirstPartnerSelected(warehouse);
                    listFragment.show(fragment.getChildFragmentManager(), null);
                }
            });
        }
        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnWarehouseSelectFragment fragment = ReturnWarehouseSelectFragment.this;
                    // The three ids come from static fields of OrderEditFragment, which outlive
                    // any single fragment instance. The customer, supplier and brand slots map to
                    // the normal, handling and return warehouse ids.
                    ProductSelectBackFragment orderFragment = ReturnOrderFragment.newInstance();
                    orderFragment.normalWarehouseId = OrderEditFragment.selectedCustomerId;
                    orderFragment.handleWarehouseId = OrderEditFragment.selectedSupplierId;
                    orderFragment.returnWarehouseId = OrderEditFragment.selectedBrandId;
                    // These are plain field assignments, so the next screen works on the same
                    // order tables, customer row, selection object and pending data as this
                    // fragment.
                    orderFragment.cartGroups = fragment.orderModel;
                    orderFragment.customer = fragment.orderRecord;
                    orderFragment.selectedItemTag = fragment.selectionHelper;
                    orderFragment.pendingData = fragment.pendingData;
                    fragment.activity.pushFragment(orderFragment, false);
                }
            });
        }

        if (headerBack != null) {
            headerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnWarehouseSelectFragment.this.reloadData();
                }
            });
        }

        // 隐藏处理品、退货品仓库的选择，并清空其设置
        if (!UserSession.isDownloadBusy) {
            // When download busy is false, only the normal-goods picker stays visible and the
            // explanation area is hidden too. The region and category ids are reset to the empty
            // GUID before the lookups below read them as the handled-goods and returned-goods
            // defaults.
            customerLayout.setVisibility(View.GONE);
            supplierLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            AppConfig.setRegionUuid(GuidHelper.emptyGuid());
            AppConfig.setCategoryId(GuidHelper.emptyGuid());
        }

        // isEditing turns the rest into a one-time setup. Once it is set at the end, later view
        // creations only rewire the listeners and keep the tables, customer and options already
        // built.
        if(!isEditing){
            // 创建四张空的明细表
            for (int a = 0; a < 4; a++) {
                // cartTable is the template. It is built only if it is still null, and if it was
                // set earlier it is reused unchanged. Every pass adds a clone of it, so orderModel
                // gains four tables with identical columns, at indexes 0 to 3.
                ResultSet orderModel = this.orderModel;
                if (cartTable == null) {
                    Table table = new Table();
                    cartTable = table;
                    table.name = "";
                    table.addField("RowId", ColumnType.Int).setValue(-1);
                    cartTable.addField("ProductId", ColumnType.UUID);
                    cartTable.addField("ProductName", ColumnType.String);
                    cartTable.addField("ProductModel", ColumnType.String);
                    cartTable.addField("ProductBigUnitId", ColumnType.UUID);
                    cartTable.addField("ProductBigUnitName", ColumnType.String);
                    cartTable.addField("ProductSmallUnitId", ColumnType.UUID);
                    cartTable.addField("ProductSmallUnitName", ColumnType.String);
                    cartTable.addField("ProductConvertRate", ColumnType.BigDecimal);
                    cartTable.addField("Quantity", ColumnType.BigDecimal);
                    cartTable.addField("XSQuantity", ColumnType.String);
                    cartTable.addField("Price", ColumnType.BigDecimal);
                    cartTable.addField("Amount", ColumnType.BigDecimal);
                    cartTable.addField("BrandId", ColumnType.UUID);
                    cartTable.addField("BrandName", ColumnType.String);
                    cartTable.addField("SaleType", ColumnType.Int);
                    cartTable.addField("PromotionID", ColumnType.UUID);
                    cartTable.addField("zjldwid", ColumnType.UUID);
                    cartTable.addField("zjldw", ColumnType.String);
                    cartTable.addField("zjhsbl", ColumnType.Int);
                    cartTable.addField("bz", ColumnType.String);
                    cartTable.addField("jgjb", ColumnType.Int);
                    cartTable.addField("xtdj", ColumnType.BigDecimal);
                    cartTable.addField("productNameOld", ColumnType.String);
                    cartTable.addField("producedate", ColumnType.Date);
                    cartTable.addField("barCode", ColumnType.String);
                    cartTable.addField("zjm", ColumnType.String);
                    cartTable.addField("zjtm", ColumnType.String);
                    cartTable.addField("zdwtm", ColumnType.String);
                    cartTable.addField("cplbid", ColumnType.UUID);
                    cartTable.addField("flbid", ColumnType.UUID);
                    cartTable.addField("ZDSJ", ColumnType.BigDecimal);
                    cartTable.addField("ZGSJ", ColumnType.BigDecimal);
                    cartTable.addField("SFXSNXGJG", ColumnType.Int);
                    cartTable.addField("SFTHNXGJG", ColumnType.Int);
                    cartTable.addField("DDW", ColumnType.String);
                    cartTable.addField("ZDW", ColumnType.String);
                    cartTable.addField("XDW", ColumnType.String);
                    cartTable.addField("DSL", ColumnType.BigDecimal);
                    cartTable.addField("ZSL", ColumnType.BigDecimal);
                    cartTable.addField("XSL", ColumnType.BigDecimal);
                    cartTable.addField("ywycbj", ColumnType.BigDecimal);
                    cartTable.addField("spsx", ColumnType.Int);
                    cartTable.addField("isjrthh", ColumnType.Boolean);
                    cartTable.addField("ConsignmentType", ColumnType.Int);
                }
                orderModel.addTable(cartTable.clone());
            }
            // 获取客户
            orderRecord = Customer.findById(UserSession.warehouseId);
            // 读取默认的入库仓库，已作废的不用
            final Row defaultRow = SalesQueries.findWarehouse(AppConfig.getRouteGroupId());
            // An accepted default shows its ckmc column as the field text and is stored as the
            // static selectedCustomerId that the submit button passes on.
            if (defaultRow != null && !defaultRow.getBoolean("sfzf")) {
                this.customerEdit.setText(defaultRow.getString(defaultRow.table.getFieldIndex("ckmc")));
                OrderEditFragment.selectedCustomerId = AppConfig.getRouteGroupId();
            } else {
                // When the normal-goods default is rejected, the route group id that was looked
                // up is cleared.
                AppConfig.setRouteGroupId(GuidHelper.emptyGuid());
            }

            final Row cklpRow = SalesQueries.findWarehouse(AppConfig.getRegionUuid());
            // The same rule applies to the handled-goods default kept as the region id: accepting
            // it sets the text and selectedSupplierId, otherwise the saved id is reset.
            if (cklpRow != null && !cklpRow.getBoolean("sfzf")) {
                this.supplierEdit.setText(cklpRow.getString(cklpRow.table.getFieldIndex("ckmc")));
                OrderEditFragment.selectedSupplierId = AppConfig.getRegionUuid();
            } else {

                AppConfig.setRegionUuid(GuidHelper.emptyGuid());
            }

            final Row thpRow = SalesQueries.findWarehouse(AppConfig.getCategoryId());
            // The same rule applies again to the returned-goods default kept as the category id,
            // which feeds selectedBrandId.
            if (thpRow != null && !thpRow.getBoolean("sfzf")) {
                this.brandEdit.setText(thpRow.getString(thpRow.table.getFieldIndex("ckmc")));
                OrderEditFragment.selectedBrandId = AppConfig.getCategoryId();
            } else {

                AppConfig.setCategoryId(GuidHelper.emptyGuid());
            }

            // Loaded once and shared: the pickers read tableCopy when clicked, and itemAdapter
            // wraps the same table.
            this.tableCopy = SalesQueries.loadWarehouseOptions();
            itemAdapter = new SelectableItemAdapter(this.getActivity());
            itemAdapter.setDataTable(tableCopy);
            // Set only after every step above has completed; until then, each view creation
            // repeats the whole setup.
            isEditing = true;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds the listener to whichever notifier is current, so
        // viewBinder must be installed first. Putting the previous notifier back afterwards leaves
        // other components' bindings as they were.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(viewBinder);
        // Runs OnViewChangedNotifier.a while this fragment's binder is the global one, then restores the old binder
        // even though super.onCreate ran in between.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the finder. rootView is set by this point,
        // so internalFindViewById can resolve the ids.
        viewBinder.notifyViewChanged(this);
    }

}
