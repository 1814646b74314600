/*
 * Store visit check-in screen that combines a map, live location, captured photos and a visit
 * history list. onCreateView creates the map view, onResume resumes it and starts locating, and
 * onPause stops both. locationClient is never assigned in this class and is used without null
 * checks, so it must be set before the fragment resumes. The location listener updates the
 * distance to the target, the address and the map. onPreLoad turns photo rows from a pending
 * Message into thumbnails. saveVisit writes the attendance record and the unsaved photos, then
 * starts sync and upload.
 */
package app.customer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.ixrilor.android.control.AutoLineFeedLineLayout;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.LocationUtils;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.SalesmanFile;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.config.AppConfig;
import app.config.AttendanceRecord;
import app.config.BillType;
import app.config.UserSession;
import app.location.LocationInfo;
import app.ui.binding.ThreeTextLayoutBinding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VisitCameraFragment extends BaseFragment {
    public String address = "";
    public AMapLocationClient locationClient = null;
    public Customer visitData = null;
    public SalesmanFile recordBuilder = null;
    /**
     * Last valid fix, null until the first one arrives. saveVisit copies the position data only
     * when this is non-null.
     */
    public AMapLocation location;
    /**
     * The target coordinates are not assigned in this class. If either is exactly 0, no distance
     * is computed and distance keeps its last value, which starts at 0.
     */
    public double targetLongitude;
    public double targetLatitude;
    public double distance = 0;
    public AMap aMap;
    /**
     * Created in onPreLoad as a structural copy of the first incoming table, then extended by
     * later calls. Rows flagged sfsc are skipped by saveVisit.
     */
    public Table photoTable = null;
    /**
     * Grows in step with imageViews and is handed by reference to the preview fragment, so the
     * preview sees every photo added so far.
     */
    public List<Bitmap> bitmaps = new ArrayList();
    public List<ImageView> imageViews = new ArrayList<>();
    public TextureMapView mapView;
    public TextView addressView;
    public AutoLineFeedLineLayout photoLayout;
    public RecyclerView historyList;
    public TextView distanceView;

    /**
     * Row view that inflates the history item and requires all three text views. Its root is cast
     * to ConstraintLayout, so the layout root must be one.
     */
    public static class VisitHistoryItemView extends LinearLayout {
        public ThreeTextLayoutBinding binding = null;

        public VisitHistoryItemView(Context ctx) {
            super(ctx);
            View view = LayoutInflater.from(ctx).inflate(R.layout.list_item_visiting_history, null, false);
            TextView rowNumView = view.findViewById(R.id.tvRowNum);
            String missingId;
            if (rowNumView != null) {
                TextView visitingView = view.findViewById(R.id.tvVisiting);
                if (visitingView != null) {
                    TextView visitingAddressView = view.findViewById(R.id.tvVisitingAddress);
                    if (visitingAddressView != null) {
                        binding = new ThreeTextLayoutBinding((ConstraintLayout) view, rowNumView, visitingView, visitingAddressView);
                        addView(binding.rootLayout);
                        return;
                    }
                    missingId = "tvVisitingAddress";
                } else {
                    missingId = "tvVisiting";
                }
            } else {
                missingId = "tvRowNum";
            }
            // The ids are checked in the order tvRowNum, tvVisiting, tvVisitingAddress, and only
            // the first missing one is reported. For example, the message ends with tvVisiting
            // when the first check passes and the second fails.
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
    }

    public static class VisitHistoryViewHolder extends RecyclerView.ViewHolder {
        public VisitHistoryItemView rowView = null;

        public VisitHistoryViewHolder(View rowView) {
            super(rowView);
            // The cast holds because onCreateViewHolder always passes a VisitHistoryItemView.
            this.rowView = (VisitHistoryItemView) rowView;
        }
    }

    //适配器
    public static class VisitHistoryAdapter extends RecyclerView.Adapter {
        /**
         * A null list is treated as empty by getItemCount, so it must be assigned before any rows
         * are bound.
         */
        public List<AttendanceRecord> visits = null;
        //创建ViewHolder
        @Override
        public VisitHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VisitHistoryViewHolder(new VisitHistoryItemView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VisitHistoryViewHolder h = (VisitHistoryViewHolder) holder;
            VisitHistoryItemView itemView = h.rowView;
            AttendanceRecord visit = visits.get(position);
            ValueHelper.setTextSum(position, 1, itemView.binding.firstText);
            itemView.binding.thirdText.setText(visit.address);
            // A visit that starts today shows only the word for today and its start time. Any
            // other visit shows its date, weekday, start and end times and its length in minutes.
            if (DateUtils.compareDays(visit.startTime, DateUtils.now()) == 0) {
                String s = String.format("%s %s", "今天", DateUtils.format2(visit.startTime, "HH:mm"));
                itemView.binding.secondText.setText(s);
            } else {
                // Despite its name, this holds milliseconds. Dividing it by 60000 in double
                // arithmetic and rounding half up gives whole minutes, so 09:00 to 09:31:30 gives
                // 1,890,000 ms, which is 31.5 and shows as 32.
                double minutes = visit.endTime.getTime() - visit.startTime.getTime();
                String s = String.format("%s%s %s~%s 时长：%s分钟",
                        DateUtils.format2(visit.startTime, "yy-MM-dd"), DateUtils.getWeekDay(DateUtils.formatDate(visit.startTime)),
                        DateUtils.format2(visit.startTime, "HH:mm"), DateUtils.format2(visit.endTime, "HH:mm"),
                        BigDecimal.valueOf(minutes / (1000 * 60)).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
                itemView.binding.secondText.setText(s);
            }
        }

        @Override
        public int getItemCount() {
            //返回记录数
            return visits == null ? 0 : visits.size();
        }
    }

    @Override
    public void onPreLoad() {
        // Nothing happens unless pendingData is a Message carrying a datatable Table. pendingData
        // is cleared only after the rows are processed.
        if (!(pendingData instanceof Message)) {
            return;
        }
        Message msg = (Message) pendingData;
        Table sourcePhotos = (Table) msg.getData().getSerializable("datatable");
        if (sourcePhotos == null) {
            return;
        }
        if (photoTable == null) {
            // On the first call, the incoming table is cloned for its fields and emptied, so later
            // calls only append rows.
            photoTable = sourcePhotos.clone();
            photoTable.rows.clear();
        }
        for (Row row : sourcePhotos.rows) {
            Row newRow = photoTable.newRow();
            // Values are copied by the field names of photoTable, so every row added later follows
            // the first table's layout.
            for (Field2 field : photoTable.getFields()) {
                String name = field.name;
                newRow.setValue(name, row.getValue(name));
            }
            photoTable.addRow(newRow);

            ImageView i = new ImageView(activity);
            // Each thumbnail is 128 by 128 pixels with a 6-pixel left margin and is stretched with
            // FIT_XY.
            LinearLayout.LayoutParams ps1 = new LinearLayout.LayoutParams(128, 128);
            ps1.leftMargin = 6;
            // The path is fileAddress joined directly to fileName with no separator inserted, so
            // fileAddress must already end with one.
            Bitmap b = BitmapFactory.decodeFile(row.getString(row.table.getFieldIndex("fileAddress"))
                    + row.getString(row.table.getFieldIndex("fileName")));
            i.setLayoutParams(ps1);
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            i.setImageBitmap(b);
            bitmaps.add(b);
            i.setOnClickListener(photoClickListener);
            //将图片加入photoLayout布局
            photoLayout.addView(i, photoLayout.getChildCount() - 1);
            imageViews.add(i);
        }
        //将pendingData置空
        pendingData = null;
    }

    /**
     * Every thumbnail opens the same preview over the whole bitmaps list, whichever one is tapped.
     */
    public View.OnClickListener photoClickListener = v -> {
        //实例化图片预览布局
        PreviewPagerFragment fragment = PreviewPagerFragment.newInstance();
        fragment.bitmaps = bitmaps;
        activity.pushFragment(fragment, false);
    };

    //定位监听器
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Invalid fixes are dropped entirely, so location, distance and the address text keep
            // their previous values.
            if (LocationUtils.isValidLocation(location) == false) {
                return;
            }
            VisitCameraFragment.this.location = location;
            if (!(targetLongitude == 0 || targetLatitude == 0)) {
                distance = SalesQueries.calculateDistance(location.getLongitude(), location.getLatitude(),
                        targetLatitude, targetLongitude);
                String suffix = "米";
                StringBuilder sb = new StringBuilder();
                // Distance is formatted as metres. 750 shows as 750 with the metre suffix. 2600
                // becomes 2 with the kilometre suffix, because the cast applies before the
                // whole-number division.
                if (distance > 1000) {
                    sb.append((int) distance / 1000);
                    suffix = "公里";
                } else {
                    sb.append((int) distance);
                }
                sb.append(suffix);
                suffix = sb.toString();
                int value = (int) distance;

                // A value over 500 adds a red note after the distance text, while 500.9 casts to
                // 500 and shows plainly.
                CharSequence storeData = value > 500 ? Html.fromHtml("距门店" + suffix + "<font color=\"red\">（位置异常）</font>")
                        : ValueHelper.concatStrings("距门店", suffix);
                distanceView.setText(storeData);
            }
            try {
                // If this call throws, the exception is only printed, and address and addressView
                // keep their previous text.
                address = JsonUtil.c(location.getLatitude(), location.getLongitude());
                addressView.setText(address);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            JsonUtil.a(location.getLatitude(), location.getLongitude(), aMap);
            JsonUtil.a(location.getLatitude(), location.getLongitude(), aMap, location.getAccuracy());
        }
    };

    //开始定位
    public void startLocating() {
        // The listener is set again on every onResume, because onPause unregisters it.
        locationClient.setLocationListener(locationListener);
        locationClient.startLocation();
    }

    //保存进店记录
    public boolean saveVisit() {
        try {
            // When UserSession.isApproved is true, a visit needs at least one photo row. Without
            // one, a toast is shown and false is returned before anything is written.
            if (UserSession.isApproved && (photoTable == null || photoTable.getRowCount() <= 0)) {
                UiHelper.showToastById(R.string.text_jdpz);
                return false;
            }

            //根据AppConfig.uuidSession获取进店记录
            AttendanceRecord visit = AttendanceRecord.findById(AppConfig.uuidSession);
            visit.submitted = false;
            //未选择路线时取门店的第一条路线
            UUID routeId;
            // With no route selected, the id of the store's first stock entry is used. A store
            // without any keeps the empty GUID from AppConfig.
            if (AppConfig.getRouteId().equals(GuidHelper.emptyGuid())) {
                Customer store = Customer.findById(AppConfig.getCustomerId());
                if (store.getStocks().size() > 0)
                    routeId = store.stocks.get(0).id;
                else
                    routeId = AppConfig.getRouteId();
            } else
                routeId = AppConfig.getRouteId();
            visit.routeId = routeId;
            //如果有定位信息
            if (location != null) {
                visit.positionMode = LocationInfo.describeLocationType(location.getLocationType());
                visit.latitude = BigDecimal.valueOf(location.getLatitude());
                visit.longitude = BigDecimal.valueOf(location.getLongitude());
                visit.locationType = location.getLocationType();
                visit.address = address;
                // The fix accuracy is stored through setPositionLatitude, and the last computed
                // distance through setPositionLongitude.
                visit.setPositionLatitude(BigDecimal.valueOf(location.getAccuracy()));
                visit.setPositionLongitude(BigDecimal.valueOf(distance));
            }
            JsonUtil.c(visit);
            JsonUtil.b(visit);

            //保存进店照片
            if (photoTable != null) {
                for (Row photoRow : photoTable.rows) {
                    // Each saved photo row is flagged sfsc and skipped next time, so calling
                    // saveVisit again does not save the same photo twice.
                    if (photoRow.getBoolean("sfsc")) continue;
                    SalesQueries.saveAttachment(
                            photoRow.getUuid(photoRow.table.getFieldIndex("id")),
                            visit.id, BillType.JDPZ.code,
                            photoRow.getString(photoRow.table.getFieldIndex("fileAddress")) +
                                    photoRow.getString(photoRow.table.getFieldIndex("fileName")),
                            photoRow.getLong("fileSize"), GuidHelper.emptyGuid(),
                            AppConfig.getCustomerId());
                    photoRow.setBoolean("sfsc", true);
                }
            }

            // Sync and upload start only after the record and photos are written. Any exception
            // instead logs its message, shows it as a toast and returns false.
            SyncManager.start();
            UploadManager.start2();
            return true;
        } catch (Exception ex) {
            //写入日志
            SalesQueries.writeLog("进店", ex.getMessage());
            UiHelper.showToast(ex.getMessage());
            return false;
        }
    }

    public static CameraFragment newInstance(MainActivity activity) {
        CameraFragment fragment = new CameraFragment();
        fragment.activity = activity;
        return fragment;
    }

    //初始化
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载主页面
        View view = inflater.inflate(R.layout.fragment_customer_carmera_main, null);
        mapView = view.findViewById(R.id.map_camera);
        // The map view must get onCreate with the saved state. Its onResume, onPause and onDestroy
        // are forwarded from the matching fragment callbacks.
        mapView.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView is set only in onCreateView, so it can still be null here.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and stopping while paused keeps fixes from arriving until onResume starts
        // locating again.
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stopLocation();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        startLocating();
    }
}
