/*
 * Shows a salesman's orders for a date range, order type, customer and search text. The list loads
 * page by page from a remote query and falls back to locally stored orders when local data is
 * waiting to upload or the request fails. loadOrders runs the request on the application thread
 * pool and posts the result to the main-thread handler. The handler rebuilds the rows in the
 * shared template table and passes them, with server totals, to applyOrderTable; loadOrderRows
 * builds a similar table from local queries, with date header rows inserted. A long press leads
 * through the permission, arrears and status checks in editOrderAt and editOrder to a warehouse
 * selection screen, and showOrderDetail opens a detail screen with network or local lines.
 */
package app.sales.order;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.calendarview.CalendarView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.dialog.BaseFragment;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.OrderListAdapter2;
import app.config.AppConfig;
import app.config.SalesOrder;
import app.config.UserSession;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ThreeButtonDialog;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.sales.query.OrderRepository;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.customer.ui.OrderDetailFragment;
import app.customer.ui.OrderDetailFragment4;
import app.customer.ui.UploadDataFragment;
import app.customer.ui.ListFragment;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;

import d.t.JsonUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import io.reactivex.schedulers.Schedulers;

/**
 * 订单列表界面
 */
public class OrderListFragment extends BaseFragment {
  /**
   * The index of the checked radio button in this group becomes orderType in onOrderTypeChanged,
   * and that index chooses both the permission check and the entry in orderTypeCodes.
   */
  public RadioGroup orderTypeGroup;
  public SingleLineZoomTextView orderCountText;
  public StatisticsQuantityView statisticsView;
  public SingleLineZoomTextView totalText;
  public TextView totalLabel;
  public TextView startDateText;
  public TextView endDateText;
  public SuperSwipeRefreshLayout listRefresh;
  public SuperSwipeRefreshLayout emptyRefresh;
  public ListView listView;
  /**
   * Holds the pending online list request; loadOrders and reloadData cancel it before a new
   * request starts or the screen goes away.
   */
  public Future<Void> queryFuture;
  /**
   * Passed to listRefresh.showNoMoreData when a load-more page comes back with no rows.
   */
  public View footerView = null;
  public TextView headerText;
  public TextView backText;
  public ProgressBar progressBar;
  public EditTextDelayOnChanged searchInput;
  public ImageView searchIcon;
  public ImageView clearIcon;
  public ConstraintLayout hotKeyLayout;
  public HotKeyView hotKeyView;
  public LinearLayout contentLayout;
  public RelativeLayout noPermissionLayout;
  public TextView noPermissionText;
  public OrderListAdapter2 adapter;
  /**
   * The last page merged into the list. Load-more requests ask for pageIndex + 1, and the handler
   * raises this field only after that page arrives with a success code.
   */
  public int pageIndex = 1;
  /**
   * Set by editOrder to the order being changed. The polling timer started in onPreLoad watches
   * this ID in XS_DDZB.
   */
  public UUID selectedOrderId = GuidHelper.emptyGuid();
  public String searchText = "";
  /**
   * The customer filter sent as khid in the online query and used by the local query. Case 9 of
   * the handler replaces it with the customer from a scheduled request.
   */
  public UUID customerId = GuidHelper.emptyGuid();
  /**
   * Maps orderType (the radio index) to the code sent as ddlx and compared with DDLX1 when totals
   * are summed. Index 0 is 0 and covers all types; indexes 1 to 5 match the codes that
   * getOrderIdForType turns into 0 to 4.
   */
  public int[] orderTypeCodes = { 0, 1401, 1407, 1406, 1405, 1403 };
  /**
   * True after an online page has been applied and false after local rows have been shown.
   */
  public boolean isLoaded = false;
  /**
   * Runs the 300 ms poll from onPreLoad. It is cancelled and cleared by the poll itself, by
   * reloadData, or when onPreLoad starts a new poll.
   */
  public Timer pollTimer;
  public SuperSwipeRefreshLayout.OnPushLoadMoreListener loadMoreListener;
  public Handler handler = new Handler(Looper.getMainLooper()) {
    // Runs on the main looper, so every view update from the background request and the date query
    // passes through here. Messages that arrive while the fragment is not visible are dropped
    // before any case or refresh reset runs.
    @Override
    public void handleMessage(Message msg) {
      if (!isVisible()) return;
      switch (msg.what) {
        // Result of loadOrders. A non-zero response code falls back to local rows, just as a
        // thrown error does in case 1.
        case 0:
          Settings2 response = (Settings2) msg.obj;
          if (response.code == 0) {
            // Set by loadOrders in the message data and used to decide between appending to the
            // shown table and starting over.
            boolean isLoadMore = msg.getData().getBoolean("loadMore");
            Table newTable = response.source.getTable(0);
            Table targetTable;
            // Load-more appends to the adapter's current table. A fresh load instead reuses the
            // single cached template and empties it, so a previous table built from that template
            // loses its rows as well.
            if (isLoadMore && adapter.table != null) {
              targetTable = adapter.table;
            } else {
              targetTable = getOrderTemplate();
              targetTable.rows.clear();
            }
            // Each server row is copied into the template's column layout. Some columns are
            // renamed on the way, such as zje to hjje and sfzf to SFZF.
            for (Row tempRow : newTable.rows) {
              Row orderRow = targetTable.newRow();
              orderRow.setValue(orderRow.table.getFieldIndex("ID"),
                tempRow.getValue(tempRow.table.getFieldIndex("ID")));
              // ddlx keeps a display name for the numeric type, while ddlx1 keeps the raw code.
              // getOrderIdForType and the totals in applyOrderTable read that raw code.
              orderRow.values[orderRow.table.getFieldIndex(
                  "ddlx")] = SalesRepository.getOrderTypeName(tempRow.getInt(tempRow.table.getFieldIndex("ddlx")));
              orderRow.setInt("ddlx1", tempRow.getInt(tempRow.table.getFieldIndex("ddlx")));
              orderRow.setValue(orderRow.table.getFieldIndex("zt"),
                tempRow.getValue(tempRow.table.getFieldIndex("zt")));
              orderRow.setValue(orderRow.table.getFieldIndex("rq"),
                tempRow.getValue(tempRow.table.getFieldIndex("rq")));
              orderRow.setValue(orderRow.table.getFieldIndex("bz"),
                tempRow.getValue(tempRow.table.getFieldIndex("bz")));
              orderRow.setValue(orderRow.table.getFieldIndex("hjje"),
                tempRow.getValue(tempRow.table.getFieldIndex("zje")));
              orderRow.setValue(orderRow.table.getFieldIndex("khid"),
                tempRow.getValue(tempRow.table.getFieldIndex("khid")));
              orderRow.setValue(orderRow.table.getFieldIndex("ch"),
                tempRow.getValue(tempRow.table.getFieldIndex("ch")));
              orderRow.setValue(orderRow.table.getFieldIndex("SFYZP"),
                tempRow.getValue(tempRow.table.getFieldIndex("SFYZP")));
              orderRow.setValue(orderRow.table.getFieldIndex("SFYCX"),
                tempRow.getValue(tempRow.table.getFieldIndex("SFYCX")));
              orderRow.setValue(orderRow.table.getFieldIndex("SFYTJ"),
                tempRow.getValue(tempRow.table.getFieldIndex("SFYTJ")));
              orderRow.setValue(orderRow.table.getFieldIndex("SFBJ"),
                tempRow.getValue(tempRow.table.getFieldIndex("SFBJ")));
              // Rows from the server are always flagged as uploaded. editOrder reads sfsc to
              // choose the status-check path over the plain local-edit path.
              orderRow.values[orderRow.table.getFieldIndex("sfsc")] = "1";
              orderRow.setValue(orderRow.table.getFieldIndex("dsl"),
                tempRow.getValue(tempRow.table.getFieldIndex("dsl")));
              orderRow.setValue(orderRow.table.getFieldIndex("zsl"),
                tempRow.getValue(tempRow.table.getFieldIndex("zsl")));
              orderRow.setValue(orderRow.table.getFieldIndex("xsl"),
                tempRow.getValue(tempRow.table.getFieldIndex("xsl")));
              orderRow.setValue(orderRow.table.getFieldIndex("SFZF"),
                tempRow.getValue(tempRow.table.getFieldIndex("sfzf")));
              orderRow.setValue(orderRow.table.getFieldIndex("ywycbje"),
                tempRow.getValue(tempRow.table.getFieldIndex("ywycbje")));
              orderRow.setValue(orderRow.table.getFieldIndex("clid"),
                tempRow.getValue(tempRow.table.getFieldIndex("clid")));
              // rowType 为 0 表示日期分组行，此时 khmc 显示日期
              int rowType = tempRow.getInt(tempRow.table.getFieldIndex("rowType"));
              // Server rows with rowType 0 become header rows with type "1", and all other rows
              // become orders with type "0". Counting, numbering and totals only look at type "0".
              String tempStr = "";
              if (rowType == 0) {
                tempStr = "1";
              } else {
                tempStr = "0";
              }
              // For header rows, khmc is overwritten with the formatted rq date so the adapter can
              // show a date in the customer-name column.
              orderRow.values[orderRow.table.getFieldIndex("type")] = tempStr;
              if (rowType == 0) {
                tempStr = DateUtils.formatDate(tempRow.getDate(tempRow.table.getFieldIndex("rq")));
                orderRow.values[orderRow.table.getFieldIndex("khmc")] = tempStr;
              }
              orderRow.setValue(orderRow.table.getFieldIndex("ddbh"),
                  tempRow.getValue(tempRow.table.getFieldIndex("ddbh")));
              orderRow.setValue(orderRow.table.getFieldIndex("sfyxy"),
                  tempRow.getValue(tempRow.table.getFieldIndex("sfyxy")));
              orderRow.setValue(orderRow.table.getFieldIndex("sfdhbd"),
                  tempRow.getValue(tempRow.table.getFieldIndex("sfdhbd")));
              // After each row is added, its server order number and remark are written back to
              // the local xs_ddzb row with the same ID, so later local loads show them.
              targetTable.addRow(orderRow);
              // 将从网络获取的订单编号与备注，更新到本地
              DbUtils.executeStatement("update xs_ddzb set ddbh = ?, bz = ? where id = ? ",
                      new String[] { tempRow.getString(tempRow.table.getFieldIndex("ddbh")),
                              tempRow.getString(tempRow.table.getFieldIndex("bz")),
                              tempRow.getString(tempRow.table.getFieldIndex("ID"))});
            }
            // Order rows are numbered over the whole table, appended pages included, and header
            // rows are skipped. For example, header, order, order, header, order gives rowid 1, 2
            // and 3.
            int count = 0;
            for (Row row : targetTable.rows) {
              if (row.getInt(row.table.getFieldIndex("type")) == 0) {
                count++;
                row.values[row.table.getFieldIndex("rowid")] = "" + count;
              }
            }
            // Table 1 of the response holds the server totals, so applyOrderTable takes its
            // summary branch instead of summing rows.
            applyOrderTable(OrderListFragment.this, targetTable, response.source.getTable(1));
            isLoaded = true;
            // Only a load-more moves pageIndex forward. An empty page also shows the no-more-data
            // footer.
            if (isLoadMore) {
              pageIndex++;
              if (newTable.getRowCount() <= 0) {
                UiHelper.showToast("没有更多数据了");
                listRefresh.showNoMoreData(footerView);
              }
            }
          } else {
            loadOrderRows();
            UiHelper.showToast("在线加载订单失败，当前只显示本地数据：" + response.name);
          }
          break;

        // Sent by loadOrders when the request throws. The list is rebuilt from the local database,
        // and the toast carries the error text.
        case 1:
          // 显示数据出错
          loadOrderRows();
          UiHelper.showToast("在线加载订单失败，当前只显示本地数据：" + msg.obj);
          break;

        // Result of loadOrderDates. Each row's rq date is marked on the calendar if the dialog and
        // its view still exist.
        case 3:
        {
          Table table = (Table) msg.obj;
          ArrayList<Date> dates = new ArrayList<>();
          for (Row row : table.rows) {
            dates.add(row.getDate(row.table.getFieldIndex("rq")));
          }
          if (calendarDialog != null && calendarDialog.calendarView != null) {
            calendarDialog.calendarView.setMarkDates(dates);
          }
          break;
        }

        // Sent when a request ends. The progress bar stays while isBusy shows another request
        // still running.
        case 7:
          if (! isBusy) progressBar.setVisibility(View.GONE);
          break;

        // Posted by scheduleOrderDetail. It filters the list to the given customer, puts the name
        // in the search text, and reloads from page one.
        case 9:
        {
          Bundle bundle = msg.getData();
          String id = bundle.getString("id");
          String khmc = bundle.getString("khmc");
          customerId = UUID.fromString(id);
          searchText = khmc;
          loadOrders(false);
          break;
        }
      }
      // Every message the handler processes ends the pull-to-refresh and load-more indicators,
      // whether it succeeded or failed.
      listRefresh.setRefreshing(false);
      emptyRefresh.setRefreshing(false);
      listRefresh.setLoadMore(false);
    }
  };
  // 订单列表的表结构模板
  public Table orderTemplate = null;
  /**
   * Only the two clearBusy methods write this flag in this class.
   */
  public boolean isLoading = false;
  public int orderType = 0;
  /**
   * Set when onPreLoad receives non-Message pending data, then passed to popFragment in
   * reloadData.
   */
  public boolean pendingPop = false;
  /**
   * Written by the background request in loadOrders and read by case 7 of the handler to decide
   * whether to hide the progress bar.
   */
  public boolean isBusy = false;
  public boolean calendarShowing = false;

  public static OrderSearchFragment createSearchFragment(MainActivity activity) {
    OrderSearchFragment fragment = new OrderSearchFragment();
    fragment.activity = activity;
    return fragment;
  }

  /**
   * Converts a stored type code into the zero-based order kind passed in pendingData to the edit
   * and detail screens. For example, 1406 gives 2, and an unknown code gives -1.
   */
  public static int getOrderIdForType(int code) {
    switch (code) {
      case 1401:
        return 0;
      case 1407:
        return 1;
      case 1406:
        return 2;
      case 1405:
        return 3;
      case 1403:
        return 4;
      default:
        return -1;
    }
  }

  /**
   * Loads this user's permission row for a fixed menu ID. Each can* method below reads one boolean
   * field of that row.
   */
  public static Row getPermissionRow() {
    return SalesQueries.fetchUserCdPermission(UserSession.userId,
        UUID.fromString("4674AA6F-6F62-4B4B-8914-BBBE4DFCBA59"));
  }

  /**
   * A missing permission row counts as allowed, so null returns true. Otherwise the answer is
   * Field2.
   */
  public static boolean canHandleOrders() {
    Row row = getPermissionRow();
    if (row == null || row.getBoolean("Field2")) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when the row is missing or Field1 is set.
   */
  public static boolean canQueryOrders() {
    Row row = getPermissionRow();
    if (row == null || row.getBoolean("Field1")) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when the row is missing or Field3 is set.
   */
  public static boolean canQueryReturns() {
    Row row = getPermissionRow();
    if (row == null || row.getBoolean("Field3")) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when the row is missing or Field4 is set.
   */
  public static boolean canQueryExchanges() {
    Row row = getPermissionRow();
    if (row == null || row.getBoolean("Field4")) {
      return true;
    }
    return false;
  }

  /**
   * The test is written the other way round, but the result follows the same rule: false only when
   * a row exists and Field5 is unset.
   */
  public static boolean canQueryRefunds() {
    Row row = getPermissionRow();
    if (row != null && ! row.getBoolean("Field5")) return false;
    return true;
  }

  /**
   * Stops the online request and the status poll before popping, so neither can post to this
   * fragment after it leaves.
   */
  @Override
  public void reloadData() {
    if (queryFuture != null && ! queryFuture.isCancelled()) queryFuture.cancel(true);
    if (pollTimer != null) {
      pollTimer.cancel();
      pollTimer = null;
    }
    activity.popFragment(pendingPop, null, true);
  }

  /**
   * Handles data handed over before the screen loads. A Message with what 1 schedules a
   * customer-filtered reload, and any other non-null object starts polling after an order edit.
   */
  @Override
  public void onPreLoad() {
    if (pendingData == null) return;
    if (pendingData instanceof Message) {
      Message msg = (Message) pendingData;
      Bundle bundle = msg.getData();
      if (msg.what == 1) {
        String khmc = bundle.getString("strContent");
        String id = bundle.getString("id");
        scheduleOrderDetail(id, khmc);
      }
    } else {
      // Makes the next reloadData pass true to popFragment.
      pendingPop = true;
      // 轮询检查订单状态
      if (pollTimer != null) {
        pollTimer.cancel();
      }
      // After 500 ms, then every 300 ms, the local store is asked whether selectedOrderId still
      // has a row with SFSC = 0. When the query returns 0, the list reloads on the UI thread and
      // the timer stops itself.
      pollTimer = new Timer();
      pollTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          boolean isSubmit =
              DbUtils.queryInt("SELECT 1 FROM XS_DDZB WHERE SFSC = 0 and ID = ? ", new String[] { selectedOrderId.toString() })
                  == 0;
          if (isSubmit) {
            activity.runOnUiThread(() -> loadOrders(false));
            pollTimer.cancel();
            pollTimer = null;
          }
        }
      }, 500, 300);
    }
  }

  /**
   * Builds the column layout once and keeps it. Case 0 of the handler fills this same instance, so
   * a fresh online load always empties the rows of the earlier table.
   */
  public final Table getOrderTemplate() {
    if (orderTemplate == null) {
      orderTemplate = new Table();
      orderTemplate.addField("ID");
      orderTemplate.addField("ddlx");
      orderTemplate.addField("ddlx1");
      orderTemplate.addField("zt");
      orderTemplate.addField("rq");
      orderTemplate.addField("bz");
      orderTemplate.addField("hjje");
      orderTemplate.addField("khid");
      orderTemplate.addField("ch");
      orderTemplate.addField("SFYZP");
      orderTemplate.addField("SFYCX");
      orderTemplate.addField("SFYTJ");
      orderTemplate.addField("SFBJ");
      orderTemplate.addField("sfsc");
      orderTemplate.addField("dsl");
      orderTemplate.addField("zsl");
      orderTemplate.addField("xsl");
      orderTemplate.addField("SFZF");
      orderTemplate.addField("ywycbje");
      orderTemplate.addField("type");
      orderTemplate.addField("khmc");
      orderTemplate.addField("ddbh");
      orderTemplate.addField("rowid");
      orderTemplate.addField("printid");
      orderTemplate.addField("clid");
      orderTemplate.addField("sfyxy");
      orderTemplate.addField("sfdhbd");
    }
    return orderTemplate;
  }

  /**
   * Resets isLoading; the pause variant below does the same.
   */
  public void clearBusyOnResume() {
    isLoading = false;
  }

  public void clearBusyOnPause() {
    isLoading = false;
  }

  /**
   * Removing queued messages keeps delayed results, such as the 200 ms list message or the 500 ms
   * case 9 reload, from reaching views that no longer exist.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Decides how the order in this row may be edited. Voided orders stop here. Uploaded orders need
   * a server status check, and orders not yet uploaded only need a confirmation. Every path that
   * goes ahead pushes a warehouse selection screen with pendingData "1|kind|orderId|clid".
   */
  public void editOrder(Row row) {
    // Stored first so the onPreLoad poll can later watch this order.
    selectedOrderId = row.getUuid(row.table.getFieldIndex("ID"));
    try {
      if (row.getBoolean("SFZF")) {
        UiHelper.showMessage(activity, "订单已作废不允许修改!");
        return;
      }
      // sfsc is forced to "1" on rows from the server. This branch asks for the live status before
      // any change is allowed.
      if (row.getBoolean("sfsc")) {
        UiHelper.showLoading(activity, "获取订单状态", "订单已上传,正在获取订单状态.");
        try {
          UiHelper.showProgress("正在获取订单状态......");
          int type = new OrderRepository().queryOrderStatus(row.getUuid(row.table.getFieldIndex("ID")));
          // A status of -1 means the status is unknown, and 104 or higher blocks editing. Only
          // lower values reach the local order checks.
          if (type == -1) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(activity, "无法获得单据状态,单据不允许修改.");
            return;
          } else if (type >= 104) {
            UiHelper.showMessage(activity, "订单已配货不允许修改!");
          } else {
            try {
              SalesOrder order = SalesOrder.load(row.getUuid(row.table.getFieldIndex("ID")));
              // A missing local order, or one already submitted, is resent and opened for editing.
              // A local copy that is changed but not submitted leads to the dialog below instead.
              if (order == null || order.isSubmitted) {
                SalesRepository.resendOrder(row.getUuid(row.table.getFieldIndex("ID")));
                int otype = getOrderIdForType(row.getInt(row.table.getFieldIndex("DDLX1")));
                SelectWarehouseFragment selectWarehouseFragment = DeliveryOrderFragment.newInstance();
                selectWarehouseFragment.salesOrder =
                        Customer.findById(row.getUuid(row.table.getFieldIndex("khid")));
                selectWarehouseFragment.pendingData =
                        "1" + "|" + otype + "|" + row.getUuid(row.table.getFieldIndex("ID")) + "|"
                                + row.getUuid(row.table.getFieldIndex("clid")) + "";
                // The screen opens only if checkPromotionProducts finds no invalid promotions or
                // the user agrees to turn them into normal products.
                if (checkPromotionProducts(row.getUuid(row.table.getFieldIndex("ID")))) {
                  activity.pushFragment(selectWarehouseFragment, false);
                }
              } else {
                ConfirmDialog.Builder builder =
                        new ConfirmDialog.Builder(activity);
                builder.title = ("询问？");
                builder.message = ("该单已被修改还未上传成功，请问要转到手动上次吗？");
                builder.positiveText = ("手动上传");
                builder.negativeText = ("继续修改");
                // The negative button ("continue editing") gives confirmed = false and opens the
                // upload list. The positive button goes on to edit without resending.
                builder.listener = confirmed -> {
                  if (!confirmed) {
                    UploadDataFragment uploadDataFragment = ListFragment.newInstance();
                    activity.pushFragment(uploadDataFragment, false);
                    return;
                  }
                  int otype = getOrderIdForType(row.getInt(row.table.getFieldIndex("DDLX1")));
                  SelectWarehouseFragment selectWarehouseFragment = DeliveryOrderFragment.newInstance();
                  selectWarehouseFragment.salesOrder =
                          Customer.findById(row.getUuid(row.table.getFieldIndex("khid")));
                  selectWarehouseFragment.pendingData =
                          "1" + "|" + otype + "|" + row.getUuid(row.table.getFieldIndex("ID")) + "|"
                                  + row.getUuid(row.table.getFieldIndex("clid")) + "";
                  if (checkPromotionProducts(row.getUuid(row.table.getFieldIndex("ID")))) {
                    activity.pushFragment(selectWarehouseFragment, false);
                  }
                };
                builder.show();
              }
            } catch (Exception sqle) {
              SalesQueries.writeLog("网络错误3", "订单修改获取订单保存错误。" + sqle.getMessage());
              UiHelper.showMessage(activity, "订单修改错误：" + sqle.getMessage());
            }
          }
          // Both the blocked and allowed status paths end here, so the later dismiss and the outer
          // catch are skipped.
          UiHelper.dismissProgress();
          return;
        } catch (Exception e) {
          SalesQueries.writeLog("网络错误2", "订单修改获取状态错误。" + e.getMessage());
          UiHelper.showMessage(activity, "网络状态不可用或网络差，无法获得单据状态,单据不允许修改.");
        }
      } else {// 未上传的订单确认后直接修改
        // Local-only orders only ask for confirmation, and this path does not run
        // checkPromotionProducts.
        if (UiHelper.showConfirmDialog(activity, "提示", "订单未配货是否进行修改!")) {
          int otype = getOrderIdForType(row.getInt(row.table.getFieldIndex("DDLX1")));
          SelectWarehouseFragment selectWarehouseFragment = DeliveryOrderFragment.newInstance();
          selectWarehouseFragment.salesOrder =
                  Customer.findById(row.getUuid(row.table.getFieldIndex("khid")));
          selectWarehouseFragment.pendingData =
                  "1" + "|" + otype + "|" + row.getUuid(row.table.getFieldIndex("ID")) + "|"
                          + row.getUuid(row.table.getFieldIndex("clid")) + "";
          activity.pushFragment(selectWarehouseFragment, false);
        }
      }
      UiHelper.dismissProgress();
    } catch (Exception e) {
      e.printStackTrace();
      UiHelper.showMessage(activity,
          ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("订单修改出错：\n")));
      SalesQueries.writeLog("查询订单明细出错",e.getMessage());
    }
  }

  // 订单含已作废或过期的促销时，询问是否转为普通产品
  public final boolean checkPromotionProducts(UUID orderId) {
    // Returns true when editing may go on: either every promotion ID on the order's lines is still
    // valid, or the user agrees to treat those lines as normal products.
    boolean b = false;
    boolean isPromotion = false;
    // Lines with the empty GUID as cxzbid carry no promotion and are left out, and duplicates are
    // removed so each promotion is checked once.
    String sql = "Select distinct cxzbid from xs_ddcb where ddzbid = ? and cxzbid <> ? ";
    Table table =
        DbUtils.queryHelper(sql, new String[] { orderId.toString(), GuidHelper.emptyGuid().toString() }).getTable(0);
    // Stops at the first invalid promotion, because one is enough to ask the question.
    for (Row headRow : table.rows) {
      if (! SalesQueries.isCxzbValid(headRow.getUuid(headRow.table.getFieldIndex("cxzbid")))) {
        isPromotion = true;
        break;
      }
    }
    if (isPromotion) {
      if (! UiHelper.showConfirmDialog(getActivity(), "提示", "该订单包含已经作废或过期的促销产品，是否要转为普通产品？")) {
        b = false;
      } else {
        b = true;
      }
    } else {
      b = true;
    }
    return b;
  }

  /**
   * Hides the activity's search mode on focus. The hot-key panel appears only while the search box
   * is empty and is hidden again when focus leaves.
   */
  public void onSearchFocusChanged(View v, boolean hasFocus) {
    if (searchInput == null) {
      return;
    }
    if (hasFocus) {
      activity.exitSearchMode();
      if (ValueHelper.editTrimmedLength(searchInput) <= 0) {
        showHotKeyPanel();
      }
    } else {
      hideHotKeyPanel();
    }
  }

  public void onOrderTypeChanged(RadioGroup group, int checkedId) {
    // The radio index becomes orderType, which indexes orderTypeCodes and picks the permission
    // rule below.
    orderType = JsonUtil.getCheckedIndex(orderTypeGroup);
    boolean isLoad = true;
    // The all-orders tab needs all five query permissions. Each other tab needs only its own: 1
    // Field1, 2 Field2, 3 Field3, 4 Field4, 5 Field5.
    if (orderType == 0
        && (! canQueryOrders() || ! canHandleOrders() || ! canQueryReturns() || ! canQueryExchanges()
            || ! canQueryRefunds())) {
      contentLayout.setVisibility(View.GONE);
      noPermissionLayout.setVisibility(View.VISIBLE);
      noPermissionText
          .setText(String.format("您还没有添加查询全部订单的权限，%s", getString(R.string.no_permissions)));
      isLoad = false;
    } else if (orderType == 1 && ! canQueryOrders()) {
      contentLayout.setVisibility(View.GONE);
      noPermissionLayout.setVisibility(View.VISIBLE);
      noPermissionText.setText(String.format("您还没有添加订单查询的权限，%s", getString(R.string.no_permissions)));
      isLoad = false;
    } else if (orderType == 2 && ! canHandleOrders()) {
      contentLayout.setVisibility(View.GONE);
      noPermissionLayout.setVisibility(View.VISIBLE);
      noPermissionText.setText(String.format("您还没有添加处理单查询的权限，%s", getString(R.string.no_permissions)));
      isLoad = false;
    } else if (orderType == 3 && ! canQueryReturns()) {
      contentLayout.setVisibility(View.GONE);
      noPermissionLayout.setVisibility(View.VISIBLE);
      noPermissionText.setText(String.format("您还没有添加还货单查询的权限，%s", getString(R.string.no_permissions)));
      isLoad = false;
    } else if (orderType == 4 && ! canQueryExchanges()) {
      contentLayout.setVisibility(View.GONE);
      noPermissionLayout.setVisibility(View.VISIBLE);
      noPermissionText.setText(String.format("您还没有添加换货单查询的权限，%s", getString(R.string.no_permissions)));
      isLoad = false;
    } else if (orderType == 5 && ! canQueryRefunds()) {
      contentLayout.setVisibility(View.GONE);
      noPermissionLayout.setVisibility(View.VISIBLE);
      noPermissionText.setText(String.format("您还没有添加退货单查询的权限，%s", getString(R.string.no_permissions)));
      isLoad = false;
    } else {
      contentLayout.setVisibility(View.VISIBLE);
      noPermissionLayout.setVisibility(View.GONE);
    }
    // With no permission, the panel stays up and nothing is requested.
    if (! isLoad) return;
    loadOrders(false);
  }

  /**
   * Requests one page from the server, or goes straight to local rows while local data waits to
   * upload. The result always arrives through the handler: 0 for success, 1 for an error, then 7
   * when the request ends.
   */
  public final void loadOrders(boolean isLoadMore) {
    if (queryFuture != null && ! queryFuture.isCancelled()) {
      queryFuture.cancel(true);
    }
    // The progress bar is skipped only when the list refresh (or load-more) and the empty-view
    // refresh are both running. Each of those shows its own indicator.
    if ((listRefresh.refreshing || listRefresh.loadingMore) && emptyRefresh.refreshing) {
    } else {
      progressBar.setVisibility(View.VISIBLE);
    }
    // Rows returned here mean local orders are waiting to upload, so showing server data could
    // hide them. The user is told, and only local rows are listed.
    Table orderTable = SalesQueries.getOrderSummary(ConvertUtils.emptyUuid);
    // 有待上传的数据时只显示本地数据
    if (orderTable.getRowCount() > 0) {
      UiHelper.showMessage(activity, "终端有待上传数据，当前显示的为端离线数据。请先到数据上传模块进行手动上传");
      loadOrderRows();
      return;
    }
    // A fresh load goes back to page one. A load-more keeps pageIndex and asks for the next page
    // inside the request.
    if (! isLoadMore) pageIndex = 1;
    // Taken once and sent in only one branch below: what 0 on success, what 1 on failure.
    Message msg = handler.obtainMessage();
    // Runs on the application thread pool and reads the date text views from that thread. isBusy
    // is true for the whole request.
    Callable<Void> callable = () -> {
      isBusy = true;
      Map<String, String> dataMap = new HashMap<>();
      ArrayList<Map<String, String>> list = new ArrayList<>();
      dataMap.put("ksrq", startDateText.getText().toString());
      dataMap.put("jsrq", endDateText.getText().toString());
      dataMap.put("khid", customerId.toString());
      dataMap.put("ywyid", UserSession.salesmanGuid.toString());
      // For example, with pageIndex 2, a load-more asks for page 3. pageIndex becomes 3 only when
      // case 0 of the handler processes that page.
      dataMap.put("pageindex", (isLoadMore ? pageIndex + 1 : pageIndex) + "");
      int code;
      if (orderType == 0) {
        code = 0;
      } else {
        code = SalesQueries.getCodeForType(orderType);
      }
      dataMap.put("ddlx", String.valueOf(code));
      dataMap.put("search", searchText);
      list.add(dataMap);
      String json = JsonUtil.toJson(list);
      try {
        ArchiveDownloader apiRequest = new ArchiveDownloader();
        // The JSON list with one filter map is encrypted with DesUtils before posting to the page
        // query.
        Settings2 result = apiRequest.post("query_xs_ddzb_page_list", DesUtils.encrypt(json, DesUtils.KEY));
        msg.what = 0;
        Bundle bundle = new Bundle();
        bundle.putBoolean("loadMore", isLoadMore);
        msg.setData(bundle);
        msg.obj = result;
        // Sent 200 ms late, so the list update and the end-of-request message 7 reach the handler
        // separately.
        handler.sendMessageDelayed(msg, 200);
      } catch (UnknownHostException | ConnectException | ExecutionException e) {
        // Lookup, connection and execution failures get a fixed network hint. Any other exception
        // passes its own message to case 1.
        msg.what = 1;
        msg.obj = "网络状态差，请检查您的网络或稍后再试。";
        msg.sendToTarget();
      } catch (Exception e) {
        msg.what = 1;
        msg.obj = e.getMessage();
        msg.sendToTarget();
      } finally {
        // Runs on every outcome, so the progress bar can always be hidden through case 7.
        isBusy = false;
        handler.sendEmptyMessage(7);
      }
      return null;
    };
    // The Future is kept so a later loadOrders or reloadData can cancel this request.
    queryFuture = CurrentApplication.threadPool.submit(callable);
  }

  /**
   * Builds the list from the local database on a new thread and applies it on the main thread. No
   * summary is passed, so applyOrderTable sums the rows itself.
   */
  public final void loadOrderRows() {
    Observable.create(new ObservableOnSubscribe<Table>() {
      @Override
      public void subscribe(ObservableEmitter<Table> emitter) {
        // The fields are copied when the work starts, so later filter changes do not affect this
        // query.
        UUID customerId = OrderListFragment.this.customerId;
        Date from = DateUtils.parseDate(startDateText.getText().toString());
        Date to = DateUtils.parseDate(endDateText.getText().toString());
        Table ohdt = SalesQueries.queryOrderHeaders(customerId, from, to, orderType, searchText);
        // j numbers order rows, and currentDate is a yyyyMMdd integer used to detect a change of
        // day. The header row is inserted at the current index, so the next pass sees the same
        // order row again, with its date now equal to currentDate.
        int j = 1;
        int currentDate = -1;
        for (int i = 0;i < ohdt.getRowCount();i++) {
          Row row = ohdt.getRow(i);
          // Each order row is visited twice when it starts a new day, and both passes write the
          // same j. For example, two orders on one day and one on the next become header, 1, 2,
          // header, 3.
          row.setInt("rowId", j);
          int date = ConvertUtils.toInt(DateUtils.format2(row.getDate(row.table.getFieldIndex("rq")), "yyyyMMdd"));
          if (date != currentDate) {
            currentDate = date;// 新的一天，在前面插入日期行
            Row dateRow = ohdt.newRow();
            String khmc = DateUtils.format2(row.getDate(row.table.getFieldIndex("rq")), "yyyy-MM-dd");
            dateRow.values[dateRow.table.getFieldIndex("KHMC")] = khmc;
            dateRow.setInt("type", 1);
            // Header rows get type 1 and the date text in KHMC. applyOrderTable counts only type
            // "0" rows as orders.
            ohdt.rows.add(i, dateRow);
          } else {
            j++;
          }
        }
        emitter.onNext(ohdt);
        emitter.onComplete();
      }
    }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Table>() {
      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onNext(Table table) {
        // Uses the same view update as online results, but without server totals.
        applyOrderTable(OrderListFragment.this, table, null);
      }

      @Override
      public void onError(Throwable e) {
        // A failed local query only ends the progress state; the adapter keeps its old rows.
        handler.sendEmptyMessage(7);
      }

      @Override
      public void onComplete() {
        isLoaded = false;
        handler.sendEmptyMessage(7);
      }
    });
  }

  /**
   * Shows the table in the adapter and fills in the count, quantities and amount. When a server
   * summary table is given, its first row supplies the figures. Without it, the figures come from
   * the table's own rows.
   */
  public static void applyOrderTable(OrderListFragment fragment, Table table, Table summary) {
    // An empty table switches to the empty view's own refresh layout, so pull-to-refresh still
    // works with nothing listed.
    if (table.getRowCount() == 0) {
      fragment.emptyRefresh.setVisibility(View.VISIBLE);
      fragment.listRefresh.setVisibility(View.GONE);
    } else {
      fragment.emptyRefresh.setVisibility(View.GONE);
      fragment.listRefresh.setVisibility(View.VISIBLE);
    }
    // The adapter's selection is cleared and all rows, headers included, are replaced.
    fragment.adapter.selectedPosition = -1;
    fragment.adapter.table = table;
    fragment.adapter.clear();
    fragment.adapter.addAll(table.rows);
    if (summary != null) {
      // Only the online path checks XS_DDZB for rows that have not been uploaded.
      SalesRepository.checkNotUploaded(fragment.activity, "XS_DDZB");
      Row totalRow = summary.getRow(0);
      fragment.orderCountText.setText(
          ValueHelper.newBuilder("共申报：").append(totalRow.getInt(totalRow.table.getFieldIndex("ddsl"))).append("单。").toString());
      // Each quantity falls back to "0", using the -1 argument as the fallback marker passed to
      // getDecimal and formatDecimalOr.
      fragment.statisticsView.setQuantities(
          UiHelper.formatDecimalOr(totalRow.getDecimal(totalRow.table.getFieldIndex("dsl"),- 1), "0"),
          UiHelper.formatDecimalOr(totalRow.getDecimal(totalRow.table.getFieldIndex("zsl"),- 1), "0"),
          UiHelper.formatDecimalOr(totalRow.getDecimal(totalRow.table.getFieldIndex("xsl"),- 1), "0"));
      fragment.totalText.setText(
          ValueHelper.newBuilder("  合计：").append(
              ValueHelper.formatScaledPlain(totalRow, totalRow.table.getFieldIndex("zje"),- 1, 2, BigDecimal.ROUND_HALF_UP)).toString());
      // The extra total label is hidden for server totals and shown for locally summed ones.
      fragment.totalLabel.setVisibility(View.GONE);
      return;
    }
    // Only type "0" rows count as orders, so date header rows are left out.
    ArrayList<Row> companies = (ArrayList<Row>) table.findRows("type", "0");
    int hdsl = companies.size();
    double num1 = 0;
    double num1_1 = 0;
    double num2 = 0;
    // dsl, zsl and xsl are added across every row, headers included. The results are shown with at
    // most two decimals, so for example 3.5 + 2 prints as "5.5".
    for (Row row : table.rows) {
      num1 = ValueHelper.sumFieldWithDouble(row.table, "dsl", row, -1, num1);
      num1_1 = ValueHelper.sumFieldWithDouble(row.table, "zsl", row, -1, num1_1);
      num2 = ValueHelper.sumFieldWithDouble(row.table, "xsl", row, -1, num2);
    }
    fragment.orderCountText.setText(
        ValueHelper.newBuilder("共申报：").append(hdsl).append("单。").toString());
    // The "#.##" pattern drops trailing zeros and rounds beyond two decimal places.
    DecimalFormat df = new DecimalFormat("#.##");
    fragment.statisticsView.setQuantities(df.format(num1), df.format(num1_1), df.format(num2));
    BigDecimal total = null;
    // For all orders, the total is the hjje of codes[1] plus codes[2] minus codes[5]. For example,
    // 100 (1401) + 30 (1407) − 20 (1403) gives 110.00. The other two codes are left out of the
    // total.
    if (fragment.orderType == 0) {
      total = table.sumWhere("hjje", "type", "0", "DDLX1", fragment.orderTypeCodes[1]);
      total = total.add(table.sumWhere("hjje", "type", "0", "DDLX1", fragment.orderTypeCodes[2]));
      total = total.subtract(table.sumWhere("hjje", "type", "0", "DDLX1", fragment.orderTypeCodes[5]));
    } else {
      // A single-type tab sums only its own code. Tab 5 is negated, so 20 shows as -20.00.
      total = table.sumWhere("hjje", "type", "0", "DDLX1", fragment.orderTypeCodes[fragment.orderType]);
      if (fragment.orderType == 5) {
        total = total.negate();
      }
    }
    fragment.totalText.setText(
            ValueHelper.newBuilder("  合计：").append(total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).toString());
    fragment.totalLabel.setVisibility(View.VISIBLE);
  }

  /**
   * Offers a one-item menu. If another order is being edited and not yet submitted
   * (AppConfig.paymentRecord), a three-button dialog asks what to do before any edit begins.
   */
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    ArrayList<String> argList = new ArrayList<>();
    argList.add("订单修改");
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(getActivity(), android.R.layout.simple_expandable_list_item_1, argList);
    new AlertDialog.Builder(getActivity()).setAdapter(adapter, (dialog, which) -> {
      if (which == 0) {
        if (AppConfig.paymentRecord != null) {
          ThreeButtonDialog d = new ThreeButtonDialog(activity);
          d.titleText = "订单修改";
          d.contentText = Html.fromHtml("<font color='red'>有正在编辑未提交的订单，需取消之后才能修改当前订单！</font><br/>"
              + "取消：取消当前操作。<br/>" + "<font color='#3cbff3'>完成订单</font>：放弃改单，去完成正在编辑还未提交的订单。<br/>"
              + "<font color='red'>订单修改</font>：还未提交的订单内容将被取消，并修改当前的订单。");
          d.leftText = "订单修改";
          d.middleText = "完成订单";
          d.rightText = "取消";
          // Buttons by index: 0 edits this order anyway, 1 goes back to the unfinished order, and
          // 2 only closes.
          d.listener = (index) -> {
            switch (index) {
              case 0:
                editOrderAt(position);
                break;
              case 1:
                activity.pushFragment(AppConfig.paymentRecord, true);
                break;
              case 2:
                break;
            }
          };
          d.show();
          return;
        }
        editOrderAt(position);
      }
    }).show();
    // Returning true consumes the long press, so the normal item click does not fire as well.
    return true;
  }

  // 编辑指定的订单
  public void editOrderAt(int position) {
    // Field6 controls editing. As with the query checks, a missing permission row allows it.
    Row permissionRow = getPermissionRow();
    boolean hasup = permissionRow == null || permissionRow.getBoolean("Field6");
    if (hasup == false) {
      UiHelper.showNoPermission("您没有修改订单的权限！", activity);
      return;
    }
    // position is the list position given to the long-click listener and is resolved through
    // listView.getItemAtPosition.
    Row row = (Row) listView.getItemAtPosition(position);
    // Stops when either check for this row's customer returns true: arrears first, then overdue
    // debt. Only then does editOrder run.
    if (SalesQueries.checkCustomerArrears(activity, row.getUuid(row.table.getFieldIndex("khid")), "订单修改")) return;
    if (SalesQueries.checkOverdueDebt(activity, row.getUuid(row.table.getFieldIndex("khid")), "订单修改")) return;
    editOrder(row);
  }

  public final void hideHotKeyPanel() {
    hotKeyLayout.setVisibility(View.GONE);
  }

  /**
   * Hot keys are loaded again every time the panel is shown.
   */
  public final void showHotKeyPanel() {
    hotKeyView.loadHotKeys();
    hotKeyLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Swaps the search icon for the clear icon and shows the keyboard for the focused input.
   */
  public final void showSearchInput() {
    searchInput.setVisibility(View.VISIBLE);
    searchInput.requestFocus();
    searchIcon.setVisibility(View.GONE);
    clearIcon.setVisibility(View.VISIBLE);
    showSoftKeyboard(searchInput);
  }

  /**
   * Loads the order's detail lines from the server and falls back to the local lines. It then
   * pushes the detail screen with pendingData "ID|kind|customerId" and the row's printid.
   */
  public void showOrderDetail(Row row) {
    ResultSet result = new ResultSet();
    Map<String, String> dataMap = new HashMap<>();
    ArrayList<Map<String, String>> list = new ArrayList<>();
    UUID orderId = row.getUuid(row.table.getFieldIndex("ID"));
    // The order ID goes into the request map under ddzbid, and the map into the list that becomes
    // the JSON body.
    ValueHelper.putUuidMapAndList(orderId, dataMap, "ddzbid", list, dataMap);
    String json = JsonUtil.toJson(list);
    OrderDetailFragment detailFragment = OrderDetailFragment4.newInstance();
    UiHelper.showLoading(activity, "提示", "正在加载订单明细...");
    // loadFromNet becomes false on any failure. isOnline becomes true only when the server answers
    // with code 0.
    boolean loadFromNet = true;
    boolean isOnline = false;
    try {
      ArchiveDownloader httpUtil = new ArchiveDownloader();
      Settings2 response = httpUtil.post("get_xs_ddzb_info", DesUtils.encrypt(json, DesUtils.KEY));
      if (response.code != 0) {
        loadFromNet = false;
        UiHelper.showToast("在线加载订单失败，当前只显示本地数据：" + response.name);
      } else {
        isOnline = true;
        result = response.source;
      }
    } catch (UnknownHostException | ConnectException | ExecutionException e) {
      loadFromNet = false;
      UiHelper.showToast("在线加载订单失败，当前只显示本地数据：" + "网络状态差，请检查您的网络或稍后再试。");
    } catch (Exception e) {
      loadFromNet = false;
      UiHelper.showToast("在线加载订单失败，当前只显示本地数据：" + e.getMessage());
    } finally {
      UiHelper.dismissProgress();
    }

    // 本地显示订单明细
    if (! loadFromNet || (isOnline && result.getTable(0).getRowCount() <= 0)) {
      // Local lines are used when the request failed or the server's first table was empty. If the
      // server answered but local lines are also empty, the method returns without opening
      // anything.
      Table dt = SalesQueries.loadOrderLines(orderId);
      if (isOnline && dt.getRowCount() <= 0) {
        return;
      }
      // Only the offline case reaches this message, because an empty result while online has
      // already returned.
      if (dt.getRowCount() <= 0) {
        UiHelper.showMessage(activity, "无法获该销售单的明细信息。请链接网络从网络中获取单据内容。");
        return;
      }
      // The local lines are added to result, which is either a new ResultSet or the server's
      // response.
      result.addTable(dt);
    }

    detailFragment.dataSet = result;
    // DDLX1 holds the raw type code, and getOrderIdForType turns it into the zero-based kind
    // placed after the ID.
    int type = getOrderIdForType(row.getInt(row.table.getFieldIndex("DDLX1")));
    StringBuilder builder = new StringBuilder();
    ValueHelper.appendFieldWithSuffix(row.table, "ID", row, builder, "|");
    detailFragment.pendingData = builder.append(type)
            .append("|").append(row.getUuid(row.table.getFieldIndex("khid"))).toString();
    detailFragment.printId = row.getUuid(row.table.getFieldIndex("printid"));
    activity.pushFragment(detailFragment,false);
  }

  /**
   * All four calendar callbacks load the order dates for a range. The list variants need at least
   * two dates, taking index 0 as the start and index 1 as the end.
   */
  public void onRangeSelected(CalendarView view, Date start, Date end) {
    loadOrderDates(start, end);
  }

  public void onMultiRangeSelected(CalendarView view, Date start, Date end) {
    loadOrderDates(start, end);
  }

  public void onDatesSelected(List dates) {
    loadOrderDates((Date) dates.get(0), (Date) dates.get(1));
  }

  public void onMultiDatesSelected(List dates) {
    loadOrderDates((Date) dates.get(0), (Date) dates.get(1));
  }

  /**
   * The calendar dialog whose view case 3 of the handler marks; it stays null until one is
   * assigned.
   */
  public CalendarPickerDialog calendarDialog = null;

  /**
   * The pending date-mark request; loadOrderDates cancels it if it has not finished.
   */
  public Future dateQueryFuture = null;

  /**
   * Asks the server which dates in the range have orders and sends the first result table to case
   * 3 of the handler. Empty results and errors send nothing, and errors are only printed.
   */
  public final void loadOrderDates(Date start, Date end) {
    if (dateQueryFuture != null && ! dateQueryFuture.isDone() && ! dateQueryFuture.isCancelled()) {
      dateQueryFuture.cancel(true);
    }
    dateQueryFuture = CurrentApplication.threadPool.submit(() -> {
      ArchiveDownloader request = new ArchiveDownloader();
      ArrayList<Map<String, String>> list = new ArrayList<>();
      Map<String, String> dataMap = new HashMap<>();
      dataMap.put("ksrq", DateUtils.formatDate(start));
      dataMap.put("jsrq", DateUtils.formatDate(end));
      int code;
      // Matches orderTypeCodes for tabs 0 and 2 to 5. Tab 1 and any other value fall to the
      // default, which equals orderTypeCodes[1].
      switch (orderType) {
        case 0:
          code = 0;
          break;
        case 2:
          code = 1407;
          break;
        case 3:
          code = 1406;
          break;
        case 4:
          code = 1405;
          break;
        case 5:
          code = 1403;
          break;
        default:
          code = 1401;
          break;
      }
      dataMap.put("ddlx", code + "");
      dataMap.put("ywyid", UserSession.salesmanGuid.toString());
      // This query's customer comes from AppConfig.getCustomerId(), not from the list's customerId
      // field.
      dataMap.put("khid", AppConfig.getCustomerId().toString());
      list.add(dataMap);
      String json = JsonUtil.toJson(list);
      try {
        Settings2 response = request.post("query_xs_ddzb_rq_list", DesUtils.encrypt(json, DesUtils.KEY));
        if (response.code == 0) {
          ResultSet result = response.source;
          if (result.getTableCount() > 0 && result.getTable(0).getRowCount() > 0) {
            Message msg = handler.obtainMessage();
            msg.what = 3;
            msg.obj = result.getTable(0);
            msg.sendToTarget();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }


  /**
   * Debounces reload requests: any pending message 9 is dropped, so only the last call within 500
   * ms reaches the handler. The handler then sets the customer filter and search text and reloads.
   */
  public final void scheduleOrderDetail(String orderId, String khmc) {
    handler.removeMessages(9);
    Message msg = handler.obtainMessage();
    msg.what = 9;
    Bundle bundle = new Bundle();
    bundle.putString("id", orderId);
    bundle.putString("khmc", khmc);
    msg.setData(bundle);
    handler.sendMessageDelayed(msg, 500);
  }

}
