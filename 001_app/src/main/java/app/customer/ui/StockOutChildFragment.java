/*
 * Lists outbound sales bills in pages, grouped under date header rows, with order count, quantity
 * and amount totals, and lets the user red-flush or void a bill from a long-press menu.
 * loadOnlineData requests a page from the server unless pending-upload data exists locally, in
 * which case loadLocalData reads the local database instead. Results and errors from the load and
 * red-flush paths reach the UI as coded messages to the main-looper handler. The menu callback
 * stores the pressed position in adapter.selectedIndex, and redFlushModify, redFlushRevoke and
 * voidOrder all read that index. After a successful red flush, startUploadCheck polls the database
 * and reloads the list once the flushed copy of the bill appears.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.main.MainActivity;
import app.util2.UiHelper;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.data.Table;
import app.data.Row;
import app.net.Settings2;
import app.sales.Bill2;
import app.sales.query.SalesQueries;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SaleOrderService;
import app.sales.query.SalesRepository;
import app.sales.query.SyncManager;
import app.adapter.TypedRowAdapter;
import app.config.AppConfig;
import app.config.UserSession;
import app.config.OrderType;
import app.config.OrderType2;
import app.config.OrderState;
import app.config.DeliveryMode;
import app.checkout.en.SalesCartFragment;
import app.checkout.on.SalesFragment;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ThreeButtonDialog;

import d.t.JsonUtil;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class StockOutChildFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {
    public String keyword;
    public RefreshListener3 refreshListener;
    public java.util.UUID requestId;

    /**
     * Message codes dispatched by the handler below; each background path reports back by posting
     * one of these, so a new code needs both a sender and a case in handleMessage.
     */
    static final int KEY_MSG_LOAD_SUCCEED = 0;
    static final int KEY_SHOW_ERROR = 1;
    static final int KEY_ERROR_SHOW_RED_ORDER = 2;
    static final int KEY_ERROR_SHOW_LOCAL_DATA = 3;
    static final int KEY_LOADING_HIDDEN = 7;
    static final int KEY_SHOW_LOADING = 8;
    static final int KEY_PRINT = 9;

    public final String TAG = StockOutChildFragment.class.getSimpleName();

    /**
     * Static, so every instance shares the same date range; the strings go unparsed to the server
     * as ksrq/jsrq and are parsed by DateUtils for the local query, where endDate is moved one day
     * forward.
     */
    public static String startDate;
    public static String endDate;
    /**
     * Static flag shared by all instances; sent as isXSHC "1"/"0" online and passed through to the
     * local bill query.
     */
    public static boolean includeXsHc = true;
    /**
     * Index into AppConfig.statusCodes and AppConfig.statusLabels; values 5 and 6 switch the
     * long-press menu to void actions and hide the quantity view, and 3 sends document type 316
     * online instead of the status code.
     */
    public int orderType = 0;
    public StatisticsQuantityView quantityView;
    public ScrollView scrollView;
    public LinearLayout emptyLayout;
    public DelayBindListView listView;
    public View footerView;
    public TextView tipText;
    public SingleLineZoomTextView countText;
    public SingleLineZoomTextView totalText;
    public TextView sumHint;
    public TypedRowAdapter adapter;
    public View loadMoreFooter = null;
    /**
     * One-based page number of the last page merged; a load-more request asks for pageIndex + 1,
     * and the handler increments this only after that reply has been bound.
     */
    public int pageIndex = 1;

    public RelativeLayout footerLayout;
    public ProgressBar progressBar;
    /**
     * True while loadOnlineData's request is running; KEY_LOADING_HIDDEN leaves the progress bar
     * visible while it is set.
     */
    public boolean loading = false;
    /**
     * Set true after an online page is bound and false after a local load completes, so it tells
     * which source the list currently shows.
     */
    public boolean dataLoaded = false;
    /**
     * Defaults to the empty GUID; sent as khid online and passed as the customer filter to the
     * local query.
     */
    public UUID customerId = GuidHelper.emptyGuid();
    public String customerName = "";
    public String searchText = "";

    public SuperSwipeRefreshLayout listRefreshLayout;
    public SuperSwipeRefreshLayout emptyRefreshLayout;

    /**
     * Mirrors setUserVisibleHint; the pending-upload warning in loadOnlineData is shown only while
     * this is true.
     */
    public boolean userVisible;

    /**
     * Runs on the main looper, so every view update from background work goes through here.
     * Messages arriving after the fragment is detached are dropped by the isAdded check before any
     * view is touched.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) return;

            super.handleMessage(msg);
            switch (msg.what) {

                // Server reply for a page: table 0 holds the bill and date rows, and table 1 holds
                // the summary row handed to bindData.
                case KEY_MSG_LOAD_SUCCEED: {
                    Settings2 reply = (Settings2) msg.obj;
                    if (reply.code == 0) {
                        boolean b = msg.getData().getBoolean("loadMore");
                        Table table = reply.source.getTable(0);
                        // A clone of the adapter's table supplies the column layout for the new
                        // rows. When the adapter has no table yet, cachedTable is used, and on the
                        // very first load the column list is built below and kept in cachedTable.
                        Table table1 = adapter.table != null ? adapter.table.clone() : cachedTable;
                        if (table1 == null) {
                            table1 = cachedTable = new Table();
                            table1.addField("rowId");
                            table1.addField("zbid");
                            table1.addField("khid");
                            table1.addField("khmc");
                            table1.addField("hjje");
                            table1.addField("sjk");
                            table1.addField("rq");
                            table1.addField("ml");
                            table1.addField("cklxid");
                            table1.addField("ysk");
                            table1.addField("khye");
                            table1.addField("ywyid");
                            table1.addField("czr");
                            table1.addField("type");
                            table1.addField("skje");
                            table1.addField("bz");
                            table1.addField("sfyzp");
                            table1.addField("sfycx");
                            table1.addField("sfytj");
                            table1.addField("sfbj");
                            table1.addField("ckzbid");
                            table1.addField("hcdid");
                            table1.addField("ywycbje");
                            table1.addField("ckdh");
                            table1.addField("BMQYID");
                            table1.addField("printid");
                            table1.addField("rkckid");
                            table1.addField("ckckid");
                            table1.addField("SFYXY");
                            table1.addField("PZTDH");
                            table1.addField("IsExamine");
                        }

                        // On load-more, numbering continues from table1.getMaxLength("rowId"),
                        // read before the rows are cleared. Otherwise it restarts at 0, so the
                        // first page's bill rows get 1, 2, 3 from ++i while date header rows get
                        // no number.
                        int i = b ? table1.getMaxLength("rowId") : 0;
                        // Only the rows of the current reply remain in table1; bindData appends
                        // them to or replaces the adapter's table depending on the loadMore flag.
                        table1.rows.clear();
                        for (Row row : table.rows) {
                            Row row1 = table1.newRow();
                            // Server rows with rowType 0 become date headers: the formatted date
                            // goes in khmc and type "1" marks the header for count and total
                            // filters, which count only type "0".
                            if (row.getInt(row.table.getFieldIndex("rowType")) == 0) {
                                // date header row
                                String s = DateUtils.formatDate(row.getDate(row.table.getFieldIndex("rq")));
                                row1.values[row1.table.getFieldIndex("khmc")] = s;
                                row1.values[row1.table.getFieldIndex("type")] = "1";
                            } else {
                                // Several columns are renamed on the way in: server ID fills both
                                // zbid and ckzbid, mlje becomes ml, and sykhye becomes khye.
                                UUID uuid1 = row.getUuid(row.table.getFieldIndex("hcdid"));
                                String bz = row.getString(row.table.getFieldIndex("bz"));
                                String rowId = row.getString(row.table.getFieldIndex("id"));
                                row1.values[row1.table.getFieldIndex("rowId")] = String.valueOf(++i);
                                row1.values[row1.table.getFieldIndex("zbid")] = row.getString(row.table.getFieldIndex("ID"));
                                row1.values[row1.table.getFieldIndex("khid")] = row.getString(row.table.getFieldIndex("khid"));
                                row1.values[row1.table.getFieldIndex("khmc")] = row.getString(row.table.getFieldIndex("khmc"));
                                row1.values[row1.table.getFieldIndex("hjje")] = row.getString(row.table.getFieldIndex("hjje"));
                                row1.values[row1.table.getFieldIndex("sjk")] = row.getString(row.table.getFieldIndex("sjk"));
                                row1.values[row1.table.getFieldIndex("rq")] = row.getString(row.table.getFieldIndex("rq"));
                                row1.values[row1.table.getFieldIndex("ml")] = row.getString(row.table.getFieldIndex("mlje"));
                                row1.values[row1.table.getFieldIndex("cklxid")] = row.getString(row.table.getFieldIndex("cklxid"));
                                row1.values[row1.table.getFieldIndex("ysk")] = row.getString(row.table.getFieldIndex("ysk"));
                                row1.values[row1.table.getFieldIndex("khye")] = row.getString(row.table.getFieldIndex("sykhye"));
                                row1.values[row1.table.getFieldIndex("ywyid")] = row.getString(row.table.getFieldIndex("ywyid"));
                                row1.values[row1.table.getFieldIndex("czr")] = row.getString(row.table.getFieldIndex("czr"));
                                row1.values[row1.table.getFieldIndex("type")] = "0";
                                row1.values[row1.table.getFieldIndex("skje")] = row.getString(row.table.getFieldIndex("skje"));
                                row1.values[row1.table.getFieldIndex("bz")] = bz;
                                row1.values[row1.table.getFieldIndex("sfyzp")] = row.getString(row.table.getFieldIndex("sfyzp"));
                                row1.values[row1.table.getFieldIndex("sfycx")] = row.getString(row.table.getFieldIndex("sfycx"));
                                row1.values[row1.table.getFieldIndex("sfytj")] = row.getString(row.table.getFieldIndex("sfytj"));
                                row1.values[row1.table.getFieldIndex("sfbj")] = row.getString(row.table.getFieldIndex("sfbj"));
                                row1.values[row1.table.getFieldIndex("ckzbid")] = row.getString(row.table.getFieldIndex("ID"));
                                row1.values[row1.table.getFieldIndex("hcdid")] = uuid1.toString();
                                row1.values[row1.table.getFieldIndex("ywycbje")] = row.getString(row.table.getFieldIndex("ywycbje"));
                                row1.values[row1.table.getFieldIndex("ckdh")] = row.getString(row.table.getFieldIndex("ckdh"));
                                row1.values[row1.table.getFieldIndex("SFYXY")] = row.getString(row.table.getFieldIndex("SFYXY"));
                                row1.values[row1.table.getFieldIndex("PZTDH")] = row.getString(row.table.getFieldIndex("PZTDH"));
                                row1.values[row1.table.getFieldIndex("IsExamine")] = row.getString(row.table.getFieldIndex("IsExamine"));
                                // Writes the server's remark back into the local XS_CKZB row whose
                                // ID matches the server's id. Where no local row matches, the
                                // UPDATE changes nothing.
                                DbUtils.execute("UPDATE XS_CKZB SET BZ = ? WHERE ID = ? ", new String[]{bz, rowId});
                            }

                            table1.addRow(row1);
                        }

                        // The summary table is always passed here, so bindData takes its
                        // server-totals branch for online data.
                        bindData(StockOutChildFragment.this, table1, b, reply.source.getTable(1));

                        dataLoaded = true;
                        // pageIndex is advanced on every load-more reply, including an empty one.
                        // An empty page shows a toast and the no-more footer.
                        if (b) {
                            pageIndex++;
                            if (table.getRowCount() <= 0) {
                                UiHelper.showToast("没有更多数据了");
                                listRefreshLayout.showNoMoreFooter(loadMoreFooter);
                            }
                        }
                    } else {
                        // A non-zero reply code falls back to local data, and the toast carries
                        // the server's reply.name as the reason.
                        loadLocalData();
                        UiHelper.toast("在线加载失败，当前只显示本地数据：" + reply.name);
                    }

                    listRefreshLayout.setLoadMore(false);
                }
                break;

                // Posted by loadOnlineData when the request throws; msg.obj is the fixed network
                // text or the exception message.
                case KEY_ERROR_SHOW_LOCAL_DATA: {
                    loadLocalData();
                    UiHelper.showToast("在线加载失败，当前只显示本地数据：" + msg.obj);
                }
                break;

                // The progress bar appears only when neither the pull-to-refresh nor the load-more
                // indicator is already spinning.
                case KEY_SHOW_LOADING:
                    if (!listRefreshLayout.refreshing && !listRefreshLayout.loadingMore) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    break;

                // canRedFlush reports its refusals here. Dismissing the progress dialog matters
                // because redFlushRevoke shows it before calling canRedFlush and dismisses it
                // itself only on success.
                case KEY_SHOW_ERROR:
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(activity, (String) msg.obj);
                    break;

                // Posted by redFlushRevoke once canRedFlush passes; the bundle carries ckzbid and
                // printId as strings.
                case KEY_ERROR_SHOW_RED_ORDER: {
                    try {
                        Bundle bundle = msg.getData();
                        UUID ckZbId = ConvertUtils.toUuid(bundle.getString("ckzbid"));
                        UUID printId = ConvertUtils.toUuid(bundle.getString("printId"));
                        // The card-amount text is computed before fetchAsync starts and is
                        // captured into the callback for onRedFlushResult.
                        String amountMessage = getCardAmountMessage(ckZbId, printId);

                        SaleOrderService service = new SaleOrderService();
                        service.fetchAsync(printId, (ret, ignore_1) -> StockOutChildFragment.this.onRedFlushResult(amountMessage, ckZbId, printId, ret, ignore_1));
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "handleMessage: KEY_RED_ORDER:" + ex.getMessage());
                        SalesQueries.writeLog("StockOutChildFragment:KEY_RED_ORDER:", ex.getMessage());
                        UiHelper.showMessage(activity, "红冲单据出错：KEY_RED_ORDER：" + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                break;

                // Sent both after online and local loads; the null check covers a message arriving
                // before the view is set up.
                case KEY_LOADING_HIDDEN:
                    if (!loading) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                    break;

                // Posted by redFlushOrder when fetchAsync reports success. It performs the same
                // hand-off as redFlush, but without the verifyVoucherBatch step.
                case KEY_PRINT: {
                    Bundle bundle = msg.getData();
                    int printType = bundle.getInt("result");
                    UUID khid = ConvertUtils.toUuid(bundle.getString("khid"));
                    UUID printId = ConvertUtils.toUuid(bundle.getString("printid"));
                    UUID ckzbid = ConvertUtils.toUuid(bundle.getString("ckzbid"));
                    String bz = bundle.getString("bz");
                    SalesQueries.writeLog("红冲", ckzbid.toString() + "，红冲改单", true);
                    String amountMessage = getCardAmountMessage(ckzbid, printId);
                    if (!amountMessage.isEmpty()) {
                        UiHelper.showMessage(activity, amountMessage);
                    }
                    SyncManager.start();
                    sendBroadcastAction("action_new_order", null);

                    BaseFragment fragment;
                    String pargms;
                    String name = "";
                    // printType 1 reopens SalesFragment with "1|printId|khid|customerName", where
                    // the name comes from the customer detail table and stays "" if none is found.
                    // Any other value reopens SalesCartFragment with
                    // "3|orderType|printId|ckzbid|0|remark".
                    if (printType == 1) {
                        Table table = SalesQueries.loadCustomerDetail(khid);
                        if (table != null && table.getRowCount() > 0) {
                            Row khRow = table.getRow(0);
                            name = khRow.getString(khRow.table.getFieldIndex("khmc"));
                        }
                        fragment = SalesFragment.newInstance();
                        pargms = "1|" + printId.toString() + "|" + khid + "|" + name;
                    } else {
                        fragment = SalesCartFragment.newInstance();
                        // Only the part of the remark before the first "|" is kept. A remark
                        // containing the car-sales marker text and no "|" is cleared.
                        if (bz.contains("|")) {
                            bz = bz.split("\\|", -1)[0];
                        } else if (bz.contains("车销:销售")) {
                            bz = "";
                        }
                        // The regex strips a leading run of word characters, one non-word
                        // character, digits and one more non-word character. For example,
                        // "abc:12:rest" becomes "rest", and text with no such prefix is left
                        // unchanged.
                        String mop = bz.replaceAll("^\\w*\\W\\d*\\W", "");
                        pargms = "3|" + orderType + "|" + printId.toString() + "|" + ckzbid.toString()
                                + "|0|" + mop;
                    }
                    // pendingData is set before pushFragment so the new screen can read its
                    // parameters when it starts.
                    fragment.pendingData = pargms;
                    activity.pushFragment(fragment, false);
                }
                break;
            }

            // Runs after every handled code, including KEY_SHOW_LOADING, so all refresh and
            // load-more indicators stop whenever any message is processed.
            listRefreshLayout.setLoadMore(false);
            listRefreshLayout.setRefreshing(false);
            emptyRefreshLayout.setRefreshing(false);
        }
    };

    public static StockOutChildFragment newInstance(MainActivity activity) {
        // The assignment requires StockOutDetailFragment to be a subclass, and the returned
        // instance is of that type. The activity is stored for the dialogs, messages and fragment
        // pushes used throughout.
        StockOutChildFragment instance = new StockOutDetailFragment();
        instance.activity = activity;
        return instance;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }

    /**
     * Holds the empty column template built by the handler on the first online load; the handler
     * clones the adapter's table instead once the adapter has one.
     */
    public Table cachedTable = null;

    /**
     * Static, but works entirely on self's views. If b is true, the rows are appended to the
     * adapter's table; otherwise that table is replaced. sumTable is non-null only for online
     * data, and it selects server totals instead of totals computed from local rows.
     */
    public static void bindData(StockOutChildFragment self, Table table, boolean b, Table sumTable) {
        // If the fragment is not visible, the call returns and leaves the list and totals
        // unchanged.
        if (!self.isVisible()) {
            return;
        }

        TypedRowAdapter adapter = self.adapter;
        if (b) {
            // On load-more the adapter keeps its existing items and addAll below adds only the new
            // rows. Otherwise the adapter is cleared first, so addAll rebuilds the full list.
            adapter.table.addRows(table.rows);
        } else {
            adapter.table = table;
            adapter.clear();
        }

        adapter.addAll(table.rows);

        // The empty layout and the list layout are swapped, so exactly one of them is visible
        // after each bind.
        if (self.adapter.getCount() == 0) {
            self.emptyRefreshLayout.setVisibility(View.VISIBLE);
            self.listRefreshLayout.setVisibility(View.GONE);
        } else {
            self.emptyRefreshLayout.setVisibility(View.GONE);
            self.listRefreshLayout.setVisibility(View.VISIBLE);
        }

        if (sumTable != null) {
            // Online totals come from the summary's first row: ddsl is the bill count, dsl/zsl/xsl
            // the quantities and zje the amount. Before using them,
            // SalesRepository.checkNotUploaded is run against XS_CKZB.
            SalesRepository.checkNotUploaded(self.activity, "XS_CKZB");

            Row sumRow = sumTable.getRow(0);
            self.countText.setText("共" + sumRow.getInt(sumRow.table.getFieldIndex("ddsl")) + "单。");
            if (self.orderType == 5 || self.orderType == 6) {
                self.quantityView.setVisibility(View.GONE);
            } else {
                self.quantityView.setQuantities(sumRow.getDouble(sumRow.table.getFieldIndex("dsl"), -1),
                        sumRow.getDouble(sumRow.table.getFieldIndex("zsl"), -1),
                        sumRow.getInt(sumRow.table.getFieldIndex("xsl")));
            }

            self.totalText.setText("  合计：" + ValueHelper.formatDecimal(sumRow,
                    sumRow.table.getFieldIndex("zje"), -1, 2, 4));
            self.sumHint.setVisibility(View.GONE);
        }
        else
        {
            // In the local branch, only type "0" rows are counted, so date header rows (type 1)
            // are excluded from the bill count.
            self.countText.setText("共" + ((ArrayList) table.findRows("type", (Object) "0")).size() + "单。");

            if (self.orderType != 5 && self.orderType != 6) {
                double dsl = 0, zsl = 0;
                int xsl = 0;
                for (int i = 0, rowSize = table.getRowCount(); i < rowSize; i++) {
                    Row row = table.getRow(i);
                    if (row.getInt(row.table.getFieldIndex("type")) == 0) {
                        // Each bill row triggers a separate detail query keyed by its ckzbid, so
                        // the cost of this total grows with the number of bills listed.
                        Table detail = SalesQueries.getStockLinesOrdered(row.getUuid(row.table.getFieldIndex("ckzbid")));
                        for (Row detailRow : detail.rows) {
                            // Lines with a non-zero xsdwlx already carry split quantities and are
                            // summed directly. For lines with xsdwlx 0, the single quantity sl is
                            // split below using the two conversion ratios.
                            if (detailRow.getInt(detailRow.table.getFieldIndex("xsdwlx")) != 0) {
                                dsl = ValueHelper.sumDouble(detailRow.table, "dsl", detailRow, -1, dsl);
                                zsl = ValueHelper.sumDouble(detailRow.table, "zsl", detailRow, -1, zsl);
                                xsl = ValueHelper.sumInt(detailRow.table, "xsl", detailRow, xsl);
                            } else {
                                int sl = detailRow.getInt(detailRow.table.getFieldIndex("sl"));
                                int zlhsbl = detailRow.getInt(detailRow.table.getFieldIndex("ZLHSBL"));
                                int zjhsbl = detailRow.getInt(detailRow.table.getFieldIndex("zjhsbl"));
                                int dsl1 = 0, zsl1 = 0;
                                int consume;
                                // Worked example: sl 25, ZLHSBL 12, zjhsbl 5 gives dsl1 = 2 and
                                // zsl1 = (25 - 24) / 5 = 0, leaving 1 as the remainder. A ratio of
                                // 0 skips that level of the split, and the division guards keep it
                                // from dividing by zero.
                                if (zlhsbl > 0) {
                                    dsl1 = sl / zlhsbl;
                                }
                                if (zjhsbl > 0) {
                                    zsl1 = (sl - zlhsbl * dsl1) / zjhsbl;
                                }
                                consume = sl - (dsl1 * zlhsbl + zsl1 * zjhsbl);

                                // When ZLHSBL is not 1, only the remainder counts as the small
                                // quantity: 25 with ratio 12 adds 2, 0 and 1. With a ratio of 1,
                                // the split is discarded and all of sl goes to the small quantity,
                                // so 7 adds 0, 0 and 7.
                                if (zlhsbl != 1) {
                                    sl = consume;
                                } else {
                                    dsl1 = 0;
                                    zsl1 = 0;
                                }
                                dsl += dsl1;
                                zsl += zsl1;
                                xsl += sl;
                            }
                        }
                    }
                }

                self.quantityView.setQuantities(String.valueOf(dsl), String.valueOf(zsl), String.valueOf(xsl));
            }

            // The total sums HJJE over bill rows only and rounds half-up to two decimals, so
            // 10.005 shows as 10.01. The sum hint is shown only for these locally computed totals.
            self.totalText.setText("  合计：" + table.sumWhere("HJJE", "type", "0").
                    setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            self.sumHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the line items of a bill and opens the detail screen. The server's lines are used when
     * it returns some; otherwise the local lines from SalesQueries.getStockLines are shown.
     */
    public void showDetail(Row row) {
        UUID ckzbidUUID = row.getUuid(row.table.getFieldIndex("ckzbid"));
        Table localList = SalesQueries.getStockLines(ckzbidUUID);
        HashMap parameters2 = new HashMap<>();
        ArrayList<Map<String, String>> parameters1 = new ArrayList<>();
        // The request body is a JSON list built by ValueHelper.putId around the bill id under
        // ckzbid, then encrypted with DesUtils before sending.
        ValueHelper.putId(ckzbidUUID, parameters2, "ckzbid", parameters1, parameters2);
        String param = JsonUtil.toJson(parameters1);
        SaleDetailFragment fragment = RedFlushFragment2.newInstance();
        fragment.orderType = orderType;
        UiHelper.showLoading(activity, "提示", "正在加载单据明细...");
        Table table = null;
        try {
            ArchiveDownloader downloader = new ArchiveDownloader();
            // The request is made directly in this method, between showLoading and the
            // dismissProgress in finally, so the dialog is closed on success and on every caught
            // failure.
            Settings2 reply = downloader.requestWithTimeout("get_xs_ckzb_info", DesUtils
                    .encrypt(param, DesUtils.KEY));
            if (reply.code == 0) {
                // convertDetail maps the server lines into the local table's column layout, so the
                // detail screen can show either source the same way.
                table = convertDetail(reply.source.getTable(1), localList);
                fragment.source = reply.source;
            }
            else {
                UiHelper.toast("在线加载单据明细失败，当前只显示本地数据：" + reply.name);
            }
        } catch (UnknownHostException | ConnectException | ExecutionException e) {
            UiHelper.toast("加载单据明细失败，当前只显示本地数据：网络状态差，请检查您的网络或稍后再试。");
        }
        catch (Exception e) {
            UiHelper.toast("加载单据明细失败：" + e.getMessage());
        }
        finally {
            UiHelper.dismissProgress();
        }

        // Four outcomes: no online table and no local lines shows an error message; an online
        // table with rows is shown; no online table but local lines shows the local lines. An
        // empty online table with local lines falls back to them below. An empty online table with
        // no local lines shows nothing.
        if (table == null && localList.getRowCount() <= 0) {
            UiHelper.showMessage(activity, "无法获该销售单的明细信息。请链接网络从网络中获取单据内容。");
        } else {
            if (table == null || table.getRowCount() > 0 || localList.getRowCount() > 0) {
                // an empty online result falls back to the local details
                if (table != null && table.getRowCount() <= 0 && localList.getRowCount() > 0) {
                    // Clearing source along with table keeps the detail screen from mixing the
                    // empty server reply with the local lines.
                    fragment.source = null;
                    table = null;
                }
                fragment.title = AppConfig.statusLabels[orderType] + "明细";
                fragment.details = table != null ? table : localList;
                fragment.orderId = ckzbidUUID;
                activity.pushFragment(fragment, false);
            }
        }
    }

    // 本地数据
    public final void loadLocalData() {
        // The query and date grouping run on a new thread, and the result is bound on the main
        // thread through AndroidSchedulers.
        Observable.create(new ObservableOnSubscribe<Table>() {
            @Override
            public void subscribe(ObservableEmitter<Table> emitter) {
                // The end date is moved forward one day so bills dated on endDate itself fall
                // inside the range.
                Table table = SalesQueries.queryOutboundBills(AppConfig.statusCodes
                                [orderType], searchText, DateUtils.parse(startDate),
                        DateUtils.addDays(DateUtils.parse(endDate), 1), customerId, includeXsHc);
                int countIndex = 1;
                int comparedDigit = -1;
                // the row count grows while date header rows are inserted
                for (int i = 0; i < table.getRowCount(); i++) {
                    Row row = table.getRow(i);
                    row.setValue("rowId", countIndex);
                    String date = DateUtils.format2(row.getDate(row.table.getFieldIndex("rq")),
                            "yyyyMMdd");
                    // Dates are compared as yyyyMMdd integers, so rows on the same day share one
                    // header whatever their time of day; the starting value -1 makes the first row
                    // always get a header.
                    int newDigit = ConvertUtils.toInt(date);
                    if (newDigit != comparedDigit) {
                        comparedDigit = newDigit;
                        Row headerRow = table.newRow();
                        String dateTime = DateUtils.format(row.getDate(row
                                .table.getFieldIndex("rq")), "yyyy-MM-dd");
                        // Header rows carry the date text in KHMC with type 1 and rowId 0, the
                        // same layout the online handler builds for its date rows.
                        headerRow.values[headerRow.table.getFieldIndex("KHMC")] = dateTime;
                        headerRow.setValue("type", 1);
                        headerRow.setValue("rowId", 0);
                        table.rows.add(i, headerRow);
                    } else {
                        countIndex++;
                    }
                }
                emitter.onNext(table);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
                // dataLoaded is cleared because the list now shows local rather than online data.
                // The loading flag is also cleared so KEY_LOADING_HIDDEN can hide the progress
                // bar.
                dataLoaded = false;
                loading = false;
                handler.sendEmptyMessage(KEY_LOADING_HIDDEN);
            }

            @Override
            public void onNext(Object o) {
                Table table = (Table) o;
                // A null sumTable sends bindData into its local-totals branch.
                bindData(StockOutChildFragment.this,
                        table, false, null);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are toasted and written to the sales log; this callback does not reset
                // the loading flag or the progress bar.
                UiHelper.showToast(e.getMessage());
                SalesQueries.writeLog("加载离线数据出错！", e.getMessage());
            }
        });
    }

    /**
     * Loads a page from the server, or falls back to local data when any pending-upload data
     * exists. The request runs in this method, and its outcome is posted to the handler, which
     * binds the page or shows local data.
     */
    public void loadOnlineData(final boolean loadMore) {
        handler.sendEmptyMessage(KEY_SHOW_LOADING);
        boolean hasUploadData = false;
        UUID ywyId = GuidHelper.empty();

        // Pending stock docs, pending delivery docs or salesman records for ywyId mark upload data
        // as pending. Only when none exist are the per-type counts, the ZDHHD/FH orders and the
        // attendance tables checked in turn.
        if (!SalesQueries.hasPendingStockDocs(ywyId)
                && !SalesQueries.hasPendingDeliveryDocs(ywyId)
                && SalesQueries.getSalesmanRecords(ywyId).getRowCount() <= 0) {
            // Without an ownerId the pending counts use the empty UUID; otherwise they are scoped
            // to UserSession.ownerId. The same five order types are checked either way.
            if (UserSession.ownerId == null) {
                if (SalesQueries.countPending(ConvertUtils.emptyUuid, OrderType.XS) > 0
                        || SalesQueries.countPending(ConvertUtils.emptyUuid, OrderType.CLXS) > 0
                        || SalesQueries.countPending(ConvertUtils.emptyUuid, OrderType.TH) > 0
                        || SalesQueries.countPending(ConvertUtils.emptyUuid, OrderType.PSXS) > 0
                        || SalesQueries.countPending(ConvertUtils.emptyUuid, OrderType.PSTH) > 0) {
                    hasUploadData = true;
                }
            }
            else {
                if (SalesQueries.countPending(UserSession.ownerId,
                        OrderType.XS) > 0
                        || SalesQueries.countPending(UserSession.ownerId,
                        OrderType.CLXS) > 0
                        || SalesQueries.countPending(UserSession.ownerId,
                        OrderType.TH) > 0
                        || SalesQueries.countPending(UserSession.ownerId,
                        OrderType.PSXS) > 0
                        || SalesQueries.countPending(UserSession.ownerId,
                        OrderType.PSTH) > 0) {
                    hasUploadData = true;
                }
            }

            if (hasUploadData || SalesQueries.countOrdersByType(OrderType2.ZDHHD,
                        OrderState.FH) > 0) {
                hasUploadData = true;
            }
            else {
                hasUploadData = false;
                String sql;
                String[] params;
                if (ywyId.compareTo(ConvertUtils.emptyUuid) != 0) {
                    sql = "SELECT 1 FROM XS_YWYKQZB WHERE  isUpload=0 and  YWYID = ?";
                    params = new String[]{ywyId.toString()};
                }
                else {
                    sql = "SELECT 1 FROM XS_YWYKQZB where isUpload=0";
                    params = null;
                }
                // SELECT 1 yields 1 when a matching unuploaded row exists. That counts as pending
                // upload data, and the check stops there.
                if (DbUtils.queryInt(sql, params) == 1) {
                    hasUploadData = true;
                } else {
                    String sql1;
                    String[] params1;
                    if (ywyId.compareTo(ConvertUtils.emptyUuid) != 0) {
                        sql1 = "SELECT 1 FROM XS_YWYKQCB WHERE ywyid = ? AND KQZBID = ? " +
                                "AND DDSJ > ? ORDER BY DDSJ ASC";
                        params1 = new String[]{UserSession.userId.toString(), ywyId.toString(),
                                DateUtils.today()};
                    } else {
                        sql1 = "SELECT 1 FROM XS_YWYKQCB WHERE ywyid = ? AND sfsc = '0' AND DDSJ > ? " +
                                "ORDER BY DDSJ ASC";
                        params1 = new String[]{UserSession.salesmanGuid.toString(), DateUtils.today()};
                    }
                    if (DbUtils.queryInt(sql1, params1) == 1) {
                        hasUploadData = true;
                    }
                }
            }
        } else {
            hasUploadData = true;
        }

        // With pending uploads, the list shows local data only, so the server never returns bills
        // that the device has not uploaded yet; the warning appears only while the tab is visible.
        if (hasUploadData) {
            if (userVisible) {
                UiHelper.showMessage(activity, "终端有待上传数据，当前显示的为端离线数据。请先到数据上传模块" +
                        "进行手动上传");
            }
            loadLocalData();
        } else {
            // The message is obtained before the request so the same instance can carry either the
            // success reply or the error code from the catch blocks.
            Message message = handler.obtainMessage();
            loading = true;
            final HashMap<String, String> item = new HashMap<>();
            ArrayList<Map<String, String>> examine = new ArrayList<>();
            item.put("khid", customerId.toString());
            item.put("ywyid", UserSession.userId.toString());
            item.put("ksrq", startDate);
            item.put("jsrq", endDate);
            item.put("clid", UserSession.vehicleId.toString());
            // A load-more request asks for the next page (pageIndex + 1) without changing
            // pageIndex; the handler increments it once the reply has been bound.
            item.put("pageindex", loadMore ? pageIndex + 1 + "" : pageIndex + "");
            item.put("djlx", String.valueOf(orderType == 3 ? 316 : AppConfig.statusCodes[orderType]));
            item.put("isXSHC", includeXsHc ? "1" : "0");
            item.put("search", searchText);
            examine.add(item);
            String param = JsonUtil.toJson(examine);
            try {
                ArchiveDownloader downloader = new ArchiveDownloader();
                Settings2 reply = downloader.requestWithTimeout("query_xs_ckzb_page_list", DesUtils
                        .encrypt(param, DesUtils.KEY));
                message.what = KEY_MSG_LOAD_SUCCEED;
                Bundle bundle = new Bundle();
                bundle.putBoolean("loadMore", loadMore);
                message.setData(bundle);
                message.obj = reply;
                // The reply is posted with a 200 ms delay, while KEY_LOADING_HIDDEN from finally
                // is posted at once and so is handled first.
                handler.sendMessageDelayed(message, 200);
            } catch (UnknownHostException | ConnectException | ExecutionException e) {
                message.what = KEY_ERROR_SHOW_LOCAL_DATA;
                message.obj = "网络状态差，请检查您的网络或稍后再试。";
                message.sendToTarget();
            } catch (Exception e) {
                message.what = KEY_ERROR_SHOW_LOCAL_DATA;
                message.obj = e.getMessage();
                message.sendToTarget();
            }
            finally {
                loading = false;
                handler.sendEmptyMessage(KEY_LOADING_HIDDEN);
            }
        }
    }

    /**
     * Puts the list into its refreshing state and calls notifyRefresh on the refresh layout.
     */
    @Override
    public void onPreLoad() {
        listRefreshLayout.setRefreshing(true);
        listRefreshLayout.notifyRefresh();
    }

    public Timer uploadCheckTimer;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling here stops the upload-check timer from reloading the list after the view is
        // destroyed.
        if (uploadCheckTimer != null) {
            uploadCheckTimer.cancel();
        }
    }

    /**
     * Builds a two-item menu: void / void-and-copy for orderType 5 and 6, and red-flush revoke /
     * red-flush modify otherwise. The chosen item's index (which) drives the action below.
     * Returning true consumes the long press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> items = new ArrayList<>();
        if (orderType == 6 || orderType == 5) {
            items.add("作废单据");
            items.add("作废并复制单据");
        } else {
            items.add("红冲撤单");
            items.add("红冲改单");
        }

        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(activity, android.R.layout.
                simple_expandable_list_item_1, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setAdapter(listAdapter, (dialog, which) -> {
            // The pressed position is stored as adapter.selectedIndex before any action runs,
            // because redFlushModify, redFlushRevoke and voidOrder read the row from that index
            // rather than from position.
            if (position != adapter.selectedIndex) {
                adapter.selectedIndex = position;
                adapter.notifyDataSetInvalidated();
            }

            if (orderType == 6 || orderType == 5) {
                Row row =  SalesQueries.fetchUserCdPermission(UserSession.roleId,
                        UUID.fromString("4BA18C12-4007-4C47-86D8-E9F666D7D682"));
                // A missing permission row allows the action; otherwise the action depends on a
                // boolean field of that row: Field10 for voiding, Field8 for revoke and Field9 for
                // modify.
                boolean canAlter = row == null || row.getBoolean("Field10");
                if (canAlter) {
                    if (adapter.selectedIndex < 0) return;

                    BaseFragment fragment;
                    String name;
                    // orderType 5 checks AppConfig.reportRecord and 6 checks
                    // AppConfig.inventoryRecord; a non-null value is an unsubmitted bill of that
                    // kind, and the name fills the dialog text.
                    if (orderType == 5) {
                        fragment = AppConfig.reportRecord;
                        name = "要货单";
                    } else {
                        fragment = AppConfig.inventoryRecord;
                        name = "退货单";
                    }
                    // The warning dialog appears only for void-and-copy (which == 1) while such a
                    // bill exists. Plain voiding, or copying with no open bill, goes straight to
                    // voidOrder.
                    if (fragment != null && which == 1) {
                        ThreeButtonDialog warningDlg = new ThreeButtonDialog(activity);
                        warningDlg.title = "作废并复制单据";
                        warningDlg.message = Html.fromHtml("<font color='red'>" +
                                "有正在编辑未提交的" + name + "，需取消之后才能复制单据！</font><br/>" +
                                "取消：取消当前操作。<br/>" +
                                "<font color='#3cbff3'>完成" + name + "</font>：放弃作废并复制单据，去完成正在编辑还未提交的" + name + "。<br/>" +
                                "<font color='red'>作废并复制</font>：还未提交的" + name + "内容将被取消，作废并复制当前单据。");
                        warningDlg.confirmText = "作废并复制";
                        warningDlg.otherText = "完成" + name;
                        warningDlg.cancelText = "取消";
                        // Button 0 voids and copies, and button 1 opens the pending bill instead;
                        // any other value, such as cancel, does nothing.
                        warningDlg.listener = i -> {
                            switch (i) {
                                case 0:
                                    voidOrder(which);
                                    break;
                                case 1:
                                    activity.pushFragment(fragment, true);
                                    break;
                            }
                        };
                        warningDlg.show();
                    } else {
                        voidOrder(which);
                    }
                }
                else {
                    UiHelper.showWarning("您没有作废要货退货申请单的权限！", activity);
                }
            }
            else {
                switch (which) {
                    case 0:
                        Row row =  SalesQueries.fetchUserCdPermission(
                                UserSession.roleId, UUID.
                                        fromString("4BA18C12-4007-4C47-86D8-E9F666D7D682"));
                        boolean canAlter = row == null || row.getBoolean("Field8");
                        if (canAlter) {
                            redFlushRevoke();
                        } else {
                            UiHelper.showNoPermission("您没有红冲撤单的权限！", activity);
                        }
                        break;
                    case 1:
                        row =  SalesQueries.fetchUserCdPermission(
                                UserSession.roleId, UUID.
                                        fromString("4BA18C12-4007-4C47-86D8-E9F666D7D682"));
                        canAlter = row == null || row.getBoolean("Field9");
                        if (canAlter) {
                            // A non-null AppConfig.stockRecord is an unsubmitted sales bill. The
                            // user must confirm discarding it or go finish it, since red-flush
                            // modify opens a new sales screen.
                            if (AppConfig.stockRecord != null) {
                                ThreeButtonDialog redFlushDialog = new ThreeButtonDialog(activity);
                                redFlushDialog.title = "红冲改单";
                                redFlushDialog.message = Html.fromHtml("<font color='red'>" +
                                        "有正在编辑未提交的销售单，需取消之后才能修改当前销售单！" +
                                        "</font><br/>" +
                                        "取消：取消当前操作。<br/>" +
                                        "<font color='#3cbff3'>完成销售单</font>：放弃红冲改单，去完成正在" +
                                        "编辑还未提交的销售单。<br/>" +
                                        "<font color='red'>红冲改单</font>：还未提交的" +
                                        "销售单内容将被取消，并对当前的销售单红冲改单。"
                                );
                                redFlushDialog.confirmText = "红冲改单";
                                redFlushDialog.otherText = "完成销售单";
                                redFlushDialog.cancelText = "取消";
                                redFlushDialog.listener = i -> {
                                    switch (i) {
                                        case 0:
                                            redFlushModify();
                                            break;
                                        case 1:
                                            BaseFragment fragment = AppConfig.stockRecord;
                                            activity.pushFragment(fragment,
                                                    true);
                                            break;
                                    }
                                };
                                redFlushDialog.show();
                            } else {
                                redFlushModify();
                            }
                        } else {
                            UiHelper.showNoPermission("您没有红冲改单的权限！", activity);
                        }
                        break;
                }
            }
        }).show();

        return true;
    }

    /**
     * Red-flushes the selected bill and reopens it for editing. Each check here returns early on
     * failure: debts, arrears, user confirmation, delivery mode, checkCanDelete and then the
     * server check in canRedFlush, before redFlushOrder runs.
     */
    public void redFlushModify() {
        if (adapter.selectedIndex < 0) return;

        Row row = adapter.table
                .getRow(adapter.selectedIndex);
        UUID khid = row.getUuid(row.table.getFieldIndex("KHID"));
        // Each check returns true when the change must stop and, judging by the activity and label
        // it receives, shows its own message.
        boolean isReturn = SalesQueries.checkOverdueDebt(activity, khid, "改单");
        if (isReturn) {
            return;
        }
        isReturn = SalesQueries.checkCustomerArrears(activity, khid, "改单");
        if (isReturn) {
            return;
        }

        String id = row.getString(row.table.getFieldIndex("ckzbid"));
        // A non-empty PRINTID means the bill was submitted in a batch with other bills; the extra
        // warning text tells the user those bills are flushed too.
        UUID printId = DbUtils.queryUuid("SELECT " +
                "PRINTID FROM" +
                " XS_CKZB WHERE ID = ? ", new String[]{id});

        String warming = printId.compareTo(GuidHelper.empty()) != 0 ?
                "同此单一起提交的单据，也将一并红冲。\n" : "";

        if (UiHelper.confirm(activity, "警告！",
                Html.fromHtml("<font " +
                        "color='red'>红冲改单，先红冲原单，再进行新单编辑，如新单放弃保存，原单" +
                        "已经红冲不能撤销！！！</font><br/>" +
                        warming + "您确认要操作红冲改单么？"), "红冲改单", "取消")) {
            int cklxid = row.getInt(row.table.getFieldIndex("CKLXID"));
            // For ZDHHD bills the row's ID is used as the bill id; every other type uses CKZBID.
            UUID ckzbid = cklxid != OrderType2.ZDHHD.code ?
                    row.getUuid(row.table.getFieldIndex("CKZBID"))
                    : row.getUuid(row.table.getFieldIndex("ID"));
            String bz = row.getString(row.table.getFieldIndex("BZ"));
            // The last character of the remark is dropped when the remark is longer than one
            // character; a one-character or empty remark is kept as is.
            bz = bz.length() > 1 ? bz.substring(0, bz.length() - 1) : bz;

            // printType is 1 when a bill in this print batch is linked to an XS_DDZB order row,
            // and it selects SalesFragment as the reopen target later; 0 is treated as no linked
            // order.
            int printType = DbUtils.queryInt("SELECT 1 FROM " +
                    "XS_DDZB A " +
                    "INNER JOIN " +
                    "XS_CKZB B " +
                    "ON A.ID = B.DDZBID " +
                    "WHERE B.PRINTID = ? ", new String[]{printId.toString()});
            int cklxid1 = row.getInt(row.table.getFieldIndex("cklxid"));
            // In ChunPeisong delivery mode, a bill whose type is not 304 and has no linked order
            // cannot be modified; the psyhwsqtz string is shown and the method returns.
            if (cklxid1 != 304
                    && UserSession.deliveryMode == DeliveryMode.ChunPeisong
                    && printType == 0) {
                UiHelper.showMessage(getActivity(), R.string.psyhwsqtz);
                return;
            }

            try {
                ArrayList<HashMap> batchList = new ArrayList<>();
                // checkCanDelete returns -1 when the flush may proceed. Otherwise 0 means already
                // flushed, 1 not today's bill, 2 historical, and 3 means the return bill's amount
                // is used by sales bills, which it adds to batchList.
                int i = SalesQueries.checkCanDelete(ckzbid,
                        cklxid, batchList);

                switch (i) {
                    case -1:
                        // 红冲不能跨客户操作
                        if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid()) && printType == 1) {
                            Bill2 bill = Bill2.findById(ckzbid);
                            if (bill != null && !bill.customerId.equals(AppConfig.getCustomerId())) {
                                UiHelper.showMessage(activity, "该单的客户与正在拜访的客户不一致，请先从当前客户离店之后再进行红冲改单！");
                                return;
                            }
                        }
                        if (canRedFlush(row)) {
                            UiHelper.dismissProgress();
                            final String remark = bz;
                            // redFlushOrder is posted to the UI thread, and exceptions it throws
                            // synchronously become a failure message.
                            activity.runOnUiThread(() -> {
                                try {
                                    redFlushOrder(ckzbid, printId, row, khid, remark, printType);
                                } catch (Exception ex) {
                                    UiHelper.showMessage(activity, "红冲失败，错误信息：" + ex.getMessage());
                                }
                            });
                        }
                        break;
                    case 0:
                        UiHelper.showMessage(activity, "该单已经红冲过！");
                        break;
                    case 1:
                        UiHelper.showMessage(activity, "非当天单据不能红冲！");
                        break;
                    case 2:
                        UiHelper.showMessage(activity, "该单是历史记录，终端系统不能对其进行红冲，要红冲请联系后台文员在后台主系统进行红冲操作。");
                        break;
                    case 3:
                        String details = "";
                        // Each blocking sales bill is listed by customer name, total and date in
                        // brackets, so the user knows which bills to flush first.
                        for (HashMap hashMap : batchList) {
                            String f = String.format("【客户名称：%1s 合计金额：%2s 日期：%3s】",
                                    hashMap.get("khmc"),
                                    hashMap.get("hjje"),
                                    hashMap.get("rq"));
                            details = details + f;
                        }
                        UiHelper.showMessage(activity, "该退货单应收转预收金额已被使用，终端暂不能对其进行红冲，需红冲销售单:" + details + "后才能进行红冲！");
                        break;
                }
            } catch (Exception ex) {
                UiHelper.showMessage(activity, "红冲失败，错误信息：" + ex.getMessage());
            }
        }
    }

    /**
     * Red-flushes the selected bill without reopening it. It shares the print-batch warning and
     * the checkCanDelete outcomes with redFlushModify, but it skips the debt and delivery-mode
     * checks.
     */
    public void redFlushRevoke() {
        if (adapter.selectedIndex < 0) return;

        Row row = adapter.table
                .getRow(adapter.selectedIndex);
        UUID printId = DbUtils.queryUuid("SELECT " +
                "PRINTID FROM" +
                " XS_CKZB WHERE ID = ? ", new String[]{row.getString(row.table.getFieldIndex("ckzbid"))}
        );

        String warming = printId.compareTo(GuidHelper.empty()) != 0 ?
                "之前与此单一起提交的单据，也将被一起红冲掉。" : "";

        if (!UiHelper.confirm(activity, "提示", warming + "您确认要操作红冲撤单么？", "红冲撤单", "取消")) {
            return;
        }

        int cklxid = row.getInt(row.table.getFieldIndex("CKLXID"));
        UUID ckzbid = cklxid != OrderType2.ZDHHD.code ?
                row.getUuid(row.table.getFieldIndex("CKZBID"))
                : row.getUuid(row.table.getFieldIndex("ID"));

        ArrayList<HashMap> batchList = new ArrayList<>();
        int i = SalesQueries.checkCanDelete(ckzbid,
                cklxid, batchList);

        switch (i) {
            case -1:
                try {
                    // The progress dialog is dismissed here on success; when canRedFlush refuses,
                    // the KEY_SHOW_ERROR message it posts dismisses it instead.
                    UiHelper.showProgress(activity, "提示", "正在获取服务端状态......");

                    if (canRedFlush(row)) {
                        UiHelper.dismissProgress();
                        // The flush itself continues in the handler's KEY_ERROR_SHOW_RED_ORDER
                        // case, which calls SaleOrderService.fetchAsync and then onRedFlushResult.
                        Message message = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("ckzbid", ckzbid.toString());
                        bundle.putString("printId", printId.toString());
                        message.setData(bundle);
                        message.what = StockOutChildFragment.KEY_ERROR_SHOW_RED_ORDER;
                        message.sendToTarget();
                    }
                } catch (Exception ex) {
                    UiHelper.showMessage(activity, "红冲失败，错误信息：" +
                            "btnRedClicked：case -1：" + ex.getMessage());
                }
                break;
            case 0:
                UiHelper.showMessage(activity, "该单已经红冲过！");
                break;
            case 1:
                UiHelper.showMessage(activity, "非当天单据不能红冲！");
                break;
            case 2:
                UiHelper.showMessage(activity, "该单是历史记录，终端系统不能对其进行红冲，要红冲请联系后台文员在后台主系统进行红冲操作。");
                break;
            case 3:
                String details = "";
                for (HashMap hashMap : batchList) {
                    String f = String.format("【客户名称：%1s 合计金额：%2s 日期：%3s】",
                            hashMap.get("khmc"),
                            hashMap.get("hjje"),
                            hashMap.get("rq"));
                    details = details + f;
                }
                UiHelper.showMessage(activity, "该退货单应收转预收金额已被使用，终端暂不能对其进行红冲，需红冲销售单:" +
                        details + "后才能进行红冲！");
                break;
        }
    }

    /**
     * allowDeleteBill is the menu index. 0 cancels the bill with VoidResultListener, 1 cancels it
     * with DeleteResultCallback and the bill id, and any other value does nothing after
     * confirmation.
     */
    public void voidOrder(final int allowDeleteBill) {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog
                .ConfirmDialogBuilder(activity);
        builder.title = "询问";
        builder.message = "您确定要作废该单据吗？";
        builder.positiveText = "作废";
        builder.negativeText = "取消";
        builder.callback = confirmed -> {
            if (!confirmed) {
                return;
            }

            // The row is read when the user confirms, so it uses whatever selectedIndex holds at
            // that moment.
            Row row = adapter.table
                    .getRow(adapter.selectedIndex);
            UUID id = row.getUuid(row.table.getFieldIndex("zbid"));

            if (allowDeleteBill == 0) {
                new SaleOrderService().cancelBill(id, new VoidResultListener(this));
            }
            if (allowDeleteBill == 1) {
                new SaleOrderService().cancelBill(id, new DeleteResultCallback(this, id));
            }
        };
        builder.show();
    }

    /**
     * Polls every 500 ms, after an initial 500 ms delay, for the red-flush copy of the bill. When
     * the copy appears, the timer stops itself and reloads the first online page on the UI thread.
     */
    public final void startUploadCheck(final UUID uuid) {
        // Only one check runs at a time: starting a new one cancels the previous timer.
        if (uploadCheckTimer != null) {
            uploadCheckTimer.cancel();
        }

        uploadCheckTimer = new Timer("checkUpload");
        uploadCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Matches a different XS_CKZB row whose HCDID points at this bill. The ID <> HCDID
                // condition excludes a row whose HCDID equals its own ID.
                boolean hasChildren = DbUtils.exists("SELECT SFSC FROM XS_CKZB WHERE " +
                        "HCDID = ? AND ID <> HCDID ", new String[]{uuid.toString()});

                if (hasChildren) {
                    uploadCheckTimer.cancel();
                    activity.runOnUiThread(() -> loadOnlineData(false));
                }
            }
        }, 500, 500);
    }

    /**
     * Starts red-flush modify for a bill and its print batch. For printType 0 it first offers to
     * treat invalid promotion lines as normal products. Then fetchAsync decides the path: on
     * success the handler's KEY_PRINT case reopens the bill, otherwise redFlush verifies locally
     * before reopening it.
     */
    public void redFlushOrder(final UUID zbid, final UUID printid, final Row row,
                              final UUID khid, final String bz, final int printType) {
        if (printType == 0) {
            // Collects the distinct non-empty promotion ids on every line of every bill in the
            // print batch; any one that isValid rejects stops the loop early.
            Table table = DbUtils.query("Select distinct cxzbid from XS_CKCB " +
                            "A INNER JOIN XS_CKZB B ON A.CKZBID = B.ID where B.printid = ? and A.cxzbid <> ? ",
                    new String[]{printid.toString(), GuidHelper.empty().toString()}).getTable(0);

            boolean hasCxCb = false;
            for (Row r : table.rows) {
                UUID cxzbid = r.getUuid(r.table.getFieldIndex("cxzbid"));
                if (!SalesQueries.isCxzbValid(cxzbid)) {
                    hasCxCb = true;
                    break;
                }
            }

            if (hasCxCb) {
                // Declining the conversion ends the process here, before any flush is attempted.
                if (!UiHelper.ask(getActivity(), "提示", "该单据包含已经作废或过期的促销产品，是否要转为普通产品？")) {
                    return;
                }
            }
        }
        SaleOrderService service = new SaleOrderService();
        service.fetchAsync(printid, (ret, ignore) -> {
            if (ret) {
                // The result travels as a KEY_PRINT message so the handler reopens the sales
                // screen on the main thread.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("result", printType);
                bundle.putString("khid", khid.toString());
                bundle.putString("printid", printid.toString());
                bundle.putString("ckzbid", zbid.toString());
                bundle.putString("bz", bz);
                message.setData(bundle);
                message.what = KEY_PRINT;
                handler.sendMessage(message);
            }
            else {
                try {
                    redFlush(zbid, printid, khid, bz, printType);
                } catch (Exception ex) {
                    UiHelper.showMessage(activity, "红冲失败，错误信息：" + ex.getMessage());
                }
            }
        });
    }

    /**
     * Fallback when fetchAsync reports failure. A failing verifyVoucherBatch shows an error. On
     * success it shows the card amount, starts sync, broadcasts action_new_order and reopens the
     * bill, building the same pendingData as the handler's KEY_PRINT case.
     */
    public void redFlush(UUID zbId, UUID printId, UUID khId, String bz,
                                int printType) throws Exception{
        SalesQueries.writeLog("红冲", zbId.toString() + "，红冲改单", true);
        // The card-amount text is read before verifyVoucherBatch runs.
        String amountMessage = getCardAmountMessage(zbId, printId);
        if (!SalesQueries.verifyVoucherBatch(printId, zbId, true)) {
            UiHelper.showMessage(activity, "红冲单据失败！");
        }
        else {
            if (!amountMessage.isEmpty()) {
                UiHelper.showMessage(activity, amountMessage);
            }
            SyncManager.start();
            sendBroadcastAction("action_new_order", null);

            BaseFragment fragment;
            String pargms;
            String name = "";
            if (printType == 1) {
                Table table = SalesQueries.loadCustomerDetail(khId);
                if (table != null && table.getRowCount() > 0) {
                    Row khRow = table.getRow(0);
                    name = khRow.getString(khRow.table.getFieldIndex("khmc"));
                }
                fragment = SalesFragment.newInstance();
                pargms = "1|" + printId.toString() + "|" + khId + "|" + name;
            } else {
                fragment = SalesCartFragment.newInstance();
                String mop = bz;
                if (mop.contains("|")) {
                    mop = mop.split("\\|", -1)[0];
                } else if (mop.contains("车销:销售")) {
                    mop = "";
                }
                // Same remark cleanup as in the handler: for example, "abc:12:rest" becomes "rest"
                // once the leading word, separator and digits are removed.
                mop = mop.replaceAll("^\\w*\\W\\d*\\W", "");

                pargms = "3|" + orderType + "|" + printId.toString() + "|" + zbId.toString()
                        + "|0|" + mop;
            }

            fragment.pendingData = pargms;
            activity.pushFragment(fragment, false);
        }
    }

    // true 表示此单可以红冲，false 表示不能红冲，并显示提示
    public final boolean canRedFlush(Row row) {
        // khId holds the row's ckzbid here; a local SFSC of 0 allows the red flush without
        // contacting the server.
        UUID khId = row.getUuid(row.table.getFieldIndex("ckzbid"));
        if (DbUtils.queryInt("SELECT SFSC FROM " +
                "XS_CKZB WHERE ID = ? ",
                new String[]{khId.toString()}) == 0) {
            return true;
        }

        try {
            ArchiveDownloader downloader = new ArchiveDownloader();
            HashMap<String, String> map = new HashMap<>();
            map.put("ckzbid", row.getUuid(row.table.getFieldIndex("ckzbid")).toString());
            ArrayList<Map<String, String>> list = new ArrayList<>();
            list.add(map);
            // Asks the server via sjsc_sfhc whether the bill was already red-flushed or settled;
            // the reply code and remark decide the result.
            Settings2 reply = downloader.requestWithTimeout("sjsc_sfhc", DesUtils
                    .encrypt(JsonUtil.toJson(list), DesUtils.KEY));

            switch (reply.code) {
                case 0:
                    // Code 0 returns the server's red-flush id in remark; the empty GUID means the
                    // bill was not flushed and may proceed.
                    UUID uuid = ConvertUtils.toUuid(reply.remark);
                    if (uuid.equals(GuidHelper.empty()))
                    {
                        return true;
                    }
                    // the server already red-flushed this bill: store the red-flush id locally
                    ContentValues values = new ContentValues(1);
                    values.put("hcdid", uuid.toString());

                    // The server's red-flush id is saved as the local hcdid, so the local copy
                    // records the flush the server already holds.
                    SalesQueries.updateRecordById("xs_ckzb", values, row.getUuid(row.table.getFieldIndex("ckzbid")));
                    Message message = handler.obtainMessage();
                    message.what = KEY_SHOW_ERROR;
                    message.obj = "该单据后台已经红冲，终端不允许再次红冲。";
                    message.sendToTarget();

                    return false;

                case 1: {
                    // Code 1 with remark 1 means the handed-in payment has been confirmed and the
                    // flush is refused; any other remark allows it.
                    if (ConvertUtils.toInt(reply.remark) == 1) {
                        Message message2 = handler.obtainMessage();
                        message2.what = KEY_SHOW_ERROR;
                        message2.obj = "该单据已操作上交款确认，终端不能进行红冲；" +
                                "确实要红冲，请联系后台管理人员操作。";
                        message2.sendToTarget();

                        return false;
                    }

                    return true;
                }

                // Any other code refuses the flush and shows the server's reply.name.
                default: {
                    Message message2 = handler.obtainMessage();
                    message2.what = KEY_SHOW_ERROR;
                    message2.obj = reply.name;
                    message2.sendToTarget();

                    return false;
                }
            }
        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.what = KEY_SHOW_ERROR;
            String msg = e.getMessage();
            // Refusals are posted to KEY_SHOW_ERROR rather than shown directly, which also
            // dismisses any progress dialog. An exception message containing UnknownHostException
            // gets a no-network text.
            if (msg != null && msg.contains("UnknownHostException")) {
                msg = "获取单据状态异常：网络状态不可用或网络差，无法获得单据状态，单据不允许红冲";
            } else {
                msg = "获取单据状态异常：" + e.getMessage();
            }

            message.obj = msg;
            message.sendToTarget();

            return false;
        }
    }

    /**
     * Builds a table with localTable's columns, where each server line becomes one row and the
     * other local columns stay unset.
     */
    public static Table convertDetail(Table table, Table localTable) {
        Table localCopy = localTable.clone();
        // Clearing the rows keeps only the column layout, so the returned table holds server lines
        // alone.
        localCopy.rows.clear();

        for (Row body : table.rows) {
            Row localBody = localCopy.newRow();
            Object s = body.getValue(body.table.getFieldIndex("cpid"));
            localBody.setValue(localBody.table.getFieldIndex("cpid"), s);
            s = body.getValue(body.table.getFieldIndex("cpmc"));
            localBody.setValue(localBody.table.getFieldIndex("cpmc"), s);
            s = body.getValue(body.table.getFieldIndex("ggxh"));
            localBody.setValue(localBody.table.getFieldIndex("ggxh"), s);
            // Column names differ between the two sides: ddwmc maps to zjjldwmc, xdwmc to
            // lsjldwmc, je to amount and zdwmc to zjldw.
            s = body.getValue(body.table.getFieldIndex("ddwmc"));
            localBody.setValue(localBody.table.getFieldIndex("zjjldwmc"), s);
            s = body.getValue(body.table.getFieldIndex("xdwmc"));
            localBody.setValue(localBody.table.getFieldIndex("lsjldwmc"), s);
            s = body.getValue(body.table.getFieldIndex("zlhsbl"));
            localBody.setValue(localBody.table.getFieldIndex("zlhsbl"), s);
            s = body.getValue(body.table.getFieldIndex("dj"));
            localBody.setValue(localBody.table.getFieldIndex("dj"), s);
            s = body.getValue(body.table.getFieldIndex("sl"));
            localBody.setValue(localBody.table.getFieldIndex("sl"), s);
            s = body.getValue(body.table.getFieldIndex("scrq"));
            localBody.setValue(localBody.table.getFieldIndex("scrq"), s);
            s = body.getValue(body.table.getFieldIndex("dyyscrq"));
            localBody.setValue(localBody.table.getFieldIndex("dyyscrq"), s);
            s = body.getValue(body.table.getFieldIndex("xslx"));
            localBody.setValue(localBody.table.getFieldIndex("xslx"), s);
            s = body.getValue(body.table.getFieldIndex("je"));
            localBody.setValue(localBody.table.getFieldIndex("amount"), s);
            s = body.getValue(body.table.getFieldIndex("zjhsbl"));
            localBody.setValue(localBody.table.getFieldIndex("zjhsbl"), s);
            s = body.getValue(body.table.getFieldIndex("zdwmc"));
            localBody.setValue(localBody.table.getFieldIndex("zjldw"), s);
            s = body.getValue(body.table.getFieldIndex("cxzbid"));
            localBody.setValue(localBody.table.getFieldIndex("cxzbid"), s);
            s = body.getValue(body.table.getFieldIndex("tm"));
            localBody.setValue(localBody.table.getFieldIndex("tm"), s);
            s = body.getValue(body.table.getFieldIndex("zjtm"));
            localBody.setValue(localBody.table.getFieldIndex("zjtm"), s);
            s = body.getValue(body.table.getFieldIndex("ppid"));
            localBody.setValue(localBody.table.getFieldIndex("ppid"), s);
            s = body.getValue(body.table.getFieldIndex("xsdwlx"));
            localBody.setValue(localBody.table.getFieldIndex("xsdwlx"), s);
            s = body.getValue(body.table.getFieldIndex("dsl"));
            localBody.setValue(localBody.table.getFieldIndex("dsl"), s);
            s = body.getValue(body.table.getFieldIndex("zsl"));
            localBody.setValue(localBody.table.getFieldIndex("zsl"), s);
            s = body.getValue(body.table.getFieldIndex("xsl"));
            localBody.setValue(localBody.table.getFieldIndex("xsl"), s);
            s = body.getValue(body.table.getFieldIndex("ddw"));
            localBody.setValue(localBody.table.getFieldIndex("ddw"), s);
            s = body.getValue(body.table.getFieldIndex("zdw"));
            localBody.setValue(localBody.table.getFieldIndex("zdw"), s);
            s = body.getValue(body.table.getFieldIndex("xdw"));
            localBody.setValue(localBody.table.getFieldIndex("xdw"), s);
            s = body.getValue(body.table.getFieldIndex("bz"));
            localBody.setValue(localBody.table.getFieldIndex("bz"), s);
            s = body.getValue(body.table.getFieldIndex("jgjb"));
            localBody.setValue(localBody.table.getFieldIndex("jgjb"), s);
            // cxzbid is written twice, to cxzbid and to PromotionID, so both local columns carry
            // the promotion id.
            s = body.getValue(body.table.getFieldIndex("cxzbid"));
            localBody.setValue(localBody.table.getFieldIndex("PromotionID"), s);
            s = body.getValue(body.table.getFieldIndex("ywycbj"));
            localBody.setValue(localBody.table.getFieldIndex("ywycbj"), s);
            s = body.getValue(body.table.getFieldIndex("fhjhid"));
            localBody.setValue(localBody.table.getFieldIndex("fhjhid"), s);

            localCopy.addRow(localBody);
        }
        return localCopy;
    }

    /**
     * Completes a red-flush revoke. Success comes either from fetchAsync or, failing that, from a
     * local verifyVoucherBatch; either way it shows the result with any card-amount text, starts
     * sync, starts the upload check and broadcasts action_new_order. The exception argument is not
     * used.
     */
    public void onRedFlushResult(String message, UUID zbId, UUID printId, boolean ret, Exception e) {
        if (ret) {
            if (message.isEmpty()) {
                UiHelper.showMessage(activity, "红冲成功！");
            } else {
                UiHelper.showMessage(activity, "红冲成功！\n" + message);
            }
            SyncManager.start();

            // Polling for the flushed copy of the bill makes the list reload once it is written
            // locally.
            startUploadCheck(zbId);

            sendBroadcastAction("action_new_order", null);
        } else {
            try {
                if (SalesQueries.verifyVoucherBatch(printId, zbId, true)) {

                    UiHelper.showMessage(activity, "红冲成功！\n" + message);

                    SyncManager.start();

                    startUploadCheck(zbId);

                    sendBroadcastAction("action_new_order", null);
                }
                else {
                    UiHelper.showMessage(activity, "红冲失败！");
                }
            } catch (Exception ex) {
                Log.e(TAG, "handleMessage: KEY_RED_ORDER:" + ex.getMessage());
                SalesQueries.writeLog("StockOutChildFragment:KEY_RED_ORDER:", ex.getMessage());
                UiHelper.showMessage(activity, "红冲单据出错：KEY_RED_ORDER：" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sums card payments (SKJE) for one bill, or for the whole print batch when printId is
     * non-empty, counting only bills with HJJE above zero. A non-zero sum yields a message and
     * zero yields "".
     */
    public final String getCardAmountMessage(UUID zbId, UUID printId) {
        String sql;
        String[] parms;
        if (printId.equals(GuidHelper.emptyGuid())) {
            // Types 304 and 315 count negatively: a batch with a sale SKJE 50 and a 304 bill SKJE
            // 20 sums to 30, and the message then shows 30.
            sql = "SELECT SUM(CASE WHEN CKLXID = 304 OR CKLXID = 315 THEN -SKJE ELSE SKJE END) AS SKJE FROM XS_CKZB WHERE ";
            sql = sql + "ID = ? ";
            parms = new String[] {zbId.toString()};
        } else {
            sql = "SELECT SUM(CASE WHEN CKLXID = 304 OR CKLXID = 315 THEN -SKJE ELSE SKJE END) AS SKJE FROM XS_CKZB WHERE ";
            sql = sql + "PRINTID = ? ";
            parms = new String[] {printId.toString()};
        }
        sql = sql + "AND HJJE > 0 ";
        BigDecimal yysk = DbUtils.queryDecimal(sql, parms);

        return yysk.compareTo(BigDecimal.ZERO) != 0 ? String.format("刷卡金额%s已红冲。", yysk.toPlainString()) : "";
    }
}
