/*
 * Shows the details of a past sales order and offers actions on it: going back, copying it,
 * previewing its print, reversing it (红冲), and reversing it in order to edit it. The calls run in
 * this order: onCreate installs this fragment's notifier and registers it as a listener,
 * onCreateView inflates the layout, and onViewCreated fires the notifier. That makes onViewChanged
 * bind the views, wire the buttons, show a progress dialog and start loading. The order is loaded
 * on an IO thread and the result is handed to ReturnOrderCallback on the main thread. The view
 * fields, orderRow, orderId, adapter and progressView come from OrderReversalFragment and are
 * shared by all the handlers.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.adapter.CheckableRowAdapter;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesOrderService;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.ui.dialog.ProgressDialog2;
import app.ui.dialog.ThreeButtonDialog;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HistoryOrderDetailsFragment2 extends OrderReversalFragment implements HasViews, OnViewChangedListener {

  public View rootView;

  /**
   * Per-instance AndroidAnnotations notifier: onCreate makes it current so that the listener
   * registration lands on it, and onViewCreated fires it.
   */
  public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

  public HistoryOrderDetailsFragment2() {
    new HashMap<>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view from the superclass takes precedence; the history-details layout is inflated only
    // when the superclass returns null.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_history_order_details, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping the view references lets the destroyed hierarchy be collected; onViewChanged binds
    // them again when the view is recreated.
    rootView = null;
    customerView = null;
    orderNoView = null;

    amountView = null;
    addressView = null;
    receivableView = null;
    unpaidView = null;
    remarkView = null;
    listView = null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T internalFindViewById(int resource) {
    // Returns null before onCreateView and after onDestroyView, so any lookup in those periods
    // yields null.
    return rootView == null ? null : (T) rootView.findViewById(resource);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 注册视图绑定监听，结束后恢复之前的通知器
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(eventBus);
    // Registration goes to whichever notifier is current, so replaceNotifier has to run before
    // this call.
    OnViewChangedNotifier.registerOnViewChangedListener(this);

    FragmentActivity hostActivity = getActivity();
    // The adapter is built before super.onCreate runs, so it already exists during the
    // superclass's onCreate.
    adapter = new CheckableRowAdapter(hostActivity, this);

    super.onCreate(savedInstanceState);
    // Restores the notifier that was current before, so registrations made after this fragment's
    // onCreate do not land on eventBus.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs onViewChanged with this fragment as the view finder, after the superclass has finished
    // its own onViewCreated.
    eventBus.notifyViewChanged((HasViews) this);
  }

  @Override
  public void onViewChanged(HasViews resourceFinder) {
    // The customer and order number fields are bound to their own resource IDs.
    customerView = (TextView) resourceFinder.internalFindViewById(R.id.textView_history_orderDetails_customerName);
    orderNoView = (TextView) resourceFinder.internalFindViewById(R.id.textView_history_orderDetails_orderNumber);
    amountView = (TextView) resourceFinder.internalFindViewById(R.id.textView_history_orderDetails_orderMoney);
    addressView = (TextView) resourceFinder.internalFindViewById(R.id.textView_history_orderDetails_customerAddress);
    receivableView = (TextView) resourceFinder.internalFindViewById(R.id.textView_history_orderDetails_paymentMoney);
    unpaidView = (TextView) resourceFinder.internalFindViewById(R.id.textView_history_orderDetails_shouldMoney);
    remarkView = (TextView) resourceFinder.internalFindViewById(R.id.textView_history_orderDetails_remark);
    listView = (ListView) resourceFinder.internalFindViewById(R.id.listView_history_orderDetails_list);

    // The buttons are optional in the layout: each lookup may return null, and a button is wired
    // only when it was found.
    View titleBackView = resourceFinder.internalFindViewById(R.id.textView_title_back);
    View copyButton = resourceFinder.internalFindViewById(R.id.btnCopy);
    View printButton = resourceFinder.internalFindViewById(R.id.btnPrint);
    View redFlushButton = resourceFinder.internalFindViewById(R.id.btnRed);
    View editRedFlushButton = resourceFinder.internalFindViewById(R.id.btnRedModify);
    // 页面返回
    if (titleBackView != null) {
      titleBackView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          goBack();
        }
      });
    }
    // 单据复制
    if (copyButton != null) {
      copyButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // In ChunPeisong delivery mode copying is refused with a resource message, before any
          // customer check.
          if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
            UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz, new Object[0]);
          }
          else if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "无法离店后复制单据，请先进店！", new Object[0]);
          }
          else if (!SalesQueries.checkOverdueDebt(activity, AppConfig.getCustomerId(), "单据复制")
              && !SalesQueries.checkCustomerArrears(activity, AppConfig.getCustomerId(), "单据复制")) {
            // Reached only when both debt checks return false. A non-null orderRecord is an
            // unsubmitted draft, and the dialog hands the user's choice to onSaveChoice.
            if (AppConfig.orderRecord != null) {
              ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
              dialog.title = "复制单据";
              dialog.message = Html.fromHtml("<font color='red'>有正在编辑未提交的订还货单，需取消之后才能复制单据！</font><br/>取消：取消当前操作。<br/><font color='#3cbff3'>完成订还货单</font>：放弃复制单据，去完成正在编辑还未提交的订还货单。<br/><font color='red'>复制单据</font>：还未提交的订还货单内容将被取消，复制当前单据。");
              dialog.confirmText = "复制单据";
              dialog.okText = "完成订还货单";
              dialog.cancelText = "取消";
              dialog.callback = (copyChoice) -> onSaveChoice(copyChoice);
              dialog.show();
            }
            else {
              submitRedFlush();
            }
          }
        }
      });
    }
    // 打印预览
    if (printButton != null) {
      printButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Looks up the printable form of this order; only the first row is previewed, and an
          // empty table means the order was loaded from history.
          Table printDocument = SalesQueries.loadPrintedDocument(orderId);
          int count = printDocument.getRowCount();
          if (count > 0) {
            UiHelper.showPrintPreview(activity, printDocument.getRow(0));
          }
          else {
            UiHelper.showMessage(activity, "该单据是加载的历史单据，无法提供打印", new Object[0]);
          }
        }
      });
    }
    // 红冲单据
    if (redFlushButton != null) {
      redFlushButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // 需要检索该单据是否已经被红冲过或者是红冲单，不能进行红冲的是 历史数据 进行二次红冲操作
          if (orderRow == null) {
            UiHelper.showMessage(getActivity(), "订还货单数据错误，无法进行红冲", new Object[0]);
          }
          else if (UiHelper.showConfirmDialog(getActivity(), "提示", "您确认要撤单么？\r\n")) {

            // Every check and the reversal itself sit inside this try, so a failure at any step
            // ends in the catch below.
            try {
              orderRow.getInt(orderRow.table.getFieldIndex("HCBZ"));
              // 当前订单ID，红冲标记，客户ID，订单日期，红冲ID，ID
              UUID orderId = orderRow.getUuid(orderRow.table.getFieldIndex("ID"));
              UUID clientId = orderRow.getUuid(orderRow.table.getFieldIndex("KHID"));
              orderRow.getUuid(orderRow.table.getFieldIndex("YWYID"));// 员工ID

              UUID baseId = orderRow.getUuid(orderRow.table.getFieldIndex("ID"));
              // HCDID rule: with order ID A, an HCDID of the empty GUID passes, HCDID equal to A
              // means already reversed, and any other GUID B means this row is itself a reversal
              // document.
              UUID hcdId = orderRow.getUuid(orderRow.table.getFieldIndex("HCDID"));
              Date dateTime = orderRow.getDate(orderRow.table.getFieldIndex("rq"));
              // Only the calendar day is compared: an order dated yesterday at 23:59 is refused
              // even one minute later.
              if (DateUtils.compareDateOnly(dateTime, new Date(System.currentTimeMillis())) != 0) {
                UiHelper.showMessage(getActivity(), "只能红冲当日的单据。", new Object[0]);
                return;
              }
              // The order's KHID must equal the customer of the store currently entered; otherwise
              // the user is told to enter the store first.
              if (AppConfig.getCustomerId().compareTo(clientId) != 0) {
                UiHelper.showMessage(activity, "请先进店！", new Object[0]);
                return;
              }

              if (hcdId.compareTo(GuidHelper.emptyGuid()) != 0 && hcdId.compareTo(baseId) != 0) {
                UiHelper.showMessage(getActivity(), "该单是红冲单，不能进行红冲。", new Object[0]);
                return;
              }

              // 验证单据是否被红冲过
              if (hcdId.compareTo(baseId) == 0) {
                UiHelper.showMessage(getActivity(), "该单已被红冲，不能再进行红冲。", new Object[0]);
                return;
              }
              // 检查是否是历史记录不能直接执行红冲
              if (SalesQueries.isNotCheckedOut(baseId) == 1) {
                // Reached when isNotCheckedOut returns 1; such orders can only be reversed in the
                // back-office system.
                UiHelper.showMessage(getActivity(), "该单是历史记录，终端系统不能对其进行红冲，要红冲请联系后台文员在后台主系统进行红冲操作。", new Object[0]);
                return;
              }
              // 检查历史订退货明细记录库存是否大于0，如果小于0则提示不能再退货
              double stockCount = SalesQueries.checkOrderHistoryQuantities(baseId);
              // A negative quantity blocks the reversal: -2 is refused, while 0 or more continues
              // to the server check.
              if (stockCount < 0) {
                UiHelper.showMessage(getActivity(), "该订还货单已经使用不允许进行红冲。", new Object[0]);
                return;
              }

              // 检查订单能否红冲
              if (!checkServerStatus(orderRow)) {
                return;
              }
              // 获取需要消息反馈的信息
              String redFlushInfo = getRedFlushMessage(orderId);
              // The feedback text is built from orderId before reverseSale runs and is shown
              // together with the success message.
              SalesOrderService orderService = new SalesOrderService();
              orderService.reverseSale(orderId);
              // After success a sync task is started and the "action_new_order" broadcast makes
              // the order list reload.
              UiHelper.showMessage(activity, "红冲成功！\n" + redFlushInfo, new Object[0]);
              // 添加单据同步任务
              SyncManager.start();
              // 设置订单列表重新加载数据
              sendBroadcastAction("action_new_order", null);
            }
            catch (Exception exception) {
              // Rolls back only if a transaction is still open, because the failure may occur
              // before one starts or after it ends.
              if (DbUtils.inTransaction2()) {
                DbUtils.rollbackTransaction();
              }
              // Any exception, including one from the checks, ends up here and its message is
              // shown to the user.
              UiHelper.showMessage(getActivity(), "红冲失败，错误信息：" + exception.getMessage(), new Object[0]);
            }
          }
        }
      });
    }
    // 红冲修改单据
    if (editRedFlushButton != null) {
      editRedFlushButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          // 需要检索该单据是否已经被红冲过或者是红冲单，不能进行红冲的是 历史数据 进行二次红冲操作
          if (orderRow == null) {
            UiHelper.showMessage(getActivity(), "订还货单数据错误，无法进行红冲", new Object[0]);
          }
          else if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
            UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz, new Object[0]);
          }
          else {
            // The debt checks here use the order's own khid column, whereas the copy button checks
            // the customer from AppConfig.
            UUID unfinished = orderRow.getUuid(orderRow.table.getFieldIndex("khid"));
            // A true result from either check means the user is blocked, and the handler stops.
            if (SalesQueries.checkOverdueDebt(activity, unfinished, "改单")) {
              return;
            }
            // 检查下单、修改、红冲客户是否是当前客户
            if (SalesQueries.checkCustomerArrears(activity, orderRow.getUuid(orderRow.table.getFieldIndex("khid")), "改单")) {
              return;
            }
            // Same draft guard as for copying, but the dialog's choice goes to onRetryChoice
            // instead.
            if (AppConfig.orderRecord != null) {
              ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
              dialog.title = "红冲改单";
              dialog.message = Html.fromHtml("<font color='red'>有正在编辑未提交的订还货单，需取消之后才能修改当前订还货单！</font><br/>取消：取消当前操作。<br/><font color='#3cbff3'>完成订还货单</font>：放弃红冲改单，去完成正在编辑还未提交的订还货单。<br/><font color='red'>红冲改单</font>：还未提交的订还货单内容将被取消，并对当前的订还货单红冲改单。");
              dialog.confirmText = "红冲改单";
              dialog.okText = "完成订还货单";
              dialog.cancelText = "取消";
              dialog.callback = (retryChoice) -> onRetryChoice(retryChoice);
              dialog.show();
            }
            else {
              // With no draft pending, the loaded order row goes straight to the reverse-and-edit
              // confirmation.
              confirmRedFlush(orderRow);
            }
          }
        }
      });
    }
    // 销售订单明细事件处理
    if (listView != null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // 打开明细行的详情页
          Row row = (Row) adapter.getItem(position);
          // Clicks open the line's detail only when the adapter has a row at that position and
          // redFlushed is true; otherwise they are ignored.
          if (row != null && redFlushed) {
            BillDetailFragment fragment = BillDetailFragment.newInstance();
            // The detail page receives the line's own id column, not the order ID.
            fragment.requestId = row.getUuid(row.table.getFieldIndex("id"));
            activity.pushFragment(fragment, false);
          }
        }
      });
    }
    // 显示加载进度框
    if (progressView == null) {
      // The dialog is created only once, because onDestroyView does not clear progressView. Its
      // text view is updated directly only while it is showing; otherwise the title and message
      // fields are used when it appears.
      progressView = new ProgressDialog2(activity);
      progressView.title = "历史记录";
      if (progressView.isShowing()) {
        progressView.textView.setText("历史记录");
      }
      progressView.message = "正在加载数据......";
      if (progressView.isShowing()) {
        progressView.textView.setText("正在加载数据......");
      }
    }
    // Shown on every view binding just before loading starts. loadOrderDetail emits on an IO
    // thread, and ReturnOrderCallback receives the result on the main thread with this fragment.
    progressView.show();
    // 加载
    Observable.create(this::loadOrderDetail).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ReturnOrderCallback(this));
  }
}
