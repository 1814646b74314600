/*
 * Drives the on-site visit screen for one customer. The screen loads the customer's archive row,
 * shows photo, name, address, WeChat binding, visit cycle and badge counts, and lists four
 * sections through a RecyclerView of TabItemView rows that each query their own data. AMap
 * location fixes update the distance to the customer and are buffered and written to a GPS trace.
 * startVisit checks today's sign-in and, when online, the 500 m distance rule before enterStore
 * records the arrival in AppConfig and the database. setCustomerRow2 must run before initView,
 * which creates the location client that onResume and onPause use, and initView throws if no
 * customer row is set.
 */
package app.customer.archive;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.navi.model.NaviLatLng;
import com.google.android.material.snackbar.Snackbar;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.NaviActivity;

import app.adapter.CustomerHistoryAdapter;
import app.adapter.SelectProductWithDataAdapter;
import app.adapter.SelectProductWithDataAdapter;
import app.config.AppConfig;
import app.config.BillType;
import app.config.DeliveryMode;
import app.config.DeviceType;
import app.config.UserSession;
import app.customer.ui.AgreementEditFragment;
import app.customer.ui.CameraFragment2;
import app.customer.ui.ClockInFragment;
import app.customer.ui.ClockingInFragment;
import app.customer.ui.GdzcImageFragment;
import app.customer.ui.HomeFragment2;
import app.customer.ui.LocateFragment;
import app.customer.ui.RedFlushFragment;
import app.customer.ui.VisitReportFragment;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.location.LocationInfo;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.ArrivalStore;
import app.sales.Customer;
import app.sales.order.OrderListFragment;
import app.sales.order.SalesOrderFragment;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.ui.binding.RecyclerTextPairBinding;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.VisitWarnDialog;
import app.ui.list.BadgeView;
import app.ui.list.CustomerArrearsView;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DimenUtil;
import app.util2.FileUtils;
import app.util2.GuidHelper;
import app.util2.LocationUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class CustomerVisitFragment extends BaseFragment implements AMapLocationListener {
    public boolean dirty;


    /**
     * Static, so it is shared by every instance: holds the index of the checked tab radio, used
     * directly as the adapter position to scroll to.
     */
    public static int selectedTab;

    /**
     * Shows one row per section from the table built in initTabs, so row position equals the
     * section's lb value.
     */
    public DelayBindRecyclerView recyclerView;
    public SuperSwipeRefreshLayout refreshLayout;
    public SelectProductWithDataAdapter pageAdapter;

    /**
     * Per-brand balance rows filled by refreshCounts; startVisit sums its JRYE, JRYSK and JRYISK
     * columns.
     */
    public Table summaryTable;
    /**
     * Reminder rows for the customer; their count sets orderBadge, and a non-empty table makes
     * startVisit show the warning dialog.
     */
    public Table orderTable;
    /**
     * Promotion rows; refreshCounts rewrites CXMC for LX == 1 rows, and their count is shown on
     * historyBadge.
     */
    public Table promotionTable;
    /**
     * Product rows for the customer; their count is shown on returnBadge when UserSession.isPaused
     * is false.
     */
    public Table historyTable;
    public Table returnTable;

    /**
     * Created in initView only when the fragment is added; refreshCounts dereferences all three
     * without a null check.
     */
    public BadgeView orderBadge;
    public BadgeView returnBadge;
    public BadgeView historyBadge;

    public Snackbar snackbar;
    /**
     * While true, the tab listener ignores radio changes and does not scroll.
     */
    public boolean suppressTabChange;

    public ImageView photoView;
    public TextView nameText;
    public TextView visitTimesText;
    public TextView statusText;
    public RadioGroup tabGroup;
    public Button orderButton;
    public Button returnButton;
    public Button historyButton;
    public LinearLayout beforeVisitLayout;
    public LinearLayout duringVisitLayout;
    public SingleLineZoomTextView addressZoomText;
    public TextView codeText;
    public TextView addressText;
    public TextView subtitleText;
    public TextView distanceText;
    public TextView wechatText;
    public LinearLayout actionLayout;
    public ImageView vipIcon;
    public ImageView avatarImage;

    public Customer customer = null;
    public LinearLayoutManager layoutManager = null;
    public boolean visited = false;
    /**
     * Chooses the flag passed to saveVisitRecord in enterStore: true gives 0, false gives 1.
     * onMessage sets it to true and startVisit's paths set it to false.
     */
    public boolean bypassGeofence = false;
    public boolean checkedFlag = false;
    public Row customerRow = null;
    /**
     * Most recent fix that passed LocationUtils.isValidLocation; gives the start point for in-app
     * navigation and the reference point for the 50 m check in saveBestLocation.
     */
    public AMapLocation lastLocation = null;
    /**
     * Stays -1 until a valid fix arrives while the customer has positive coordinates;
     * checkVisitConditions treats any negative value as no GPS fix.
     */
    public double distanceMeters = -1.0;
    /**
     * Created once in initView; onResume and onPause call it without a null check, so initView
     * must run first.
     */
    public AMapLocationClient locationClient = null;

    /**
     * Bound to the looper of the thread that builds the fragment. what 1 reports a missing
     * archive, what 3 shows the phone-order snackbar and what 4 scrolls the list to the top.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages may arrive after the fragment is detached, when activity and views can no
            // longer be used, so they are dropped.
            if (!isAdded()) return;

            super.handleMessage(msg);
            switch (msg.what) {
                // the data is not found
                case 1: {
                    // The dialog's only button pops this fragment, so the screen cannot stay open
                    // without archive data.
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                    builder.title = "客户档案";
                    builder.positiveText = "确定";
                    builder.message = "未找到该客户的档案信息。";
                    //这里只做强制退出当前处理
                    builder.listener = (v) -> activity.popFragment(false, null, true);
                    builder.show();
                    break;
                }
                // display snack bar message
                case 3: {
                    snackbar = Snackbar.make(activity.coordinatorLayout,
                            ValueHelper.newBuilder("您还未完成【").append(AppConfig.getCustomerName())
                                    .append("】的拜访，您可以通过电话报单模块给客户下单。").toString(), Snackbar.LENGTH_LONG);
                    // Reaches the snackbar's inner text view through the Material snackbar_text id
                    // to force white text.
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();
                    break;
                }

                // scroll back to top
                case 4: {
                    CustomerVisitFragment.resetScroll(CustomerVisitFragment.this);
                    break;
                }
            }
        }
    };

    public CustomerTabAdapter tabAdapter = null;
    /**
     * Point last written by saveBestLocation; a new best point is skipped when the latest fix lies
     * within 50 m of it.
     */
    public AMapLocation lastSavedLocation = null;
    /**
     * Holds up to 50 valid fixes between saves; saveBestLocation picks the most accurate one and
     * clears the list.
     */
    public List<AMapLocation> locationBuffer = new ArrayList<>();

    /**
     * Builds an in-memory table with a title column mc and a section type lb from 0 to 3, which
     * TabItemView.bindRow switches on. Each call creates a fresh adapter that keeps the customer
     * assigned at that moment.
     */
    public void initTabs() {
        CustomerVisitFragment is = this;
        Table tab = new Table();
        tab.addField("mc");
        tab.addField("lb");

        // Rows are added in lb order 0, 1, 2, 3, so a row's adapter position equals its lb, which
        // the tab listener relies on when it scrolls to selectedTab.
        Row row = tab.newRow();
        row.values[row.table.getFieldIndex("mc")] = "客户信息";
        row.values[row.table.getFieldIndex("lb")] = "0";
        tab.addRow(row);

        row = tab.newRow();
        row.values[row.table.getFieldIndex("mc")] = "促销";
        row.values[row.table.getFieldIndex("lb")] = "1";
        tab.addRow(row);

        row = tab.newRow();
        row.values[row.table.getFieldIndex("mc")] = "订还货";
        row.values[row.table.getFieldIndex("lb")] = "2";
        tab.addRow(row);

        row = tab.newRow();
        row.values[row.table.getFieldIndex("mc")] = "历史";
        row.values[row.table.getFieldIndex("lb")] = "3";
        tab.addRow(row);

        is.tabAdapter = new CustomerTabAdapter();
        is.tabAdapter.customer = is.customer;
        // The adapter is attached before its table is set; the notifyDataSetChanged call below
        // makes the four rows appear.
        is.recyclerView.setAdapter(is.tabAdapter);
        is.tabAdapter.dataTable = tab;
        is.tabAdapter.notifyDataSetChanged();
    }

    /**
     * Runs CustomerSaveSource on the io scheduler and hands its result to CustomerDownloadObserver
     * on the main thread.
     */
    public void reloadCustomer() {
        CustomerVisitFragment page = this;
        Observable.create(new CustomerSaveSource(page))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomerDownloadObserver(page));
    }

    /**
     * Opens the camera fragment for one bill type, passing along the existing attachments of that
     * type.
     */
    public final void openRecordPage(BillType type) {
        Table table = SalesQueries.getAttachments(customer.id, type);

        BaseFragment dialog = CameraFragment2.createWithParent(this);

        Bundle bundle = new Bundle();
        bundle.putString("customerId", customer.id.toString());
        bundle.putString("customerName", customer.name);
        bundle.putSerializable("datatable", table);

        // The receiving fragment tells the feature from msg.what, which carries the bill type's
        // code, and reads the bundle keys set above.
        Message msg = new Message();
        //用照片类型指定功能
        msg.what = type.code;
        msg.setData(bundle);

        dialog.pendingData = msg;

        activity.pushFragment(dialog, false);
    }

    /**
     * Receives a scanned code and compares it with the spkh field of AppConfig.currentCustomer,
     * which enterStore fills from SPKH. A match enters the store through the forced path, skipping
     * startVisit's sign-in and distance checks.
     */
    @Override
    public void onMessage(String msg) {
        Row cus = AppConfig.currentCustomer;
        if (ValueHelper.fieldEquals(cus.table, "spkh", cus, msg)) {
            bypassGeofence = true;
            enterStore();
        } else {
            // A code that does not match only shows a snackbar; the visit state is unchanged.
            String message = msg + "与当前客户不匹配。";
            UiHelper.showSnackbar(activity.coordinatorLayout, message, 0);
        }
    }

    @Override
    public void onPreLoad() {
        // Only a Message in pendingData is handled. what 2 carries new map coordinates and an
        // address; any other value is read as a photo table under the same datatable key that
        // openRecordPage uses.
        if (pendingData instanceof Message) {
            Message msg = (Message) pendingData;
            int what = msg.what;

            Bundle data = msg.getData();

            //地图坐标
            if (what == 2) {
                // Missing keys default to 0 and an empty address, which other methods treat as not
                // located because they test for values <= 0.
                customer.aliLat = new BigDecimal(data.getDouble("AliLat", 0));
                customer.aliLng = new BigDecimal(data.getDouble("AliLng", 0));
                customer.address = data.getString("address", "");
                // The address is applied through runOnUiThread, so the text view is only touched
                // on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addressText.setText(customer.address);
                    }
                });
            } else {
                //客户照片
                Table table = (Table) data.get("datatable");
                // Only the last row of the table is shown; an empty or missing table leaves the
                // current photo in place.
                if (table != null && table.getRowCount() > 0) {
                    Row row = table.getRow(table.getRowCount() - 1);
                    // fileAddress and fileName are joined with no separator, so fileAddress must
                    // already end with one.
                    String filePath = row.getString(row.table.getFieldIndex("fileAddress")) + row.getString(row.table.getFieldIndex("fileName"));
                    BitmapTypeRequest request = Glide.with(activity).load(filePath).asBitmap();
                    request.centerCrop();
                    // Both caches are off, so a file replaced at the same path is read again
                    // instead of showing the old image.
                    request.skipMemoryCache(true);       // 禁用内存缓存
                    request.diskCacheStrategy(DiskCacheStrategy.NONE);   //禁用磁盘缓存
                    request.placeholder(R.drawable.infowindow_picture);  // 加载中显示的图片
                    request.error(R.drawable.infowindow_picture);  // 加载失败显示的图片

                    request.into(new BitmapImageViewTarget(photoView) {
                        @Override
                        public void setResource(Bitmap bitmap) {
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
                            drawable.setCircular(true);
                            photoView.setImageDrawable(drawable);
                        }
                    });
                }
            }
        }
    }

    /**
     * EventBus subscriber for String events, registered in onResume and unregistered in onDestroy;
     * only the exact constant below opens the visit report for this customer.
     */
    @Subscribe
    public void jump2CustomerHistory(String msg) {
        if ("COM_IXRILOR_GOTO_CUSTOMER_HISTORY".equals(msg)) {
            VisitReportFragment vf = VisitReportFragment.newInstance();
            vf.customerId = customer.id;
            activity.pushFragment(vf, false);
        }
    }

    /**
     * Reloads every table the screen counts from, synchronously on the calling thread, and then
     * sets the three badges. orderBadge shows reminders; returnBadge shows return detail lines
     * when UserSession.isPaused, otherwise history products; historyBadge shows promotions. A
     * count of 0 hides the badge.
     */
    public final void refreshCounts() {
        // Balances are loaded for the root customer that getRootCustomerId returns, not directly
        // for customer.id.
        summaryTable = SalesQueries.getBrandBalances(SalesQueries.getRootCustomerId(customer.id)).getTable(0);
        //活动
        for (Row row : (promotionTable = SalesQueries.getCustomerPromotions(customer.id)).rows) {
            // For LX == 1 the CXMC value is replaced by the name, a newline and the date range; a
            // promotion A running between two dates becomes "A \n<start>至<end>".
            if (row.getInt(row.table.getFieldIndex("LX")) == 1) {
                String format = "%1$s \n%2$s至%3$s";
                String name = row.getString(row.table.getFieldIndex("cxmc"));
                String begin = DateUtils.formatDate(row.getDate(row.table.getFieldIndex("KSRQ")));
                String end = DateUtils.formatDate(row.getDate(row.table.getFieldIndex("JSRQ")));
                format = String.format(format, name, begin, end);
                row.values[row.table.getFieldIndex("CXMC")] = format;
            }
        }

        orderTable = SalesQueries.getReminders(customer.id);

        historyTable = SalesQueries.searchProductsForCustomer("", customer.id);

        // Selects the distinct return order headers of this customer whose header and detail SYSL
        // are nonzero, whose header and product SFZF are 0, and whose product has a brand mapping
        // with SFZF 0. The left join combined with pp.id is not null keeps only rows that have a
        // brand.
        String sql = "SELECT distinct a.ID,a.KHID,a.HHBH,a.BZ FROM XS_HHDDHIS a "
                + "inner join xs_hhddcbhis b on a.id = b.hhzbid "
                + "inner join xs_cpda cp on cp.id = b.cpid \n"
                + "inner join xs_ppcpdy c on c.cpid = cp.id AND C.SFZF = 0 "
                + "left join xs_pp pp on pp.id = c.ppid "
                + "WHERE a.KHID = ? AND a.SYSL <> 0 and b.sysl <> 0 "
                + "AND a.SFZF = 0 and pp.id is not null and cp.sfzf = '0'";

        // This table decides only whether returnBadge is shown; the number it displays comes from
        // the second query below.
        returnTable = DbUtils.queryHelper(sql, new String[]{customer.id.toString()}).getTable(0);
        if(orderTable.getRowCount() > 0) {
            orderBadge.setText(String.valueOf(orderTable.getRowCount()));
            orderBadge.show();
        } else {
            orderBadge.hide();
        }

        if (UserSession.isPaused) {
            if (returnTable.getRowCount() > 0) {
                // Counts matching detail lines with SYSL > 0 rather than distinct headers, so one
                // order with three lines adds 3 to the badge.
                sql = "SELECT a.* FROM XS_HHDDCBHIS A INNER JOIN XS_HHDDHIS B ON A.HHZBID = B.ID "
                        + "WHERE B.KHID = ? AND A.SFZF = 0 AND A.SYSL > 0 and a.cpid in "
                        + "(select cpid from xs_ppcpdy dy inner join xs_pp pp on dy.ppid = pp.id "
                        + "WHERE DY.SFZF = 0 )";
                Table table = DbUtils.queryHelper(sql, new String[]{customer.id.toString()}).getTable(0);
                returnBadge.setText(String.valueOf(table.getRowCount()));
                returnBadge.show();
            } else {
                returnBadge.hide();
            }
        } else {
            if (historyTable.getRowCount() > 0) {
                returnBadge.setText(String.valueOf(historyTable.getRowCount()));
                returnBadge.show();
            } else {
                returnBadge.hide();
            }
        }

        if(promotionTable.getRowCount() > 0) {
            historyBadge.setText(String.valueOf(promotionTable.getRowCount()));
            historyBadge.show();
        } else {
            historyBadge.hide();
        }
    }

    /**
     * Sets up location, listeners, badges and pull-to-refresh, and then starts the first customer
     * load in the background. setCustomerRow2 must be called first.
     */
    public void initView() {
        // On later calls the existing client is reused and restarted if it was stopped. A newly
        // created client is only configured here; onResume registers the listener and starts it.
        if (locationClient != null) {
            if (!locationClient.isStarted()) {
                locationClient.startLocation();
            }
        } else {
            locationClient = new AMapLocationClient(activity);

            //init location options
            AMapLocationClientOption pointClientOption = new AMapLocationClientOption();
            ValueHelper.configureLocationOption(
                    pointClientOption,
                    AMapLocationClientOption.AMapLocationMode.Hight_Accuracy,
                    false,
                    false,
                    true);

            locationClient.setLocationOption(pointClientOption);
        }

        //0.check param
        if (customerRow == null) {
            // Thrown after the location client is created, so the client exists even when setup
            // stops here.
            throw new RuntimeException("请先调用 setCustomerRow()");
        }

        // When the local archive has no row for this customer, message 1 shows the dialog that
        // pops this fragment, and the rest of the setup (tab listener, layout manager, badges,
        // refresh, first load) is skipped.
        if (SalesQueries.findCustomer(customer.id) == null) {
            //提示无数据返回
            handler.sendEmptyMessage(1);
            return;
        }

        // Maps the checked radio to its index and scrolls that section row to the top with offset
        // 0, for example the third radio to position 2, the 订还货 row.
        tabGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (suppressTabChange) return;
            selectedTab = d.t.JsonUtil.getCheckedIndex(tabGroup);
            layoutManager.scrollToPositionWithOffset(selectedTab, 0);
        });

        // ProtocolViewListener gets this fragment so the page adapter's callbacks can reach it.
        pageAdapter.listener = new ProtocolViewListener(this);

        //初始化 LayoutManager
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // ArchivePageScrollListener gets this fragment as well.
        recyclerView.addOnScrollListener(new ArchivePageScrollListener(this));

        // getResources needs an attached fragment, so the badges are only built while added.
        if (isAdded()) {
            orderBadge = new BadgeView(activity, orderButton);
            orderBadge.setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
            orderBadge.setTextSize(DimenUtil.getDimension(activity, R.dimen.badge_size));
            orderBadge.setBadgePosition(6);

            returnBadge = new BadgeView(activity, returnButton);
            returnBadge.setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
            returnBadge.setTextSize(DimenUtil.getDimension(activity, R.dimen.badge_size));
            returnBadge.setBadgePosition(6);

            historyBadge = new BadgeView(activity, historyButton);
            historyBadge.setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
            historyBadge.setTextSize(DimenUtil.getDimension(activity, R.dimen.badge_size));
            historyBadge.setBadgePosition(6);
        }

        //设置刷新布局
        refreshLayout.setTargetScrollWithLayout(false);
        refreshLayout.setDefaultCircleProgressColor(Color.RED);
        // ArchiveRefreshListener handles pull-to-refresh; refreshCustomerView later stops the
        // spinner.
        refreshLayout.setOnPullRefreshListener(new ArchiveRefreshListener(this));

        // Runs CustomerUpdateSource on the io scheduler and delivers its result to
        // CustomerLoadObserver on the main thread.
        Observable.create(new CustomerUpdateSource(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomerLoadObserver(this));
    }

    //进店拜访
    public void startVisit() {
        // Entry point of the visit flow: sign-in and distance checks, then an optional warning
        // about reminders and arrears, then the revisit check, then either onShake or enterStore.
        if (!checkVisitConditions()) {
            return;
        }
        // All three totals start at zero, so an empty or missing summary table gives zero arrears
        // and no warning from that side.
        BigDecimal totalBalance = BigDecimal.ZERO;
        BigDecimal prepayment = BigDecimal.ZERO;
        BigDecimal arrears = BigDecimal.ZERO;
        if (summaryTable != null && summaryTable.getRowCount() > 0) {
            for (Row row : summaryTable.rows) {
                // Sums every brand row; rows with JRYISK of 100 and -100 give total arrears of 0,
                // and that case alone does not trigger the warning.
                totalBalance = totalBalance.add(row.getDecimal(row.table.getFieldIndex("JRYE"), -1));
                prepayment = prepayment.add(row.getDecimal(row.table.getFieldIndex("JRYSK"), -1));
                arrears = arrears.add(row.getDecimal(row.table.getFieldIndex("JRYISK"), -1));
            }
        }

        //有提醒或欠款时先弹出预警
        if ((orderTable != null && orderTable.getRowCount() > 0) || arrears.compareTo(BigDecimal.ZERO) != 0) {
            // Shown when there are reminders or when arrears compare unequal to zero; compareTo
            // ignores scale, so 0.00 counts as zero. The visit continues only through the dialog's
            // callback.
            VisitWarnDialog dialog = new VisitWarnDialog(activity);
            dialog.items = orderTable;
            dialog.arrears = arrears;
            dialog.totalBalance = totalBalance;
            dialog.prepayment = prepayment;
            dialog.callback = () -> {
                // confirmRevisit returns true after showing its own dialog when any visit is
                // already in progress, so this path stops there.
                if (confirmRevisit()) return;
                // With canPrintOrder, onShake only requests camera permission, and only when no
                // visit is in progress; enterStore is not called on that path.
                if (UserSession.canPrintOrder) {
                    onShake();
                } else {
                    bypassGeofence = false;
                    enterStore();
                }
            };
            dialog.show();
        } else {
            if (confirmRevisit()) return;
            if (UserSession.canPrintOrder) {
                onShake();
            } else {
                bypassGeofence = false;
                enterStore();
            }
        }
    }

    /**
     * Runs for each fix while the client is started between onResume and onPause.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        // Invalid fixes change neither lastLocation, the distance nor the buffer.
        if (!LocationUtils.isValidLocation(location)) {
            return;
        }
        lastLocation = location;
        // The distance is computed only when both stored coordinates are positive; otherwise
        // distanceMeters keeps its earlier value or -1.
        if (!(customer.aliLat.doubleValue() <= 0.0) && !(customer.aliLng.doubleValue() <= 0.0)) {
            // calcDistance takes longitude before latitude for both points, matching the call in
            // saveBestLocation.
            distanceMeters = SalesQueries.calcDistance(location.getLongitude(), location.getLatitude(),
                    customer.aliLng.doubleValue(), customer.aliLat.doubleValue());
            if (orderTable != null && orderTable.getRowCount() > 0) {
                orderTable.getRowCount();
            }
            double lng = customer.aliLng.doubleValue();
            distanceText.setText(lng <= 0.0 ? "未定位" : LocationUtils.formatDistance(distanceMeters));
        }
        // Once more than two fixes are buffered, every new fix replaces the cached location that
        // enterStore otherwise fills from the client's last known location.
        if (locationBuffer.size() > 2) {
            AppConfig.cachedSettingsA = new LocationInfo(location);
        }
        //缓存定位点，满 50 个时保存其中精度最高的
        if (locationBuffer.size() < 50) {
            // Fixes 1 to 50 are buffered; fix 51 triggers saveBestLocation, which clears the list,
            // and fix 51 itself is not added.
            locationBuffer.add(location);
        } else {
            saveBestLocation();
        }
    }

    /**
     * Opens a phone order for this customer, outside a store visit, after three gates.
     */
    public void openPhoneOrder() {
        // In the ChunPeisong delivery mode phone orders are refused with a message.
        if (UserSession.deliveryMode == DeliveryMode.ChunPeisong) {
            UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);
            return;
        }
        // checkOverdueDebt returning true blocks the order.
        if (SalesQueries.checkOverdueDebt(activity, customer.id, "电话报单")) {
            return;
        }
        Row permission = OrderListFragment.getPermissionRow();
        // A missing permission row lets the order through; a row whose Field6 is false blocks it.
        if (permission != null && !permission.getBoolean("Field6")) {
            UiHelper.showToastById(R.string.phone_order_no_permission_message);
            return;
        }
        SalesOrderFragment fragment = SalesOrderFragment.newInstance();
        fragment.customer = customer;
        fragment.inStore = false;
        fragment.phoneOrder = true;
        activity.pushFragment(fragment, false);
    }

    /**
     * Returns false when AppConfig holds the empty guid as the current customer, meaning no visit
     * is running, so the caller goes on. Otherwise it shows a dialog offering to finish the
     * running visit and returns true at once, without waiting for the answer.
     */
    public final boolean confirmRevisit() {
        if (AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
            ValueHelper.newBuilder("当前未进店不能重复Glo_cus_id=").append(AppConfig.getCustomerId())
                    .append(",customerid=").append(customer.id).toString();
            SalesQueries.noOp();
            return false;
        }
        //如果在拜访中则询问是否去完成该拜访
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
        builder.title = "询问";

        builder.message = ValueHelper.newBuilder("正在拜访客户【").append(AppConfig.getCustomerName())
                .append("】，需先离店才能再拜访！去完成拜访？").toString();
        builder.positiveText = "完成拜访";
        builder.negativeText = "取消";
        // On confirm, the home fragment stored in AppConfig.jeHandler is pushed again; when it is
        // null nothing happens.
        builder.listener = (isPositive) -> {
            if (isPositive) {
                HomeFragment2 fg = AppConfig.jeHandler;
                if (fg != null) {
                    String customerName = fg.visitFragment.customer.name;

                    SalesQueries.noOp();
                    Row row = fg.visitFragment.customerRow;
                    // The shared current customer and its table are reset to the row of the visit
                    // being resumed, so later code reads that customer rather than this screen's.
                    AppConfig.customerList = row.table;
                    AppConfig.currentCustomer = row;
                    activity.pushFragment(fg, true);
                }
            }
        };
        builder.show();
        return true;
    }

    /**
     * Returns false and tells the user why when the salesman has not signed in today, or when
     * online and the customer has coordinates but the distance is over 500 m or still unknown.
     */
    public final boolean checkVisitConditions() {
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        DateUtils.defaultDate();
        DateUtils.defaultDate();
        DateUtils.defaultDate();

        BigDecimal totalBalance = BigDecimal.ZERO;

        //获取当前业务员当日的签到明细
        Table table = null;
        // Any query failure is swallowed and leaves table null, which counts as not signed in.
        try {
            // Looks for sign-in rows of the current salesman dated today by string comparison with
            // getTodayString.
            String sql = "select * from XS_YWYKQZB where YWYID= ? and  RQ= ?";
            table = DbUtils.queryHelper(sql, new String[] {
                            UserSession.salesmanGuid.toString(),
                            DateUtils.getTodayString()
                    })
                    .getTable(0);
        } catch (Exception e) {
        }

        boolean signIn = table != null && table.getRowCount() > 0;

        //如果判断今日未签到,进入签到界面进行签到
        if (!UserSession.isCheckedOut || !signIn) {
            // Entering needs both UserSession.isCheckedOut and a sign-in row; if either is
            // missing, the clock-in fragment opens and the visit stops.
            UiHelper.showToast("您还没有签到，请签到后再返回进行操作！");
            ClockInFragment dialog = ClockingInFragment.newInstance();
            activity.pushFragment(dialog, false);
            return false;
        } else {
            //判断客户是否存在坐标
            if (UserSession.isOnline && customer.aliLat.doubleValue() > 0) {
                // The distance rule applies only when online and the customer latitude is
                // positive: 620 m is refused, 320 m passes, and -1, meaning no fix yet, is refused
                // by the branch below.
                if (distanceMeters > 500) {
                    String msg = new StringBuilder()
                            .append("后台启用500米进店功能，您距客户")
                            .append(LocationUtils.formatDistance(distanceMeters))
                            .append("，请移步至室外空旷区域获取GPS坐标信息。")
                            .toString();
                    UiHelper.showToast(msg);
                    return false;
                } else {
                    if (distanceMeters < 0) {
                        String msg = new StringBuilder()
                                .append("后台启用500米进店功能，")
                                .append("无法获取到GPS定位信息，")
                                .append("请移步至室外空旷区域获取GPS坐标信息。")
                                .toString();
                        UiHelper.showToast(msg);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    //进店拜访
    public final void enterStore() {
        // The empty guid as customer id means no archive was resolved; only an information dialog
        // is shown and nothing is recorded.
        if (customer.id.equals(GuidHelper.emptyGuid())) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.title = "提示！";
            dialog.message = "没有找到客户的信息无法进店，请返回到客户列表界面重新选择客户或者重新扫描！";
            dialog.positiveText = "确定";
            dialog.positiveListener = null;
            dialog.setCancelable(true);
            dialog.cancelListener = null;
            dialog.setOnCancelListener(null);
            dialog.negativeText = null;
            dialog.negativeListener = null;
            dialog.showNegative = false;
            dialog.setCanceledOnTouchOutside(true);
            dialog.dismissListener = null;
            dialog.show();
            return;
        }

        //如果传递过来的客户ID与记录表中的ID不一致，则保存记录
        if (!AppConfig.getCustomerId().equals(customer.id)) {
            //如果缓存为空，那么就保存为当前的坐标
            if (locationClient != null && locationClient.getLastKnownLocation() != null
                    && AppConfig.cachedSettingsA == null) {
                // Fills the location cache from the client's last known fix only when
                // onLocationChanged has not filled it yet.
                AppConfig.cachedSettingsA = new LocationInfo(locationClient.getLastKnownLocation());
            }

            //保存到店信息
            if (bypassGeofence) //强制进店
            {
                // The arrival is recorded only when the current visit belongs to a different
                // customer; re-entering the same customer skips to the UI switch below.
                AppConfig.uuidSession = SalesQueries.saveVisitRecord(UserSession.salesmanGuid, customer.id, 0);
            } else {
                AppConfig.uuidSession = SalesQueries.saveVisitRecord(UserSession.salesmanGuid, customer.id, 1);
            }

            UUID session = AppConfig.uuidSession;
            // A null or empty session means the arrival was not saved. The current customer id and
            // name are cleared so no visit counts as running, and the screen stays in its
            // pre-visit state.
            if (session == null || session.equals(GuidHelper.emptyGuid())) {
                UiHelper.showSnackbar(activity.coordinatorLayout, "到店信息保存失败！", 0);
                AppConfig.setCustomerId(GuidHelper.emptyGuid());
                if (GuidHelper.emptyGuid() == null) {
                    GuidHelper.emptyGuid();
                }

                AppConfig.writeConfigNode("CustomerName", "");
                AppConfig.customerName = "";

                return;
            }

            // The shared visit state is taken from customerRow, not from customer; setCustomerRow2
            // resolves both from the same id.
            AppConfig.setCustomerId(customerRow.getUuid(customerRow.table.getFieldIndex("ID")));
            if (customerRow.getUuid(customerRow.table.getFieldIndex("khlbid")) == null) {
                GuidHelper.emptyGuid();
            }
            AppConfig.setCustomerName(customerRow.getString(customerRow.table.getFieldIndex("KHMC")));
            customerRow.getString(customerRow.table.getFieldIndex("xxdz"));
            String phone = customerRow.getString(customerRow.table.getFieldIndex("DH"));
            AppConfig.setCustomerPhone(phone);
            customerRow.getString(customerRow.table.getFieldIndex("AliLat"));
            // The SPKH value stored here is what onMessage compares scanned codes with.
            String userBarCode = customerRow.getString(customerRow.table.getFieldIndex("SPKH"));
            AppConfig.setCustomerBarCode(userBarCode);
            // Customer balances are loaded for the root customer returned by getRootCustomerId.
            SalesQueries.loadCustomerBalance(SalesQueries.getRootCustomerId(customer.id));
            //更新客户表的最后拜访时间字段
            Date dateNow = DateUtils.now();
            String dateTimeStr = DateUtils.formatDateTime(dateNow);
            // The last visit time is written both into the in-memory row, which
            // refreshCustomerView reads as zhbfsj, and into the database.
            customerRow.values[customerRow.table.getFieldIndex("zhbfsj")] = dateTimeStr;
            SalesQueries.updateCustomerVisitTime(customer.id, dateNow);

            //加载在店信息实体
            ArrivalStore arrival = AppConfig.loadArrival();

            // An arrival entity is created and saved only when none is stored; an existing one is
            // kept unchanged.
            if (arrival == null) {
                arrival = new ArrivalStore();
                arrival.customerId = customer.id.toString();

                //保存在店信息
                AppConfig.saveArrival(arrival);
            }

            AppConfig.pendingRecord = DateUtils.getNowDateTime();

            arrival.toString();
            UiHelper.playSound(R.raw.beep);
        }

        // From here on the code runs for a new arrival and for re-entering the customer already
        // being visited.
        visited = true;

        SyncManager.start();

        // setPackage limits the in-store broadcast to receivers inside this app's package.
        Intent intent = new Intent("action.ixrilor.inStore");
        intent.setPackage(AppUtils.packageName);
        activity.sendBroadcast(intent);

        SalesQueries.noOp();

        // Switches the header from the pre-visit layout to the in-visit layout and hides the
        // action buttons.
        beforeVisitLayout.setVisibility(View.GONE);
        duringVisitLayout.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.GONE);
        statusText.setText("正在拜访");
        statusText.setTextColor(ContextCompat.getColor(activity, R.color.orange_main));

        //客户没有坐标时询问是否去定位
        if (customer.aliLat.doubleValue() == 0) {
            // Offered only when the latitude is exactly 0, so a customer without coordinates is
            // asked to be located right after entering.
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
            builder.setPositiveRes(R.string.confirm);
            builder.setMessage(R.string.confirm_customer_locate);
            builder.positiveText = "确定";
            builder.negativeText = "取消";
            // Confirming opens LocateFragment with what 1 and the customer id, the same payload
            // locateCustomer sends.
            builder.listener = i -> {
                if (i) {
                    BaseFragment mf = LocateFragment.createFor(this);
                    Bundle bundle = new Bundle();
                    bundle.putString("customerId", customer.id.toString());
                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 1;

                    mf.pendingData = msg;
                    activity.pushFragment(mf, false);
                }
            };
            AlertDialog dialog = builder.show();

            //H900 设备上屏蔽 Home 键
            if (AppConfig.getDeviceType() == DeviceType.H900) {
                dialog.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
                // On H900 devices the listener returns true for Home key-down events, which
                // consumes them while the dialog is shown.
                dialog.setOnKeyListener((di, keyCode, e) -> e.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_HOME);
            }
        }
    }

    /**
     * Dials the number held in customer.code after removing dashes and parentheses:
     * "(010)1234-5678" becomes "01012345678".
     */
    public void dialPhone() {
        final String phoneNumber = customer.code.replaceAll("\\-", "").replaceAll("\\(", "").replaceAll("\\)", "");

        // Nothing happens when nothing is left after stripping.
        if (phoneNumber.isEmpty()) {
            return;
        }
        // Any other character, such as a space or plus sign, fails the digits-only pattern and
        // only shows a toast. ACTION_VIEW with a tel URI opens the dialer without placing the
        // call.
        if (Pattern.compile("\\d*").matcher(phoneNumber).matches()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } else {
            UiHelper.showToast("号码不正确:" + phoneNumber);
        }
    }

    /**
     * Locating a customer needs an active visit on this screen; until then the user is offered
     * either to resume the visit already running or to start one.
     */
    public void locateCustomer() {
        if (!visited) {
            ConfirmDialog.Builder builder = null;
            ConfirmDialog.ConfirmListener listener = null;

            //如果在拜访其他客户则询问是否进入该客户
            if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                // Any non-empty current customer id counts as a running visit here, including one
                // for this same customer.
                builder = new ConfirmDialog.Builder(activity);
                builder.setPositiveRes(R.string.confirm);
                builder.message = "需要先进店拜访再给客户进行定位。"
                        + "正在拜访【" + AppConfig.getCustomerName() + "】客户，需先离店之后才能再拜访该客户进行客户定位。"
                        + "要进入正在拜访的客户吗？";
                builder.positiveText = "进入";
                builder.negativeText = "取消";
                listener = v -> {
                    if (v) {
                        HomeFragment2 hf = AppConfig.jeHandler;
                        if (hf != null) {
                            // This fragment is popped before the home fragment is pushed, so back
                            // navigation does not return here.
                            activity.popFragment(false, null, true);
                            activity.pushFragment(hf, false);
                        } else {
                            UiHelper.showMessage(activity, "跳转失败！请按返回键退出到主界面再进入！");
                        }
                    }
                };
            } else {
                builder = new ConfirmDialog.Builder(activity);
                builder.setPositiveRes(R.string.confirm);
                builder.message = "客户定位需先进店拜访，确定要进店拜访吗！";
                builder.positiveText = "开始拜访";
                builder.negativeText = "取消";
                // Confirming runs the whole startVisit flow with all of its checks.
                listener = v -> {
                    if (v) {
                        startVisit();
                    }
                };
            }

            builder.listener = listener;
            builder.show();
        } else {
            // Once visited, LocateFragment opens directly with what 1 and the customer id.
            BaseFragment mf = LocateFragment.createFor(this);
            Bundle bundle = new Bundle();
            bundle.putString("customerId", customer.id.toString());
            Message msg = new Message();
            msg.setData(bundle);
            msg.what = 1;

            mf.pendingData = msg;
            activity.pushFragment(mf, false);
        }
    }

    public void navigateToCustomer() {
        // Stops when requestLocationPermission returns false.
        if (!activity.requestLocationPermission()) {
            return;
        }
        // A customer without a positive longitude goes to the locate flow instead of navigation.
        if (customer.aliLng.doubleValue() <= 0) {   //进入定位
            locateCustomer();
        } else {    //进入导航
            if (activity.requestLocationPermission()) {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                builder.setPositiveRes(R.string.confirm);
                builder.message = "您是需要重新定位还是要导航到客户位置？";
                builder.positiveText = "重新定位";
                builder.negativeText = "导航到客户";
                // The positive button re-locates the customer; the negative button navigates to
                // the customer.
                builder.listener = v -> {
                    if (v) {
                        locateCustomer();
                    } else {
                        // Navigation reads AliLat and AliLng as strings from
                        // AppConfig.currentCustomer, not from this screen's customer fields.
                        Row row = AppConfig.currentCustomer;
                        String userCode = row.getString(row.table.getFieldIndex("AliLat"));

                        row = AppConfig.currentCustomer;
                        String userLng = row.getString(row.table.getFieldIndex("AliLng"));

                        // Empty coordinate strings stop with a toast; non-numeric text would make
                        // parseDouble throw.
                        if (userCode.isEmpty() || userLng.isEmpty()) {
                            UiHelper.showToast("您还没有定位,不能进行导航");
                            return;
                        }

                        double uLat = Double.parseDouble(userCode.toString());
                        double uLng = Double.parseDouble(userLng.toString());

                        // When the AMap app is installed, the code tries the amapuri route URI,
                        // then the androidamap route URI, then the androidamap navi URI, and
                        // finally NaviActivity; each step runs only when the previous
                        // startActivity threw.
                        boolean isInstalled = AppUtils.isPackageInstalled("com.autonavi.minimap");

                        if (isInstalled) {
                            //优先调用高德地图客户端规划路线，失败时使用内置导航
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("amapuri://route/plan/?" +
                                                "sid=&slat=&slon=&sname=我的位置&" +
                                                "did=&dlat=" + uLat + "&dlon=" + uLng + "&dname=" + customer.name + "&" +
                                                "dev=0&t=0"));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                            } catch (Exception ce) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("androidamap://route/plan/?" +
                                                    "sid=&slat=&slon=&sname=我的位置&" +
                                                    "did=&dlat=" + uLat + "&dlon=" + uLng + "&dname=" + customer.name + "&" +
                                                    "dev=0&t=0"));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startActivity(intent);
                                } catch (Exception c2) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("androidamap://navi?sourceApplication=" + AppUtils.getAppLabel() + "&poiname=" + customer.name +
                                                "&lat=" + uLat + "&lon=" + uLng + "&dev=0&style=2"));
                                        startActivity(intent);
                                    } catch (Exception c3) {
                                        // Without a fix yet, the start point of in-app navigation
                                        // is (0, 0).
                                        double st_lat = 0, st_lng = 0;
                                        if (lastLocation != null) {
                                            st_lat = lastLocation.getLatitude();
                                            st_lng = lastLocation.getLongitude();
                                        }
                                        Intent intent = new Intent(activity, NaviActivity.class);
                                        final NaviLatLng startLatLng = new NaviLatLng(st_lat, st_lng);
                                        final NaviLatLng endLatLng = new NaviLatLng(uLat, uLng);
                                        intent.putExtra("start", startLatLng);
                                        intent.putExtra("end", endLatLng);
                                        activity.startActivity(intent);
                                    }
                                }
                            }
                        } else {
                            // Without the AMap app, in-app navigation starts at once from
                            // lastLocation, or from (0, 0) when there is none.
                            double st_lat = 0, st_lng = 0;
                            if (lastLocation != null) {
                                st_lat = lastLocation.getLatitude();
                                st_lng = lastLocation.getLongitude();
                            }
                            Intent intent = new Intent(activity, NaviActivity.class);
                            final NaviLatLng startLatLng = new NaviLatLng(st_lat, st_lng);
                            final NaviLatLng endLatLng = new NaviLatLng(uLat, uLng);
                            intent.putExtra("start", startLatLng);
                            intent.putExtra("end", endLatLng);
                            activity.startActivity(intent);
                        }
                    }
                };

                builder.show();
            }
        }
    }

    /**
     * Rebuilds the header: avatar, name, code, address, contact, WeChat state and visit-cycle
     * text. It then reloads the counts, scrolls to the top, checks the first radio, and a second
     * later stops the refresh spinner.
     */
    public void refreshCustomerView() {
        CustomerVisitFragment is = this;
        //加载客户照片
        RequestManager imageLoader = Glide.with(is.activity);
        String photoPath = AppConfig.buildPhotoPath(is.customer.id, is.customer.name);
        BitmapTypeRequest request = imageLoader.load(photoPath).asBitmap();
        request.centerCrop();
        request.skipMemoryCache(true);       // 禁用内存缓存
        request.diskCacheStrategy(DiskCacheStrategy.NONE);   //禁用磁盘缓存
        request.placeholder(R.drawable.infowindow_picture);  // 加载中显示的图片
        request.error(R.drawable.infowindow_picture);  // 加载失败显示的图片
        request.into(new ArchiveAvatarTarget(is, is.photoView));

        // For the empty guid, the archive lookup and download are skipped but the labelled block
        // still fills the header.
        boolean emptyCustomer = is.customer.id.equals(GuidHelper.emptyGuid());
        String subtitle = "";
        info:
        {
            if (!emptyCustomer) {
                // When the customer has no detail rows, break info skips all header text, while
                // refreshCounts, scrolling and the spinner code below still run.
                int exists = SalesQueries.loadCustomerDetail(is.customer.id).getRowCount();
                if (exists <= 0) {
                    break info;
                }

                String filePath;

                // The webUrl of the first KHDM attachment is used; with no attachment the url is
                // empty and loadPhotoFromUrl only loads the local file.
                Table table = SalesQueries.findAttachment(is.customer.id, BillType.KHDM);
                if (table.getRowCount() <= 0) {
                    filePath = "";
                } else {
                    Row row = table.getRow(0);
                    filePath = row.getString(row.table.getFieldIndex("webUrl"));
                }

                is.loadPhotoFromUrl(filePath, AppConfig.buildPhotoPath(is.customer.id, is.customer.name));
            }

            String customerName = is.customer.name;
            // Names longer than 10 characters keep the first 10 and get "..."; a name of exactly
            // 10 is shown as is.
            if (customerName.length() > 10) {
                customerName = customerName.substring(0, 10) + "...";
            }
            is.nameText.setText(customerName);

            if (is.customer.pztTaxFree) {
                is.vipIcon.setVisibility(View.VISIBLE);
            } else {
                is.vipIcon.setVisibility(View.GONE);
            }

            is.codeText.setText(is.customer.code);
            is.addressText.setText(is.customer.address);
            // A non-empty contact is shown in full-width parentheses; otherwise the subtitle is
            // set to empty, which clears any earlier value.
            if (is.customer.contact != null && is.customer.contact.length() > 0) {
                //显示其联系人
                subtitle = String.format("（%s）", is.customer.contact);
            }
            is.subtitleText.setText(subtitle);

            //是否绑定微信
            String sql = "SELECT SFSCYH FROM XS_KHDA WHERE ID = ? ";
            // The SFSCYH value of the customer row decides the label and which icon is loaded; the
            // WeChat icon is also the error fallback.
            boolean bind = DbUtils.queryBoolean(sql, new String[]{is.customer.id.toString()});
            RequestManager wechatLoader;
            Integer iconRes;
            if (bind) {
                is.wechatText.setText("已绑定");
                wechatLoader = Glide.with(is.activity);
                iconRes = R.drawable.ic_mm;
            } else {
                is.wechatText.setText("未绑定");
                wechatLoader = Glide.with(is.activity);
                iconRes = R.drawable.ic_customer_info_we_chat;
            }
            BitmapTypeRequest wechatRequest = wechatLoader.load(iconRes).asBitmap();
            wechatRequest.error(R.drawable.ic_customer_info_we_chat);
            wechatRequest.into(is.avatarImage);

            //update the visit info
            int days = is.customerRow.getInt(is.customerRow.table.getFieldIndex("BFZQ"));
            // prev is the last visit time in zhbfsj, which enterStore updates, and days is the
            // visit cycle BFZQ.
            Date prev = is.customerRow.getDate(is.customerRow.table.getFieldIndex("zhbfsj"));
            Date now = DateUtils.getToday();
            String prevText = String.format("%s%s", DateUtils.format2(prev, "MM-dd"), DateUtils.getChineseWeekday(prev));
            is.visitTimesText.setTextColor(is.getResources().getColor(R.color.blue_main));
            // When compareDays returns 0 the "visited today" text is shown; otherwise the elapsed
            // days are counted.
            if (DateUtils.compareDays(now, prev) != 0) {
                // Whole days are counted down and 1 is added: with prev 3 days and 2 hours before
                // now, day is 3 + 1 = 4, and with a BFZQ of 7 the text reads 7天/次，4天前拜访 followed
                // by the date and weekday, in blue.
                long day = (now.getTime() - prev.getTime()) / 1000 / 60 / 60 / 24;
                day += 1;
                if (day <= days) {
                    is.visitTimesText.setText(new StringBuilder().append(days).append("天/次，").append(day).append("天前拜访 ").append(prevText).toString());
                } else {
                    // Past the cycle, the text turns orange; at 365 or more days it reads as never
                    // visited.
                    is.visitTimesText.setTextColor(is.getResources().getColor(R.color.text_orangeList_background));
                    if (day >= 365) {
                        ValueHelper.appendAndShow(new StringBuilder().append(days), "天/次，从未拜访", is.visitTimesText);
                    } else {
                        is.visitTimesText.setText(new StringBuilder().append(days).append("天/次，").append(day).append("天前拜访 ").append(prevText).toString());
                    }
                }
            } else {
                ValueHelper.appendAndShow(new StringBuilder().append(days), "天/次，今天已拜访", is.visitTimesText);
            }
        }

        // Counts are reloaded after the header, so the badges match the refreshed tables.
        is.refreshCounts();
        //滚动顶部
        is.scrollListToTop();

        d.t.JsonUtil.checkRadio(is.tabGroup, 0);

        //关闭进度条
        SuperSwipeRefreshLayout layout = is.refreshLayout;
        // After one second, the spinner is stopped and the section rows rebound, but only when a
        // refresh is still running and the tab adapter exists.
        layout.postDelayed(() -> {
            if (layout.refreshing && is.tabAdapter != null) {
                layout.setRefreshing(false);
                is.tabAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    @Override
    public void reloadData() {
        // Drops every pending handler message, including a queued missing-archive dialog, and
        // dismisses a visible snackbar.
        handler.removeCallbacksAndMessages(null);
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Must be called before initView. The Customer is resolved from the row's id, so customer and
     * customerRow describe the same archive.
     */
    public void setCustomerRow2(Row row) {
        customerRow = row;
        customer = Customer.findById(row.getUuid(row.table.getFieldIndex("id")));
    }

    public void loadLocalPhoto(String path) {
        // Without a photo view nothing is loaded.
        if (photoView == null) {
            return;
        }
        // The image is loaded from a path string with both caches off, so a file just downloaded
        // to the same path is read fresh.
        DrawableTypeRequest typeRequest = Glide.with(activity).fromString();
        // 以本地路径作为加载源
        typeRequest.load(path);
        BitmapTypeRequest request = typeRequest.asBitmap();
        request.centerCrop();
        request.skipMemoryCache(true);       // 禁用内存缓存
        request.diskCacheStrategy(DiskCacheStrategy.NONE);   //禁用磁盘缓存
        request.placeholder(R.drawable.infowindow_picture);  // 加载中显示的图片
        request.error(R.drawable.infowindow_picture);  // 加载失败显示的图片
        request.into(new BitmapImageViewTarget(photoView) {
            @Override
            public void setResource(Bitmap bitmap) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
                drawable.setCircular(true);
                ImageView view = photoView;
                // The view is checked again in the callback because photoView may be null by the
                // time loading finishes.
                if (view != null) {
                    view.setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * Returns a CustomerInfoFragment, which must be a subtype of this class, and sets its host
     * activity directly.
     */
    public static CustomerVisitFragment newInstance(MainActivity host) {
        CustomerInfoFragment is = new CustomerInfoFragment();
        is.activity = host;
        return is;
    }

    /**
     * Static form of scrollListToTop used by handler message 4.
     */
    public static void resetScroll(CustomerVisitFragment page) {
        page.scrollListToTop();
    }

    /**
     * Downloads the customer photo to path when no file exists there and a server url is given,
     * then loads whatever is at path.
     */
    public void loadPhotoFromUrl(String url, String path) {
        // An empty path stops before any download or load.
        if (path.isEmpty()) {
            return;
        }
        //本地没有照片时先下载
        if (!ValueHelper.fileExists(path) && !url.isEmpty()) {
            AppConfig.getHttpsPrefix();
            String fullUrl = "https://" + AppConfig.getServerAddress() + url;
            FileUtils.downloadFile(getActivity(), fullUrl, path);
        }
        // Runs whether or not a download took place; when no file exists the error drawable is
        // shown.
        loadLocalPhoto(path);
    }

    @Override
    public void onPostLoad() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onShake() {
        // Only when no visit is in progress is camera permission requested; otherwise nothing
        // happens.
        if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
            return;
        }
        activity.requestCameraPermission();
    }

    public final void scrollListToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onDestroy() {
        // Writes out the best buffered fix before teardown, so fixes gathered since the last save
        // are not lost.
        saveBestLocation();
        Handler h = handler;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        // Matches the registration done in onResume.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop while the screen is paused; onResume starts them again.
        locationClient.unRegisterLocationListener(this);
        locationClient.stopLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set again on every resume because onPause removed it.
        locationClient.setLocationListener(this);
        locationClient.startLocation();
        // Guarded because onResume runs many times while registration must happen only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    //保存缓存中精度最高的定位点，与上次保存点相距不足 50 米时跳过
    public final synchronized void saveBestLocation() {
        // The method is synchronized, so onDestroy and the 51st fix cannot run it at the same
        // time. An empty buffer writes nothing.
        if (locationBuffer.size() <= 0) {
            return;
        }
        // Picks the fix with the smallest getAccuracy value, for example 8 over 15 and 30.
        AMapLocation best = locationBuffer.get(0);
        for (int i = 0; i < locationBuffer.size(); i++) {
            if (best.getAccuracy() > locationBuffer.get(i).getAccuracy()) {
                best = locationBuffer.get(i);
            }
        }
        // The buffer is cleared before the distance check, so a skipped batch is discarded rather
        // than kept.
        synchronized (locationBuffer) {
            locationBuffer.clear();
        }
        // The distance is measured from lastLocation, the latest fix, not from the chosen best
        // fix. lastLocation is set whenever a fix is buffered, so it is non-null here; a latest
        // fix 30 m from the last saved point means nothing is written.
        if (lastSavedLocation != null && SalesQueries.calcDistance(lastLocation.getLongitude(), lastLocation.getLatitude(),
                lastSavedLocation.getLongitude(), lastSavedLocation.getLatitude()) < 50.0) {
            return;
        }
        // The chosen fix becomes the reference point for the next 50 m check.
        SalesQueries.saveGpsTrace(new LocationInfo(best));
        lastSavedLocation = best;
    }

    /**
     * Adapter over the section table from initTabs. Every bind calls TabItemView.bindRow, which
     * queries that section's data again.
     */
    public static class CustomerTabAdapter extends RecyclerView.Adapter {
        public Table dataTable = null;
        public Customer customer = null;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TabHolder h = (TabHolder) holder;
            // Row position maps directly to the table row, and so to its lb section type.
            Row data = dataTable.rows.get(position);
            h.content.bindRow(data);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each new item view gets the customer this adapter held when the view was created.
            TabItemView itemView = new TabItemView(parent.getContext());
            itemView.customer = this.customer;
            return new TabHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // A null table gives 0 items.
            return dataTable == null ? 0 : dataTable.getRowCount();
        }
    }

    /**
     * Holder whose item view must be a TabItemView, because the constructor casts it.
     */
    public static class TabHolder extends RecyclerView.ViewHolder {
        public TabItemView content = null;

        public TabHolder(View itemView) {
            super(itemView);
            content = (TabItemView) itemView;
        }
    }

    /**
     * Row view for one section: a title plus a nested RecyclerView whose adapter and data depend
     * on the section type. It listens for String events while attached to a window and rebinds on
     * sale or payment completion.
     */
    public static class TabItemView extends LinearLayout {

        /**
         * Wraps the inflated root, the nested list, the loading text and the title text.
         */
        public RecyclerTextPairBinding binding = null;
        /**
         * Row last bound; refereshUI binds it again.
         */
        public Row currentRow = null;
        public Customer customer = null;

        /**
         * Given to the section-0 adapter. Choosing a customer debt opens RedFlushFragment;
         * choosing a record opens GdzcImageFragment.
         */
        public CustomerArrearsView.ArrearsListener contactListener = new CustomerArrearsView.ArrearsListener() {

            @Override
            public void onCustomerSelected(UUID customerDebtId) {
                try {
                    // Without the permission that canEditField1 checks, only a broadcast snackbar
                    // is shown.
                    if (!AgreementEditFragment.canEditField1()) {
                        String titile = "您无查看协议的权限无法使用该功能。";
                        UiHelper.broadcastSnackbar(titile);
                        return;
                    }
                    // Loading the Agreement and opening the fragment are inside try, so any
                    // failure ends in a message with the exception text appended.
                    Agreement debt = Agreement.load(customerDebtId);
                    RedFlushFragment dialog = RedFlushFragment.newInstance();
                    dialog.agreement = debt;
                    dialog.customer = customer;
                    // The host is taken from UiHelper.currentActivity and cast to MainActivity,
                    // not from this view's context.
                    MainActivity host = (MainActivity) UiHelper.currentActivity;
                    host.pushFragment(dialog, false);
                } catch (Exception exp) {
                    String title = ValueHelper
                            .appendExceptionMessage(exp, ValueHelper.newBuilder("无法初始化协议内容。错误信息："))
                            .toString();
                    UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "提醒", title);
                }

            }

            @Override
            public void onRecordSelected(Row debt) {
                // The record row is passed as requestParams with load mode 3 and autoplay off.
                GdzcImageFragment gf = GdzcImageFragment.newInstance();
                gf.requestParams = debt;
                gf.loadMode = 3;
                gf.autoPlay = false;
                MainActivity host = (MainActivity) UiHelper.currentActivity;
                host.pushFragment(gf, false);
            }

        };

        public TabItemView(Context context) {
            super(context);
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Inflated with attachToRoot false and added by hand, so this LinearLayout wraps the
            // inflated layout as its only child.
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_customer_info2, this, false);
            addView(view);

            DelayBindRecyclerView recyclerView = view.findViewById(R.id.listDetail);
            // Each required child is checked, and a missing one throws with its id name.
            if(recyclerView == null) {
                throw new NullPointerException("Missing required view with ID: ".concat("listDetail"));
            }
            TextView loadingText = view.findViewById(R.id.tvLoading);
            if(loadingText == null) {
                throw new NullPointerException("Missing required view with ID: ".concat("tvLoading"));
            }
            TextView titleText = view.findViewById(R.id.tvTitle);
            if(titleText == null) {
                throw new NullPointerException("Missing required view with ID: ".concat("tvTitle"));
            }
            // The nested list gets a vertical linear layout right away, so the adapters set in
            // bindRow can lay out.
            binding = new RecyclerTextPairBinding((ConstraintLayout) view,recyclerView,loadingText,titleText);
            ValueHelper.setLinearLayout(LinearLayoutManager.VERTICAL, false, binding.recyclerView);
        }

        /**
         * Sets the title from mc and picks the content by lb: reminders (0), promotions (1),
         * returns or products (2), or the server history list (3). An lb outside 0 to 3 sets only
         * the title.
         */
        public void bindRow(Row item) {
            currentRow = item;
            binding.secondText.setText(item.getString(item.table.getFieldIndex("mc")));
            // firstText is shown first; sections 0 to 2 hide it after setting their adapter, while
            // section 3 does not hide it here.
            binding.firstText.setVisibility(VISIBLE);
            int type = item.getInt(item.table.getFieldIndex("lb"));
            // Section 0 shows the customer's reminders, with contactListener handling selections.
            if (type == 0) {
                Table items = SalesQueries.getReminders(customer.id);
                Context context = getContext();
                SelectProductWithDataAdapter a = new SelectProductWithDataAdapter(context);
                a.productInfo = customer;
                a.data = items;
                a.setItems(items.rows);
                a.listener = contactListener;
                binding.recyclerView.setAdapter(a);
                binding.firstText.setVisibility(GONE);
            }
            if (type == 1) {
                // Collects promotion ids allocated to rows whose khid and khlbid both equal the
                // fixed literal guid, to this customer id, or to this customer's category, keeps
                // promotions with SFZF 0 running today (KSRQ <= today <= JSRQ), and orders them by
                // LX then KSRQ.
                String sql = "";
                Customer customer = this.customer;
                //促销
                sql =
                        "select DISTINCT a.ID, a.CXMC, a.LX \n" +
                                "from XS_CXZB a\n" +
                                "inner join (select distinct cxzbid from xs_cxfp a\n" +
                                "where a.khid = '00000000-0000-0000-0000-000000000000'\n" +
                                "and a.khlbid = '00000000-0000-0000-0000-000000000000'\n" +
                                "and a.sfzf = 0\n" +
                                "union\n" +
                                "select distinct cxzbid from xs_cxfp a\n" +
                                "where a.khid = ?\n" +
                                "and a.sfzf = 0\n" +
                                "union\n" +
                                "select distinct cxzbid from xs_cxfp a\n" +
                                "where  a.khlbid = ?\n" +
                                "and a.sfzf = 0\n" +
                                ") b on a.id = b.cxzbid\n" +
                                "WHERE a.JSRQ >= ? AND a.KSRQ <= ? \n" +
                                "AND a.SFZF = 0 ORDER BY a.LX, a.KSRQ ";

                // Parameters follow the placeholders in order: customer id, category id, then
                // today's date for JSRQ and for KSRQ.
                String args[] = {
                        customer.id.toString(),
                        customer.categoryId.toString(),
                        DateUtils.getTodayString(),
                        DateUtils.getTodayString()
                };

                Table table = DbUtils.queryHelper(sql, args).getTable(0);
                CustomerInfoAdapter2 a2 = new CustomerInfoAdapter2();
                a2.customerInfo = this.customer;
                a2.setData(table);
                binding.recyclerView.setAdapter(a2);
                binding.firstText.setVisibility(GONE);
            }
            if (type == 2) {
                // When UserSession.isPaused, section 2 shows the same return headers that
                // refreshCounts counts; otherwise it shows the customer's products.
                if (UserSession.isPaused) {

                    String sql =
                            "SELECT distinct a.ID, a.khid, a.HHBH, a.BZ FROM XS_HHDDHIS a "
                                    + "inner join xs_hhddcbhis b on a.id = b.hhzbid "
                                    + "inner join xs_cpda cp on cp.id = b.cpid \n"
                                    + "inner join xs_ppcpdy c on c.cpid = cp.id AND C.SFZF = 0 "
                                    + "left join xs_pp pp on pp.id = c.ppid "
                                    + "WHERE a.KHID = ? AND a.SYSL <> 0 and b.sysl <> 0 "
                                    + "AND a.SFZF = 0 and pp.id is not null and cp.sfzf = '0'";

                    Table table = DbUtils.queryHelper(sql, new String[]{customer.id.toString()}).getTable(0);

                    CustomerInfoAdapter a3 = new CustomerInfoAdapter();
                    a3.filter = customer;
                    binding.recyclerView.setAdapter(a3);
                    a3.setData(table);
                    binding.firstText.setVisibility(GONE);

                } else {
                    Table table = SalesQueries.searchProductsForCustomer("", customer.id);
                    OrderDetailAdapter a4 = new OrderDetailAdapter();
                    a4.customer = customer;
                    binding.recyclerView.setAdapter(a4);
                    a4.setData(table);
                    binding.firstText.setVisibility(GONE);
                }
            }
            if (type == 3) {
                // Section 3 is fetched from the server on the io scheduler and given to
                // ArchiveAdapterObserver on the main thread.
                Observable.<Table>create(emitter -> {
                    ArrayList<Map<String, String>> requestArray = new ArrayList<>();
                    HashMap<String, String> p = new HashMap<>();
                    p.put("khid", customer.id.toString());
                    p.put("ksrq", DateUtils.getTodayString());
                    p.put("pageIndex", "1");
                    // The request carries the customer id, today as ksrq, page 1 and the salesman
                    // id under ywyid.
                    ValueHelper.putUuidMapAndList(UserSession.salesmanGuid, p, "ywyid", requestArray, p);
                    String params = d.t.JsonUtil.toJson(requestArray);
                    ArchiveDownloader downloader = new ArchiveDownloader();
                    Settings2 result = null;
                    // The JSON parameters are DES-encrypted with DesUtils.KEY before being posted
                    // to query_jylc_page_list.
                    String jsonParams = DesUtils.encrypt(params, DesUtils.KEY);
                    result = downloader.postRequest("query_jylc_page_list", jsonParams);
                    // A result code of 0 emits the first table and completes; any other code ends
                    // the stream with an error carrying result.name.
                    if (result.code == 0) {
                        Table table = result.source.getTable(0);
                        ObservableEmitter createEmitter = emitter;
                        createEmitter.onNext(table);
                        createEmitter.onComplete();
                        return;
                    }
                    Throwable exp = new Throwable(result.name);
                    emitter.onError(exp);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ArchiveAdapterObserver(this));
            }
        }

        /**
         * Registers only while attached to a window, so views that are not attached receive no
         * events.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        /**
         * Unregistering on detach stops the bus from holding a detached view.
         */
        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }

        /**
         * Rebinds the current row when a sale or a payment finishes, which re-runs that section's
         * query; other strings are ignored.
         */
        @Subscribe
        public void refereshUI(String str) {
            if (str.equals("action.ixrilor.sale_finished") || str.equals("action.ixrilor.caiwu.shoufukuan.finished")) {
                bindRow(currentRow);
            }
        }
    }
}
