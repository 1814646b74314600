/*
 * Shows a driver's delivery orders as labelled markers on a map fragment and drives the online
 * check that must pass before an order's delivery is confirmed or withdrawn. loadMarkers turns the
 * visible screen area between startView and endView into a latitude/longitude box, queries local
 * orders inside it on the shared thread pool, sorts them by distance from the last location fix
 * and draws one marker per row. startDistribution runs a DeliveryTask off the main thread with
 * this fragment as its listener, and the onResult, onRetry and onFailed callbacks pass the server
 * answer through checkResult. A passed check ends in updateOrderStatus, which rewrites the orders,
 * redraws the markers and starts a sync. The map view's lifecycle is forwarded from the fragment's
 * own lifecycle methods.
 */
package app.checkout.on;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.NaviLatLng;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.NaviActivity;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.DeliveryLoadObserver;
import app.util2.DeliveryTask;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.adapter.BaseAdapter2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.CustomerInfoDialog;
import app.ui.dialog.DateTimeDialog;
import app.ui.dialog.DateTimeDialogWrapper;
import app.config.UserSession;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import androidx.core.content.ContextCompat;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

/**
 * 配送任务地图
 */
public class DistributionMapFragment extends BaseFragment implements DeliveryTask.ProcessListener, AMapLocationListener {

    public TextureMapView mapView;
    /**
     * Map controller used by startLocation, loadMarkers, viewToLatLng and onLocationChanged;
     * viewToLatLng falls back to (0,0) while it is null.
     */
    public AMap aMap;
    public PercentRelativeLayout mapContainer;
    public ViewStub listStub;
    public RecyclerView orderList;
    public BaseAdapter2 orderSource;
    public DeliveryTask dataLoader;
    public ImageView naviIcon;
    /**
     * Maps an order's ddlx value to the label printed after its order number in dialog titles and
     * alerts; an unmapped key gives null, which String.format prints as the text null.
     */
    public SparseArray<String> orderNumbers = new SparseArray<>();

    public Location currentLocation;
    /**
     * Holds the rows from the latest loadMarkers query, or null when that query returned null.
     */
    public Table orderRecords;

    /**
     * Value 1 selects orders with zt 104 filtered on the order date; any other value selects zt
     * 105 joined to xs_ckzb and filtered on that table's date, and value 2 also stops
     * showOrderDialog.
     */
    public int orderType = 1;
    /**
     * Day used by the query's date filter; when it equals the sentinel date parsed in loadMarkers,
     * no date filter is added.
     */
    public Date selectedDate = DateUtils.now();
    /**
     * Screen views whose bottom-left corners bound the query area: startView supplies the minimum
     * longitude and maximum latitude, endView the maximum longitude and minimum latitude.
     */
    public View startView;
    public View endView;
    /**
     * Future of the most recent order query, kept so the next loadMarkers call can cancel it
     * first.
     */
    public Future<Table> pendingLoad;

    /**
     * Created by startLocation; its single fix is delivered to onLocationChanged.
     */
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;

    /**
     * Reuses the fragment's DeliveryTask if one exists, so a new call overwrites the result code,
     * listener and current order of the previous run before starting again.
     */
    public static void startDistribution(DistributionMapFragment self, Row rowBean, int resultCode) {
        if (self.dataLoader == null) {
            self.dataLoader = new DeliveryTask();
        }
        DeliveryTask task = self.dataLoader;
        task.resultCode = resultCode;
        task.listener = self;
        task.currentOrder = rowBean;
        // Zero delay in milliseconds, so the task starts building its result as soon as it is
        // subscribed.
        task.delayMs = 0;
        task.timeUnit = TimeUnit.MILLISECONDS;
        // buildResultAsync runs on an io thread and its emissions reach DeliveryLoadObserver on
        // the main thread, where UI dialogs can be shown.
        Observable.create(emitter -> task.buildResultAsync(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeliveryLoadObserver(task));
    }

    /**
     * Builds the customer dialog for one marker row; its title reads order number, order-class
     * label and salesperson name, and OrderItemData receives this fragment, the row, phone and
     * name as the dialog's listener.
     */
    public void showOrderDialog(int index, Row bean, String distance) {
        // Orders listed in mode 2 open no dialog at all.
        if (orderType == 2) {
            return;
        }
        String customerName = bean.getString(bean.table.getFieldIndex("KHMC"));
        String phone = bean.getString(bean.table.getFieldIndex("DH"));
        String orderOperator = bean.getString(bean.table.getFieldIndex("ywyxm"));
        int orderNumber = bean.getInt(bean.table.getFieldIndex("ddbh"));
        int orderClass = bean.getInt(bean.table.getFieldIndex("ddlx"));
        String orderNumberClass = orderNumbers.get(orderClass);
        String orderTitle = String.format("配送信息：%d  %s  %s", orderNumber, orderNumberClass, orderOperator);

        CustomerInfoDialog dialog = new CustomerInfoDialog(activity);
        dialog.name = customerName;
        dialog.phone = phone;
        dialog.address = bean.getString(bean.table.getFieldIndex("XXDZ"));
        dialog.distance = distance;
        dialog.title = orderTitle;
        dialog.listener = new OrderItemData(this, bean, phone, customerName);
        dialog.show();
    }

    /**
     * Returns true only when the server result lets the delivery go ahead; a negative code fails
     * silently, code 1 fails with a re-download alert, and code 0 fails unless remark parses to
     * exactly 104. Example: code 0 with remark 105 gives state 105, so the second alert is shown
     * and false returned; code 0 with remark 104 falls through to true, as does any code above 1.
     */
    public final boolean checkResult(Settings2 bean, Row orderBean) {
        String msg;

        if (bean.code < 0) {
            return false;
        }
        if (bean.code == 1) {
            msg = "订单，后台重新进行了配货，本次无法完成配货，重新数据下载后再试！";
            showAlert(1, orderBean, msg);
            return false;
        } else if (bean.code == 0) {
            // The remark is parsed as an order state number and compared with 104 below.
            int state = ConvertUtils.toInt(bean.remark);
            if (state < 104) {
                msg = "订单，后台已经撤销了配送，不能进行配送";
                showAlert(2, orderBean, msg);
                return false;
            } else if (state > 104) {
                msg = "订单，后台已经发货收款，不能重复进行配送";
                showAlert(2, orderBean, msg);
                return false;
            }
        }
        return true;
    }

    /**
     * Requests one high-accuracy fix with address lookup and mock locations refused; the result
     * arrives asynchronously in onLocationChanged, not from this call.
     */
    public void startLocation() {
        AMapLocationListener listener = this;
        // 显示比例尺控件
        aMap.getUiSettings().setScaleControlsEnabled(true);
        // 初始化定位服务
        locationClient = new AMapLocationClient(getContext());
        // 注册监听
        locationClient.setLocationListener(listener);
        // 初始化定位参数
        locationOption = new AMapLocationClientOption();
        // 设置定位模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否返回地址信息
        locationOption.setNeedAddress(true);
        // 设置是否只定位一次
        locationOption.setOnceLocation(true);
        // 设置是否强制刷新WIFI
        locationOption.setWifiActiveScan(true);
        // 设置不允许模拟位置
        locationOption.setMockEnable(false);
        // 给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    /**
     * Before the first location fix no current-position icon is drawn, but the markers still load.
     */
    public final void loadMarkers() {
        // Clears the map first so markers from an earlier call are not left beside the new ones.
        aMap.clear(true);

        // 用当前位置显示一个图标
        if (currentLocation != null)
            JsonUtil.moveMapTo(currentLocation.getLatitude(), currentLocation.getLongitude(), aMap, currentLocation.getAccuracy());

        // Interrupting a query still in flight makes its callable return null if it has not
        // started, so an older result cannot replace a newer one.
        if(pendingLoad != null)
            pendingLoad.cancel(true);

        try {
            // The corners are read on the calling thread before the callable runs, because the
            // projection depends on the map's current camera.
            final LatLng startLatLng = viewToLatLng(startView);
            final LatLng endLatLng = viewToLatLng(endView);

            Callable<Table> getOrders = new Callable<Table>() {
                @Override
                public Table call() {
                    // A cancelled task returns null straight away; the caller then stores null in
                    // orderRecords and draws no markers.
                    if(Thread.currentThread().isInterrupted())
                        return null;

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    // The query box is non-empty only when startView sits above and to the left of
                    // endView on screen, since start gives the minimum longitude and the maximum
                    // latitude.
                    double minLng = startLatLng.longitude;
                    double maxLng = endLatLng.longitude;
                    double minLat = endLatLng.latitude;
                    double maxLat = startLatLng.latitude;
                    Table orders;
                    // Every row starts with jl set to 99999, so rows whose distance is never
                    // computed sort after all measured rows, and rowType is fixed at 2.
                    String sql = "select khda.*,99999 jl,ddzb.ywyid,ddzb.ywyxm,count(*) orderCount,ddzb.rq,ddzb.ddbh,ddzb.djly,ddzb.id ddzbid,ddzb.ddlx,2 rowType from xs_ddzb ddzb " +
                            "inner join xs_khda khda on ddzb.khid = khda.id " +
                            (orderType == 1 ? "" : "left join xs_ckzb ckzb on ckzb.ddzbid = ddzb.id ") +
                            "where ddzb.zt=";
                    // The status filter follows orderType: 104 for mode 1, 105 otherwise.
                    sql += (orderType == 1 ? "104" : "105");
                    // Five placeholders in order: longitude range, latitude range, then the
                    // logged-in user's id; rows whose clid is the all-zero UUID also match.
                    sql += " and khda.AliLng >= ? and khda.AliLng <= ? and khda.AliLat >= ? and khda.AliLat <= ?  and (ddzb.clid = ? or ddzb.clid = '00000000-0000-0000-0000-000000000000') ";
                    List<String> arg = new ArrayList<>();
                    arg.add(String.valueOf(minLng));
                    arg.add(String.valueOf(maxLng));
                    arg.add(String.valueOf(minLat));
                    arg.add(String.valueOf(maxLat));
                    arg.add(UserSession.loginUserId.toString());

                    // The date range covers one whole day: from selectedDate up to but not
                    // including the next day.
                    if (selectedDate.compareTo(DateUtils.parseDate("1900-01-01")) != 0) {
                        sql += (orderType == 1 ? " and ddzb.rq >= ? and ddzb.rq < ? " : " and ckzb.rq >= ? and ckzb.rq < ? ");
                        arg.add(DateUtils.formatDate(selectedDate));
                        arg.add(DateUtils.formatDate(DateUtils.addDays(selectedDate, 1)));
                    }

                    // Grouping returns one row per customer and salesperson, with orderCount
                    // holding how many orders were merged into it.
                    sql += " group by khda.khmc,khda.xxdz,khda.lxr,khda.dh,ddzb.ywyid,ddzb.ywyxm ";

                    String[] args = arg.toArray(new String[0]);
                    orders = DbUtils.queryHelper(sql, args).getTable(0);

                    if(currentLocation != null) {
                        double latitude = currentLocation.getLatitude();
                        double longitude = currentLocation.getLongitude();

                        if (latitude != 0 && longitude != 0) {
                            // Distances are only computed when the fix has non-zero latitude and
                            // longitude, otherwise the SQL order is kept.
                            for (int i = orders.getRowCount() - 1; i >= 0; i--) {
                                Row row = orders.getRow(i);
                                double lat1 = row.getDouble(row.table.getFieldIndex("AliLat"), -1);
                                double lng1 = row.getDouble(row.table.getFieldIndex("AliLng"), -1);

                                // Customers with a zero coordinate keep the 99999 placeholder
                                // distance.
                                if (lat1 == 0 || lng1 == 0)
                                    continue;

                                // Distance is rounded to two decimals before storing, e.g. a
                                // computed 1.2345 becomes 1.23.
                                row.setDouble("jl", NumberUtils.scaleDecimal(SalesQueries.calculateDistance(longitude, latitude, lng1, lat1), 2).doubleValue());
                            }
                            // Ascending by jl: a row at 0.8 sorts before one at 1.5, and
                            // unmeasured rows at 99999 go last.
                            Collections.sort(orders.rows, (left, right) -> {
                                double dl = left.getDouble(left.table.getFieldIndex("jl"), -1);
                                double dr = right.getDouble(right.table.getFieldIndex("jl"), -1);

                                if (dl > dr) {
                                    return 1;
                                }
                                if (dl < dr) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            });
                        }
                    }

                    return orders;
                }
            };

            Table orders;
            pendingLoad = CurrentApplication.threadPool.submit(getOrders);
            // get waits for the background query to finish before markers are drawn from its
            // result.
            orders = pendingLoad.get();

            // Stored before the null check, so a cancelled load leaves orderRecords null.
            orderRecords = orders;
            if(orders == null)
                return;

            // Each marker's icon is a TextView holding the customer name, rendered to a bitmap
            // with BitmapDescriptorFactory.fromView.
            for (Row row : orders.rows) {
                LatLng centerLatLng = new LatLng(row.getDouble(row.table.getFieldIndex("AliLat"), -1), row.getDouble(row.table.getFieldIndex("AliLng"), -1));
                String customerName = row.getString(row.table.getFieldIndex("KHMC"));

                // 图标上文字
                TextView view = new TextView(getActivity());
                // The view is styled before the bitmap is taken, since fromView captures it at
                // that moment.
                view.setTextColor(ContextCompat.getColor(activity, R.color.white));
                view.setTextSize(10);
                view.setGravity(Gravity.CENTER);
                view.setBackgroundResource(R.drawable.popup);
                view.setText(customerName);
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view); // 设置显示图标的view

                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(centerLatLng).icon(bitmapDescriptor).draggable(false);
                aMap.addMarker(markerOption);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The row's ID is used as the customer id: every non-voided order of that customer with zt 104
     * gets the new delivery time and status.
     */
    public void updateOrderStatus(Row row, Date deliveryTime, int status) {
        Table orders = DbUtils.queryHelper("SELECT * FROM XS_DDZB WHERE KHID = ? AND ZT = 104 AND SFZF = 0",
                new String[] { row.getUuid(row.table.getFieldIndex("ID")).toString() }
        ).getTable(0);
        // Nothing is written when no such order exists, and the user is told to download data
        // again.
        if (orders.getRowCount() == 0) {
            UiHelper.showMessage(activity, "请重新数据下载后再修改订单！");
            return;
        }

        // All of the customer's orders are updated inside one transaction and committed together.
        DbUtils.beginTransaction2();
        for (Row bean : orders.rows) {
            SalesQueries.updateOrderStatus(bean.getUuid(bean.table.getFieldIndex("ID")), deliveryTime, status, false);
        }
        DbUtils.commitTransaction();
        hideOrderList();
        loadMarkers();//刷新地图

        // The sync starts only after the commit, so it sees the new statuses.
        SyncManager.start();

        if (status == 101)
            UiHelper.showMessage(activity, "撤销配送成功！\r\n注意：单据撤销后库存仍保留在车辆库存中，需要通过退货申请，退还到主仓库中。");
        else
            UiHelper.showMessage(activity, "当前订单已修改!");
    }

    /**
     * Shows the result of a failed check and, whatever the type, submits deletion of the local
     * order and its items on the thread pool right after the dialog is shown. Type 1 offers a data
     * download, type 2 only confirms, and any other type shows no dialog but still deletes.
     */
    @SuppressLint("DefaultLocale")
    public final void showAlert(int type, Row orderBean, String msg) {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.title = "配送在线检测提示";

        int orderNumber = orderBean.getInt(orderBean.table.getFieldIndex("ddbh"));
        int orderClass = orderBean.getInt(orderBean.table.getFieldIndex("ddlx"));
        String orderNumberClass = orderNumbers.get(orderClass);
        // Example: ddbh 12 with the label for its ddlx is printed directly before msg, with no
        // separators.
        builder.message = String.format("%d%s%s", orderNumber, orderNumberClass, msg);

        switch (type) {
            case 1:
                builder.positiveText = "数据下载";
                builder.negativeText = "取消";
                builder.callback = new ConfirmDialog.Callback() {
                    @Override
                    public void callback(boolean ok) {
                        if (ok) {
                            // Confirming downloads fresh data and redraws the map through
                            // reloadOnPermission.
                            reloadOnPermission();
                        }
                    }
                };
                builder.show();
                break;

            case 2:
                builder.positiveText = "确定";
                builder.show();
                break;
        }

        CurrentApplication.threadPool.submit(() -> {
            UUID ddzbId = orderBean.getUuid(orderBean.table.getFieldIndex("ddzbid"));
            SalesQueries.deleteOrderAndItems(ddzbId);
        });
    }

    /**
     * Called when a withdrawal is requested; after a passed check and the user's confirmation, the
     * customer's orders go to status 101 with the current time and a log line naming the session
     * and order number is written.
     */
    @Override
    public void onRetry(Settings2 bean, Row orderBean) {
        if (checkResult(bean, orderBean)) {
            boolean result = UiHelper.showConfirmDialog(activity, "提示", "确认撤销配货？");
            if (result) {
                updateOrderStatus(orderBean, DateUtils.now(), 101);
                SalesQueries.writeLog("撤销配送", UserSession.sessionKey + "，订单单号：" + orderBean.getString(orderBean.table.getFieldIndex("ddbh")) + "，终端配送撤销配货");
            }
        }
    }

    /**
     * Shows the task's failure message in a single-button dialog with the same title as the check
     * alerts.
     */
    @Override
    public void onFailed(String message) {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.title = "配送在线检测提示";
        builder.message = message;
        builder.positiveText = "确定";
        builder.show();
    }

    /**
     * Called when a delivery is to be confirmed; after a passed check the user picks a delivery
     * time in a dialog.
     */
    @Override
    public void onResult(Settings2 bean, Row orderBean) {
        if (!checkResult(bean, orderBean))
            return;

        DateTimeDialogWrapper fragment = DateTimeDialog.newInstance();
        // The lambda's selectedDate is the picked value and shadows the field, which is left
        // unchanged.
        fragment.listener = selectedDate -> {
            // A time before today is refused with a message; any time today or later sets the
            // orders to status 104 with that time.
            if (selectedDate.before(DateUtils.getToday())) {
                UiHelper.showMessage(activity, "选择日期早于当前");
                return;
            }

            updateOrderStatus(orderBean, selectedDate, 104);
        };
        fragment.show(activity.getSupportFragmentManager(), "selectDateTimeDialog");
    }

    public static DistributionTaskMapFragment newInstance() {
        return new DistributionTaskMapFragment();
    }

    /**
     * 导航
     */
    public void navigateTo(double latitude, double longitude, String name, boolean useDefaultSoftware) {
        // Nothing happens when useDefaultSoftware is false; otherwise the installed map app is
        // tried through three URI forms in turn, each catch falling back to the next and finally
        // to the in-app NaviActivity.
        if (useDefaultSoftware) {
            if (AppUtils.isPackageInstalled("com.autonavi.minimap")) {
                try {
                    // Route planning from the device's position to the given point, with name
                    // inserted as the destination name.
                    String uri = "amapuri://route/plan/?sid=&slat=&slon=&sname=我的位置&did=&dlat=" + latitude + "&dlon=" + longitude + "&dname=" + name + "&dev=0&t=" + "0";
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                    intent.addCategory("android.intent.category.DEFAULT");
                    startActivity(intent);
                } catch (Exception e1) {
                    try {
                        // Second attempt with the alternative URI scheme for the same route
                        // request.
                        String uri = "androidamap://route/plan/?sid=&slat=&slon=&sname=我的位置&did=&dlat=" + latitude + "&dlon=" + longitude + "&dname=" + name + "&dev=0&t=" + "0";
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                        intent.addCategory("android.intent.category.DEFAULT");
                        startActivity(intent);
                    } catch (Exception e2) {
                        try {

                            // Third attempt asks for direct navigation and passes this app's label
                            // as the source application.
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            String appName = AppUtils.getAppLabel();

                            Uri uri = Uri.parse
                                    ("androidamap://navi?sourceApplication=" + appName + "&poiname=" + name + "&lat=" + latitude + "&lon=" + longitude + "&dev=0&style=2");
                            intent.setData(uri);

                            startActivity(intent);
                        } catch (Exception e3) {
                            // Last fallback: start defaults to (0,0) when no fix has been received
                            // yet.
                            double currentLat = 0;
                            double currentLng = 0;

                            if (currentLocation != null) {
                                currentLat = currentLocation.getLatitude();
                                currentLng = currentLocation.getLongitude();
                            }

                            Intent intent2 = new Intent(activity, NaviActivity.class);
                            intent2.putExtra("start", new NaviLatLng(currentLat, currentLng));
                            intent2.putExtra("end", new NaviLatLng(latitude, longitude));
                            activity.startActivity(intent2);
                        }
                    }
                }
            } else {
                // When the map app package is not installed, navigation goes straight to
                // NaviActivity with the same start and end points.
                double currentLat = 0;
                double currentLng = 0;

                if (currentLocation != null) {
                    currentLat = currentLocation.getLatitude();
                    currentLng = currentLocation.getLongitude();
                }

                Intent intent = new Intent(activity, NaviActivity.class);
                intent.putExtra("start", new NaviLatLng(currentLat, currentLng));
                intent.putExtra("end", new NaviLatLng(latitude, longitude));
                activity.startActivity(intent);
            }
        }
    }

    public void onMapClick(LatLng arg0) {
        hideOrderList();
    }

    /**
     * Converts the view's bottom-left pixel corner to a map coordinate through the map's
     * projection.
     */
    public final LatLng viewToLatLng(View view) {
        if (null != view) {
            int leftViewX = view.getLeft();
            int bottomViewY = view.getBottom();
            Point p = new Point(leftViewX, bottomViewY);
            if (null != aMap) {
                return aMap.getProjection().fromScreenLocation(p);
            }
        }
        // A null view or a null map gives (0,0), which makes the query box degenerate.
        return new LatLng(0, 0);
    }

    /**
     * syncData's result decides whether the map is refreshed; the refresh is posted to the UI
     * thread, so the method can be called from a worker thread.
     */
    public void reloadOnPermission() {
        ArchiveDownloader loader = new ArchiveDownloader(activity);
        boolean success = loader.syncData();
        if (success) {
            activity.runOnUiThread(() -> {
                hideOrderList();
                loadMarkers();//刷新地图
            });
        }
    }

    /**
     * Does nothing when the list is absent or already gone, so repeated calls are harmless.
     */
    public final void hideOrderList() {
        if (orderList != null && orderList.getVisibility() != View.GONE) {
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(new Slide(Gravity.START));
            transitionSet.addTransition(new Fade());
            transitionSet.addTarget(orderList);
            transitionSet.addTarget(naviIcon);
            // Slide toward the start edge and fade together over 200 ms, applied to the list and
            // naviIcon.
            transitionSet.setDuration(200L);
            // The transition must begin before the visibility change so that change is animated.
            TransitionManager.beginDelayedTransition(mapContainer, transitionSet);
            orderList.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from container are not applied to the root.
        View mapLayout = inflater.inflate(R.layout.fragment_distribution_task_map, null);
        // 获取地图控件引用
        mapView = mapLayout.findViewById(R.id.mapView_distribution_task);
        // The map view needs the saved state passed here before it can draw; onResume, onPause and
        // onDestroy below forward the rest of its lifecycle.
        mapView.onCreate(savedInstanceState);
        return mapLayout;
    }

    @Override
    public void onDestroy() {
        // mapView is set to null after being destroyed, so a later onDestroy call skips it.
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        currentLocation = amapLocation;
        if (amapLocation != null) {
            // An error code of 0 means the fix succeeded; any other code only shows a toast and
            // does not move the map.
            if (amapLocation.getErrorCode() == 0) {
                currentLocation = amapLocation;
                // The camera is moved twice, first with the fix's accuracy and then with the
                // coordinates alone.
                JsonUtil.moveMapTo(amapLocation.getLatitude(), amapLocation.getLongitude(), aMap, amapLocation.getAccuracy());
                JsonUtil.moveMapTo(amapLocation.getLatitude(), amapLocation.getLongitude(), aMap);
            } else {
                //定位失败
                Toast.makeText(getContext(), "定位失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded after the fragment's own pause so the map view stops rendering with it.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
