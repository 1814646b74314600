/*
 * Shows a salesman's visit report for one day, both as a list and as a track on a map, and opens a
 * customer info dialog for a map marker. loadVisitStats sends an encrypted one-day query off the
 * main thread. It packs the summary counts, the visit rows and the rows that have coordinates into
 * a VisitStats. Back on the main thread it fills the adapter, redraws the track and updates the
 * count and rate labels. selectedDate is the shared state that picks the day for each query. The
 * radio handler switches between the report layout and the map, and the lifecycle overrides pass
 * their calls on to the map view.
 */
package app.customer.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Marker;
import com.google.gson.JsonObject;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;
import app.data.Row;
import app.data.Table;
import app.config.AppConfig;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.adapter.SaleDetailAdapter;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.net.Settings2;
import app.ui.dialog.CustomerInfoDialog2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

// 拜访日报：拜访报表与拜访轨迹地图
public class VisitPathFragment extends BaseFragment {

    /**
     * Carries one query result from the background thread to the main thread, so the UI fields are
     * only touched in onNext.
     */
    public static class VisitStats {
        public int visitCount;     // 拜访家数
        public int reachedCount;   // 达成家数
        public Table visits;       // 拜访数据
        public Table trackPoints;  // 轨迹点
    }

    public TextView visitCountText;         // 家数
    public TextView reachedCountText;       // 达成
    public TextView rateText;               // 达成率
    public TextureMapView mapView;
    /**
     * Defaults to today and is read as both the start and the end of the query range, so each load
     * covers exactly one day; drawVisitPath also reads it.
     */
    public Date selectedDate = DateUtils.getToday();
    public SaleDetailAdapter adapter;
    public EditText keywordInput;
    public LinearLayout reportLayout;
    public RadioGroup typeGroup;
    public ListView listView;
    public ScrollView scrollView;
    /**
     * May be null; every drawing path checks it and skips drawing rather than failing.
     */
    public AMap aMap;

    /**
     * 轨迹权限
     */
    public static boolean isAllowed() {
        // Looks up the current user's permission row for a fixed identifier.
        Row row = SalesQueries.fetchUserCdPermission(UserSession.userId,
                UUID.fromString("FABB66A0-8036-48DB-B841-8FE4963A9550"));
        // A missing permission row counts as allowed; otherwise the Field1 flag decides.
        return row == null || row.getBoolean("Field1");
    }

    /**
     * 显示客户信息
     */
    public boolean showCustomerInfo(Marker marker) {
        // The marker's attached object must be a customer UUID, because it is cast directly; a
        // marker with no object opens nothing.
        Object object = marker.getObject();
        if (object != null) {
            UUID customerId = (UUID) object;
            Row customer = SalesQueries.findCustomer(customerId);
            if (customer != null) {
                // 客户账信息
                UUID rootId = SalesQueries.getRootCustomerId(customerId);
                // Balances are read for the root customer, so every branch under the same root
                // shows the same totals.
                Table balanceTable = SalesQueries.getBrandBalances(rootId).getTable(0);
                BigDecimal balance = BigDecimal.ZERO;
                BigDecimal debt = BigDecimal.ZERO;
                // Sums JRYE into balance and JRYISK into debt across all rows; with a null or
                // empty table both stay zero.
                if (balanceTable != null && balanceTable.getRowCount() > 0) {
                    for (Row row2 : balanceTable.rows) {
                        BigDecimal rowBalance = row2.getDecimal(row2.table.getFieldIndex("JRYE"), -1);
                        balance = balance.add(rowBalance);
                        BigDecimal rowDebt = row2.getDecimal(row2.table.getFieldIndex("JRYISK"), -1);
                        debt = debt.add(rowDebt);
                    }
                }
                // 客户信息窗口
                CustomerInfoDialog2 dlg = new CustomerInfoDialog2(activity);
                dlg.title = "提示";
                String customerName = customer.getString(customer.table.getFieldIndex("KHMC"));
                String str = AppConfig.buildPhotoPath(customerId, customerName);
                // Uses the built photo path when it is non-empty, and falls back to the bundled
                // drawable otherwise.
                if (!TextUtils.isEmpty(str)) {
                    dlg.photoUrl = str;
                } else {
                    dlg.defaultPhotoResId = R.drawable.infowindow_picture;
                }
                dlg.customerName = customer.getString(customer.table.getFieldIndex("KHMC"));
                dlg.phoneNumber = customer.getString(customer.table.getFieldIndex("DH"));
                dlg.cycleDays = customer.getInt(customer.table.getFieldIndex("BFZQ"));
                dlg.address = customer
                        .getString(customer.table.getFieldIndex("XXDZ"));
                // Navigation is offered only when AliLat is non-zero, meaning the customer has a
                // stored map coordinate.
                dlg.navigateMode = customer.getDecimal(customer.table.getFieldIndex("AliLat"), -1).compareTo(BigDecimal.ZERO) != 0;
                // Marked as visited only when the zhbfsj date falls on the same day as today.
                dlg.visited = DateUtils.compareDays(
                        DateUtils.getToday(), customer.getDate(customer.table.getFieldIndex("zhbfsj"))) == 0;
                dlg.balance = balance;
                dlg.arrears = debt;
                dlg.pztFlag = Customer.findById(customerId);
                dlg.animated = false;
                dlg.listener = new CustomerArchiveActions(this, customer, customerId);
                dlg.show();
            }
        }
        // Returns true whether or not a dialog was opened, including for a marker with no object
        // or an unknown customer.
        return true;
    }

    /**
     * 加载拜访数据
     */
    public final void loadVisitStats() {
        // emitter=发射器,用来在异步线程执行数据查询,然后发射回主线程.
        Observable.create(new ObservableOnSubscribe<VisitStats>() {
            @Override
            public void subscribe(ObservableEmitter<VisitStats> emitter) {
                // Runs on the io scheduler through subscribeOn, so the network query and filtering
                // stay off the UI thread; observeOn delivers results to the main thread.
                String ywyid = UserSession.salesmanGuid.toString();
                int type = 0;
                JsonObject map = new JsonObject();
                String now = DateUtils.formatDate(selectedDate);
                map.addProperty("ywyid", ywyid);
                map.addProperty("type", type);
                map.addProperty("kssj", now);
                map.addProperty("jssj", now);
                String content = map.toString();
                // The JSON body is DES-encrypted with DesUtils.KEY before it goes to the shared
                // query endpoint.
                String request = DesUtils.encrypt(content, DesUtils.KEY);
                // 使用通用的查询接口
                Settings2 output = ValueHelper.createQuery("api_XSDD_queryYwyBfrb", request);
                // A code of 0 means success; any other code turns output.name into the error
                // message that onError shows as a toast.
                if (output.code == 0) {
                    // Table 1 holds a single summary row with the bf (visited) and dc (reached)
                    // counts; table 0 holds the per-visit rows shown in the list.
                    Table visitData = output.source.getTable(1);
                    VisitStats visitStats = new VisitStats();
                    Row visit = visitData.getRow(0);
                    visitStats.visitCount = visit.getInt(visit.table.getFieldIndex("bf"));
                    visitStats.reachedCount = visit.getInt(visit.table.getFieldIndex("dc"));
                    visitStats.visits = output.source.getTable(0);
                    // Track points are filtered on a clone of the visit table, removing rows
                    // through the iterator while walking it.
                    Table trackPoints = visitStats.visits.clone();
                    // 去掉没有坐标的记录
                    Iterator<Row> rowIterator = trackPoints.rows.iterator();
                    while (rowIterator.hasNext()) {
                        Row point = rowIterator.next();
                        // compareTo is used instead of equals, so values such as 0 and 0.000000
                        // both count as having no coordinate.
                        if (point.getDecimal(point.table.getFieldIndex("ALILAT"), -1).compareTo(BigDecimal.ZERO) == 0) {
                            rowIterator.remove();
                        }
                    }
                    visitStats.trackPoints = trackPoints;
                    // 发射到主线程
                    emitter.onNext(visitStats);
                    emitter.onComplete();
                } else {
                    Throwable throwable = new Throwable(output.name);
                    emitter.onError(throwable);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<VisitStats>() {
            @Override
            public void onComplete() {
                // Progress is dismissed on both terminal paths, onComplete and onError, so the
                // loading dialog from onSubscribe always closes.
                UiHelper.dismissProgress();
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                // Expects the current activity to be a MainActivity, because it is cast before the
                // loading dialog is shown.
                UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "加载", "正在加载请稍等...");
            }

            @Override
            public void onNext(VisitStats visitStats) {
                // The adapter gets both the table reference and a fresh copy of its rows,
                // replacing the previous day's list.
                adapter.saleData = visitStats.visits;
                adapter.clear();
                adapter.addAll(visitStats.visits.rows);
                adapter.date = selectedDate;
                keywordInput.setText(DateUtils.formatDate(selectedDate));
                // 在地图上绘制轨迹
                if (visitStats.trackPoints != null && aMap != null && visitStats.trackPoints.getRowCount() >= 2) {
                    if (aMap == null) {
                        aMap = mapView.getMap();
                    }
                    aMap.clear();
                    JsonUtil.drawTrack(visitStats.trackPoints, aMap, activity);
                }
                // 显示统计信息
                VisitPathFragment.this.updateVisitStats(visitStats.visitCount, visitStats.reachedCount);
            }

            @Override
            public void onError(Throwable throwable) {
                UiHelper.dismissProgress();
                String message = throwable.getMessage();
                UiHelper.showToast(message);
            }
        });
    }

    /*
   * 更新拜访状态
   * */
    private void updateVisitStats(int visitCount, int reachedCount) {
        // A zero count shows "--" instead of 0.
        String visitText = visitCount == 0 ? "--" : String.valueOf(visitCount);
        //拜访家数
        visitCountText.setText(ValueHelper.newBuilder("拜访: ").append(visitText).append("家").toString());
        String reachedText = reachedCount == 0 ? "--" : String.valueOf(reachedCount);
        //达成家数
        reachedCountText.setText(ValueHelper.newBuilder("达成: ").append(reachedText).append("家").toString());
        String rate = "--";
        //达成率
        if (visitCount != 0 && reachedCount != 0) {
            DecimalFormat formater = new DecimalFormat("#.##");
            rate = formater.format((double) reachedCount * 100.0 / (double) visitCount); //达成率
        }
        rateText.setText("达成率: " + rate + "%");
    }

    /**
    * 创建查询对象
    * */
    public static VisitReportFragment2 newInstance() {
        // Takes no arguments and builds a new instance on each call.
        return new VisitReportFragment2();
    }

    /**
     * 拜访报表，轨迹切换
     */
    public void onCheckedChanged(RadioGroup group, int checkId) {
        // The report button shows the list layout and hides the map, and the path button does the
        // reverse; any other id changes nothing.
        switch (checkId) {
            case R.id.radioButton_visit_report:
                reportLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                break;
            case R.id.radioButton_visit_path:
                reportLayout.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 拜访路线
     */
    public void drawVisitPath() {
        // Draws sign-in and sign-out records for the selected day on top of whatever is already on
        // the map, and needs at least two records and a map.
        Table dt = SalesQueries.querySignInOutRecords(selectedDate, 1);
        if (dt != null && aMap != null && dt.getRowCount() >= 2) {
            JsonUtil.drawTrack(dt, aMap, activity);
        }
    }

    /**
     * 创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bfrb, null);
        // 轨迹图
        mapView = (TextureMapView) view.findViewById(R.id.textureMapView_visit_path);
        // The map view needs the fragment lifecycle passed on to it: saved state goes in here, and
        // onResume, onPause and onDestroy below forward their calls.
        mapView.onCreate(savedInstanceState);
        return view;
    }

    /**
     * 销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy running before onCreateView has assigned the map view.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * 暂停
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pauses map rendering together with the fragment.
        mapView.onPause();
    }

    /**
     * 继续
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resumes map rendering when the fragment becomes visible again.
        mapView.onResume();
    }
}
