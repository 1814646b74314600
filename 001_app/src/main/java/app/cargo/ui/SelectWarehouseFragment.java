/*
 * Binds the warehouse selection layout to its base fragment's fields with an
 * AndroidAnnotations-style notifier: onCreate registers this fragment with its own dispatcher, and
 * onViewCreated fires it so onViewChanged finds views, attaches listeners and initializes data.
 * Both warehouse boxes open list dialogs over one shared adapter, with choices going to the base
 * callbacks; the checkbox listener decides whether the out-of-stock option may be saved; submit
 * validates and pushes CarOrderFragment. The first setup restores default warehouses and builds
 * two product tables, while later view recreations only refresh the checkbox.
 */
package app.cargo.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ixrilor.fenxiao.R;

import app.adapter.SelectableItemAdapter;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceOption;
import app.sales.SalesBillDraft;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ListDialog;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.PrefsUtils;
import app.util2.UiHelper;


import java.util.HashMap;
import java.util.UUID;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectWarehouseFragment extends BaseWarehouseFragment implements HasViews, OnViewChangedListener {

    public View rootView;
    /**
     * Per-fragment notifier that collects the registration made in onCreate and is fired from
     * onViewCreated.
     */
    public final OnViewChangedNotifier dispatcher = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Each lookup returns null when rootView is null, which is why every listener below is
        // attached only after a null check.
        this.normalWarehouseText = viewFinder.internalFindViewById(R.id.txtCK_ZCP);
        this.defectWarehouseText = viewFinder.internalFindViewById(R.id.txtCK_CLP);
        this.notLoadOosBox = viewFinder.internalFindViewById(R.id.chbNotLoadOOS);
        this.yaoHuoLayout = viewFinder.internalFindViewById(R.id.linear_YaoHuo);
        this.yaoHuoExplainLayout = viewFinder.internalFindViewById(R.id.relative_YaoHuo_explain);
        this.yaoHuoSpace = viewFinder.internalFindViewById(R.id.space_YaoHuo);

        View btnSubmit = viewFinder.internalFindViewById(R.id.btnSubmit);

        View btnTurnBack = viewFinder.internalFindViewById(R.id.textView_title_back);

        if (this.normalWarehouseText != null) {
            this.normalWarehouseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseWarehouseFragment fragment = SelectWarehouseFragment.this;
                    MainActivity activity = fragment.activity;
                    SelectableItemAdapter adapter = fragment.warehouseAdapter;
                    // Routes the list choice to the base callback, which stores the picked row's
                    // id and name.
                    DialogInterface.OnClickListener listener = (dialog, which) -> fragment.onNormalWarehouseChosen(dialog, which);
                    ListDialog listDialog = new ListDialog(activity);
                    listDialog.title = "选择正常品出库仓库";
                    listDialog.setCancelable(true);
                    listDialog.setOnCancelListener(null);
                    listDialog.onItemClickListener = listener;
                    // Both dialogs share warehouseAdapter, so the normal and defect lists show the
                    // same rows from warehouseRecord.
                    listDialog.adapter = adapter;
                    UiHelper.showDialog(listDialog);
                }
            });
        }

        if (this.defectWarehouseText != null) {
            this.defectWarehouseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseWarehouseFragment fragment = SelectWarehouseFragment.this;
                    MainActivity activity = fragment.activity;
                    SelectableItemAdapter adapter = fragment.warehouseAdapter;
                    DialogInterface.OnClickListener listener = (dialog, which) -> fragment.onDefectWarehouseChosen(dialog, which);
                    ListDialog listDialog = new ListDialog(activity);
                    listDialog.title = "选择处理品出库仓库";
                    listDialog.setCancelable(true);
                    listDialog.setOnCancelListener(null);
                    listDialog.onItemClickListener = listener;
                    listDialog.adapter = adapter;
                    UiHelper.showDialog(listDialog);
                }
            });
        }

        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts true and is flipped to false at most once, since the two messages
                    // below sit in exclusive branches; false blocks navigation.
                    boolean cond = true;
                    UUID userId = UserSession.userId;
                    // Reads the current user's row; of its columns only user_config is copied into
                    // priceOption, which together with the user id drives isArchiveRequired.
                    Cursor cursor = DbUtils.rawQueryWithArgs("select [Id],[Name],[Mm],[Description],[VehicleId],[StockId],[SalesManId]\n,[CompanyName],[CompanySimpleName],[CompanyPhone],[VehicleNum],[CompanyId],[SalerCustomerId]\n,[AllowModifyPrice],[Latitude],[Longitude],[AllowLookStock],[PrintProduceDate],[StockSequence]\n,[AccountType],[DivisionId],[DivisionName],[SwipeForSale],[PTXX],[PWXX],[GSPTXX],[GSPWXX]\n,[SaleTypeList],[JFKSRQ],[JFJSRQ],[XGYH],[ZHCJJ],[YXSYYE],[ZDTHHCK],[CLCKID],[THCKID],[YXFKC]\n,[ZDHC],[QYXNK],[YHFS],[ZDSHKH],[DWFS],[AllowModifyPriceReturn],[ywyxm],[JCKHWZ],[QYBJLX],[SKSKFS]\n,[SKFL],[SKFDE],[WJZDSCLX],[WJZDXZLX],[SFJDPZ],[SFLDPZ],[SKARGS],[QYYEFL],[SFKTSC],[YSXDDJKC]\n,[YSJDXZKC],[XPGS],[ddsbscrq],[JDXZLSSJ],[SFYSKSYFPC],[SFDHSYFPC],[ZDLSSJBCTS],[zdyldy],[companyguid]\n,[sfwxts],[DDWXS],[GSDDWXS],[MRYS_YXZHPP],[user_config],[GCYWYID],[SFFPPSXJ],[SFKTLKSC], [yhzid] \n FROM [XT_YH]  where Id = ?", new String[]{userId.toString()});
                    PriceOption priceOption = new PriceOption();
                    priceOption.id = userId;
                    try {
                        // Only the first matching row is read; with no row priceOption keeps just
                        // its id.
                        if (cursor.moveToNext()) {
                            String userName = cursor.getString(cursor.getColumnIndex("Name"));
                            priceOption.userConfig = cursor.getString(cursor.getColumnIndex("user_config"));
                            UUID employeeId = ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("yhzid")));
                        }
                    } finally {
                        // Closed in finally so a failure while reading columns does not leave the
                        // cursor open.
                        cursor.close();
                    }
                    // Warehouses are only required when this reports true; otherwise navigation
                    // proceeds even with both ids empty.
                    if (priceOption.isArchiveRequired()) {

                        if (SelectWarehouseFragment.this.normalWarehouseId.equals(GuidHelper.emptyGuid())) {
                            UiHelper.showMessage(SelectWarehouseFragment.this.activity, "开启了要货冻结库存，请选择正常品的出库仓库。");
                            cond = !cond;
                        } else {
                            // During a busy download the defect warehouse is required too; e.g.
                            // normal chosen and defect empty shows the second message and stops
                            // navigation.
                            if (UserSession.isDownloadBusy) {

                                if (SelectWarehouseFragment.this.defectWarehouseId.equals(GuidHelper.emptyGuid())) {
                                    UiHelper.showMessage(SelectWarehouseFragment.this.activity, "开启了要货冻结库存，请选择处理品的出库仓库。");
                                    cond = !cond;
                                }

                            }
                        }
                    }
                    if (cond) {
                        // Passes the two static ids, the checkbox state, and the same productRows,
                        // customer and draft objects, so the next page works on these objects
                        // rather than copies.
                        CarOrderFragment displayFragment = CarOrderFragment.newInstance();
                        displayFragment.orderUuid = SelectWarehouseFragment.this.normalWarehouseId;
                        displayFragment.dealOrderUuid = SelectWarehouseFragment.this.defectWarehouseId;
                        displayFragment.includeFlag = SelectWarehouseFragment.this.notLoadOosBox.isChecked();
                        displayFragment.orderData = SelectWarehouseFragment.this.productRows;
                        displayFragment.customer = SelectWarehouseFragment.this.customer;
                        displayFragment.pendingData = SelectWarehouseFragment.this.pendingData;
                        displayFragment.billDraft = SelectWarehouseFragment.this.configHolder;
                        SelectWarehouseFragment.this.activity.pushFragment(displayFragment, false);
                    }

                }
            });
        }


        if (btnTurnBack != null) {
            btnTurnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back arrow goes through reloadData, which decides whether to keep,
                    // discard or simply leave the draft.
                    SelectWarehouseFragment.this.reloadData();
                }
            });
        }

        if (this.notLoadOosBox != null) {
            this.notLoadOosBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean cond = false;
                    // Allowed only with a normal warehouse and also a defect warehouse, unless the
                    // download is not busy or isWarehouseBound is false for the salesman; e.g.
                    // normal chosen, defect empty, busy and unbound still allows it.
                    if (SelectWarehouseFragment.this.normalWarehouseId.compareTo(GuidHelper.emptyGuid()) != 0 && (SelectWarehouseFragment.this.defectWarehouseId.compareTo(GuidHelper.emptyGuid()) != 0 || !UserSession.isDownloadBusy || !SalesRepository.isWarehouseBound(UserSession.salesmanId))) {
                        cond = true;
                    }
                    if (cond) {
                        // The new state is saved both under the preference key and in the user
                        // profile, which updateNotLoadOosState reads back.
                        PrefsUtils.putBoolean2("NotLoadOOSYH", SelectWarehouseFragment.this.notLoadOosBox.isChecked());
                        UserSession.getUserProfile().notLoadOutOfStock = SelectWarehouseFragment.this.notLoadOosBox.isChecked();
                        UserSession.saveUserProfile(UserSession.getUserProfile());
                    } else {
                        // Otherwise the box is forced off and the user is told to choose a
                        // warehouse first.
                        SelectWarehouseFragment.this.notLoadOosBox.setChecked(false);
                        UiHelper.showToast("选择了出库仓库后，才能启用不加载无库存产品功能！");
                    }

                }
            });
        }

        // loaded survives onDestroyView, so a recreated view only reapplies the checkbox rules to
        // the warehouses already chosen.
        if (this.loaded) {
            updateNotLoadOosState();
        } else {
            // The persisted normal warehouse id is looked up; on a hit its ckmc name fills the box
            // and the id becomes the shared static normal id.
            Row normalWh = SalesQueries.findWarehouse(AppConfig.getDiscountId());
            if (normalWh != null && !normalWh.getBoolean("sfzf")) { // 默认仓库存在且 sfzf 为假时才使用

                this.normalWarehouseText.setText(normalWh.getString(normalWh.table.getFieldIndex("ckmc")));
                this.normalWarehouseId = AppConfig.getDiscountId();
            } else {
                // A missing or excluded default is cleared so it is not offered again.
                AppConfig.setDiscountId(GuidHelper.emptyGuid());
            }

            // The defect default comes from the id AppConfig returns for getCompanyUuid and is
            // checked the same way.
            Row orderType = SalesQueries.findWarehouse(AppConfig.getCompanyUuid());
            if (orderType != null && !orderType.getBoolean("sfzf")) {// 默认仓库存在且 sfzf 为假时才使用
                this.defectWarehouseText.setText(orderType.getString(orderType.table.getFieldIndex("ckmc")));
                this.defectWarehouseId = AppConfig.getCompanyUuid();
            } else {
                AppConfig.setDiscountId(GuidHelper.emptyGuid());
            }
            // Options table and adapter are built after the defaults, and the adapter then backs
            // both pick dialogs.
            this.warehouseRecord = SalesQueries.loadWarehouseOptions();
            this.warehouseAdapter = new SelectableItemAdapter(getActivity());
            this.warehouseAdapter.setDataTable(this.warehouseRecord);

            // Runs after the defaults are restored so the checkbox reflects them.
            updateNotLoadOosState();


            //向 productRows 添加 2 个表
            for (int i = 0; i < 2; i++) {
                ResultSet productSubTables = productRows;
                // The template is built only on the first pass; both iterations add a clone of it,
                // so productRows gets two tables with the same columns and the template itself is
                // never added.
                if (this.templateRow == null) {
                    Table productSubRow = new Table();
                    this.templateRow = productSubRow;
                    productSubRow.name = "";
                    // RowId is the only field given setValue here, with -1, so each clone carries
                    // it.
                    this.templateRow.addField("RowId", ColumnType.Int).setValue(-1);
                    this.templateRow.addField("ProductId", ColumnType.UUID);
                    this.templateRow.addField("ProductName", ColumnType.String);
                    this.templateRow.addField("ProductModel", ColumnType.String);
                    this.templateRow.addField("ProductBigUnitId", ColumnType.UUID);
                    this.templateRow.addField("ProductBigUnitName", ColumnType.String);
                    this.templateRow.addField("ProductSmallUnitId", ColumnType.UUID);
                    this.templateRow.addField("ProductSmallUnitName", ColumnType.String);
                    this.templateRow.addField("ProductConvertRate", ColumnType.BigDecimal);
                    this.templateRow.addField("Quantity", ColumnType.BigDecimal);
                    this.templateRow.addField("XSQuantity", ColumnType.String);
                    this.templateRow.addField("Price", ColumnType.BigDecimal);
                    this.templateRow.addField("Amount", ColumnType.BigDecimal);
                    this.templateRow.addField("BrandId", ColumnType.UUID);
                    this.templateRow.addField("BrandName", ColumnType.String);
                    this.templateRow.addField("SaleType", ColumnType.Int);
                    this.templateRow.addField("PromotionID", ColumnType.UUID);
                    this.templateRow.addField("zjldwid", ColumnType.UUID);
                    this.templateRow.addField("zjldw", ColumnType.String);
                    this.templateRow.addField("zjhsbl", ColumnType.Int);
                    this.templateRow.addField("bz", ColumnType.String);
                    this.templateRow.addField("xtdj", ColumnType.BigDecimal);
                    this.templateRow.addField("jgjb", ColumnType.Int);
                    this.templateRow.addField("producedate", ColumnType.Date);
                    this.templateRow.addField("ProductNameold", ColumnType.String);
                    this.templateRow.addField("cplbid", ColumnType.UUID);
                    this.templateRow.addField("flbid", ColumnType.UUID);
                    this.templateRow.addField("zjm", ColumnType.String);
                    this.templateRow.addField("zjtm", ColumnType.String);
                    this.templateRow.addField("barCode", ColumnType.String);
                    this.templateRow.addField("zdwtm", ColumnType.String);
                    this.templateRow.addField("ZDSJ", ColumnType.BigDecimal);
                    this.templateRow.addField("ZGSJ", ColumnType.BigDecimal);
                    this.templateRow.addField("SFXSNXGJG", ColumnType.Int);
                    this.templateRow.addField("SFTHNXGJG", ColumnType.Int);
                    this.templateRow.addField("DDW", ColumnType.String);
                    this.templateRow.addField("ZDW", ColumnType.String);
                    this.templateRow.addField("XDW", ColumnType.String);

                    this.templateRow.addField("DSL", ColumnType.BigDecimal);
                    this.templateRow.addField("ZSL", ColumnType.BigDecimal);
                    this.templateRow.addField("XSL", ColumnType.BigDecimal);
                    this.templateRow.addField("ywycbj", ColumnType.BigDecimal);
                    this.templateRow.addField("spsx", ColumnType.Int);
                }
                productSubTables.addTable(this.templateRow.clone());
            }

            // Looked up by UserSession.warehouseId; reloadData's discard branch uses this
            // customer's id to delete temporary rows.
            this.customer = Customer.findById(UserSession.warehouseId);

            // Set last so the whole first-load block runs once per fragment instance.
            this.loaded = true;
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        // replaceNotifier installs this fragment's dispatcher and returns the previous one, so the
        // registration below lands in dispatcher.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.dispatcher);

        OnViewChangedNotifier.registerOnViewChangedListener(this);


        // Created before super.onCreate and later handed to CarOrderFragment as billDraft.
        this.configHolder = new SalesBillDraft();

        super.onCreate(saved);

        // Restoring the previous notifier keeps registrations made elsewhere out of this
        // fragment's dispatcher.
        OnViewChangedNotifier.replaceNotifier(previous);

    }

    public SelectWarehouseFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView; the cast is unchecked, so a
        // wrong view type fails only where the result is used.
        return this.rootView == null ? null : (T) this.rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // A view returned by the base class is used as is; otherwise the layout is inflated
        // without attaching, since the fragment framework attaches it.
        this.rootView = super.onCreateView(inflater, container, args);

        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_yaohuo_xuanze_chuku_cangku, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only view references are cleared; data fields and loaded stay, so the first-load block
        // is skipped when the view comes back.
        this.rootView = null;
        this.normalWarehouseText = null;
        this.defectWarehouseText = null;
        this.notLoadOosBox = null;
        this.yaoHuoLayout = null;
        this.yaoHuoExplainLayout = null;
        this.yaoHuoSpace = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super so the view tree exists; this calls onViewChanged with this fragment
        // as the view finder.
        this.dispatcher.notifyViewChanged(this);
    }
}
