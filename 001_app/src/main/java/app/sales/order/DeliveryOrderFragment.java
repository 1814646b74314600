/*
 * Holds the product lines of an order in five tables inside tableGroup, all cloned from one column
 * template that the constructor builds. Four picker methods each tie a warehouse to tables 0 to 3.
 * When the id changes, the picker stores it in AppConfig and in a static field, and after a
 * confirm it resets that table's rows through resetRows. reloadData runs the leave-screen flow:
 * when any table has rows it asks whether to discard or keep the order, and discarding removes the
 * customer's temporary rows through clearTempOrders. onDateRadioChecked turns a radio choice into
 * today, tomorrow or the day after, and syncDateRadio maps a calendar date back to a radio button.
 * The warehouse and vehicle ids are static, so every instance of the fragment shares them.
 */
package app.sales.order;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import app.sales.Customer;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.CustomerPickerFragment;
import app.ui.dialog.ThreeButtonDialog;
import app.config.AppConfig;
import app.config.UserSession;

import java.util.Calendar;
import java.util.UUID;

public class DeliveryOrderFragment extends BaseFragment {
    /**
     * These are static, so all instances and all picker callbacks read and write the same values.
     * They start as GuidHelper.emptyGuid(), and a picker replaces one only after the user accepts
     * a change.
     */
    public static UUID orderWarehouseId = GuidHelper.emptyGuid();
    public static UUID processWarehouseId = GuidHelper.emptyGuid();
    public static UUID returnWarehouseId = GuidHelper.emptyGuid();
    public static UUID exchangeWarehouseId = GuidHelper.emptyGuid();
    /**
     * Set by onVehicleSelected and also saved to preferences under clid, so the choice outlives
     * the fragment.
     */
    public static UUID vehicleId = GuidHelper.emptyGuid();
    public UUID draftId;
    public int selectedRowIndex;
    /**
     * Holds five tables created in the constructor. The pickers use table 0 for order lines, 1 for
     * process, 2 for return and 3 for exchange lines. Table 4 is touched only by the row counts
     * and quantity sums in this class.
     */
    public ResultSet tableGroup;
    public Calendar calendar;
    /**
     * Starts as null. clearTempOrders reads its id, so it must be assigned before any discard path
     * in reloadData runs.
     */
    public Customer salesOrder;
    public CheckBox checkBox;
    public EditText productNameEdit;
    public EditText orderWarehouseText;
    public EditText processWarehouseText;
    public EditText returnWarehouseText;
    public EditText exchangeWarehouseText;
    public TextView totalText;
    public EditText endDateEdit;
    public RadioGroup dateRadioGroup;
    public EditText dateEdit;
    public TextView titleText;
    public TextView summaryText;
    public BackButton backButton;
    /**
     * The column layout is built once, on the constructor's first loop pass, and then cloned into
     * every table of tableGroup.
     */
    public Table productTemplate;
    public Table draftTable;
    public Table rowTable;
    /**
     * resetRows checks this id: while it equals GuidHelper.emptyGuid(), a confirmed warehouse
     * change empties the table completely.
     */
    public UUID selectedId;
    public int selectedPosition;
    public UUID pageIndex;
    public boolean isEnabled;
    public boolean isLoading;
    public String keyword;
    public int requestCode;
    public UUID[] warehouseIds;
    public boolean isEdited;
    public boolean isSaving;
    /**
     * syncDateRadio sets this flag around clearCheck, so that onDateRadioChecked ignores that
     * clearing.
     */
    public boolean isSuppressingChange;


    /**
     * Creates five empty product tables with the same columns, so getTable(0) to getTable(4) are
     * valid before any data loads. Some columns get defaults, such as RowId -1 and zero or empty
     * values for the promotion and score columns.
     */
    public  DeliveryOrderFragment(){
        calendar = Calendar.getInstance();
        salesOrder=null;

        tableGroup = new ResultSet();

        selectedId = GuidHelper.emptyGuid();
        draftId = GuidHelper.emptyGuid();
        pageIndex = GuidHelper.emptyGuid();
        isEnabled = true;
        isLoading = false;
        keyword = "";
        requestCode = 0x4b1;
        warehouseIds = new UUID[5];

        for (int i = 0; i < 5; i++) {
            warehouseIds[i] = UUID.fromString("00000000-0000-0000-0000-000000000000");
            ResultSet temp = tableGroup;
            // The null check means the long column list is built only on the first of the five
            // passes; later passes reuse it.
            if(productTemplate==null){
                Table table=new Table();
                table.name="";
                table.addField("RowId", ColumnType.Int).setValue((-1));
                table.addField("ProductId", ColumnType.UUID);
                table.addField("ProductName", ColumnType.String);
                table.addField("ProductModel", ColumnType.String);
                table.addField("ProductBigUnitId", ColumnType.UUID);
                table.addField("ProductBigUnitName", ColumnType.String);
                table.addField("ProductSmallUnitId", ColumnType.UUID);
                table.addField("ProductSmallUnitName", ColumnType.String);
                table.addField("ProductConvertRate", ColumnType.BigDecimal);
                table.addField("ProduceDate", ColumnType.Date);
                table.addField("SaleType", ColumnType.Int);
                table.addField("Quantity", ColumnType.BigDecimal);
                table.addField("XSQuantity", ColumnType.String);
                table.addField("Price", ColumnType.BigDecimal);
                table.addField("ShelfLife", ColumnType.Int);
                table.addField("jgjb", ColumnType.Int);
                table.addField("Amount", ColumnType.BigDecimal);
                table.addField("ProductNameOld", ColumnType.String);
                table.addField("BrandId", ColumnType.UUID);
                table.addField("BrandName", ColumnType.String);
                table.addField("PromotionID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                table.addField("PromotionGroup", ColumnType.Int).setValue(0);
                table.addField("IsModel", ColumnType.Int).setValue(0);
                table.addField("TeamNum", ColumnType.Int).setValue(0);
                table.addField("PromotionItemId", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                table.addField("PromotionType", ColumnType.Int).setValue(0);
                table.addField("SLJFXS", ColumnType.BigDecimal).setValue(Double.valueOf(0.0));
                table.addField("JEJFXS", ColumnType.BigDecimal).setValue(Double.valueOf(0.0));
                table.addField("JF", ColumnType.BigDecimal).setValue(Double.valueOf(0.0));
                table.addField("XTDJ", ColumnType.BigDecimal);
                table.addField("bjlx", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                table.addField("oldID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                table.addField("zjldwid", ColumnType.UUID);
                table.addField("zjldw", ColumnType.String);
                table.addField("zjhsbl", ColumnType.Int);
                table.addField("ckckid", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                table.addField("rkckid", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                table.addField("zdsj", ColumnType.BigDecimal);
                table.addField("BarCode", ColumnType.String);
                table.addField("oldQuantity", ColumnType.BigDecimal).setValue(0);
                table.addField("clzdsj", ColumnType.BigDecimal).setValue(0);
                table.addField("bz", ColumnType.String);
                table.addField("hrscrq", ColumnType.Date);
                table.addField("zjtm", ColumnType.String);
                table.addField("zdwtm", ColumnType.String);
                table.addField("cplbid", ColumnType.UUID);
                table.addField("cplbmc", ColumnType.String);
                table.addField("cpdlbmc", ColumnType.String);
                table.addField("flbid", ColumnType.UUID);
                table.addField("zcpid", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                table.addField("dhcbid", ColumnType.UUID);
                table.addField("hhbh", ColumnType.String);
                table.addField("DSL", ColumnType.BigDecimal);
                table.addField("ZSL", ColumnType.BigDecimal);
                table.addField("XSL", ColumnType.BigDecimal);
                table.addField("DDW", ColumnType.String);
                table.addField("ZDW", ColumnType.String);
                table.addField("XDW", ColumnType.String);
                table.addField("XSDWLX", ColumnType.Int);
                table.addField("SFXSNXGJG", ColumnType.Int);
                table.addField("SFTHNXGJG", ColumnType.Int);
                table.addField("MRXSDW", ColumnType.Int);
                table.addField("MRDYDW", ColumnType.Int);
                table.addField("ZGSJ", ColumnType.BigDecimal);
                table.addField("CLZGSJ", ColumnType.BigDecimal);
                table.addField("SPSX", ColumnType.Int);
                table.addField("DYYSCRQ", ColumnType.Date);
                table.addField("YWYCBJ", ColumnType.BigDecimal);
                table.addField("lsxs", ColumnType.Boolean);
                table.addField("fhjhid", ColumnType.UUID);
                table.addField("fhlx", ColumnType.Int);
                table.addField("czrq", ColumnType.Date);
                table.addField("dybzq", ColumnType.String);
                productTemplate=table;
            }

            // Each slot gets its own clone of the template, never the template itself.
            temp.addTable(productTemplate.clone());
        }

    }

    /**
     * Deletes every row of xs_ddcbtemp whose khid equals the fragment's salesOrder id. The id is
     * passed as a bound parameter, not joined into the SQL text.
     */
    public static void clearTempOrders(DeliveryOrderFragment fragment){
        DbUtils.execSql("delete from xs_ddcbtemp where khid = ? ", new String[]{fragment.salesOrder.id.toString()});
    }

    /**
     * A null row is ignored. Otherwise the row's id becomes the shared vehicleId, and its BJMC
     * column fills the text field unless the id is empty.
     */
    public void onVehicleSelected(Row product){
        if (product != null) {
            vehicleId = product.getUuid(product.table.getFieldIndex("id"));
            if (vehicleId.compareTo(GuidHelper.emptyGuid()) == 0)
            {
                productNameEdit.setText("");
            }
            else
            {
                productNameEdit.setText(product.getString(product.table.getFieldIndex("BJMC")));
            }
            // The saved name is read back from the field, so an empty selection stores a blank
            // name next to the empty id string.
            PrefsUtils.putString2("clmc", productNameEdit.getText().toString());
            PrefsUtils.putString2("clid", vehicleId.toString());
        }
    }

    @Override
    public void reloadData() {
        double total=0;
        for(Table t:tableGroup.tables)
        {
            // The quantities are summed with their decimals kept, so fractional quantities still
            // count toward the total.
            t.getFieldIndex("quantity");
            total+=t.sumField("quantity",(-1)).doubleValue();
        }
        // If rows exist but the total is zero, the tables are cleared and the kept record is
        // dropped with no dialog, and the fragment stays open. For example, one row with quantity
        // 0 takes this branch, while quantities 1.5 and 0.5 give 2.0 and lead to a dialog.
        if(hasPendingItems()){
            if(total==0){
                tableGroup.clear();
                AppConfig.setPaymentRecord((DeliveryOrderFragment) null);
            }else {
                // An edited order gets a two-button confirm. Confirming deletes the temporary rows
                // and closes the fragment; cancelling leaves everything unchanged.
                if(isEdited){
                    ConfirmDialog.ConfirmDialogBuilder builder=new ConfirmDialog.ConfirmDialogBuilder(activity);
                    builder.title="要放弃编辑吗？";
                    builder.message="  您有正在编辑的产品内容，您确定要退出吗?";
                    builder.confirmText="放 弃";
                    builder.cancelText="再看看";
                    builder.listener=new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirmed) {
                            if(confirmed){
                                DeliveryOrderFragment.clearTempOrders(DeliveryOrderFragment.this);
                                activity.closeFragment(false,"",true);
                            }
                        }
                    };
                    builder.show();
                }
                else {
                    // An unedited order gets three choices. Index 0 keeps the order and index 1
                    // discards it; any other index matches no case, so nothing happens and the
                    // screen stays open.
                    ThreeButtonDialog dialog=new ThreeButtonDialog(activity);
                    dialog.titleText="要放弃编辑吗？";
                    dialog.contentText="  您有正在编辑的产品内容，您要暂时保留此单吗?";
                    dialog.leftText="保留";
                    dialog.middleText="不要了";
                    dialog.rightText="再看看";
                    dialog.listener =new  ThreeButtonDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int param) {
                            switch (param){
                                case 0:{
                                    // The order is kept in AppConfig only when a non-empty
                                    // customer id is stored there. Otherwise "keep" falls back to
                                    // the discard steps before the fragment closes the same way.
                                    if(!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())){
                                        AppConfig.setPaymentRecord(DeliveryOrderFragment.this);
                                    }
                                    else {
                                        AppConfig.setPaymentRecord((DeliveryOrderFragment) null);
                                        DeliveryOrderFragment.clearTempOrders(DeliveryOrderFragment.this);
                                    }
                                    activity.closeFragment(true,"1",true);
                                    break;
                                }
                                case  1:{
                                    // In this branch the fragment is closed before the temporary
                                    // rows are deleted; clearTempOrders reads only salesOrder, not
                                    // any view.
                                    AppConfig.setPaymentRecord((DeliveryOrderFragment) null);
                                    activity.closeFragment(true,"1",true);
                                    DeliveryOrderFragment.clearTempOrders(DeliveryOrderFragment.this);
                                    break;
                                }
                            }

                        }
                    };
                    dialog.show();
                }

            }
        }
        else
        {
            // No table has rows, so there is nothing to keep: the stored record is cleared and the
            // fragment closes at once.
            AppConfig.setPaymentRecord((DeliveryOrderFragment) null);
            activity.closeFragment(false,"",true);
        }

    }
    /**
     * Returns true as soon as any table holds a row, even a row with zero quantity.
     */
    public boolean hasPendingItems(){
        for(Table table:this.tableGroup.tables){
            if(table.getRowCount()>0) return  true;
        }
        return  false;
    }
    /**
     * Opens a picker over rowTable. The callback compares and stores the choice through AppConfig
     * getSettingsId and setSettingsId, updates processWarehouseId, and works on table 1.
     */
    public void showProcessWarehousePicker(){
        CustomerPickerFragment picker= CustomerPickerFragment.newInstance();
        picker.dataSource=this.rowTable;
        picker.showPicker(getFragmentManager(),"选择处理订单发货仓库",(Row row)->{
            // Dismissing the picker without a row changes nothing.
            if(row==null) return;
            UUID swarehouseid=row.getUuid(row.table.getFieldIndex("id"));
                // Only an id that differs from the stored one starts the update. Picking the same
                // warehouse again just refreshes the text field below.
                if(!AppConfig.getSettingsId().equals(swarehouseid)){
                    boolean flag=false;
                    // The clearing prompt appears only when table 1 already has rows and
                    // UserSession.isMultiUser is set. Declining returns before anything is stored,
                    // so the old warehouse and the rows both stay.
                    if (tableGroup.getTable(1).getRowCount()>0&& UserSession.isMultiUser) {
                        if (!UiHelper.showConfirmDialog(getActivity(), "更改处理单发货仓库！", "处理单发货仓库发生改变，确认改变将清除已申报的处理单内容，点击确定进行更换！")) {
                            return;
                        } else {
                            flag = true;
                        }
                    }

                    AppConfig.setSettingsId(swarehouseid);

                    this.processWarehouseId = swarehouseid;
                    // Rows are reset only after an explicit confirm. In single-user mode, or with
                    // an empty table, the id changes and the rows stay as they are.
                    if (flag) {
                        this.resetRows(tableGroup.getTable(1));

                    }
                }
                // An empty id leaves the field blank; any other id shows the bjmc column of the
                // picked row.
                if(swarehouseid.equals(GuidHelper.emptyGuid())){
                    this.processWarehouseText.setText("");
                }
                else {
                    this.processWarehouseText.setText(row.getString(row.table.getFieldIndex("bjmc")));

                }

        });

    }
    /**
     * Follows the same steps as showProcessWarehousePicker, but for table 2, using AppConfig
     * getCompanyUuid and setCompanyUuid and updating returnWarehouseId.
     */
    public void showReturnWarehousePicker(){
        CustomerPickerFragment picker= CustomerPickerFragment.newInstance();
        picker.dataSource=this.rowTable;
        picker.showPicker(getFragmentManager(),"选择还货订单发货仓库",(Row row)->{
            if(row==null) return;
            UUID swarehouseid=row.getUuid(row.table.getFieldIndex("id"));
                if(!AppConfig.getCompanyUuid().equals(swarehouseid)){
                    boolean flag=false;
                    if (tableGroup.getTable(2).getRowCount()>0&& UserSession.isMultiUser) {
                        if (!UiHelper.showConfirmDialog(getActivity(), "更改还货单发货仓库！", "还货单发货仓库发生改变，确认改变将清除已申报的还货单内容，点击确定进行更换！")) {
                            return;
                        } else {
                            flag = true;
                        }
                    }

                    AppConfig.setCompanyUuid(swarehouseid);

                    this.returnWarehouseId = swarehouseid;
                    if (flag) {
                        this.resetRows(tableGroup.getTable(2));

                    }
                }
                if(swarehouseid.equals(GuidHelper.emptyGuid())){
                    this.returnWarehouseText.setText("");
                }
                else {
                    this.returnWarehouseText.setText(row.getString(row.table.getFieldIndex("bjmc")));

                }

        });

    }

    /**
     * Follows the same steps for table 0, using AppConfig getStoreId and setStoreId and updating
     * orderWarehouseId.
     */
    public void showOrderWarehousePicker(){
        CustomerPickerFragment picker= CustomerPickerFragment.newInstance();
        picker.dataSource=this.rowTable;
        picker.showPicker(getFragmentManager(),"选择订单发货仓库",(Row row)->{
            if(row==null) return;
            UUID swarehouseid=row.getUuid(row.table.getFieldIndex("id"));
                if(!AppConfig.getStoreId().equals(swarehouseid)){
                    boolean flag=false;
                    if (tableGroup.getTable(0).getRowCount()>0&& UserSession.isMultiUser) {
                        if (!UiHelper.showConfirmDialog(getActivity(), "更改订单发货仓库！", "订单发货仓库发生改变，确认改变将清除已申报的订单内容，点击确定进行更换！")) {
                            return;
                        } else {
                            flag = true;
                        }
                    }

                        AppConfig.setStoreId(swarehouseid);

                    this.orderWarehouseId = swarehouseid;
                    if (flag) {
                        this.resetRows(tableGroup.getTable(0));

                    }
                }
                if(swarehouseid.equals(GuidHelper.emptyGuid())){
                    this.orderWarehouseText.setText("");
                }
                else {
                    this.orderWarehouseText.setText(row.getString(row.table.getFieldIndex("bjmc")));

                }

        });

    }

    /**
     * Follows the same steps for table 3, using AppConfig getRouteGroupId and setRouteGroupId and
     * updating exchangeWarehouseId.
     */
    public void showExchangeWarehousePicker(){
        CustomerPickerFragment picker= CustomerPickerFragment.newInstance();
        picker.dataSource=this.rowTable;
        picker.showPicker(getFragmentManager(),"选择换货订单发货仓库",(Row row)->{
            if(row==null) return;
            UUID swarehouseid=row.getUuid(row.table.getFieldIndex("id"));
                if(!AppConfig.getRouteGroupId().equals(swarehouseid)){
                    boolean flag=false;
                    // Here the prompt depends only on table 3 having rows; UserSession.isMultiUser
                    // is not checked.
                    if (tableGroup.getTable(3).getRowCount()>0) {
                        if (!UiHelper.showConfirmDialog(getActivity(), "更改换货单发货仓库！", "换货单发货仓库发生改变，确认改变将清除已申报的换货单内容，点击确定进行更换！")) {
                            return;
                        } else {
                            flag = true;
                        }
                    }

                    AppConfig.setRouteGroupId(swarehouseid);

                    this.exchangeWarehouseId = swarehouseid;
                    if (flag) {
                        this.resetRows(tableGroup.getTable(3));

                    }
                }
                if(swarehouseid.equals(GuidHelper.emptyGuid())){
                    this.exchangeWarehouseText.setText("");
                }
                else {
                    this.exchangeWarehouseText.setText(row.getString(row.table.getFieldIndex("bjmc")));

                }

        });

    }
        // Without a selected record all rows go; otherwise new rows are removed and existing ones zeroed
        public final void resetRows(Table table){
            // Selection is judged by selectedId alone, not by the contents of the table.
            if (selectedId.equals(GuidHelper.emptyGuid())) {
            table.rows.clear();
        }
        else {
            // The loop runs backward, so removeRow(i) shifts only rows that have already been
            // visited. Going forward would skip the row after each removal.
            for(int i= table.getRowCount()-1;i>=0;i--){
                Row r= table.getRow(i);;

                if(r.getUuid(r.table.getFieldIndex("oldid")).equals(GuidHelper.emptyGuid())){
                    table.removeRow(i);
                }
                else
                {
                    // Kept rows keep their product columns and oldid. Only the listed quantity,
                    // promotion group and amount columns are written, as the string "0".
                    r.values[r.table.getFieldIndex("DSL")]="0";
                    r.values[r.table.getFieldIndex("XSL")]="0";
                    r.values[r.table.getFieldIndex("Quantity")]="0";
                    r.values[r.table.getFieldIndex("promotiongroup")]="0";
                    r.values[r.table.getFieldIndex("amount")]="0";


                }

            }
        }

    }

    /**
     * Does nothing while isSuppressingChange is set. Otherwise it reads the checked index from the
     * group field, not from the checkedId argument.
     */
    public void onDateRadioChecked(RadioGroup group, int checkedId) {
        if(isSuppressingChange) return;
        // Index 0, 1 or 2 sets the calendar to now plus that many days and stores the same digit
        // through AppConfig.setDeviceCode. For example, index 2 moves the date two days past now.
        switch (JsonUtil.getCheckedIndex(dateRadioGroup)){
            case 0:
                this.calendar.setTime(DateUtils.now());
                AppConfig.setDeviceCode("0");

                break;
            case 1:
                this.calendar.setTime(DateUtils.addDays(DateUtils.now(), 1));
                AppConfig.setDeviceCode("1");
                break;
            case 2:
                this.calendar.setTime(DateUtils.addDays(DateUtils.now(), 2));
                AppConfig.setDeviceCode("2");
                break;
        }
        // The field is rewritten even when the index matches no case, using whatever the calendar
        // already holds.
        dateEdit.setText(DateUtils.formatDate(this.calendar.getTime()));

    }

    /**
     * Builds a SelectWarehouseFragment with its no-argument constructor.
     */
    public static SelectWarehouseFragment newInstance(){

        return  new SelectWarehouseFragment();
    }
    /**
     * Maps the calendar back to the radio group. When DateUtils.compareDays gives 0 against today,
     * today plus one or today plus two, button 0, 1 or 2 is checked, but only if it is not already
     * checked.
     */
    public final void syncDateRadio(){
        if(DateUtils.compareDays(this.calendar.getTime(), DateUtils.getToday()) == 0)
        {
            if (!((RadioButton) this.dateRadioGroup.getChildAt(0)).isChecked())
            {
                JsonUtil.setCheckedIndex(dateRadioGroup,0);
            }
        }
        else if (DateUtils.compareDays(this.calendar.getTime(), DateUtils.addDays(DateUtils.getToday(), 1)) == 0)
        {
            if (!((RadioButton) this.dateRadioGroup.getChildAt(1)).isChecked()) {
                JsonUtil.setCheckedIndex(dateRadioGroup,1);
            }
        }
        else if (DateUtils.compareDays(this.calendar.getTime(), DateUtils.addDays(DateUtils.getToday(), 2)) == 0)
        {
            if (!((RadioButton) this.dateRadioGroup.getChildAt(2)).isChecked())
            {
                JsonUtil.setCheckedIndex(dateRadioGroup,2);
            }
        }
        else {
            // Any other date matches no button, so the check is cleared under the suppression flag
            // and onDateRadioChecked does not overwrite the calendar.
            this.isSuppressingChange = true;
            this.dateRadioGroup.clearCheck();
            this.isSuppressingChange = false;
            // The calendar is then replaced by one parsed from dateEdit, so the date shown in the
            // field becomes the current date.
            Calendar tmpCalendar = Calendar.getInstance();
            tmpCalendar.setTime(DateUtils.parseDate(this.dateEdit.getText().toString()));
            this.calendar = tmpCalendar;
        }
    }


}
