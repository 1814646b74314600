package app.customer.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.ixrilor.android.control.AutoLineFeedLineLayout;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.adapter.SimpleListAdapter;
import app.config.AttendanceRecord;
import app.dialog.BaseFragment;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util2.GuidHelper;
import app.util2.LocationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StoreMapFragment extends BaseFragment implements AMapLocationListener{

    public UUID requestId = GuidHelper.emptyGuid();
    public String keyword = "";
    public double storeLongitude;
    public double storeLatitude;
    public double distanceMeters = 0;
    public TextureMapView mapView;
    public AttendanceRecord locationHelper = new AttendanceRecord();
    public AMapLocation lastLocation;
    public AMapLocationClient locationClient = null;
    public AMap aMap;
    public Table dataTable = null;

    public Row currentRow;
    public TextView distanceLabel;
    public TextView distanceText;
    public TextView addressText;
    public EditText remarkEdit;
    public EditText addressEdit;
    public AutoLineFeedLineLayout imageContainer;
    public SimpleListAdapter storeInfo;
    public List<Bitmap> bitmaps = new ArrayList<>();

    public final void updateDistance() {
        if (this.lastLocation != null && this.lastLocation.getErrorCode() == 0) {
            if (this.storeLatitude != 0 && this.storeLongitude != 0) {
                double latitude = this.lastLocation.getLatitude();
                double longitude = this.lastLocation.getLongitude();
                this.distanceMeters = SalesQueries.calculateDistance(longitude, latitude, this.storeLongitude, this.storeLatitude);

                StringBuilder sb = new StringBuilder();
                if(this.distanceMeters>1000){
                    sb.append((int)this.distanceMeters/1000).append("公里");
                }else{
                    sb.append((int)this.distanceMeters).append("米");
                }

                String distance = sb.toString();

                this.distanceLabel.setText(String.format("距离我%s", distance));
            }
            try {
                String address = JsonUtil.getAddress(
                        this.lastLocation.getLatitude(),
                        this.lastLocation.getLongitude()
                );
                this.addressText.setText(address);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JsonUtil.moveMapTo(
                    this.lastLocation.getLatitude(),
                    this.lastLocation.getLongitude(),
                    this.aMap
            );
            JsonUtil.moveMapTo(
                    this.lastLocation.getLatitude(),
                    this.lastLocation.getLongitude(),
                    this.aMap,
                    this.lastLocation.getAccuracy()
            );
        }

    }

    @Override
    public void onPreLoad() {
        Object pendingData = this.pendingData;
        if (!(pendingData instanceof Message)) {
            return;
        }
        Message message = (Message) pendingData;
        Bundle data = message.getData();
        Table dataTable = (Table) data.getSerializable("datatable");
        if (this.dataTable == null) {
            this.dataTable = dataTable.clone();
            this.dataTable.rows.clear();
        }
        this.bitmaps.clear();
        for (Row row : dataTable.rows) {
            Row row2 = this.dataTable.newRow();
            for (Field2 field : this.dataTable.getFields()) {
                row2.setValue(field.name, row.getValue(field.name));
            }
            this.dataTable.addRow(row2);

            ImageView imageView = new ImageView(this.activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(128, 128);
            layoutParams.leftMargin = 6;
            String uri = row.getString(row.table.getFieldIndex("fileAddress")) +
                    row.getString(row.table.getFieldIndex("fileName"));
            Bitmap bitmap = BitmapFactory.decodeFile(uri);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(bitmap);
            bitmaps.add(bitmap);
            imageView.setOnClickListener(this.imageClickListener);
            this.imageContainer.addView(imageView, this.imageContainer.getChildCount() - 1);
        }
        this.pendingData = null;
    }

    public static JumpStoreFragment create(MainActivity mainActivity) {
        JumpStoreFragment fragment = new JumpStoreFragment();
        fragment.activity = mainActivity;
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (!LocationUtils.isValidLocation(location)) {
            return;
        }
        this.lastLocation = location;
        updateDistance();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.locationClient.unRegisterLocationListener(this);
        this.locationClient.stopLocation();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.locationClient.setLocationListener(this);
        this.locationClient.startLocation();
        mapView.onResume();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_jumpstore, null);
        this.mapView = view.findViewById(R.id.textureMap_jumpStore);
        mapView.onCreate(savedInstanceState);
        return view;
    }

    public View.OnClickListener imageClickListener = view -> {
        PreviewPagerFragment fragment = PreviewPagerFragment.newInstance();
        fragment.bitmaps = bitmaps;
        activity.pushFragment(fragment, false);
    };


}
