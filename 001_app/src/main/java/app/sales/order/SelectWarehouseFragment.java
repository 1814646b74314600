/*
 * Builds and fills the warehouse-and-delivery screen for a sales order, then hands the collected
 * state to a product-entry fragment when the user submits. onCreate registers this fragment on its
 * own AndroidAnnotations notifier, onCreateView stores rootView, and onViewCreated fires the
 * notifier, so onViewChanged runs once the layout exists and finds widgets through
 * internalFindViewById. The four warehouse ids and the vehicle id live in static
 * DeliveryOrderFragment fields and are mirrored in AppConfig, so every instance shares them and
 * they outlive the view. pendingData, a '|'-separated string, decides whether an existing order is
 * reloaded, a draft or query context is recorded, or an order's lines are copied. The isSaving
 * flag limits that parsing to the first time the view is built.
 */
package app.sales.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.fenxiao.R;

import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.CustomerPickerFragment;
import app.ui.dialog.DateShortcutDialog;
import app.config.AppConfig;
import app.config.OrderType2;
import app.config.PromotionItem;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * Implements HasViews so the notifier can resolve widgets through rootView, and
 * OnViewChangedListener so onViewChanged is called after the notifier fires.
 */
public final class SelectWarehouseFragment extends DeliveryOrderFragment implements HasViews, OnViewChangedListener {

   /**
    * Set by onCreateView and cleared by onDestroyView; while it is null, internalFindViewById
    * returns null for every id.
    */
   public View rootView;
   /**
    * Owned by this instance; onCreate installs it only briefly, so the registration attaches this
    * fragment to it and not to whatever notifier was current before.
    */
   public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

   // 绑定视图、设置监听并加载单据数据
   @Override
   public void onViewChanged(HasViews hasViews) {
      // The widget fields belong to the superclass; each lookup returns null if the layout has no
      // such id, which is why the listener setup below checks each one for null.
      orderWarehouseText = (EditText) hasViews.internalFindViewById(R.id.txtCK_PTDD);
      processWarehouseText = (EditText) hasViews.internalFindViewById(R.id.txtCK_CLDD);
      returnWarehouseText = (EditText) hasViews.internalFindViewById(R.id.txtCK_HHDD);
      exchangeWarehouseText = (EditText) hasViews.internalFindViewById(R.id.txtCK_SwapDD);
      dateEdit = (EditText) hasViews.internalFindViewById(R.id.dtpDate);
      // endDateEdit carries the order remark: submit copies its text into orderProductForm.remark,
      // and reloading an order fills it from the bz column.
      endDateEdit = (EditText) hasViews.internalFindViewById(R.id.txtBZ);
      summaryText = (TextView) hasViews.internalFindViewById(R.id.lblKHYE);
      backButton = (BackButton) hasViews.internalFindViewById(R.id.agreementSelect_ask_back);
      dateRadioGroup = (RadioGroup) hasViews.internalFindViewById(R.id.rgTab);
      checkBox = (CheckBox) hasViews.internalFindViewById(R.id.chbNotLoadOOS);
      // productNameEdit shows the delivery vehicle name (the CH column of XS_CLDA or the saved
      // "clmc" preference), and tapping it opens the vehicle picker.
      productNameEdit = (EditText) hasViews.internalFindViewById(R.id.txtPSCL);
      // totalText receives today's receivable and titleText today's sales, both rounded to two
      // places further down.
      totalText = (TextView) hasViews.internalFindViewById(R.id.tvYsq);
      titleText = (TextView) hasViews.internalFindViewById(R.id.tvYingsq);
      // Only a click listener is attached to the submit item, so a local reference is enough.
      final View menuProduct = hasViews.internalFindViewById(R.id.miSubmit);
      if (dateEdit != null) {
         dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               SelectWarehouseFragment me = SelectWarehouseFragment.this;
               SelectWarehouseFragment form = me;

               DateShortcutDialog dialog = CalendarPickerDialog.newInstance();

               // The dialog is flagged and given a DateSelectHandler built with this fragment
               // before it is shown, so the chosen date reaches this form.
               dialog.dismissHandled = true;
               DateSelectHandler handler = new DateSelectHandler(form);
               dialog.dateListener = handler;
               dialog.showDialog(me.activity.getDialogManager(), null);
            }
         });
      }
      if (orderWarehouseText != null) {
         orderWarehouseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               showOrderWarehousePicker();
            }
         });
      }
      if (productNameEdit != null) {
         productNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               DeliveryOrderFragment deliveryOrderFragment = SelectWarehouseFragment.this;
               DeliveryOrderFragment that = deliveryOrderFragment;

               CustomerPickerFragment dialog = CustomerPickerFragment.newInstance();

               dialog.dataSource = that.draftTable;
               // The picker lists draftTable, whose first row is the empty GUID labelled '不指定车辆'
               // followed by vehicles with SFZF = 0; the picked row goes to onVehicleSelected.
               dialog.showPicker(that.getFragmentManager(), "选择配送车辆", vehicle -> that.onVehicleSelected(vehicle));
            }
         });
      }
      if (processWarehouseText != null) {
         processWarehouseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               showProcessWarehousePicker();
            }
         });
      }
      if (returnWarehouseText != null) {
         returnWarehouseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               showReturnWarehousePicker();
            }
         });
      }
      if (exchangeWarehouseText != null) {
         exchangeWarehouseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               showExchangeWarehousePicker();
            }
         });
      }
      if (menuProduct != null) {
         menuProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               SelectWarehouseFragment me = SelectWarehouseFragment.this;
               SelectWarehouseFragment form = me;
               // Returns at once when UiHelper.isShortInterval() reports true, before any
               // validation or navigation happens.
               if (UiHelper.isShortInterval()) {
                  return;
               }
               // An empty-GUID salesOrder.id means no customer is set, so submission stops with a
               // toast.
               if(form.salesOrder.id.equals(GuidHelper.emptyGuid())){
            	   UiHelper.showToast("还没有选择客户？");
            	   return;
               }
               // In multi-user mode the four AppConfig ids are checked in a fixed order: order,
               // process, return, then exchange warehouse. The first one still equal to the empty
               // GUID stops submission and, if the user confirms, opens the picker for that
               // warehouse, so one tap shows at most one dialog.
               if (UserSession.isMultiUser) {
                  if (AppConfig.getStoreId().equals(GuidHelper.emptyGuid())) {
                     boolean ret = UiHelper.showConfirmDialog(form.getActivity(), "选择仓库", "报单冻结库存模式，必须指定出库仓库！");
                     if (ret) {
                        form.showOrderWarehousePicker();
                     }
                     return;
                  }
                  else if (AppConfig.getSettingsId().equals(GuidHelper.emptyGuid())) {
                     boolean ret = UiHelper.showConfirmDialog(form.getActivity(), "选择仓库", "报单冻结库存模式，必须指定出库仓库！");
                     if (ret) {
                        form.showProcessWarehousePicker();
                     }
                     return;
                  }
                  else if (AppConfig.getCompanyUuid().equals(GuidHelper.emptyGuid())) {
                     boolean ret = UiHelper.showConfirmDialog(form.getActivity(), "选择仓库", "报单冻结库存模式，必须指定出库仓库！");
                     if (ret) {
                        form.showReturnWarehousePicker();
                     }
                     return;
                  }
                  else if (AppConfig.getRouteGroupId().equals(GuidHelper.emptyGuid())) {
                     boolean ret = UiHelper.showConfirmDialog(form.getActivity(), "选择仓库", "报单冻结库存模式，必须指定出库仓库！");
                     if (ret) {
                        form.showExchangeWarehousePicker();
                     }
                     return;
                  }
               }
               // The next screen gets the same tableGroup and pendingData objects, not copies, so
               // lines added to tableGroup while reloading or copying an order here are what it
               // starts with.
               AddOrderProductFragment orderProductForm = SalesOrderFragment.newInstance();

               orderProductForm.orderGroups = form.tableGroup;
               orderProductForm.pendingData = form.pendingData;
               orderProductForm.calendar = form.calendar;
               orderProductForm.remark = form.endDateEdit.getText().toString();
               orderProductForm.orderWarehouseId = DeliveryOrderFragment.orderWarehouseId;
               orderProductForm.processWarehouseId = DeliveryOrderFragment.processWarehouseId;
               orderProductForm.returnWarehouseId = DeliveryOrderFragment.returnWarehouseId;
               orderProductForm.exchangeWarehouseId = DeliveryOrderFragment.exchangeWarehouseId;
               orderProductForm.warehouseIds = form.warehouseIds;
               // stockMode receives selectedRowIndex, the pendingData type (1 to 4) parsed during
               // loading; editingOrderId, editingIndex, pendingId, pendingId2 and pendingRemark
               // take the other values parsed from the same string.
               orderProductForm.stockMode = form.selectedRowIndex;
               orderProductForm.editingOrderId = form.selectedId;
               orderProductForm.editingIndex = form.selectedPosition;
               orderProductForm.pendingId = form.draftId;
               orderProductForm.pendingId2 = form.pageIndex;
               orderProductForm.pendingRemark = form.keyword;
               orderProductForm.vehicleId = DeliveryOrderFragment.vehicleId;
               orderProductForm.requestCode = form.requestCode;
               // notLoadOutOfStock follows the checkbox, and unitSales receives isLoading, which
               // is set from UserSession.isDdwxsEnabled for this customer.
               orderProductForm.notLoadOutOfStock = form.checkBox.isChecked();
               orderProductForm.unitSales = form.isLoading;
               orderProductForm.customer = form.salesOrder;
               orderProductForm.editable = form.isEnabled;
               orderProductForm.fromSearch = form.isEdited;
               form.activity.showFragment(orderProductForm, false);
            }
         });
      }
      if (backButton != null) {
         backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               // The back button triggers the superclass reloadData.
               reloadData();
            }
         });
      }

      if (checkBox != null) {
         checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
               SelectWarehouseFragment me = SelectWarehouseFragment.this;
               SelectWarehouseFragment form = me;
               // The option is allowed only in multi-user mode. Otherwise the box is forced back
               // to unchecked with a toast; in multi-user mode each change is stored under
               // "NotLoadOOS", which is read back when the form loads.
               if (!UserSession.isMultiUser) {
                  form.checkBox.setChecked(false);
                  UiHelper.showToast("开启预售下单冻结库存时，才能启用不加载无库存产品功能！");
               }
               else {
                  PrefsUtils.putBoolean2("NotLoadOOS", form.checkBox.isChecked());
               }
            }
         });
      }

      // With no customer row the order cannot be edited here: a dialog appears whose dismissal
      // goes to OrderRefreshOnDismissListener, and the rest of loading, including pendingData
      // parsing, is skipped.
      Table table = SalesQueries.loadCustomerInfo(salesOrder.id);
      if (table.getRowCount() <= 0) {
         ConfirmDialog dialog = null;
         dialog = new ConfirmDialog(activity);
         dialog.title = "提示";
         dialog.positiveText = "确定";
         dialog.message = "该单据的客户信息，无法从终端上获取，不能修改单据，请从后台修改。";
         ConfirmDialog.ConfirmListener doDismiss = new OrderRefreshOnDismissListener(this);
         dialog.listener = doDismiss;
         dialog.show();
      }
      else {
         // The balance is shown rounded half-up to two places, so 12.345 appears as 12.35.
         BigDecimal balance = SalesQueries.loadCustomerBalance(salesOrder.id);
         backButton.title.setText("订单申报");
         Row row = table.getRow(0);
         // The subtitle comes from the khmc column of the first customer row.
         backButton.setSubtitle(row.getString(row.table.getFieldIndex("khmc")));
         backButton.setSelected(true);
         ValueHelper.setViewRounded(balance, 2, RoundingMode.HALF_UP, summaryText);

         // setScale(2, HALF_UP) turns a value such as 99.995 into 100.00 before it is shown.
         BigDecimal remainingQuantity = salesOrder.getTodayReceivable();
         remainingQuantity = remainingQuantity.setScale(2, RoundingMode.HALF_UP);
         totalText.setText(remainingQuantity.toPlainString());

         BigDecimal totalAmount = salesOrder.getTodaySales();
         totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);
         titleText.setText(totalAmount.toPlainString());
         // The credit warning uses getCustomerBalance, a separate query from the displayed
         // balance; when isOverCreditLimit is true, the toast shows that balance and the safety
         // amount, both rounded to two places.
         BigDecimal des = SalesQueries.getCustomerBalance(salesOrder.id);
         if (SalesQueries.isOverCreditLimit(salesOrder.id, des)) {
            BigDecimal amount = SalesQueries.getSafetyCreditAmount(salesOrder.id);
            String message = String.format("注意！当前客户欠款【%1$s】已达到安全欠款额度【%2$s】！", des.setScale(2, RoundingMode.HALF_UP), amount.setScale(2, RoundingMode.HALF_UP));
            UiHelper.showToast(message);
         }

         dateRadioGroup.setOnCheckedChangeListener(this::onDateRadioChecked);
         isLoading = UserSession.isDdwxsEnabled(salesOrder.id);
         attachFocusListeners(new EditText[]{endDateEdit});
         // AppConfig.getDeviceCode() is used as the stored delivery-date text. When it is empty,
         // the date defaults to tomorrow; otherwise it is joined with the current HH:mm:ss and
         // parsed. syncDateRadio is called only in the second branch.
         if (AppConfig.getDeviceCode().equals("")) {
            calendar.setTime(DateUtils.addDays(DateUtils.now(), 1));
            dateEdit.setText(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)));
         } else {
            calendar.setTime(DateUtils.parseDate(AppConfig.getDeviceCode() + " " + DateUtils.format2(DateUtils.now(), "HH:mm:ss")));
            dateEdit.setText(AppConfig.getDeviceCode());
            syncDateRadio();
         }
         // 设置友好的仓库信息
         Row warehouse = SalesQueries.findWarehouse(AppConfig.getStoreId());
         // A stored warehouse is shown only if it exists and its sfzf flag is false; otherwise the
         // AppConfig id is reset to the empty GUID, which makes the multi-user submit check ask
         // for it again. The next three blocks repeat this for process (getSettingsId), return
         // (getCompanyUuid) and exchange (getRouteGroupId).
         if (warehouse != null && !warehouse.getBoolean("sfzf")) {
            orderWarehouseText.setText(warehouse.getString(warehouse.table.getFieldIndex("ckmc")));
            DeliveryOrderFragment.orderWarehouseId = AppConfig.getStoreId();
         } else {
            AppConfig.setStoreId(GuidHelper.emptyGuid());
         }

         // 设置友好的仓库信息
         Row warehouse2 = SalesQueries.findWarehouse(AppConfig.getSettingsId());
         if (warehouse2 != null && !warehouse2.getBoolean("sfzf")) {
            processWarehouseText.setText(warehouse2.getString(warehouse2.table.getFieldIndex("ckmc")));
            DeliveryOrderFragment.processWarehouseId = AppConfig.getSettingsId();
         } else {
            AppConfig.setSettingsId(GuidHelper.emptyGuid());
         }

         // 设置友好的仓库信息
         Row warehouse3 = SalesQueries.findWarehouse(AppConfig.getCompanyUuid());
         if (warehouse3 != null && !warehouse3.getBoolean("sfzf")) {
            returnWarehouseText.setText(warehouse3.getString(warehouse3.table.getFieldIndex("ckmc")));
            DeliveryOrderFragment.returnWarehouseId = AppConfig.getCompanyUuid();
         } else {
            AppConfig.setCompanyUuid(GuidHelper.emptyGuid());
         }

         // 设置友好的仓库信息
         Row warehouse4 = SalesQueries.findWarehouse(AppConfig.getRouteGroupId());
         if (warehouse4 != null && !warehouse4.getBoolean("sfzf")) {
            exchangeWarehouseText.setText(warehouse4.getString(warehouse4.table.getFieldIndex("ckmc")));
            DeliveryOrderFragment.exchangeWarehouseId = AppConfig.getRouteGroupId();
         } else {
            AppConfig.setRouteGroupId(GuidHelper.emptyGuid());
         }

         // Finds the vehicle linked to the customer through a.clid; ifnull makes clmc an empty
         // string when CH is null.
         Table clInfo = DbUtils.queryHelper("select b.id, ifnull(b.CH,'') clmc from xs_khda a left join xs_clda b on a.clid = b.id where a.id = ? ",
                 new String[]{salesOrder.id.toString()}).getTable(0);
         Row clData = null;
         if( clInfo != null && clInfo.getRowCount() > 0 ){
	         clData = clInfo.getRow(0);
         }

         UUID clid = null;
         // A linked vehicle with a non-empty id wins; otherwise the name and id saved under "clmc"
         // and "clid" are used, with the id defaulting to the empty GUID.
         if( clData != null && clData.getUuid(clData.table.getFieldIndex("id")).compareTo(GuidHelper.emptyGuid()) != 0 ){
	         productNameEdit.setText(clData.getString(clData.table.getFieldIndex("clmc")));
	         clid = clData.getUuid(clData.table.getFieldIndex("id"));
         }else{
        	 String clmc = PrefsUtils.getString2("clmc", "");
        	 String clid2 = PrefsUtils.getString2("clid", GuidHelper.emptyGuid().toString());
        	 productNameEdit.setText(clmc);
        	 clid = ConvertUtils.toUuid(clid2);
         }

         // The chosen vehicle id goes into the shared static field that submit passes on as
         // vehicleId.
         DeliveryOrderFragment.vehicleId = clid;
         // rowTable is the warehouse list that the order reload scans to turn fhckid into a
         // display name.
         rowTable = SalesQueries.getWarehouseList();
         // The empty GUID is written into the SQL as a literal so that the '不指定车辆' row sorts first
         // and carries that id.
         draftTable = DbUtils.query("SELECT '"+GuidHelper.emptyGuid()+"' ID, '不指定车辆' bjmc UNION ALL  SELECT ID, CH AS BJMC FROM XS_CLDA WHERE SFZF = 0 ").getTable(0);
         if (UserSession.isMultiUser) {
            checkBox.setChecked(PrefsUtils.getBoolean2("NotLoadOOS", false));
         } else {
            checkBox.setChecked(false);
         }

         // 按传入参数的类型初始化单据数据（仅首次）
         Object data = pendingData;
         // isSaving is set before parsing and persists on the fragment, so a rebuilt view does not
         // apply pendingData again and does not add the same lines to tableGroup twice.
         if (data != null && !isSaving) {
            isSaving = true;
            String dataA = data.toString();
            final String regex = "[|]";
            // The regex "[|]" matches a literal pipe, and limit -1 keeps trailing empty fields, so
            // "2|0|" splits into "2", "0" and "". The first field picks the case, and each case
            // expects its own number of fields.
            String[] splited = dataA.split(regex, -1);
            if (splited.length > 1) {
               int index = ConvertUtils.toInt(splited[0]);

               // Type 1 reloads an existing order and needs four fields: type, position, order id
               // and vehicle id.
               if (index == 1) {
                  selectedRowIndex = 1;
                  selectedPosition = ConvertUtils.toInt(splited[1]);
                  selectedId = ConvertUtils.toUuid(splited[2]);
                  DeliveryOrderFragment.vehicleId = ConvertUtils.toUuid(splited[3]);

                  // An empty result, meaning no such vehicle or one whose SFZF is not 0, falls
                  // back to the saved "clmc"/"clid" preferences.
                  String sql = "SELECT CH FROM XS_CLDA WHERE ID = ? AND SFZF = 0 ";

                  String clmc = DbUtils.queryStringArgs(sql,
                          new String[]{DeliveryOrderFragment.vehicleId.toString()});
                  if( clmc.isEmpty() ){
                	  clmc = PrefsUtils.getString2("clmc", "");
                	  String clidText = PrefsUtils.getString2("clid", GuidHelper.emptyGuid().toString());
                	  productNameEdit.setText(clmc);
                	  DeliveryOrderFragment.vehicleId = ConvertUtils.toUuid(clidText);
                  }else{
                	  productNameEdit.setText(clmc);
                  }

                  final UUID id = selectedId;
                   if (id.compareTo(GuidHelper.emptyGuid()) != 0) {
                      // The first row of the order supplies the delivery date (fhrq), the remark
                      // (bz), the warehouse (fhckid) and the order kind (ddlx).
                      final Row row2 = SalesQueries.getOrder(id).getRow(0);
                      calendar.setTime(row2.getDate(row2.table.getFieldIndex("fhrq")));
                      dateEdit.setText(DateUtils.formatDate(row2.getDate(row2.table.getFieldIndex("fhrq"))));
                      syncDateRadio();
                      String bz = row2.getString(row2.table.getFieldIndex("bz"));
                      if (bz.length() > 0) {
                         endDateEdit.setText(bz);
                      }
                      UUID ckid = row2.getUuid(row2.table.getFieldIndex("fhckid"));
                      // The first warehouse whose ID equals fhckid supplies the name. ddlx decides
                      // which of the four fields and ids receive it: PTDD order, CLDD process,
                      // HHDD return, ZDHHD exchange. If no row matches, nothing changes.
                      for (Row row3 : rowTable.rows) {
                         if (ValueHelper.compareUuidField(row3.table, "ID", row3, ckid) == 0) {
                            String bjmc = row3.getString(row3.table.getFieldIndex("bjmc"));
                            int ddlx = row2.getInt(row2.table.getFieldIndex("ddlx"));
                            if (OrderType2.PTDD.code == ddlx) {
                               orderWarehouseText.setText(bjmc);
                               DeliveryOrderFragment.orderWarehouseId = ckid;
                               AppConfig.setStoreId(ckid);
                            } else if (OrderType2.CLDD.code == ddlx) {
                            	processWarehouseText.setText(bjmc);
                               DeliveryOrderFragment.processWarehouseId = ckid;
                               AppConfig.setSettingsId(ckid);
                            } else if (OrderType2.HHDD.code == ddlx) {
                            	returnWarehouseText.setText(bjmc);
                            	DeliveryOrderFragment.returnWarehouseId = ckid;
                               AppConfig.setCompanyUuid(ckid);
                            } else if (OrderType2.ZDHHD.code == ddlx) {
                            	exchangeWarehouseText.setText(bjmc);
                               DeliveryOrderFragment.exchangeWarehouseId = ckid;
                               AppConfig.setRouteGroupId(ckid);
                            }
                            break;
                         }
                      }
                      final UUID id2 = id;
                      // selectedPosition chooses which table in tableGroup receives the lines, and
                      // position 2 adds the extra handling further down.
                      final int pageType2 = selectedPosition;
                      Table table2 = SalesQueries.loadOrderLines(id2, 1);
                      for (Row row4 : table2.rows) {
                         // Empty hrscrq values are replaced by a fixed date literal, so later
                         // reads of that column see a non-empty date string.
                         if (row4.getString(row4.table.getFieldIndex("hrscrq")).isEmpty()) {
                        	 row4.values[row4.table.getFieldIndex("hrscrq")] = "2000-01-01";
                         }
                         // For xsdwlx 0 the total quantity is split into big, middle and small
                         // units. With different big and small units, hsbl 24, zhsbl 6 and
                         // quantity 53: 53/24 gives 2 remainder 5, then 5/6 gives 0 remainder 5,
                         // so DSL 2, zsl 0, xsl 5.
                         if (row4.getInt(row4.table.getFieldIndex("xsdwlx")) == 0) {
                            // 将总数量拆分为大、中、小单位数量
                            String dw1 = row4.getString(row4.table.getFieldIndex("ProductBigUnitName"));
                            String dw2 = row4.getString(row4.table.getFieldIndex("ZJLDW"));
                            String dw3 = row4.getString(row4.table.getFieldIndex("ProductSmallUnitName"));
                            BigDecimal hsbl = row4.getDecimal(row4.table.getFieldIndex("ProductConvertRate"), -1);
                            BigDecimal zhsbl = row4.getDecimal(row4.table.getFieldIndex("ZJHSBL"), -1);
                            BigDecimal xsl = row4.getDecimal(row4.table.getFieldIndex("quantity"), -1);
                            BigDecimal Dsl = BigDecimal.ZERO;
                            BigDecimal Zsl = BigDecimal.ZERO;
                            // The middle unit is used only when its rate is positive and it has a
                            // name, which also keeps zhsbl from being used as a zero divisor.
                            boolean hasZj =
                                    (zhsbl.compareTo(BigDecimal.ZERO) > 0) && (!dw2.equals(""));
                            // When the big and small unit names match, only the middle split
                            // applies: quantity 14 with zhsbl 6 gives zsl 2 and xsl 2.
                            if (dw1.equals(dw3)) {
                               if (hasZj) {
                                  BigDecimal[] split = xsl.divideAndRemainder(zhsbl);
                                  Zsl = split[0];
                                  xsl = split[1];
                               }
                            } else {
                               if (hasZj) {
                                  BigDecimal[] split = xsl.divideAndRemainder(hsbl);
                                  Dsl = split[0];
                                  split = split[1].divideAndRemainder(zhsbl);
                                  Zsl = split[0];
                                  xsl = split[1];
                               } else {
                                  // This branch divides by hsbl, so the line needs a non-zero
                                  // ProductConvertRate; divideAndRemainder throws
                                  // ArithmeticException on zero.
                                  BigDecimal[] split = xsl.divideAndRemainder(hsbl);
                                  Dsl = split[0];
                                  xsl = split[1];
                               }
                            }
                            row4.setDecimal("DSL", Dsl);
                            row4.setDecimal("zsl", Zsl);
                            row4.setDecimal("xsl", xsl);
                         }

                         // A promotion the customer may no longer use is removed from the line by
                         // setting PromotionID and promotionItemId to the empty GUID and
                         // promotionGroup to 0.
                         final UUID promotionID = row4.getUuid(row4.table.getFieldIndex("PromotionID"));
                         if (promotionID.compareTo(GuidHelper.emptyGuid()) != 0) {
                        	 boolean isCxzd = SalesRepository.isPromotionAllowed(salesOrder.id, promotionID);
                            if(!isCxzd){
                            	// 清除对应的促销数据
                            	String id1 = GuidHelper.emptyGuid().toString();
                            	row4.values[row4.table.getFieldIndex("PromotionID")] = id1;
                            	String emptyItemId = GuidHelper.emptyGuid().toString();
                            	row4.values[row4.table.getFieldIndex("promotionItemId")] = emptyItemId;
                                row4.setInt("promotionGroup", 0);
                            }else{
                            	// For XSLX 1201 the main promotion item is loaded and
                            	// PromotionType is updated to its saleType. For saleType 1, a zero
                            	// orderedQuantity sets XSL to Quantity; otherwise a zero
                            	// soldQuantity sets DSL to Quantity / ProductConvertrate using int
                            	// division, so 50 / 24 gives 2.
                            	if (row4.getInt(row4.table.getFieldIndex("XSLX")) == 1201) {
                                    PromotionItem mainItem = new PromotionItem();
                                    mainItem.loadMainItem(promotionID);
                                    int pot = row4.getInt(row4.table.getFieldIndex("PromotionType"));
                                    if (pot != mainItem.saleType) {
                                       row4.setInt("PromotionType", mainItem.saleType);
                                    }
                                    if (mainItem.saleType == 1) {
                                       if (mainItem.orderedQuantity.compareTo(BigDecimal.ZERO) == 0) {
                                          row4.setInt("XSL", row4.getInt(row4.table.getFieldIndex("Quantity")));
                                       } else if (mainItem.soldQuantity.compareTo(BigDecimal.ZERO) == 0) {
                                          row4.setInt("DSL", row4.getInt(row4.table.getFieldIndex( "Quantity"))
                                                / row4.getInt(row4.table.getFieldIndex("ProductConvertrate")));
                                       }
                                    }
                                 }
                            }
                         }
                         // Position 2 only. When UserSession.isPaused, ProductName becomes
                         // "name[hhbh]--剩余" followed by the formatted remaining sysl from the
                         // dhcbid history row.
                         if (pageType2 == 2) {
                            if (UserSession.isPaused) {
                               Row row5 =
                                     SalesQueries.loadExchangeHistoryRow(row4.getUuid(row4.table.getFieldIndex("dhcbid")));
                               if (row5 != null) {
                                  StringBuilder sb = new StringBuilder();
                                  ValueHelper.appendFieldWithSuffix(row4.table, "ProductName", row4, sb, "[");
                                  ValueHelper.appendFieldWithSuffix(row5.table, "hhbh", row5, sb, "]--剩余");
                                  String v = sb.append(SalesQueries.formatQuantity(row5.getInt(row5.table.getFieldIndex("sysl")),
                                                          row4.getInt(row4.table.getFieldIndex(
                                                                "ProductConvertRate")),
                                                          row4.getString(row4.table.getFieldIndex("ProductBigUnitName")),
                                                          row4.getString(row4.table.getFieldIndex("ProductSmallUnitName")),
                                                          row4.getInt(row4.table.getFieldIndex(
                                                                "zjhsbl")),
                                                          row4.getString(row4.table.getFieldIndex("zjldw"))))
                                        .toString();
                                  row4.values[row4.table.getFieldIndex("ProductName")] = v;
                               }
                            } else {
                               // Otherwise, for products whose dkwlx is 2203, the customer
                               // quantity for the product is compared with that for its zcpid, and
                               // the line takes zcpid when the zcpid quantity is larger.
                               final UUID productId = row4.getUuid(row4.table.getFieldIndex("ProductID"));
                               Row row5 = SalesQueries.getProductDetail(productId).getRow(0);
                               if (row5.getInt(row5.table.getFieldIndex("dkwlx")) == 2203) {
                                  int salesNum =
                                        SalesQueries.queryCustomerQuantity(salesOrder.id, row4.getUuid(row4.table.getFieldIndex("BrandID")),
                                              productId, row4.getInt(row4.table.getFieldIndex("SaleType")));
                                  int storeNum =
                                        SalesQueries.queryCustomerQuantity(salesOrder.id, row4.getUuid(row4.table.getFieldIndex("BrandID")),
                                              row5.getUuid(row5.table.getFieldIndex("zcpid")),
                                              row4.getInt(row4.table.getFieldIndex("SaleType")));
                                  if (storeNum > salesNum) {
                                	  String identifier = row5.getUuid(row5.table.getFieldIndex("zcpid")).toString();
                                     row4.values[row4.table.getFieldIndex("zcpid")] = identifier;
                                  }
                               }
                            }
                         }
                         // The line is copied through the target table before it is added, and the
                         // table is then named with the order id.
                         Row row6 = tableGroup.tables.get(pageType2).copyRow(row4);
                         tableGroup.tables.get(pageType2).addRow(row6);
                      }
                      tableGroup.tables.get(pageType2).name =
                            id2.toString();
                   }
               }
               else if (index == 2) {
                  selectedRowIndex = 2;
                  selectedPosition = ConvertUtils.toInt(splited[1]);
                  draftId = ConvertUtils.toUuid(splited[2]);
               } else if (index == 3) {
                  selectedRowIndex = 3;
                  selectedPosition = ConvertUtils.toInt(splited[1]);
                  pageIndex = ConvertUtils.toUuid(splited[2]);
                  String ac = splited[3];
                  keyword = ac == null ? "" : ac.toString();
                  requestCode = ConvertUtils.toInt(splited[4]);
               } else if (index == 4) {
                  selectedRowIndex = 4;
                  selectedPosition = ConvertUtils.toInt(splited[1]);
                  selectedId = ConvertUtils.toUuid(splited[2]);
                  final UUID id3 = selectedId;
                  final int page = selectedPosition;
                  Table table3 = SalesQueries.loadOrderLines(id3, 0);

                  // Lines beyond AppConfig.getRowLimit() are announced here and skipped when
                  // adding below. With a limit of 50 and 60 source lines, at most 50 are added,
                  // counting rows already in that table.
                  int num = AppConfig.getRowLimit();
                  if (table3.getRowCount() > num) {
                     UiHelper.showToast(ValueHelper.newBuilder("当前要复制的单据明细条数为（")
                           .append(table3.getRowCount())
                           .append("），超出单据明细最大条数（")
                           .append(num)
                           .append("），单据复制将只复制前")
                           .append(num)
                           .append("条。如需调整请到【系统设置-参数配置】中进行设置。")
                           .toString());
                  }

                  boolean hasPauseProduct = false;
                  // An explicit Iterator is needed because itor.remove() deletes lines during the
                  // loop; removing inside a for-each would throw ConcurrentModificationException.
                  Iterator<Row> itor = table3.rows.iterator();
                  while (itor.hasNext()){
                	  Row row2 = itor.next();
                	  // Lines for which isPpActive returns true are dropped and reported once by
                	  // the toast after the loop.
                	  boolean isPause = SalesQueries.isPpActive(row2.getUuid(row2.table.getFieldIndex("brandId")));
                	  if(isPause){
                		  itor.remove();
                		  hasPauseProduct = true;
                	  }else{
	                	  UUID promotionId = row2.getUuid(row2.table.getFieldIndex("PromotionID"));
	                	  // Promotional lines with SaleType 1202 are dropped without a message.
	                	  if(promotionId.compareTo(GuidHelper.emptyGuid()) != 0){
		                	  int xslx = row2.getInt(row2.table.getFieldIndex("SaleType"));
		                	  if(xslx == 1202){
		                		  itor.remove();
		                		  continue;
		                	  }
	                	  }

	                      // The price is looked up again from AppConfig.getCustomerId(), the
	                      // product and the brand, then multiplied by the factor for the line's
	                      // xslx; a base of 12.50 with factor 0.9 gives 11.250.
	                      UUID ywy = AppConfig.getCustomerId();
	                      UUID spid = row2.getUuid(row2.table.getFieldIndex("ProductID"));
	                      UUID ppid = row2.getUuid(row2.table.getFieldIndex("BrandId"));

	                      HashMap<String, Object> rs = SalesQueries.getPriceInfo(ywy,spid,ppid);
	                      BigDecimal price = (BigDecimal)rs.get("price");
	                      price = price.multiply(SalesQueries.queryMasterPrice(row2.getInt(row2.table.getFieldIndex("xslx"))));

	                      // Quantities, amount and unit type are reset to zero and oldId to the
	                      // empty GUID, so only the products and fresh prices carry over.
	                      row2.setDecimal("Quantity", BigDecimal.ZERO);
	                      row2.setDecimal("Amount", BigDecimal.ZERO);
	                      row2.setDecimal("dsl", BigDecimal.ZERO);
	                      row2.setDecimal("zsl", BigDecimal.ZERO);
	                      row2.setDecimal("xsl", BigDecimal.ZERO);
	                      row2.setDecimal("xsdwlx", BigDecimal.ZERO);

	                      row2.setDecimal("Price", price);
	                      String id5 = GuidHelper.emptyGuid().toString();
	                      row2.values[row2.table.getFieldIndex("oldId")] = id5;

		                  // 清除促销信息
		                  UUID promotionId2 = row2.getUuid(row2.table.getFieldIndex("PromotionID"));
		                  // For XSLX 1201 the promotion link is cleared: PromotionID becomes the
		                  // empty GUID, PromotionGroup 0, xtdj the new price text and teamNum "0".
		                  if(promotionId2.compareTo(GuidHelper.emptyGuid()) != 0){
		                	  int xslx2 = row2.getInt(row2.table.getFieldIndex("XSLX"));
		                	  if(xslx2 == 1201 ){
		                		  row2.setUuid("PromotionID", GuidHelper.emptyGuid());
		                		  row2.setDecimal("PromotionGroup", BigDecimal.ZERO);

		                          row2.values[row2.table.getFieldIndex("xtdj")] = price.toPlainString();
		                          row2.values[row2.table.getFieldIndex("teamNum")] = "0";
		                	  }
		                  }

	                        // The row limit is checked against the target table's current size
	                        // before each add.
	                        if(tableGroup.tables.get(page).getRowCount() < num){
	                      	  Row row3 = row2.copy();
	                          tableGroup.tables.get(page).addRow(row3);
	                        }
                	  }
                  }

                  if( hasPauseProduct ){
                	  UiHelper.showToast("部分产品对应的品牌已作废，将被清除");
                  }
               }
            }
         }
      }
   }


	/**
	 * The order matters: this instance's notifier must be current when the listener registers, and
	 * the earlier notifier is put back after super.onCreate so later registrations go to it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		OnViewChangedNotifier slf = injector;
		OnViewChangedNotifier parent = OnViewChangedNotifier.replaceNotifier(slf);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(parent);
	}

	public SelectWarehouseFragment() {
		new HashMap<>();
	}


   /**
    * Returns null before onCreateView and after onDestroyView. The cast is unchecked, so a widget
    * of the wrong type causes a ClassCastException only at the caller's assignment.
    */
   @Override
	public <T extends View> T internalFindViewById(final int id) {
		return this.rootView == null ? null : (T) this.rootView.findViewById(id);
	}


   /**
    * A view from the superclass is kept if there is one; otherwise the layout is inflated with
    * attachToRoot false and the fragment framework attaches the returned view.
    */
   @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if ((this.rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
			this.rootView = inflater.inflate(R.layout.fragment_dingdan_xuanze_fahuo_cangku, container, false);
		}
		return this.rootView;
	}

   /**
    * Clears rootView and every widget field so the fragment keeps no references to the destroyed
    * views; the next onViewChanged looks them up again and re-attaches the listeners.
    */
   @Override
	public void onDestroyView() {
		super.onDestroyView();
		this.rootView = null;
      orderWarehouseText = null;
      processWarehouseText = null;
      returnWarehouseText = null;
      exchangeWarehouseText = null;
      dateEdit = null;
      endDateEdit = null;
      summaryText = null;
      backButton = null;
      dateRadioGroup = null;
      checkBox = null;
      productNameEdit = null;
      totalText = null;
      titleText = null;
	}

	/**
	 * Firing the notifier after super.onViewCreated runs onViewChanged while rootView is already
	 * set, so the lookups find the widgets.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.injector.notifyViewChanged(this);
	}
}
