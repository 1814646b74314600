/*
 * Screen for recording a jump-store visit at a customer. It binds the views, locates the device
 * with the AMap client and marks the customer's stored position on the map. It lets the user pick
 * a reason and take photos, and on submit it saves an attendance record plus photo attachments,
 * then starts the sync and upload managers. Binding follows the androidannotations pattern:
 * onCreate registers this object with its own notifier, onCreateView inflates the layout, and
 * onViewCreated fires onViewChanged. onViewChanged sets up all widgets, listeners and the record's
 * starting fields. Most fields used here are inherited from StoreMapFragment.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.data.Field2;
import app.config.AppConfig;
import app.config.BillType;
import app.config.UserSession;
import app.adapter.SimpleListAdapter;
import app.location.LocationInfo;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JumpStoreFragment extends StoreMapFragment implements HasViews, OnViewChangedListener {
    /**
     * Layout root from onCreateView. internalFindViewById returns null while it is null, so
     * lookups before creation or after onDestroyView find no views.
     */
    public View rootView;
    /**
     * Per-instance notifier; onViewCreated fires it to run onViewChanged on this fragment.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public JumpStoreFragment() {
        new HashMap<>();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // addressEdit is bound to the remarks box, and submit stores its text as the visit note.
        // distanceText is bound to the date label and later shows the current time.
        addressEdit = (EditText) finder.internalFindViewById(R.id.edit_jumpStore_remarks);
        distanceText = ((TextView) finder.internalFindViewById(R.id.text_jumpStore_date));
        addressText = ((TextView) finder.internalFindViewById(R.id.text_jumpStore_address));
        distanceLabel = ((TextView) finder.internalFindViewById(R.id.text_jumpStore_distance));
        imageContainer = finder.internalFindViewById(R.id.imageList);
        remarkEdit = (EditText) finder.internalFindViewById(R.id.editText_jumpStore_TDLX);
        final View locateButton = finder.internalFindViewById(R.id.image_map_jumpLocation);
        final View cameraButton = finder.internalFindViewById(R.id.image_jumpStore_camera);
        final View submitButton = finder.internalFindViewById(R.id.button_jump_submit);
        final View backButton = finder.internalFindViewById(R.id.textView_title_back);
        // Each listener is attached only when its view exists in the inflated layout.
        if (locateButton != null) {
            locateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests a fresh fix and recomputes the distance to the store.
                    locationClient.startLocation();
                    updateDistance();
                }
            });
        }
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no reasons were loaded from xs_basemode, the picker is not shown.
                    if (storeInfo.getCount() <= 0) {
                        UiHelper.showToast("没有跳店原因");
                        return;
                    }
                    // The chosen row is kept in currentRow and later supplies reasonId on submit.
                    // The edit box shows its mc column.
                    currentRow = UiHelper.showListChoice(activity, "跳店原因", storeInfo);
                    if (currentRow != null) {
                        ValueHelper.setEditFromField(currentRow.table, "mc", currentRow, remarkEdit);
                    }
                }
            });
        }
        if (cameraButton != null) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera screen gets the customer id and name through a Message in
                    // pendingData, tagged with the TDPZ bill type code.
                    BaseFragment cameraFragment = CameraFragment2.createWithParent(JumpStoreFragment.this);
                    Message message = new Message();
                    message.what = BillType.TDPZ.code;
                    Bundle bundle = new Bundle();
                    bundle.putString("customerId", requestId.toString());
                    bundle.putString("customerName", keyword);
                    message.setData(bundle);
                    cameraFragment.pendingData = message;
                    activity.pushFragment(cameraFragment, false);
                }
            });
        }
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submit requires at least one photo row in dataTable.
                    if (dataTable == null || dataTable.getRowCount() <= 0) {
                        UiHelper.showToastById(R.string.text_tdpz_tx);
                        return;
                    }
                    // The 500-meter limit applies only while the session is online. Offline
                    // submits skip this check.
                    if (UserSession.isOnline && distanceMeters > 500) {
                        UiHelper.showToast("距客户大于500米不允许跳店，请查看设备是否启用了GPS,如果开启请定位稳定之后在提交。");
                        return;
                    }
                    // The end time is stamped at submit. The start time was set when the view was
                    // bound.
                    locationHelper.endTime = DateUtils.now();
                    if (currentRow != null) {
                        locationHelper.reasonId = currentRow.getUuid(currentRow.table.getFieldIndex("id"));
                    } else {
                        // Without a chosen reason, a fixed configured reason id is stored.
                        locationHelper.reasonId = AppConfig.uuidUpsilon;
                    }
                    locationHelper.visitNote = addressEdit.getText().toString();
                    // Position fields are filled only when a fix exists. The fix accuracy and the
                    // distance to the store are stored through the positionLatitude and
                    // positionLongitude setters.
                    if (lastLocation != null) {
                        locationHelper.positionMode = LocationInfo.describeLocationType(lastLocation.getLocationType());
                        locationHelper.latitude = BigDecimal.valueOf(lastLocation.getLatitude());
                        locationHelper.longitude = BigDecimal.valueOf(lastLocation.getLongitude());
                        locationHelper.locationType = lastLocation.getLocationType();
                        locationHelper.address = lastLocation.getAddress();
                        locationHelper.setPositionLatitude(BigDecimal.valueOf(lastLocation.getAccuracy()));
                        locationHelper.setPositionLongitude(BigDecimal.valueOf(distanceMeters));
                    }
                    // The record is saved locally and also handed off for background upload.
                    JsonUtil.saveAttendanceRecord(locationHelper);
                    JsonUtil.uploadInBackground(locationHelper);
                    // Each photo row becomes an attachment linked to the attendance record id with
                    // the TDPZ bill type. Its path is fileAddress followed directly by fileName.
                    for (Row pzRow : dataTable.rows) {
                        try {
                            SalesQueries.saveAttachment(pzRow.getUuid(pzRow.table.getFieldIndex("id")),
                                    locationHelper.id, BillType.TDPZ.code, pzRow.getString(pzRow.table.getFieldIndex("fileAddress")) + pzRow.getString(pzRow.table.getFieldIndex("fileName")),
                                    pzRow.getLong("fileSize"),
                                    GuidHelper.emptyGuid(), requestId);
                        } catch (Exception ex) {
                            // A failing attachment is logged and the loop goes on, so one bad row
                            // does not stop the rest of the submit.
                            SalesQueries.writeLog("跳店保存失败", ex.getMessage());
                        }
                    }
                    // Sync and upload start only after all local writes; then the fragment closes.
                    SyncManager.start();
                    UploadManager.start2();
                    activity.popFragment(true, 0, true);
                }
            });
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        // Location permission is requested before the location client is created.
        activity.requestLocationPermission();
        // The customer id arrives as the customer_id entry of a Message left in pendingData.
        // Without one, requestId keeps its earlier value.
        if (pendingData instanceof Message) {
            Message data = (Message) pendingData;
            Bundle param = data.getData();
            requestId = ConvertUtils.toUuid(param.getString("customer_id"));
        }
        locationClient = new AMapLocationClient(activity);
        AMapLocationClientOption option = new AMapLocationClientOption();
        // High-accuracy mode, with a single fix (the latest) for each startLocation call.
        ValueHelper.configureLocationOption(option, AMapLocationClientOption.AMapLocationMode.Hight_Accuracy, false, false, true);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        locationClient.setLocationOption(option);
        aMap = mapView.getMap();
        imageContainer.setmMarginTop(6);
        imageContainer.setmMarginLeft(6);
        // Photo cells are square: 65 dp converted to pixels for both width and height.
        int cellSize = UiHelper.dpToPx(65.0F);
        imageContainer.setCellSize(cellSize, cellSize);
        distanceText.setText(DateUtils.format2(DateUtils.now(), "MM-dd HH:mm"));
        Table storeTable = SalesQueries.loadCustomerDetail(requestId);
        if (storeTable.getRowCount() > 0) {
            Row storeRow = storeTable.getRow(0);
            // A latitude of exactly 0 counts as no stored position, so no marker is drawn and the
            // store coordinates and name are left unset.
            if (storeRow.getDouble(storeRow.table.getFieldIndex("AliLat"), -1) != 0) {
                storeRow = storeTable.getRow(0);
                storeLatitude = storeRow.getDouble(storeRow.table.getFieldIndex("AliLat"), -1);
                storeLongitude = storeRow.getDouble(storeRow.table.getFieldIndex("AliLng"), -1);
                keyword = storeRow.getString(storeRow.table.getFieldIndex("khmc"));
                JsonUtil.addMarker(R.drawable.choose_not_user, storeLatitude, storeLongitude, aMap);
            }
        }
        // Reasons are rows of type tdyy with sfzf = 0 from the local database, sorted by mc before
        // they fill the picker's adapter.
        ResultSet db = DbUtils.queryHelper("select * from xs_basemode where lx = ? and sfzf = 0",new String[]{"tdyy"});
        Table reasonTable = db.getTable(0).sort(new Field2[]{new Field2("mc")});
        storeInfo = new SimpleListAdapter(activity);
        storeInfo.clear();
        storeInfo.addAll(reasonTable.rows);
        attachFocusListeners(new EditText[] {
            addressEdit
        });
        // A new attendance record starts here: a new id, the salesman as both zone and salesman,
        // this customer, and the start time now.
        locationHelper.id = GuidHelper.generateGuidNow();
        locationHelper.zoneId = UserSession.salesmanGuid;
        locationHelper.customerId = requestId;
        locationHelper.startTime = DateUtils.now();
        Customer customer;
        // When no route is configured, the customer's first stock id serves as the route;
        // otherwise the configured route is used. If the configured route is the empty GUID and
        // the customer has no stocks, the empty route id is stored.
        if (AppConfig.getRouteId().equals(GuidHelper.emptyGuid())
                && (customer = Customer.findById(requestId)).getStocks().size() > 0) {
            locationHelper.routeId = customer.stocks.get(0).id;
        } else {
            locationHelper.routeId = AppConfig.getRouteId();
        }

        // attendanceType 1 and inRange 1 are set the same way for every record made here.
        locationHelper.attendanceType = 1;
        locationHelper.salesmanId = UserSession.salesmanGuid;
        locationHelper.inRange = 1;
    }
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while the superclass is created
        OnViewChangedNotifier oldProcessor = OnViewChangedNotifier.replaceNotifier(binder);
        // The listener is registered while binder is the current notifier, so it attaches to this
        // fragment's binder. The previous notifier is restored after super.onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldProcessor);
    }

    @Override
    public <T extends View> T internalFindViewById(int paramInt)
    {
        if (rootView == null) {
            return null;
        }
        return this.rootView.findViewById(paramInt);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout supplied by the superclass is used first. The jump-store layout is inflated
        // only when the superclass returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_customer_jumpstore , container, false);
        }
        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // View references are cleared so the fragment does not hold the destroyed view hierarchy.
        // After this, internalFindViewById returns null.
        rootView = null;
        addressEdit = null;
        distanceText = null;
        this.addressText = null;
        this.distanceLabel = null;
        this.imageContainer = null;
        this.remarkEdit = null;
    }
}
