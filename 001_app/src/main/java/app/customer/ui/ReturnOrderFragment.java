/*
 * Lists one customer's order-and-return documents (the XS_HHDD table), built from the local
 * database and from paged online queries, and offers two actions on a long press: reverse an
 * order, or reverse it and open a new order for editing. Network results and error text are posted
 * to a main-thread handler, and its message codes 0, 1, 3, 7 and 8 drive the list, the spinner and
 * the refresh layouts. displayOrders is where the adapter's table and visible rows are replaced or
 * appended, and it also sets the count and total labels. Both reversal paths run local checks
 * first, then checkServerStatus, then SalesOrderService.reverseSale, followed by an upload or a
 * screen switch. loadDateRange cancels any unfinished calendar-date query before it submits a new
 * one to the shared thread pool.
 */
package app.customer.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.calendarview.CalendarView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;
import app.adapter.TypedRowAdapter2;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.order.calculate.ProductSelectionFragment;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesOrderService;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.sales.query.SyncManager;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ThreeButtonDialog;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.UnknownHostException;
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

public class ReturnOrderFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {

	/**
	 * Starts as the empty GUID; it filters the local search and is sent as khid in loadPage.
	 */
	public UUID customerId = GuidHelper.emptyGuid();
	public EditTextDelayOnChanged searchEdit;
	public ImageView searchIcon;
	public ImageView closeIcon;
	public SingleLineZoomTextView countText, totalText;
	public TextView startDateText, endDateText;
	public SuperSwipeRefreshLayout refreshLayout;
	public SuperSwipeRefreshLayout emptyRefreshLayout;
	public SuperSwipeRefreshLayout.OnPullRefreshListener pullRefreshListener;
	public ListView listView;
	public TypedRowAdapter2 adapter;
	public ScrollView scrollView;
	public View footerView = null;
	/**
	 * The last page merged from the server. loadPage asks for pageIndex + 1 when loading more, and
	 * handler case 0 increments it only after a load-more response arrives, e.g. 1 is requested as
	 * "2" and then becomes 2.
	 */
	public int pageIndex = 1;
	public ProgressBar progressBar;
	/**
	 * Returns true when the permission row is missing or its Field1 is true; returns false only
	 * when a row exists and Field1 is false.
	 */
	public static boolean isLocked() {
		Row row = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("2807CDE0-945C-4B84-80A7-9BFF0280BCA0"));
		if (row == null || row.getBoolean("Field1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only while loadPage's request is running; handler case 7 will not hide the spinner
	 * while it is set.
	 */
	public boolean loading = false;
	public boolean dataLoaded = false;
	/**
	 * Replaced on each revokeOrder and cancelled in onDestroyView.
	 */
	public Timer uploadTimer;
	public HotKeyView bottomController;
	public ConstraintLayout bottomLayout;

	/**
	 * Bound to the main looper so threads running loadPage can post UI updates. Every message is
	 * dropped while the fragment is not visible, so a late response after leaving the screen
	 * changes nothing.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (!isVisible())
				return;
			switch (msg.what) {
			// msg.obj is the text to show once the progress dialog is dismissed.
			case 1:
				UiHelper.dismissProgress();
				UiHelper.showMessage(activity, (String) msg.obj);
				break;
			// Hides the spinner unless a newer loadPage call has set loading again since this
			// message was posted.
			case 7:
				if (loading)
					return;
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				break;

			// Shows the centre spinner only when neither the pull-refresh nor the load-more
			// indicator is already running, so two indicators never show at once.
			case 8:
				if (!refreshLayout.refreshing && !refreshLayout.loadingMore) {
					progressBar.setVisibility(View.VISIBLE);
				}
				break;

			// msg.obj is the Settings2 response; code 0 means success, table 1 holds the order and
			// date rows, and table 0 holds the summary.
			case 0:
				Settings2 response = (Settings2) msg.obj;
				if (response.code == 0) {
					boolean loadMore = msg.getData().getBoolean("loadMore");
					Table table = response.source.getTable(1);

					int rn = 0;

					// Cloning the adapter's table gives the same columns; its rows are then
					// cleared so that only the new page is built. When loading more, numbering
					// continues from the value getMaxLength returns for rowId.
					Table xs_hhddTable = adapter.table.clone();
					if (loadMore) {
						rn = xs_hhddTable.getMaxLength("rowId");
					}
					xs_hhddTable.rows.clear();
					for (Row row : table.rows) {
						Row destRow = xs_hhddTable.newRow();
						// rowType 0 marks a date separator row; any other value is an order whose
						// server columns are renamed to the local ones (zje to hjje, xjje to sjk,
						// ysje to ysk, sykhye to khye, yhje to ml), with type "0".
						int rowType = row.getInt(row.table.getFieldIndex("rowType"));
						if (rowType != 0) {
							UUID hcdid = row.getUuid(row.table.getFieldIndex("hcdid"));
							String bz = row.getString(row.table.getFieldIndex("bz"));
							String id = row.getString(row.table.getFieldIndex("id"));
							// Only order rows advance rn, so separators take no number: rows
							// [date, order, order] with rn starting at 0 get rowIds 1 and 2 on the
							// orders.
							rn++;
							destRow.values[destRow.table.getFieldIndex("rowId")] = String.valueOf(rn);
							destRow.values[destRow.table.getFieldIndex("id")] = row.getString(row.table.getFieldIndex("ID"));
							destRow.values[destRow.table.getFieldIndex("khid")] = row.getString(row.table.getFieldIndex("khid"));
							destRow.values[destRow.table.getFieldIndex("ywyid")] = row.getString(row.table.getFieldIndex("ywyid"));
								destRow.values[destRow.table.getFieldIndex("khmc")] = row.getString(row.table.getFieldIndex("khmc"));
								destRow.values[destRow.table.getFieldIndex("dh")] = "";
							destRow.values[destRow.table.getFieldIndex("hjje")] = row.getString(row.table.getFieldIndex("zje"));
							destRow.values[destRow.table.getFieldIndex("hcbz")] = "";
							destRow.values[destRow.table.getFieldIndex("rq")] = row.getString(row.table.getFieldIndex("rq"));
							destRow.values[destRow.table.getFieldIndex("bmqyid")] = "";
								destRow.values[destRow.table.getFieldIndex("bz")] = row.getString(row.table.getFieldIndex("bz"));
							destRow.values[destRow.table.getFieldIndex("type")] = "0";
							destRow.values[destRow.table.getFieldIndex("hcdid")] = row.getString(row.table.getFieldIndex("hcdid"));
							destRow.values[destRow.table.getFieldIndex("sjk")] = row.getString(row.table.getFieldIndex("xjje"));
							destRow.values[destRow.table.getFieldIndex("ysk")] = row.getString(row.table.getFieldIndex("ysje"));
							destRow.values[destRow.table.getFieldIndex("khye")] = row.getString(row.table.getFieldIndex("sykhye"));
							destRow.values[destRow.table.getFieldIndex("ml")] = row.getString(row.table.getFieldIndex("yhje"));
							destRow.values[destRow.table.getFieldIndex("skje")] = row.getString(row.table.getFieldIndex("skje"));
							
							// 将服务端返回的红冲单号和备注写回本地单据
							String sql = "UPDATE XS_HHDD SET HCDID = ?, BZ = ? WHERE ID = ? ";
							
							// Writes the server's hcdid and bz back to the local row, so the later
							// local reversal checks see links made on the server.
							DbUtils.executeStatement(sql, new String[] {hcdid.toString(), bz, id});
						} else {
							// Separator rows carry their formatted date in khmc and type "1",
							// which the count and sum in displayOrders exclude.
							String rq = DateUtils.formatDate(row.getDate(row.table.getFieldIndex("rq")));
							destRow.values[destRow.table.getFieldIndex("khmc")] = rq;
							destRow.values[destRow.table.getFieldIndex("type")] = "1";
						}
						xs_hhddTable.addRow(destRow);
					}

					Table table2 = response.source.getTable(0);
					// Passing table 0 makes the labels use the server's count and total instead of
					// summing the visible rows.
					displayOrders(xs_hhddTable, loadMore, table2);
					dataLoaded = true;

					// An empty load-more page still increments pageIndex, shows a toast and
					// installs the footer view.
					if (loadMore) {
						pageIndex++;
						if (table.getRowCount() <= 0) {
							UiHelper.showToast("没有更多数据了");
							refreshLayout.setFooterView(footerView);
						}
					}
				} else {
					// A non-zero code leaves the list as it is and shows response.name after the
					// fixed prefix.
					UiHelper.showToast(ValueHelper.newBuilder("在线加载失败，当前只显示本地数据：").append(response.name).toString());
				}

				// All three refresh indicators are reset on both success and failure.
				refreshLayout.setRefreshing(false);
				emptyRefreshLayout.setRefreshing(false);
				refreshLayout.setLoadMore(false);
				break;

			// Failure text from loadPage; the refresh indicators are reset as in case 0.
			case 3:
				refreshLayout.setRefreshing(false);
				emptyRefreshLayout.setRefreshing(false);
				refreshLayout.setLoadMore(false);
				UiHelper.showToast("在线加载失败，当前只显示本地数据：" + msg.obj);
				break;

			default:
			}
		}
	};

	/**
	 * When append is true the rows are added both to the adapter's table and to the adapter.
	 * Otherwise the adapter's table is replaced and the adapter is cleared before addAll, so old
	 * rows don't remain alongside the new ones.
	 */
	public final void displayOrders(Table orders, boolean append, Table summaryTable) {
		TypedRowAdapter2 adapter = this.adapter;
		if (append) {
			adapter.table.addRows(orders.rows);
		} else {
			adapter.table = orders;
			adapter.clear();
		}
		adapter.addAll(orders.rows);

		// An empty adapter swaps in the empty-state refresh layout, which keeps pull-to-refresh
		// available on an empty screen.
		if (adapter.getCount() == 0) {
			emptyRefreshLayout.setVisibility(View.VISIBLE);
			refreshLayout.setVisibility(View.GONE);
		} else {
			emptyRefreshLayout.setVisibility(View.GONE);
			refreshLayout.setVisibility(View.VISIBLE);
		}

		// Without a server summary, the count is the rows with type "0" and the total sums HJJE
		// over those rows only. Example: two orders of 10.005 and 5 give "共2单。" and "  合计：15.01",
		// because 15.005 rounds half up.
		if (summaryTable != null) {
			SalesRepository.checkNotUploaded(this.activity, "XS_HHDD");
			Row countRow = summaryTable.getRow(0);
			countText.setText(ValueHelper.newBuilder("共").append(countRow.getInt(countRow.table.getFieldIndex("ts"))).append("单。").toString());
			totalText.setText(ValueHelper.newBuilder("  合计：").append(countRow.getDecimal(countRow.table.getFieldIndex("zje"), -1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).toString());
		} else {
			countText.setText(ValueHelper.newBuilder("共").append(((ArrayList) orders.findRows("type", (Object) "0")).size())
				.append("单。").toString());
			totalText.setText(ValueHelper.newBuilder("  合计：").append(orders.sumWhere("HJJE", "type", "0").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).toString());
		}
	}

	/**
	 * Returns true only when the reversal may proceed. Rows with SFSC 0 pass without a request;
	 * otherwise a blocking request runs on the calling thread. For code 0, remark holds the
	 * server's reversal id: the empty GUID passes, and any other value is stored locally and the
	 * reversal is refused. For code 1, remark is tjzt, and 1 refuses. Any other code or exception
	 * refuses.
	 */
	public boolean checkServerStatus(Row row) {
		String id = row.getUuid(row.table.getFieldIndex("ID")).toString();
		String sql = "SELECT SFSC FROM XS_HHDD WHERE ID = ? ";
		int state = DbUtils.queryInt(sql, new String[] {id});
		if (state == 0) {
			// 未上传，可以直接作废
			return true;
		}

		// Shown before the request, and dismissed after the response or in the catch block before
		// any message appears.
		UiHelper.showLoading(this.activity, "提示", "正在获取服务端状态......");

		ArrayList<Map<String, String>> prms = new ArrayList<Map<String, String>>();
		Map<String, String> mp = new HashMap<String, String>();
		mp.put("hhdid", row.getUuid(row.table.getFieldIndex("ID")).toString());
		prms.add(mp);
		// The request body is a JSON list holding one map, encrypted with DesUtils as in the other
		// requests here.
		String jsonParam = JsonUtil.toJson(prms);

		try {
			String param = DesUtils.encrypt(jsonParam, DesUtils.KEY);
			ArchiveDownloader dl = new ArchiveDownloader();
			String func = "sjsc_sfhc_dinghuo";
			Settings2 r = dl.requestWithTimeout(func, param);
			UiHelper.dismissProgress();
			switch (r.code) {
			case 0:
				UUID hcdid = ConvertUtils.toUuid(r.remark);
				if (hcdid.equals(GuidHelper.emptyGuid())) {
					return true;
				}

				ContentValues updateValues = new ContentValues(1);
				updateValues.put("hcdid", hcdid.toString());
				SalesQueries.updateRecordById("xs_hhdd", updateValues, row.getUuid(row.table.getFieldIndex("ID")));

				UiHelper.showMessage(this.activity, "该单据后台已经红冲，终端不允许再次红冲。");
				break;

			case 1:
				int tjzt = ConvertUtils.toInt(r.remark);
				if (tjzt == 1) {
					UiHelper.showMessage(this.activity, "该单据已操作上交款确认，终端不能进行红冲；确实要红冲，请联系后台管理人员操作。");
				} else {
					return true;
				}
				break;

			default:
				UiHelper.showMessage(this.activity, r.name);
			}
		} catch (Exception ex) {
			String s = ex.getMessage();
			String msg = "";
			// An unknown host is recognised by the exception message text; other failures have
			// their message appended to the prefix.
			if (s != null && s.contains("UnknownHostException")) {
				msg = "获取单据状态异常：网络状态不可用或网络差，无法获得单据状态，单据不允许红冲";
			} else {
				msg = ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("获取单据状态异常："));
			}

			UiHelper.dismissProgress();
			UiHelper.showMessage(this.activity, msg);
		}

		return false;
	}

	/**
	 * Builds the list from the local database first, using the end date plus one day as the upper
	 * bound, and then triggers the online refresh.
	 */
	public void search() {
		String startDate = startDateText.getText().toString(),
			endDate = endDateText.getText().toString();
		Table rs = SalesQueries.queryReceiptOrders(DateUtils.parseDate(startDate), DateUtils.addDays(DateUtils.parseDate(endDate), 1),
			this.customerId, searchEdit.getText().toString());

		// Inserts a date header before the first order of each yyyyMMdd day. Because the insert
		// shifts that order to i + 1, the loop visits it again and numbers it then. Orders dated
		// 0501, 0501 and 0502 end up as header, 1, 2, header, 3.
		int rn = 1, lastTime = -1;
		// The bound is read from the table on every pass, so inserted headers extend the loop.
		for (int i = 0; i < rs.getRowCount(); ++i) {
			Row row = rs.getRow(i);
			row.setInt("rowId", rn);
			Date date = row.getDate(row.table.getFieldIndex("rq"));
			String currentTime = DateUtils.format2(date, "yyyyMMdd");
			int num = ConvertUtils.toInt(currentTime);
			if (num != lastTime) {
				lastTime = num;
				Row dateRow = rs.newRow();
				String rq = DateUtils.format2(row.getDate(row.table.getFieldIndex("rq")), "yyyy-MM-dd");
				dateRow.values[dateRow.table.getFieldIndex("KHMC")] = rq;
				dateRow.setInt("type", 1);
				dateRow.setInt("rowId", 0);
				rs.rows.add(i, dateRow);
			} else {
				rn++;
			}
		}

		// Replaces the list with no summary, so the labels count and sum only the local rows.
		displayOrders(rs, false, null);

		SuperSwipeRefreshLayout.OnPullRefreshListener pl = pullRefreshListener;
		if (pl != null) pl.onRefresh();
	}

	/**
	 * 在线分页查询订还货单，结果通过 handler 回到界面
	 */
	public void loadPage(boolean loadMore, String queryStr) {
		// Runs the request on the calling thread. Code 8 is posted first to show the spinner. The
		// success message is delayed 200 ms, so the code 7 posted in finally hides the spinner
		// before the list changes.
		handler.sendEmptyMessage(8);
		Message msg = handler.obtainMessage();
		loading = true;
		Map<String, String> mp = new HashMap<String, String>();
		ArrayList<Map<String, String>> prms = new ArrayList<Map<String, String>>();
		mp.put("khid", customerId.toString());
		mp.put("ywyid", UserSession.salesmanGuid.toString());
		mp.put("ksrq", startDateText.getText().toString());
		mp.put("jsrq", endDateText.getText().toString());
		mp.put("queryStr", queryStr);
		StringBuilder builder = new StringBuilder();
		int page = this.pageIndex;
		// pageindex is sent as text, and loadMore asks for the page after the one already shown.
		mp.put("pageindex", builder.append(loadMore ? page + 1 : page).append("").toString());
		prms.add(mp);
		String jsonParam = JsonUtil.toJson(prms);

		try {
			try {
				Settings2 r = new ArchiveDownloader().requestWithTimeout("query_xs_khdhzb_page_list", DesUtils.encrypt(jsonParam, DesUtils.KEY));
				msg.what = 0;
				Bundle data = new Bundle();
				data.putBoolean("loadMore", loadMore);
				msg.setData(data);
				msg.obj = r;
				handler.sendMessageDelayed(msg, 200L);
				return;
			} catch (UnknownHostException | ConnectException | ExecutionException ex) {
				msg.what = 3;
				msg.obj = "网络状态差，请检查您的网络或稍后再试。";
			} catch (Exception ex) {
				msg.what = 3;
				msg.obj = ex.getMessage();
			}
			msg.sendToTarget();
		} finally {
			// Runs on every path, including after the delayed success message has been queued.
			loading = false;
			handler.sendEmptyMessage(7);
		}
	}

	public static OrderListFragment2 newInstance() {
		return new OrderListFragment2();
	}

	/**
	 * Each of the four calendar callbacks reloads the marked dates through loadDateRange.
	 */
	public void onDateRangeChanged(CalendarView view, Date start, Date end) {
		loadDateRange(start, end);
	}

	/**
	 * 多选日期
	 */
	public void onDateListChanged(List list) {
		// The first two list entries are used as start and end, so the list needs at least two
		// dates.
		loadDateRange((Date) list.get(0), (Date) list.get(1));
	}

	public void onDateRangeSelected(CalendarView view, Date start, Date end) {
		loadDateRange(start, end);
	}

	/**
	 * 多选日期
	 */
	public void onDateListSelected(List list) {
		loadDateRange((Date) list.get(0), (Date) list.get(1));
	}

	/** 在后台查询日历标记日期并更新日历 */
	public Future queryTask = null;

	/**
	 * Cancels an unfinished previous query with interruption, then submits a new one. The task
	 * asks the server for the dates that have documents. When the response code is non-zero or any
	 * exception occurs, it falls back to SalesRepository.getHhddDates. Dates are marked only when
	 * table 0 has rows, so an empty result leaves the earlier marks in place. It uses
	 * AppConfig.getCustomerId rather than customerId.
	 */
	public final void loadDateRange(final Date startDate, final Date endDate) {
		if (queryTask != null && !queryTask.isDone() && !queryTask.isCancelled()) {
			// 尝试中断前一个还在运行的任务
			queryTask.cancel(true);
		}

		// 查询任务
		Callable task = () -> {
			String func = "query_xs_khdhzb_rq_list";
			ArrayList<Map<String, String>> prms = new ArrayList<Map<String, String>>();
			Map<String, String> mp = new HashMap<String, String>();
			mp.put("khid", AppConfig.getCustomerId().toString());
			mp.put("ksrq", DateUtils.formatDate(startDate));
			mp.put("jsrq", DateUtils.formatDate(endDate));
			ValueHelper.putUuidMapAndList(UserSession.salesmanGuid, mp, "ywyid", prms, mp);
			String jsonParam = JsonUtil.toJson(prms);

			try {
				String param = DesUtils.encrypt(jsonParam, DesUtils.KEY);
				ArchiveDownloader dl = new ArchiveDownloader();
				Settings2 r = dl.requestWithTimeout(func, param);
				ResultSet rt;
				if (r.code == 0) {
					rt = r.source;
				} else {
					rt = SalesRepository.getHhddDates(UserSession.salesmanGuid, AppConfig.getCustomerId(), startDate, endDate);
				}

				// 更新界面
				if (rt.getTableCount() > 0 && rt.getTable(0).getRowCount() > 0) {
					// Calendar views may only be touched on the UI thread, so marking is posted
					// back there.
					this.activity.runOnUiThread(() -> markCalendarDates(rt.getTable(0)));
				}
			} catch (Exception ex) {
				ResultSet local = SalesRepository.getHhddDates(UserSession.salesmanGuid, AppConfig.getCustomerId(), startDate, endDate);
				if (local.getTableCount() > 0 && local.getTable(0).getRowCount() > 0) {
					this.activity.runOnUiThread(() -> {
						markCalendarDates(local.getTable(0));
					});
				}
			}

			return null;
		};

		// 提交到异步线程池
		this.queryTask = CurrentApplication.threadPool.submit(task);
	}

	/**
	 * Collects the rq date of each row; the marks are applied only when the calendar panel and its
	 * view both exist.
	 */
	public final void markCalendarDates(Table table) {
		ArrayList<Date> dates = new ArrayList<Date>();
		for (Row row : table.rows) {
			dates.add(row.getDate(row.table.getFieldIndex("rq")));
		}

		if (calendarPanel != null) {
			CalendarView calendarView = calendarPanel.calendarView;
			if (calendarView != null) {
				calendarView.setMarkDates(dates);
			}
		}
	}

	/**
	 * Opens a menu where item 0 reverses (cancels) the order and item 1 reverses and amends it.
	 * Returning true consumes the long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
		ArrayList<String> items = new ArrayList<String>();
		items.add("红冲撤单");
		items.add("红冲改单");

		ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_expandable_list_item_1, items);

		new AlertDialog.Builder(getActivity()).setAdapter(itemAdapter, (dialog, which) -> {
			// The pressed row becomes the adapter's selection before either action runs, because
			// both read adapter.selectedPosition.
			if (position != adapter.selectedPosition) {
				adapter.selectedPosition = position;
				adapter.notifyDataSetInvalidated();
			}

			switch (which) {
			case 0:
				revokeOrder();
				break;
			case 1:
				if (adapter.selectedPosition < 0) {
					return;
				}
				// In pure delivery mode (DeliveryMode.ChunPeisong) amending is refused with a
				// resource message.
				if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
					UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);
					return;
				}

				Row row = adapter.table.getRow(adapter.selectedPosition);
				// If either the arrears check or the overdue-debt check returns true, amending
				// stops.
				if (SalesQueries.checkCustomerArrears(this.activity, row.getUuid(row.table.getFieldIndex("khid")), "改单")
					|| SalesQueries.checkOverdueDebt(this.activity, row.getUuid(row.table.getFieldIndex("khid")), "改单")) {
					return;
				}

				// 正在编辑订货单，需先取消编辑订货单
				if (AppConfig.orderRecord != null) {
					// A non-null AppConfig.orderRecord means an unsaved order edit is open. Button
					// 0 amends anyway, button 1 returns to that edit, and cancel does nothing.
					ThreeButtonDialog redFlushDialog = new ThreeButtonDialog(this.activity);
					redFlushDialog.title = "红冲改单";
					String potMsg = "<font color='red'>有正在编辑未提交的订还货单，需取消之后才能修改当前订还货单！</font>"
						+ "<br/>" + "取消：取消当前操作。" + "<br/>" 
						+ "<font color='#3cbff3'>完成订还货单</font>：放弃红冲改单，去完成正在编辑还未提交的订还货单。" + "<br/>"
						+ "<font color='red'>红冲改单</font>：还未提交的订还货单内容将被取消，并对当前的订还货单红冲改单。";
					redFlushDialog.message = Html.fromHtml(potMsg);
					redFlushDialog.firstButtonText = "红冲改单";
					redFlushDialog.secondButtonText = "完成订还货单";
					redFlushDialog.cancelButtonText = "取消";
					redFlushDialog.onButtonClick = (index) -> {
						switch (index) {
						case 0: // 红冲改单
							showAmendDialog(row);
							break;
						case 1: // 完成订还货单
							ProductSelectionFragment fragment = AppConfig.orderRecord;
							activity.pushFragment(fragment, true);
							break;
						default:
						}
					};

					redFlushDialog.show();
				} else {
					showAmendDialog(row);
				}

				break;
			}
		}).show();

		return true;
	}

	public void clearBusy() {
		this.busy = false;
	}

	public boolean busy = false;

	public CalendarPickerDialog calendarPanel = null;

	/**
	 * On gaining focus, leaves the activity's search mode and shows the bottom bar when the
	 * trimmed search text is empty.
	 */
	public void onSearchFocusChanged(View view, boolean hasFocus) {
		if (searchEdit == null) {
			return;
		}

		if (hasFocus) {
			this.activity.exitSearchMode();
			// 如果查询条件未输入，则显示底部栏
			if (ValueHelper.editTrimmedLength(searchEdit) <= 0) {
				showBottomBar();
			}
		}
	}

	public final void hideBottomBar() {
		bottomLayout.setVisibility(View.GONE);
	}

	public final void showBottomBar() {
		// Hot keys are reloaded each time the bar is shown.
		bottomController.loadHotKeys();
		bottomLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 开始搜索模式
	 */
	public final void expandSearch() {
		// 展开搜索栏
		searchEdit.setVisibility(View.VISIBLE);
		searchEdit.requestFocus();

		searchIcon.setVisibility(View.GONE);
		closeIcon.setVisibility(View.VISIBLE);

		// 弹出键盘
		showSoftKeyboard(searchEdit);
	}
	
	/**
	 * Reads the order's card payment (SKJE) and builds a message only when it is above zero,
	 * otherwise it returns an empty string. Callers run it before reverseSale, so it reads the
	 * amount from before the reversal.
	 */
	public final String getPaidMessage(UUID orderId) {
		String sql = ValueHelper.newBuilder("SELECT SKJE FROM XS_HHDD WHERE ID = '").append(orderId.toString()).append("'").toString();
		BigDecimal skje = DbUtils.queryDecimal(sql, null);
		if (skje.compareTo(BigDecimal.ZERO) > 0) {
			return String.format("刷卡金额%s已经红冲。", skje.toPlainString());
		}
		
		return "";
	}

	/**
	 * The guards run in order: a row is selected, the user confirms, the order is from today, the
	 * reversal-link checks, the history check, the usage check, and finally the server check. Any
	 * failure shows a message and returns before reverseSale.
	 */
	public void revokeOrder() {
		if (adapter.selectedPosition < 0) {
			return;
		}

		if (UiHelper.showConfirmDialog(getActivity(), "提示", "您确认要撤单么？\r\n")) {
			// showConfirmDialog returns the user's choice directly, so the row is read only after
			// the user accepts.
			Row row = adapter.table.getRow(adapter.selectedPosition);

			try {
				UUID orderId = row.getUuid(row.table.getFieldIndex("ID"));
				UUID khid = row.getUuid(row.table.getFieldIndex("ID"));
				UUID hcdid = row.getUuid(row.table.getFieldIndex("HCDID"));

				// 只能红冲当日的单据
				Date rq = row.getDate(row.table.getFieldIndex("rq"));
				long time = System.currentTimeMillis();
				Date now = new Date(time);
				// compareDateOnly must return 0, meaning the order date is today.
				if (DateUtils.compareDateOnly(rq, now) != 0) {
					UiHelper.showMessage(getActivity(), "只能红冲当日的单据。");
					return;
				}

				// hcdid is compared with the value read from the ID column. A non-empty, different
				// value marks a reversal document; an equal value means the order has already been
				// reversed.
				if (hcdid.compareTo(GuidHelper.emptyGuid()) != 0 && hcdid.compareTo(khid) != 0) {
					UiHelper.showMessage(getActivity(), "该单是红冲单，不能进行红冲。");
					return;
				}

				if (hcdid.compareTo(khid) == 0) {
					UiHelper.showMessage(getActivity(), "该单已被红冲，不能再进行红冲。");
					return;
				}

				// A result of 1 marks a historical order that only the back office may reverse.
				if (SalesQueries.isNotCheckedOut(khid) == 1) {
					UiHelper.showMessage(getActivity(), "该单是历史记录，终端系统不能对其进行红冲，要红冲请联系后台文员在后台主系统进行红冲操作。");
					return;
				}

				// A negative result means the document has already been used.
				if (SalesQueries.checkOrderHistoryQuantities(khid) < 0) {
					UiHelper.showMessage(getActivity(), "该订还货单已经使用不允许进行红冲。");
					return;
				}

				// 判断后台的该单据红冲标识，防止已经红冲又在前台红冲
				if (!this.checkServerStatus(row)) {
					return;
				}

				String paidMessage = getPaidMessage(orderId);
				
				// The paid message is read before this call, because the reversal changes the row.
				new SalesOrderService().reverseSale(orderId);
				UiHelper.showMessage(this.activity, "红冲成功！\n" + paidMessage);
				
				// 红冲后立即触发上传
				SyncManager.start();
				// Any previous timer is cancelled first, so only one poller runs at a time.
				if (uploadTimer != null) uploadTimer.cancel();
				// Every 500 ms after a 500 ms delay, it checks whether the order still has SFSC 0.
				// If so, it resets cc and starts sync again; once the order is uploaded, the timer
				// cancels itself.
				uploadTimer = new Timer("checkUpload");
				uploadTimer.schedule(new TimerTask() {
					int cc = 0;
					
					@Override
					public void run() {
						if (cc++ >= 5) {
							uploadTimer.cancel();
							return;
						}
						
						int count = DbUtils.queryInt("SELECT COUNT(*) FROM XS_HHDD WHERE ID = ? AND SFSC = 0", new String[] { orderId.toString() });
						if (count > 0) {
							cc = 0;
							SyncManager.start();
						} else {
							uploadTimer.cancel();
						}
					}
				}, 500, 500);
				
				// Listeners for action_new_order are told that the order data changed.
				sendBroadcastAction("action_new_order", null);
			} catch (Exception ex) {
				// Any transaction left open by the failed step is rolled back before the error is
				// shown.
				if (DbUtils.inTransaction2()) {
					DbUtils.rollbackTransaction();
				}

				String text = ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("红冲失败，错误信息："));
				UiHelper.showMessage(getActivity(), text);
			}
		}
	}

	public void clearBusyState() {
		this.busy = false;
	}

	/**
	 * Asks for confirmation, then runs the same reversal checks as revokeOrder with three
	 * differences. The order's customer must be the current customer. The usage check applies only
	 * when UserSession.isPaused. SalesQueries.getShortageMessage must return an empty string.
	 * After checkServerStatus and reverseSale, it opens the order editor.
	 */
	public void showAmendDialog(final Row row) {
		ConfirmDialog dialog = new ConfirmDialog(this.activity);
		dialog.title = "警告！";
		dialog.confirmText = "红冲改单";
		dialog.cancelText = "取消";
		dialog.message = Html.fromHtml("<font color='red'>红冲改单，先红冲原单，再进行新单编辑，如新单放弃保存，原单已经红冲不能撤销！！！</font><br/>"
			+ "\r\r" + "您确认要操作红冲改单么？");
		dialog.onResult = (accept) -> {
			if (!accept) {
				return;
			}

			// 改单操作，处理出错
			try {
				int hcbz = row.getInt(row.table.getFieldIndex("HCBZ"));
				UUID id = row.getUuid(row.table.getFieldIndex("ID"));
				UUID khid = row.getUuid(row.table.getFieldIndex("KHID"));
				String bz = row.getString(row.table.getFieldIndex("bz"));

				UUID orderId = row.getUuid(row.table.getFieldIndex("ID"));
				UUID ywyid = row.getUuid(row.table.getFieldIndex("ywyid"));
				UUID hcdid = row.getUuid(row.table.getFieldIndex("HCDID"));

				Date rq = row.getDate(row.table.getFieldIndex("rq"));
				long time = System.currentTimeMillis();
				Date now = new Date(time);
				if (DateUtils.compareDateOnly(rq, now) != 0) {
					UiHelper.showMessage(getActivity(), "只能红冲当日的单据。");
					return;
				}

				// Amending requires the order's customer to be the one currently selected in
				// AppConfig.
				if (AppConfig.getCustomerId().compareTo(khid) != 0) {
					UiHelper.showMessage(this.activity, "请先进店！");
					return;
				}

				if (hcdid.compareTo(GuidHelper.emptyGuid()) != 0 && hcdid.compareTo(orderId) != 0) {
					UiHelper.showMessage(getActivity(), "该单是红冲单，不能进行红冲。");
					return;
				}

				if (hcdid.compareTo(orderId) == 0) {
					UiHelper.showMessage(getActivity(), "该单已被红冲，不能再进行红冲。");
					return;
				}

				if (SalesQueries.isNotCheckedOut(orderId) == 1) {
					UiHelper.showMessage(getActivity(), "该单是历史记录，终端系统不能对其进行红冲，要红冲请联系后台文员在后台主系统进行红冲操作。");
					return;
				}

				if (UserSession.isPaused && SalesQueries.checkOrderHistoryQuantities(orderId) < 0) {
					UiHelper.showMessage(getActivity(), "该订还货已被使用不允许红冲。");
					return;
				}

				// Any non-empty text returned here blocks the amendment and is shown to the user.
				String msg = SalesQueries.getShortageMessage(id);
				if (!msg.equals("")) {
					UiHelper.showMessage(getActivity(), msg);
					return;
				}

				// 判断后台的该单据红冲标识，防止已经红冲又在前台红冲
				if (!this.checkServerStatus(row)) {
					return;
				}

				String paidMessage = getPaidMessage(id);

				new SalesOrderService().reverseSale(id);
				// The card-payment message appears only when there is one, since getPaidMessage
				// returns an empty string otherwise.
				if (!paidMessage.isEmpty()) {
					UiHelper.showMessage(this.activity, paidMessage);
				}
				
				// This screen is popped first and then replaced by a ProductSelectionFragment
				// whose pendingData is "1|id|khid|bz", e.g. "1|<order id>|<customer id>|<note>".
				this.activity.runOnUiThread(() -> {
					this.activity.popFragment(false, null, true);
					BaseFragment f = ProductSelectionFragment.newInstance();
					f.pendingData = ValueHelper.newBuilder("1|").append(id.toString()).append("|").append(khid.toString()).append("|").append(bz).toString();
					this.activity.pushFragment(f, false);
				});

				sendBroadcastAction("action_new_order", null);
			} catch (Exception ex) {
				if (DbUtils.inTransaction2()) {
					DbUtils.rollbackTransaction();
				}

				String text = ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("红冲失败，错误信息："));
				UiHelper.showMessage(getActivity(), text);
			}
		};

		dialog.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Stops the upload poller, so it doesn't keep querying and starting sync once the view is
		// gone.
		if (uploadTimer != null) {
			uploadTimer.cancel();
		}
	}
}
