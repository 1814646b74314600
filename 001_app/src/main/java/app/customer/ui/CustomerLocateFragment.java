/*
 * Drives a map screen that fixes a customer's coordinates. Once the view exists, onViewChanged
 * binds the widgets and reads the customer id from the pending Message. It then loads the
 * customer's picture and sets up a one-shot, high-accuracy location client. When the customer
 * already has a stored position, it places a marker there and moves the camera to it. The submit
 * button checks that a latitude was obtained before saving, and asks first when no address text is
 * shown. onCreate, onCreateView and onViewCreated must run in that order, because lookups go
 * through rootView and binding is triggered from onViewCreated.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util2.UiHelper;
import app.util2.ConvertUtils;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.config.AppConfig;
import app.config.BillType;
import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.Table;

import java.math.BigDecimal;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomerLocateFragment extends LocateFragment implements HasViews, OnViewChangedListener {
    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, every lookup through
     * internalFindViewById returns null.
     */
    public View rootView;
    /**
     * Collects this fragment as a listener during onCreate and fires onViewChanged from
     * onViewCreated.
     */
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews parent) {
        addressView = parent.internalFindViewById(R.id.lblCurrentAddr);
        accuracyView = parent.internalFindViewById(R.id.lblRadius);
        statusView = parent.internalFindViewById(R.id.text_Location_explain);
        locateIcon = parent.internalFindViewById(R.id.image_location_marker);
        centerIcon = parent.internalFindViewById(R.id.imageView_location);
        panel = parent.internalFindViewById(R.id.line_locate_title);
        View returnLocation = parent.internalFindViewById(R.id.image_returnLocation);
        View buttonSubmit = parent.internalFindViewById(R.id.tvSubmit);
        View buttonBack=parent.internalFindViewById(R.id.textView_title_back);
        // Each clickable view is null-checked because internalFindViewById returns null when the
        // id is absent or rootView is gone.
        if (returnLocation != null) {
            returnLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomerLocateFragment owner = CustomerLocateFragment.this;
                    // Location starts only when requestLocationPermission returns true; otherwise
                    // this tap does nothing further.
                    if (owner.activity.requestLocationPermission()) {
                        owner.locationClient.startLocation();
                    }
                }
            });
        }
        if (buttonSubmit != null) {
            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    LocateFragment owner = CustomerLocateFragment.this;
                    // A position counts as missing when the latitude text is empty or converts to
                    // zero, so a latitude of exactly 0 is never saved from here.
                    if (owner.latitudeText.equals("") || owner.latitudeText.equals("") || ConvertUtils.toBigDecimalOrZero(owner.latitudeText).compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showMessage(owner.activity, "请先定位坐标再进行保存......");
                        return;
                    }
                    // The loading indicator is shown before the address check, so the
                    // empty-address branch must dismiss it before opening its own dialog.
                    UiHelper.showLoading(owner.activity, "保存定位信息", "正在保存定位信息,请稍候……");
                    if (owner.addressView.getText().toString().isEmpty()) {
                        UiHelper.dismissProgress();
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(owner.activity);
                        builder.title = "注意";
                        builder.message = "未能获取到定位的地址信息，是否要保存？";
                        builder.positiveText = "确定";
                        builder.negativeText = "取消";
                        // The save continues only through saveIfConfirmed with the dialog's
                        // result; this handler returns without saving.
                        builder.listener = result -> owner.saveIfConfirmed(result);
                        builder.show();
                        return;
                    }
                    owner.saveLocation();
                }
            });
        }
        if (buttonBack!= null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                 reloadData();
                }
            });
        }
        // Without pending data there is no customer to locate, and the fragment calls reloadData,
        // the same call the back button makes.
        if (pendingData == null) {
            UiHelper.showToast("未指定要定位的客户！");
            reloadData();
        } else {
            Message msg = (Message) pendingData;
            Bundle args = msg.getData();
            // Only a Message whose what is 1 is handled; its data Bundle carries the customer id
            // as a string under customerId, and any other value shows a toast naming that number.
            if (msg.what == 1) {
                requestId = ConvertUtils.toUuid(args.getString("customerId"));
                // Stays empty when the customer has no attachment row, and the Glide request below
                // is still made with it.
                String imageUrl = "";
                RequestManager builder = Glide.with(activity);
                Table picInfo = SalesQueries.findAttachment(requestId, BillType.KHDM);
                if (picInfo.getRowCount() > 0) {
                    Row row = picInfo.getRow(0);
                    if (row.getString(row.table.getFieldIndex("FileAddress")).isEmpty()) {
                        StringBuilder ss = ValueHelper.newBuilder("https://");
                        ss.append(AppConfig.getServerUrlPart());
                        imageUrl = ValueHelper.appendFieldReturn(row.table, "WebUrl", row, ss);
                    } else {
                        imageUrl = ValueHelper.appendFieldReturn(
                                row.table,
                                "FileName",
                                row,
                                ValueHelper.newBuilder(ValueHelper.appendFieldText(
                                        row.table,
                                        "FileAddress",
                                        row,
                                        new StringBuilder()
                                ))
                        );
                    }
                }
                BitmapTypeRequest<String> request = builder
                        .load(imageUrl)
                        .asBitmap();
                request.centerCrop();
                request.placeholder(R.drawable.infowindow_picture);
                request.error(R.drawable.infowindow_picture);
                // The bitmap goes to centerIcon through BitmapTarget; the same drawable serves as
                // both placeholder and error image.
                request.into(new BitmapTarget(this, centerIcon));
                locationClient = new AMapLocationClient(activity);
                AMapLocationClientOption option = new AMapLocationClientOption();
                ValueHelper.configureLocationOption(
                        option,
                        AMapLocationClientOption.AMapLocationMode.Hight_Accuracy,
                        false,
                        false,
                        true
                );
                // One fix is taken per startLocation call, and setOnceLocationLatest asks the
                // client for its most recent result.
                option.setOnceLocation(true);
                option.setOnceLocationLatest(true);
                locationClient.setLocationOption(option);
                map = mapView.getMap();
                map.getUiSettings().setScaleControlsEnabled(true);
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The display height in pixels is stored in retryCount before the layout listener
                // is attached.
                this.retryCount = dm.heightPixels;
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
                Table customerInfo = SalesQueries.loadCustomerDetail(requestId);
                if (customerInfo.getRowCount() > 0) {
                    Row row = customerInfo.getRow(0);
                    // A stored AliLat of exactly 0.0 means no saved position, so the map keeps its
                    // default view and the coordinate texts are left as they were. AliLat 30.5
                    // with AliLng 120.1 sets latitudeText to "30.5" and puts a marker at that
                    // point.
                    if (row.getDouble(row.table.getFieldIndex("AliLat"), -1) != 0.0) {
                        Row row2 = customerInfo.getRow(0);
                        startLatitude = row2.getDouble(row2.table.getFieldIndex("AliLat"), -1);
                        startLongitude = row2.getDouble(row2.table.getFieldIndex("AliLng"), -1);
                        latitudeText = String.valueOf(startLatitude);
                        longitudeText = String.valueOf(startLongitude);
                        ValueHelper.setViewFromField(row2.table, "khdwdz", row2, addressView);
                        JsonUtil.addMarker(R.drawable.choose_not_user, startLatitude, startLongitude, map);
                        JsonUtil.moveCamera(startLatitude, startLongitude, map);
                    }
                }
            } else {
                UiHelper.showToast(ValueHelper.appendIntReturn(ValueHelper.newBuilder("指定的类型【"), msg.what, "】未处理"));
                reloadData();
            }
        }
        // map is assigned in this method only on the what == 1 path; the null check skips the
        // camera listener otherwise.
        if (map != null) {
            map.setOnCameraChangeListener(new CameraChangeListener(this));
        }
    }

    public CustomerLocateFragment() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so that registerOnViewChangedListener adds this
        // listener to lifecycleHelper. The previous notifier is restored after super.onCreate so
        // other components register with their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // The base class may supply a view, and fragment_customer_locate is inflated only when it
        // returns null. rootView must be set here, before onViewCreated, or every lookup returns
        // null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_customer_locate, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the widget references bound in onViewChanged so none is used after the view is
        // destroyed; they are bound again on the next onViewCreated.
        super.onDestroyView();
        this.rootView = null;
        addressView = null;
        accuracyView = null;
        statusView = null;
        locateIcon = null;
        centerIcon = null;
        panel = null;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged now that rootView is attached, so all binding, loading and map setup
        // happen after the view exists.
        lifecycleHelper.notifyViewChanged(this);
    }
}
