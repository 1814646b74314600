/*
 * Drives the in-store photo and visit screen through AndroidAnnotations-style view injection.
 * onCreate registers this fragment on its own notifier, and onCreateView keeps the root view.
 * onViewCreated then fires onViewChanged, which binds the inherited view fields and wires three
 * buttons. It also sets up a one-shot AMap location client, marks the customer's stored
 * coordinates on the map, and rebuilds thumbnails for photos already attached to the session.
 * Finally it lists the three latest attendance records for this salesman file and customer, and
 * starts locating once the map has loaded. onDestroyView drops the view references again.
 */
package app.customer.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.ixrilor.android.control.AutoLineFeedLineLayout;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.config.AppConfig;
import app.config.AttendanceRecord;
import app.config.BillType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sales.Bill;
import app.sales.Customer;
import app.sales.SalesmanFile;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.UiHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public final class CameraFragment extends VisitCameraFragment implements HasViews, OnViewChangedListener {
    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById returns null while it
     * is null, which is why each button binding below is null-guarded.
     */
    public View rootView;
    /**
     * Collects this fragment's view-changed listener during onCreate; onViewCreated fires it, so
     * onViewChanged runs once for each newly created view.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews block) {
        this.photoLayout = block.internalFindViewById(R.id.grid_camera);
        this.addressView = block.internalFindViewById(R.id.text_camera_address);
        this.distanceView = block.internalFindViewById(R.id.text_jumpStore_distance);
        this.historyList = block.internalFindViewById(R.id.dbr_visiting_history);
        View refreshLocationBtn = block.internalFindViewById(R.id.image_camera_refreshLocation);
        View cameraButton = block.internalFindViewById(R.id.image_camera);
        View submitButton = block.internalFindViewById(R.id.button_camera_submit);


        if (refreshLocationBtn != null) {
            refreshLocationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The client is configured below for a single fix, so each tap asks for
                    // exactly one fresh location.
                    CameraFragment.this.locationClient.startLocation();
                }
            });
        }

        if (cameraButton != null) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the capture screen as a child of this fragment, handing over the JDPZ
                    // bill code and the current customer's id and name in pendingData before the
                    // push.
                    final BaseFragment parent = CameraFragment.this;
                    final BaseFragment fragment = CameraFragment2.createWithParent(parent);
                    Message message = new Message();
                    message.what = BillType.JDPZ.code;
                    Bundle bundle = new Bundle();
                    bundle.putString("customerId", AppConfig.getCustomerId().toString());
                    bundle.putString("customerName", AppConfig.getCustomerName());
                    message.setData(bundle);
                    fragment.pendingData = message;
                    parent.activity.pushFragment(fragment, false);
                }
            });
        }

        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraFragment fragment = CameraFragment.this;
                    // The broadcast with JumpFlag 3 goes out only when saveVisit reports success;
                    // a failed save leaves the screen unchanged.
                    if (fragment.saveVisit()) {
                        Intent intent = new Intent("action.ixrilor.instore.camera");
                        intent.putExtra("JumpFlag", 3);
                        fragment.activity.sendBroadcast(intent);
                    }
                }
            });
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Unlike the buttons, historyList is used without a null check, so the layout must contain
        // this view.
        this.historyList.setLayoutManager(layoutManager);

        final MainActivity context = this.activity;
        this.locationClient = new AMapLocationClient(context);
        final AMapLocationClientOption option = new AMapLocationClientOption();
        // One-shot mode combined with "latest" means startLocation delivers a single result that
        // favours the most recent position, in high-accuracy mode.
        ValueHelper.configureLocationOption(option, AMapLocationClientOption.AMapLocationMode.Hight_Accuracy, false, false, true);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        this.locationClient.setLocationOption(option);
        // The map must be taken before the customer marker below is drawn onto it.
        this.aMap = this.mapView.getMap();

        {
            final UUID customerId = AppConfig.getCustomerId();
            final Table reference = SalesQueries.loadCustomerDetail(customerId);
            if (reference.getRowCount() > 0) {
                final Row initialRow = reference.getRow(0);
                // A missing value falls back to -1; only a stored value of exactly 0.0 suppresses
                // the marker, so any other value, including the fallback, is plotted.
                double aliLat = initialRow.getDouble(initialRow.table.getFieldIndex("AliLat"), -1);
                if (aliLat != 0.0) {
                    Row latest = reference.getRow(0);
                    this.targetLongitude = latest.getDouble(latest.table.getFieldIndex("AliLat"), -1);
                    this.targetLatitude = latest.getDouble(latest.table.getFieldIndex("AliLng"), -1);
                    JsonUtil.addMarker(R.drawable.choose_not_user, this.targetLongitude, this.targetLatitude, this.aMap);
                }
            }
        }

        AutoLineFeedLineLayout photoLayout = this.photoLayout;
        photoLayout.setmMarginTop(6);
        photoLayout.setmMarginLeft(6);
        // Thumbnail cells are 65 dp square, converted to pixels for the device before being
        // applied as width and height.
        int size = UiHelper.dpToPx(65.0f);
        this.photoLayout.setCellSize(size, size);
        final UUID sessionId = AppConfig.uuidSession;
        final BillType type = BillType.JDPZ;
        // Reloads photos already attached to the current session for JDPZ bills, so thumbnails
        // taken earlier reappear when the view is rebuilt.
        final Table table = SalesQueries.getAttachments(sessionId, type);
        {
            if (table != null && table.getRowCount() > 0) {
                Table attachmentSchema = Bill.attachmentSchema();
                // Each attachment row is copied field by field into the attachment-schema table
                // created once above the loop.
                for (Row element : table.rows) {
                    Row temp = attachmentSchema.newRow();
                    String id = element.getString(element.table.getFieldIndex("ID"));
                    temp.values[temp.table.getFieldIndex("ID")] = id;
                    String fileName = element.getString(element.table.getFieldIndex("fileName"));
                    temp.values[temp.table.getFieldIndex("fileName")] = fileName;
                    String fileAddress = element.getString(element.table.getFieldIndex("fileAddress"));
                    temp.values[temp.table.getFieldIndex("fileAddress")] = fileAddress;
                    String fileSize = element.getString(element.table.getFieldIndex("fileSize"));
                    temp.values[temp.table.getFieldIndex("fileSize")] = fileSize;
                    String webUrl = element.getString(element.table.getFieldIndex("webUrl"));
                    temp.values[temp.table.getFieldIndex("webUrl")] = webUrl;
                    attachmentSchema.addRow(temp);
                    ImageView imageView = new ImageView(context);
                    LinearLayout.LayoutParams imageViewPrm = new LinearLayout.LayoutParams(128, 128);
                    imageViewPrm.leftMargin = 6;
                    StringBuilder builder = new StringBuilder();
                    // The decode path is the fileAddress text with fileName appended directly, and
                    // no separator is inserted; fileAddress must therefore already end with the
                    // directory separator.
                    ValueHelper.appendFieldText(element.table, "fileAddress", element, builder);
                    String path = element.getString(element.table.getFieldIndex("fileName"));
                    Bitmap bitmap = BitmapFactory.decodeFile(builder.append(path).toString());
                    imageView.setLayoutParams(imageViewPrm);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageBitmap(bitmap);
                    // BitmapFactory.decodeFile returns null for an unreadable file; that null is
                    // still stored and set on the view, leaving an empty cell.
                    this.bitmaps.add(bitmap);
                    imageView.setOnClickListener(photoClickListener);
                    // Inserting at childCount - 1 keeps the grid's existing last child at the end;
                    // with one child present, thumbnails land at indexes 0, 1, 2 in order.
                    this.photoLayout.addView(imageView, this.photoLayout.getChildCount() - 1);
                    this.imageViews.add(imageView);
                }
            }
        }

        try {
            if (this.recordBuilder == null) {
                // Loaded lazily, only when nothing set recordBuilder earlier; any exception is
                // swallowed and the field keeps its previous value.
                this.recordBuilder = SalesmanFile.load(UserSession.salesmanGuid);
            }
        } catch (Exception ignored) {
        }

        {
            final Customer customer = this.visitData;
            final SalesmanFile salesman = this.recordBuilder;
            final ArrayList<AttendanceRecord> rows = new ArrayList<AttendanceRecord>();
            // "limit 0,3" means offset 0 and count 3: the three most recent rows by arrival time
            // DDSJ for this salesman file and customer.
            String sql = "select [ID], [KQZBID], [KHID], [DDSJ], [LDSJ],[SBDDS] ,[SFSC], [XLID], [Latitude], [Longitude], [jwdlx], [addr], [dwfs], [dwjd], [dwjl], [kqlx], [ztsj], [tdyyid], [xcbftx],[ywyid], [AliLng], [AliLat], [SFTD] from xs_ywykqcb  where kqzbid = ? and khid = ?  order by ddsj desc limit 0,3";
            final String[] params = { salesman.id.toString(), customer.id.toString() };
            Cursor cursor = DbUtils.rawQueryWithArgs(sql, params);
            while (cursor.moveToNext()) {
                AttendanceRecord item = new AttendanceRecord();
                item.fillFromCursor(cursor);
                rows.add(item);
            }
            // Closed only after every row has been copied into AttendanceRecord objects, because
            // the adapter keeps the list rather than the cursor.
            cursor.close();
            VisitHistoryAdapter adapter = new VisitHistoryAdapter();
            adapter.visits = rows;
            this.historyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Locating is deferred until the map reports it has loaded, so position results are
            // drawn on a ready map.
            this.aMap.setOnMapLoadedListener(this::startLocating);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Swaps in this fragment's notifier so the registration during onCreate lands on injector,
        // then restores the previous notifier for other components.
        OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(this.injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(current);
    }

    public CameraFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View root = this.rootView;
        return root == null ? null : root.findViewById(id);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout from the superclass takes priority; otherwise this fragment's own layout is
        // inflated without attaching it to container.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_customer_carmera_main, container, false);
        }
        this.rootView = view;
        return this.rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases references into the destroyed hierarchy; onViewChanged binds them again when a
        // new view is created.
        this.rootView = null;
        this.photoLayout = null;
        this.addressView = null;
        this.distanceView = null;
        this.historyList = null;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the superclass has finished its own view setup.
        this.injector.notifyViewChanged(this);
    }
}
