/*
 * Lets the user fix a map position for the record named by requestId. While the fragment is
 * resumed, an AMap client feeds fixes to onLocationChanged. That method shows accuracy and
 * address, keeps latitude and longitude as text and recentres the map. saveLocation parses those
 * texts, stores them with the address, starts a sync and hands a Message (what 2, AliLat, AliLng,
 * address) to parent before popping. reverseGeocode runs off the main thread, calls a web
 * reverse-geocoding service and posts the formatted address to resultHandler, or message 0 to
 * clear it.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.LocationUtils;
import app.util2.UiHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class LocateFragment extends BaseFragment implements AMapLocationListener {
    public static String className = LocateFragment.class.getSimpleName();
    public LinearLayout panel;
    public TextureMapView mapView;
    public AMap map;
    public TextView accuracyView;
    public TextView addressView;
    public TextView statusView;
    public ImageView locateIcon;
    public ImageView centerIcon;
    /**
     * Declared here but never read or written by the shown methods.
     */
    public int retryCount;
    public double startLatitude;
    public double startLongitude;
    public double targetLatitude;
    public double targetLongitude;

    public AMapLocationClient locationClient = null;

    /**
     * Starts as the empty GUID; it must be assigned before saveLocation, which writes the position
     * against this id.
     */
    public UUID requestId = GuidHelper.emptyGuid();

    public BaseFragment parent;

    /**
     * Written only by onLocationChanged; a save before the first valid fix parses these initial
     * empty strings.
     */
    public String latitudeText = "";
    public String longitudeText = "";

    @Override
    public void reloadData() {
        activity.popFragment(false, null, true);
    }

    public void saveLocation() {
        String address = addressView.getText().toString();
        double latitude = ConvertUtils.toBigDecimalOrZero((Object) latitudeText).doubleValue();
        double longitude = ConvertUtils.toBigDecimalOrZero((Object) longitudeText).doubleValue();
        try {
            SalesQueries.updateLocation(requestId, latitude, longitude, address);
            // The sync starts after the local update, so it sees the new coordinates.
            SyncManager.start();
            // 发送消息到上一个界面
            Message message = Message.obtain();
            message.what = 2;
            Bundle bundle = new Bundle();
            bundle.putDouble("AliLat", latitude);
            bundle.putDouble("AliLng", longitude);
            bundle.putString("address", address);
            message.setData(bundle);
            // The result is delivered by setting parent.pendingData and calling parent.onPreLoad
            // directly, so parent must be set beforehand, for example through createFor.
            parent.pendingData = message;
            parent.onPreLoad();
            reloadData();
            // The progress indicator is dismissed on both the success path and the failure path.
            UiHelper.dismissProgress();
            UiHelper.showToast("保存定位信息成功！");
        } catch (Exception e) {
            UiHelper.dismissProgress();
            UiHelper.showToast("保存失败！" + e.getMessage());
        }
    }

    public static CustomerLocateFragment createFor(BaseFragment parent) {
        // Builds the CustomerLocateFragment subclass and links it to the fragment that receives
        // the saved position.
        CustomerLocateFragment fragment = new CustomerLocateFragment();
        fragment.parent = parent;
        return fragment;
    }

    /**
     * 根据一个点获取其所在地的逆地理编码信息.
     */
    public Void reverseGeocode(final double latitude, final double longitude) {
        // A cancelled task only clears the address, through message 0, and makes no network call;
        // the Void return fits the Future<Void> type of geocodeTask.
        if (Thread.currentThread().isInterrupted()) {
            resultHandler.sendEmptyMessage(0);
            return null;
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            URL url = new URL("http://restapi.amap.com/v3/geocode/regeo?output=json&location=" + latitude + "," + longitude + "&key=YOUR_AMAP_KEY&radius=0&extensions=base");
            URLConnection conn = url.openConnection();
            // Both connect and read are limited to 4 seconds; a timeout reaches the catch and
            // clears the address.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            InputStream inStream = conn.getInputStream();
            int length;
            byte[] data = new byte[4096];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // Reads the whole response body in 4 KB chunks before any JSON parsing starts.
            while ((length = inStream.read(data)) != -1) {
                outStream.write(data, 0, length);
            }
            outStream.flush();
            inStream.close();
            String result = outStream.toString();
            outStream.close();
            JSONObject jsonObject = new JSONObject(result);
            // Status 1 means success; any other status posts nothing, so the displayed address
            // stays as it was.
            if (jsonObject.getInt("status") == 1) {
                JSONObject regeocode = jsonObject.getJSONObject("regeocode");
                Message message = Message.obtain();
                message.what = 1;
                message.obj = regeocode.getString("formatted_address");
                resultHandler.sendMessage(message);
            }
        } catch (Exception e) {
            resultHandler.sendEmptyMessage(0);
        }
        return null;
    }

    public Future<Void> geocodeTask;
    /**
     * Bound to the main looper so the address TextView is only touched on the UI thread, whatever
     * thread reverseGeocode runs on.
     */
    public Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message == null) return;
            switch (message.what) {
                case 0:
                    TextView addressControl = addressView;
                    // The view may already be gone when a late message arrives.
                    if (addressControl == null) return;
                    addressControl.setText("");
                    break;
                case 1:
                    addressControl = addressView;
                    if (addressControl == null) return;
                    addressControl.setText((String) message.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Saves only on a positive answer; a false result does nothing.
     */
    public void saveIfConfirmed(boolean result) {
        if (result) {
            saveLocation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the map view needs onCreate with the saved state before it
        // can be used.
        View v = inflater.inflate(R.layout.fragment_customer_locate, null);
        mapView = v.findViewById(R.id.map_location);
        mapView.onCreate(savedInstanceState);
        return v;
    }

    @Override
    public void onDestroy() {
        if (resultHandler != null) {
            // Pending geocode messages are dropped first, so no address update runs on a destroyed
            // fragment.
            resultHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Invalid fixes are ignored, leaving the previous coordinates and display unchanged.
        if (!LocationUtils.isValidLocation(aMapLocation)) return;
        accuracyView.setText(String.valueOf(aMapLocation.getAccuracy()));
        latitudeText = String.valueOf(aMapLocation.getLatitude());
        longitudeText = String.valueOf(aMapLocation.getLongitude());
        addressView.setText(aMapLocation.getAddress());
        JsonUtil.moveMapTo(aMapLocation.getLatitude(), aMapLocation.getLongitude(), map);
        JsonUtil.moveMapTo(aMapLocation.getLatitude(), aMapLocation.getLongitude(), map, aMapLocation.getAccuracy());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered in onResume and removed here, so fixes arrive only while the
        // fragment is visible; locationClient must be non-null by then.
        locationClient.unRegisterLocationListener(this);
        locationClient.stopLocation();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationClient.setLocationListener(this);
        locationClient.startLocation();
        mapView.onResume();
    }
}
