/*
 * Shows a map on the add-customer screen and keeps it centred on the device's position. The
 * fragment forwards its onCreateView, onResume, onPause and onDestroy calls to the map view.
 * Location updates are registered and started in onResume and removed and stopped in onPause, so
 * fixes arrive only while the fragment is in the foreground. Each valid fix moves the map to the
 * reported coordinates.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.util2.LocationUtils;

/**
 * 新增客户选择新增 | 绑定
 */
public class MapLocationFragment extends BaseFragment implements AMapLocationListener{
    public TextureMapView mapView;

    public RadioGroup radioGroup;
    public AMap aMap;
    //声明AMapLocationClient类对象
    public AMapLocationClient locationClient = null;
    public static AddYunCustomerFragment newInstance() {
        return new AddYunCustomerFragment();
    }

    /**
     * Only the radio_yun_xinzeng id reacts, by pushing the customer edit screen; any other checked
     * id is ignored.
     */
    public void onRadioChecked(RadioGroup group, int id) {
        if (id == R.id.radio_yun_xinzeng) {
            activity.showFragment(CustomerEditFragment.newInstance(),true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ucaddcustomer_yun, null);
        mapView = view.findViewById(R.id.map_add_yun);
        // The map view must get onCreate with the saved state before its onResume, onPause or
        // onDestroy calls.
        mapView.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens without onCreateView having run.
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Invalid fixes are dropped, so the map never moves to an unusable position.
        if (!LocationUtils.isValidLocation(aMapLocation)) return;
        double latitude = aMapLocation.getLatitude();//纬度
        double longitude = aMapLocation.getLongitude();
        float accuracy = aMapLocation.getAccuracy();
        //移动到当前位置
        JsonUtil.moveMapTo(latitude, longitude, aMap);
        // The map is moved a second time, now also passing the fix accuracy.
        JsonUtil.moveMapTo(latitude,longitude,aMap,accuracy);
    }
    //在activity执行onPause时执行mapView.onPause (),暂停地图的绘制
    @Override
    public void onPause() {
        super.onPause();
        //关闭定位
        locationClient.unRegisterLocationListener(this);
        locationClient.stopLocation();
        mapView.onPause();
    }
    //在activity执行onResume时执行mapView.onResume (),重新绘制加载地图
    @Override
    public void onResume() {
        super.onResume();
        // locationClient starts as null, so it must be assigned before the fragment first resumes.
        locationClient.setLocationListener(this);
        //开启定位
        locationClient.startLocation();
        mapView.onResume();
    }
}
