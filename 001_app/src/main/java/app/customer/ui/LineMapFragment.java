/*
 * Shows customers on a map, takes one location fix, and on that fix centres the map and may offer
 * an offline-map download for the current city. Tapping a marker sets isMarkerFocused, shows an
 * info window built from the Row stored in the marker, and scrolls the camera so the marker sits
 * at the left panel's bottom-left corner. Any message handled by handler clears the flag again.
 * queryCustomers loads non-voided customers inside a lat/lng rectangle on the shared thread pool,
 * filtering by route in some delivery modes. A scanned code (onMessage) and a customer tap both
 * end in openCustomerDetail.
 */
package app.customer.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.google.android.material.snackbar.Snackbar;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.util.Logger2;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util2.DbUtils;
import app.main.MainActivity;
import app.config.UserSession;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.InfoWindowView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LineMapFragment extends BaseFragment implements AMap.InfoWindowAdapter, AMapLocationListener {
    public TextureMapView mapView;

    public AMap aMap;

    public View bottomPanel;
    public View rightPanel;
    public View leftPanel;

    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;
    public OfflineMapManager offlineMapManager;
    public boolean isMarkerFocused = false;

    public SwitchCompat offlineSwitch;

    /**
     * Any message delivered here resets isMarkerFocused, whatever it carries. onPause drops
     * pending messages, so a reset queued before pausing never runs.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isMarkerFocused = false;
        }
    };
    /**
     * Stays null until onLocationChanged receives error code 0. getInfoWindow needs it for the
     * viewer's own position.
     */
    public AMapLocation lastLocation = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View thisView = inflater.inflate(R.layout.customer_line_map_main, null);
        mapView = thisView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        return thisView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView is null if onCreateView never ran, so destroy checks for it. onPause and
        // onResume do not check and assume the view exists.
        if(mapView!=null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        mapView.onLowMemory();
    }

    @Override
    public View getInfoContents(Marker arg0) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The marker's object is expected to be a Bundle holding a Row under "dataRow". Another
        // type throws ClassCastException. Markers without an object return null, which lets AMap
        // draw its default window.
        Object obj = marker.getObject();
        if (obj != null) {
            Bundle bundle = (Bundle) obj;
            Row row = (Row) bundle.getSerializable("dataRow");
            LatLng latLng = marker.getPosition();
            // lastLocation is only set after a successful fix, so before the first fix the
            // default window is used.
            if (lastLocation == null) {
                return null;
            }
            LatLng myLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // Passes both the marker position and the viewer's position so the window can relate
            // the two. A customer tap opens the customer detail screen.
            View infoWindowView = InfoWindowView.create(activity, row, latLng, myLatLng, new MapInfoWindowListener(this, row, latLng, marker) {
                @Override
                public void onClickCustomer(Row row) {//填充数据到创建好的Fragment
                    openCustomerDetail(row);
                }

                @Override
                public void onClickMessage(Row row) {
                    UiHelper.showInputDialog(activity, "下单通知", "通知", "", false, "请输入要通知的内容", false, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {

                        }
                    });
                }
            });

            return infoWindowView;
        } else {
            return null;
        }
    }

    /**
     * Sets the focus flag before animating so other code can tell a marker is selected. Returning
     * true reports the click as handled.
     */
    public boolean onMarkerClick(Marker marker) {
        isMarkerFocused = true;
        marker.showInfoWindow();
        int customViewLeft = leftPanel.getLeft();
        int customViewBottom = leftPanel.getBottom();
        Point markerPoint = aMap.getProjection().toScreenLocation(marker.getPosition());
        int markerPointX = markerPoint.x;
        int markerPointY = markerPoint.y;
        // scrollBy moves the camera by pixels. For example, a marker at (500, 800) with the panel
        // at left 100 and bottom 300 scrolls by (400, 500), which puts the marker at (100, 300),
        // the panel's bottom-left corner.
        CameraUpdate factory = CameraUpdateFactory.scrollBy(markerPointX - customViewLeft, markerPointY - customViewBottom);
        aMap.animateCamera(factory, 200, new MapCancelableCallback(this));
        return true;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only error code 0 counts as a fix. Any other code is logged with its info text and shown
        // as a toast.
        if (null != aMapLocation) {
            int errorCode = aMapLocation.getErrorCode();
            if (errorCode == 0) {
                lastLocation = aMapLocation;
                JsonUtil.moveMapTo(aMapLocation.getLatitude(), aMapLocation.getLongitude(), aMap, aMapLocation.getAccuracy());
                JsonUtil.moveMapTo(aMapLocation.getLatitude(), aMapLocation.getLongitude(), aMap);
                try {
                    if (offlineMapManager != null) {
                        // Reverse-geocodes the fix to a name, and a downloaded city matches when
                        // its name is a substring of that name. The loop returns on the first
                        // match. The dialog appears only when the last entry also fails, which
                        // means none matched, or when the list is empty. For example, with a list
                        // of two cities, index 0 misses, then index 1 is last and misses, so the
                        // dialog is shown.
                        String cityName = JsonUtil.getAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                        ArrayList<OfflineMapCity> downloadedCityList = offlineMapManager.getDownloadOfflineMapCityList();
                        if (cityName != null && downloadedCityList != null) {
                            if (downloadedCityList.size() > 0) {
                                for (int i = 0; i < downloadedCityList.size(); i++) {
                                    OfflineMapCity city = downloadedCityList.get(i);
                                    if (cityName.contains(city.getCity())) {
                                        return;
                                    }
                                    if (i == downloadedCityList.size() - 1 && !cityName.contains(city.getCity())) {
                                        showOfflineDownloadDialog(cityName);
                                    }
                                }
                            } else {
                                showOfflineDownloadDialog(cityName);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A match returns before this line, so the manager is kept. Otherwise it becomes
                // null and later fixes skip the offline check.
                offlineMapManager=null;
            } else {
                Logger2.errorWithTag("AmapError", "location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo());
                Toast.makeText(getContext(), "定位失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The dialog only asks; a yes pushes OfflineMapFragment and passes the city name as
     * pendingData.
     */
    public final void showOfflineDownloadDialog(String theLocateCity) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.title = "离线地图下载"; dialog.message = "是否要下载您所在位置的离线数据包，下载离线数据包后可免流量使用地图，是否进行下载？";
                dialog.positiveText = "下载"; dialog.negativeText = "取消"; dialog.listener = new ConfirmDialog.Callback() {
            @Override
            public void callback(boolean yes) {
                if (yes) {
                    BaseFragment f = OfflineMapFragment.newInstance();
                    f.pendingData = theLocateCity;
                    activity.pushFragment(f, false);
                }
            }
        }; dialog.show();
    }

    /**
     * The message is treated as a customer card code. With no match it plays an error sound and
     * explains. With several matches only the first row is opened.
     */
    @Override
    public void onMessage(String message) {
        Table cTable=SalesQueries.getCustomersBySpkh(message);
        if (cTable.getRowCount() == 0) {
            UiHelper.playSound(R.raw.error);
            UiHelper.showMessage(activity, "未找到编码【" + message + "】的客户。\r\n请确认卡号与该客户系统卡号一致。");
        }else{
            openCustomerDetail(cTable.getRow(0));
        }
    }

    @Override
    public void onShake() {
        // While a customer name is stored in AppConfig, a shake only shows a snackbar. Otherwise
        // it vibrates and asks for camera permission.
        if (!AppConfig.getCustomerName().equals(""))
            UiHelper.showSnackbarShort(activity.coordinatorLayout, "请先离店！", Snackbar.LENGTH_LONG);
        else {
            UiHelper.vibrate();
            activity.requestCameraPermission();
        }
    }

    /**
     * Needs aMap to be set beforehand. It starts a single high-accuracy fix with address data, and
     * the result arrives in onLocationChanged.
     */
    public void setupLocation() {
        aMap.getUiSettings().setScaleControlsEnabled(true);

        locationClient = new AMapLocationClient(getContext());
        //设置定位监听
        locationClient.setLocationListener(this);
        //设置为高精度定位模式
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息（默认返回地址信息）
        locationOption.setNeedAddress(true);
        //设置是否只定位一次,默认为false
        locationOption.setOnceLocation(true);
        //设置是否强制刷新WIFI，默认为true，强制刷新。
        locationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        locationOption.setMockEnable(false);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.startLocation();
    }

    /**
     * Stores the row's whole table as the customer list and the row as the current customer before
     * pushing, so the next fragment can read both from AppConfig.
     */
    public final void openCustomerDetail(Row r) {
        if (activity.getCurrentFocus() != null) {
            UiHelper.hideKeyboardView(activity.getCurrentFocus());
        }
        AppConfig.setCustomerList(r.getTable());
        AppConfig.setCurrentCustomer(r);
        HomeFragment2 f = HomeFragment2.newInstance(activity);
        f.setVW(false, false);
        activity.pushFragment(f, false);
    }

    /**
     * Sets the activity field directly on the new instance instead of through arguments.
     */
    public static CustomerLineMapFragment newInstance(MainActivity activity) {
        CustomerLineMapFragment fragment = new CustomerLineMapFragment();
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Blocks the calling thread for up to 3000 ms. If the query takes longer, f.get throws
     * TimeoutException. A failure inside the query surfaces as ExecutionException.
     */
    public final Table queryCustomers(LatLng topLeftLatLng, LatLng bottomRightLatLng) throws InterruptedException, ExecutionException, TimeoutException {
        Callable<Table> c = () -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // The top-left corner gives the minimum longitude and maximum latitude, and the
            // bottom-right corner gives the opposite. For example, a top-left of (31.3, 121.4) and
            // a bottom-right of (31.1, 121.6) give longitude 121.4–121.6 and latitude 31.1–31.3.
            final double lng1 = topLeftLatLng.longitude;
            final double lng2 = bottomRightLatLng.longitude;
            final double lat1 = bottomRightLatLng.latitude;
            final double lat2 = topLeftLatLng.latitude;

            List<String> params = new ArrayList<>();
            String sql = " SELECT DISTINCT KHDA.*, KHLB.KHLBMC, 999999.99 distance,'' picpath FROM [XS_KHDA] KHDA LEFT JOIN XS_KHLB KHLB ON KHDA.KHLBID = KHLB.ID ";
            // The join and the route filter below test the same condition, so the xldy alias
            // exists whenever xldy.xlid is filtered.
            if (UserSession.deliveryMode != DeliveryMode.ChunPeisong && UserSession.deliveryMode != DeliveryMode.PeiSong && !AppConfig.getRouteId().equals(GuidHelper.emptyGuid())) {
                sql = sql + " left join xs_xldy xldy on khda.id = xldy.khid ";
            }
            sql = sql + "WHERE KHDA.SFZF = 0 AND KHDA.AliLng >= ? and KHDA.AliLng <= ? and KHDA.AliLat >= ? and KHDA.AliLat <= ?  ";
            String routeId = null;
            if (UserSession.deliveryMode != DeliveryMode.ChunPeisong && UserSession.deliveryMode != DeliveryMode.PeiSong && !AppConfig.getRouteId().equals(GuidHelper.emptyGuid())) {
                sql = sql + " and xldy.sfzf = '0' and xldy.xlid = ? ";
                routeId = AppConfig.getRouteId().toString();
            }
            // Bounds are bound as strings built by concatenation, in the same order as the four
            // placeholders.
            params.add(lng1 + "");
            params.add(lng2 + "");
            params.add(lat1 + "");
            params.add(lat2 + "");
            // the route id placeholder comes after the four bounds
            if (routeId != null) {
                params.add(routeId);
            }
            sql = sql + " ORDER BY UPPER(ZJM) ";
            return DbUtils.queryHelper(sql, params.toArray(new String[params.size()])).getTable(0);
        };
        Future<Table> f = CurrentApplication.threadPool.submit(c);
        return f.get(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Uses the view's left and bottom edges in its parent's coordinates, not its centre. It
     * returns (0, 0) when view or aMap is null.
     */
    public final LatLng getViewCenterLatLng(View view) {//根据控件的位置屏幕上的坐标获取该点经纬度坐标
        LatLng latLng = new LatLng(0.0, 0.0);
        if (view != null) {
            int x = view.getLeft();
            int y = view.getBottom();
            Point pointCenter = new Point(x, y);
            if (aMap != null) {
                latLng = aMap.getProjection().fromScreenLocation(pointCenter);
            }
        }
        return latLng;
    }

}
