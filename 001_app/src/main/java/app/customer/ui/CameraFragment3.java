/*
 * A camera screen that extends CameraFragment2 and uses the AndroidAnnotations view-binding
 * protocol. Calls follow this order: onCreate registers this fragment with its notifier and starts
 * listening for GPS broadcasts, onCreateView inflates the layout, and onViewCreated fires
 * onViewChanged. onViewChanged binds the widgets and click handlers, and it reads the launching
 * Message in pendingData to set captureMode, the photo table fwtpdq, the output folder and the
 * file name. It then checks runtime permissions before calling initViews. The finish handler
 * either hands fwtpdq back to the caller or saves its rows in one transaction. onDestroyView and
 * onDestroy release the views and the receiver.
 */
package app.customer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.util.controller.CircleProgressBar;
import com.ixrilor.fenxiao.R;

import app.banner.CameraPreview;
import app.banner.ImageSaver;
import app.banner.ShakeDetector;
import app.config.AppConfig;
import app.config.BillType;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.image.ImageLoadHelper;
import app.location.LocationInfo;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.StringUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import java.io.File;
import java.util.Random;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraFragment3 extends CameraFragment2 implements HasViews, OnViewChangedListener {
    /**
     * onViewCreated fires this notifier, and onCreate registers this fragment as its listener.
     */
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();
    /**
     * The filter starts empty, and onCreate adds the GPS action to it before the receiver is
     * registered.
     */
    public final IntentFilter locationFilter = ValueHelper.newEmptyIntentFilter();
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraFragment2 cameraFragment = CameraFragment3.this;
            LocationInfo defaultLocation = AppConfig.cachedSettingsA;
            // Keeps the broadcast's "location" extra as locationInfo. A null intent or one without
            // that extra falls back to AppConfig.cachedSettingsA.
            cameraFragment.locationInfo = intent != null && intent.hasExtra("location")
                    ? (LocationInfo) intent.getSerializableExtra("location")
                    : defaultLocation;
        }
    };
    public View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.rootView;
        // Returns null before onCreateView and after onDestroyView, because onDestroyView clears
        // rootView.
        return view == null ? null : (T) view.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged on the registered listener, which is this fragment, so the views bind
        // only once rootView exists.
        this.bus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews v) {
        // A missing id gives null, which is why the click handlers below are attached only to
        // widgets that were found.
        this.frame_layout = (FrameLayout) v.internalFindViewById(R.id.camera_preview_layout);
        this.circleProgressBar = (CircleProgressBar) v.internalFindViewById(R.id.camera_circleProgressBar);
        this.takePhotoButton = (Button) v.internalFindViewById(R.id.camera_press);
        this.hintView = (TextView) v.internalFindViewById(R.id.camera_hint);
        this.previewList = (RecyclerView) v.internalFindViewById(R.id.camera_recyclerview);
        this.photoView = (ImageView) v.internalFindViewById(R.id.item_camera_photo_image);
        this.photoOverlay = (ImageView) v.internalFindViewById(R.id.item_camera_delete_image);

        View backButton = v.internalFindViewById(R.id.camera_back);
        View finishButton = v.internalFindViewById(R.id.camera_finish);
        View switchCameraButton = v.internalFindViewById(R.id.camera_change);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraFragment3.this.submit();
                }
            });
        }

        if (finishButton != null) {
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraFragment3 cameraFragment3 = CameraFragment3.this;
                    // The handler proceeds unless the mode is JDPZ with no rows. For example, JDPZ
                    // with 0 rows shows the toast, while any other mode with 0 rows still goes on.
                    if (cameraFragment3.captureMode != BillType.JDPZ.code || cameraFragment3.fwtpdq.rows.size() >= 1) {
                        // In KHDM mode a captured bitmap is written to videoDir/photoPath, and
                        // fwtpdq is reduced to one copy of the saved row. If the save fails, a
                        // message is shown and nothing is submitted.
                        if (cameraFragment3.captureMode == BillType.KHDM.code && cameraFragment3.bitmap != null) {
                            Row saveBitmap = ImageSaver.saveBitmap(cameraFragment3.bitmap, cameraFragment3.videoDir, cameraFragment3.photoPath);
                            if (saveBitmap == null) {
                                UiUtils.showMessage(cameraFragment3.activity, "保存图片失败", new Object[0]);
                                return;
                            }
                            cameraFragment3.fwtpdq.rows.clear();
                            Table table = cameraFragment3.fwtpdq;
                            table.addRow(table.copyRow(saveBitmap));
                        }
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("datatable", cameraFragment3.fwtpdq);
                        // The key "position" carries captureModeCode, the same key that case 13
                        // below reads it from.
                        bundle.putInt("position", cameraFragment3.captureModeCode);
                        message.setData(bundle);
                        int mode = cameraFragment3.captureMode;
                        // For XYZP, XYJC and GDZC nothing is saved here. The table goes back to
                        // the caller through closeFragment, with message.what set to the mode.
                        if (mode == BillType.XYZP.code || mode == BillType.XYJC.code ||
                                mode == BillType.GDZC.code) {
                            message.what = cameraFragment3.captureMode;
                            cameraFragment3.activity.closeFragment(true, message, true);
                            return;
                        }
                        UiUtils.showLoading(cameraFragment3.activity, "保存图片信息", "正在保存...");
                        // Each row is saved on this thread inside the transaction, so the commit
                        // and dismissProgress below run only after the rows are written.
                        DbUtils.beginTransaction2();
                        for (Row row : cameraFragment3.fwtpdq.rows) {
                            // This calls super.saveBean directly. this.saveBean would post each
                            // row to a background thread, and the commit would then run before the
                            // rows were written.
                            CameraFragment3.super.saveBean(row);
                        }
                        DbUtils.commitTransaction();
                        UiHelper.dismissProgress();
                        // The source fragment gets the message with what set to 0 before its
                        // onPreLoad runs. A PhotoListFragment source is also told its data
                        // changed.
                        message.what = 0;
                        BaseFragment baseFragment = cameraFragment3.sourceFragment;
                        if (baseFragment != null) {
                            baseFragment.pendingData = message;
                            baseFragment.onPreLoad();
                            BaseFragment source = cameraFragment3.sourceFragment;
                            if (source instanceof PhotoListFragment) {
                                ((PhotoListFragment) source).onDataChanged();
                            }
                        }
                        cameraFragment3.activity.closeFragment(false, null, true);
                    } else {
                        UiUtils.showToast("请先拍照再提交！");
                    }
                }
            });
        }

        if (switchCameraButton != null) {
            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraPreview preview = CameraFragment3.this.cameraView;
                    if (preview.camera == null) {
                        // If no camera is open, this opens index 0 when cameraFacing is 1 and
                        // index 1 otherwise, so there is always a camera to stop below.
                        preview.camera = Camera.open(preview.cameraFacing == 1 ? 0 : 1);
                    }
                    // Calls the preview's auto-focus callback directly, reporting success with no
                    // camera.
                    preview.autoFocusCallback.onAutoFocus(true, null);
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    int numberOfCameras = Camera.getNumberOfCameras();
                    // The loop stops at the first camera with the wanted facing. When cameraFacing
                    // is 1 it looks for a front camera, otherwise for a back one. If none matches,
                    // nothing changes.
                    for (int index = 0; index < numberOfCameras; index++) {
                        Camera.getCameraInfo(index, info);
                        if (preview.cameraFacing == 1) {
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                // The current camera is stopped and released before another index
                                // is opened, so only one camera is held at a time.
                                preview.camera.stopPreview();
                                preview.camera.release();
                                preview.camera = null;
                                preview.camera = Camera.open(index);
                                preview.startPreview(preview.holder);
                                preview.cameraFacing = 0;
                                // Switching to the front camera unregisters the shake detector's
                                // accelerometer listener and marks it stopped. Switching back
                                // calls reset on it instead.
                                ShakeDetector detector = preview.config;
                                detector.oSensorManager.unregisterListener(detector, detector.oAccel);
                                detector.started = false;
                                return;
                            }
                        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            preview.camera.stopPreview();
                            preview.camera.release();
                            preview.camera = null;
                            preview.camera = Camera.open(index);
                            preview.startPreview(preview.holder);
                            preview.cameraFacing = 1;
                            preview.config.reset();
                            return;
                        }
                    }
                }
            });
        }

        if (this.photoOverlay != null) {
            this.photoOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraFragment2 fragment = CameraFragment3.this;
                    // Deleting the photo asks for confirmation first. The chosen button index is
                    // passed on to clearPhoto.
                    ConfirmDialog dialog = new ConfirmDialog(fragment.activity);
                    dialog.positiveText = "删除";
                    dialog.negativeText = "再想想";
                    dialog.title = "询问?";
                    dialog.message = "您确定要删除这张图片?";
                    dialog.onConfirm = which -> fragment.clearPhoto(which);
                    dialog.show();
                }
            });
        }

        if (this.photoView != null) {
            this.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraFragment2 fragment = CameraFragment3.this;
                    PhotoCaptureFragment newInstance = PhotoCaptureFragment.newInstance();
                    newInstance.context = fragment.activity;
                    Bitmap bitmap = fragment.bitmap;
                    int mode;
                    // With a single captured bitmap, the viewer gets that bitmap, its folder and
                    // its file name, in discard mode. Otherwise it gets the whole photo table from
                    // the first item, in album mode.
                    if (bitmap != null) {
                        String dir = fragment.videoDir;
                        String path = fragment.photoPath;
                        newInstance.bitmap = bitmap;
                        newInstance.videoDir = dir;
                        newInstance.photoPath = path;
                        mode = newInstance.discardCode;
                    } else {
                        newInstance.setPhotoList(fragment.fwtpdq);
                        newInstance.cursor = 0;
                        mode = newInstance.albumCode;
                    }
                    newInstance.retakeCode = mode;
                    // When the viewer deletes item i, the same index is removed here through
                    // deleteAt.
                    newInstance.listener = i -> fragment.deleteAt(i);
                    fragment.activity.showFragment(newInstance, false);
                }
            });
        }

        UiHelper.dismissProgress();

        // A device with no camera of any kind gets a message, and the fragment is closed.
        if (!getActivity().getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
            UiUtils.showMessage(getActivity(), "本设备不带摄像头，无法拍照。", new Object[0]);
            this.activity.closeFragment(false, null, true);
        }

        // pendingData is a Message from the launching screen. Its what field is the bill-type
        // code, and its bundle holds "datatable" plus mode-specific extras.
        if (this.pendingData != null) {
            Message message = (Message) this.pendingData;
            this.captureMode = message.what;
            Bundle data = message.getData();
            Table table = (Table) data.getSerializable("datatable");
            // Incoming photos are used only when the table has at least one row.
            if (table != null && table.getRowCount() >= 1) {
                // The customer-door mode shows one photo, so the strip is hidden and the first row
                // is loaded into photoView at 70 by 80.
                if (this.captureMode == BillType.KHDM.code) {
                    this.previewList.setVisibility(View.GONE);
                    ImageLoadHelper.load(this.activity, this.photoView, table.getRow(0), 70, 80, "small_bitmap");
                }
                // fieldMap is queried with the lower-case key "sfsc". A table without it has
                // FileName, FileAddress and FileExtension copied row by row into new fwtpdq rows
                // flagged SFSC true. A table with it replaces fwtpdq outright.
                if (!table.fieldMap.containsKey("SFSC".toLowerCase())) {
                    for (Row row : table.rows) {
                        Row newDataRow = this.fwtpdq.newRow();
                        String string = row.getString(row.table.getFieldIndex("FileName"));
                        newDataRow.values[newDataRow.table.getFieldIndex("FileName")] = string;
                        String fileAddress = row.getString(row.table.getFieldIndex("FileAddress"));
                        newDataRow.values[newDataRow.table.getFieldIndex("FileAddress")] = fileAddress;
                        String fileExtension = row.getString(row.table.getFieldIndex("FileExtension"));
                        newDataRow.values[newDataRow.table.getFieldIndex("FileExtension")] = fileExtension;
                        newDataRow.setBoolean("SFSC", true);
                        this.fwtpdq.addRow(newDataRow);
                    }
                } else {
                    this.fwtpdq = table;
                }
            }
            // Branches on the position of the bill type within BillType
            int ordinal = BillType.fromCode(this.captureMode).ordinal();
            if (ordinal != 0) {
                StringBuilder builder;
                String fileName;
                switch (ordinal) {
                    // Customer photos go under customerFolder plus locationId. The base name is
                    // the current customer name with symbols removed, sanitized, and with spaces
                    // turned into "_".
                    case 2:
                        this.photoId = ConvertUtils.toUuid(data.getString("customerId"));
                        this.watermark = data.getString("customerName");
                        this.videoDir = AppConfig.customerFolder + this.locationId + File.separator;
                        builder = new StringBuilder();
                        fileName = UiUtils.sanitizeFileName(StringUtils.removeSymbols(AppConfig.getCustomerName())).replace(" ", "_");
                        break;
                    // Product photos use a folder built from the product ID and cleaned product
                    // name, plus locationId. The base name is the cleaned product name with its
                    // spaces kept.
                    case 3:
                        this.videoId = ConvertUtils.toUuid(data.getString("productID"));
                        this.photoTitle = data.getString("productName");
                        this.videoDir = AppConfig.buildProductPhotoDir(this.videoId, UiHelper.sanitizeFileName(StringUtils.removeSymbols(this.photoTitle))) + this.locationId + File.separator;
                        builder = new StringBuilder();
                        fileName = UiUtils.sanitizeFileName(StringUtils.removeSymbols(this.photoTitle));
                        break;
                    // Ordinals 7, 8 and 9 differ only in the visit subfolder. All three take their
                    // name from the customer name, with spaces removed.
                    case 7:
                        this.photoId = ConvertUtils.toUuid(data.getString("customerId"));
                        this.watermark = data.getString("customerName");
                        this.videoDir = AppConfig.buildVisitPhotoDir() + "进店拍照" + File.separator;
                        builder = new StringBuilder();
                        fileName = UiUtils.sanitizeFileName(StringUtils.removeSymbols(this.watermark)).replace(" ", "");
                        break;
                    case 8:
                        this.photoId = ConvertUtils.toUuid(data.getString("customerId"));
                        this.watermark = data.getString("customerName");
                        this.videoDir = AppConfig.buildVisitPhotoDir() + "离店拍照" + File.separator;
                        builder = new StringBuilder();
                        fileName = UiUtils.sanitizeFileName(StringUtils.removeSymbols(this.watermark)).replace(" ", "");
                        break;
                    case 9:
                        this.photoId = ConvertUtils.toUuid(data.getString("customerId"));
                        this.watermark = data.getString("customerName");
                        this.videoDir = AppConfig.buildVisitPhotoDir() + "跳店拍照" + File.separator;
                        builder = new StringBuilder();
                        fileName = UiUtils.sanitizeFileName(StringUtils.removeSymbols(this.watermark)).replace(" ", "");
                        break;
                    // Reads the extra fields for this mode, including captureModeCode from
                    // "position", then shares the folder and file-name rules of ordinals 10 and
                    // 11.
                    case 13:
                        this.cpid = data.getString("xymc");
                        this.watermark = data.getString("customerName");
                        this.captureModeCode = data.getInt("position");
                        // falls through
                    case 10:
                    case 11:
                        this.hintView.setVisibility(View.VISIBLE);
                        // The folder depends on captureMode. The base name is a random number from
                        // 0 to 9999.
                        this.videoDir = AppConfig.buildAgreementPhotoDir(this.captureMode);
                        builder = new StringBuilder();
                        fileName = "" + new Random().nextInt(10000);
                        int length = fileName.length();
                        // Pads the random number with leading zeros
                        if (length < 4) {
                            // Adds 4 minus length zeros. For example, 42 has length 2, gets two
                            // zeros and becomes "0042", while 1234 stays unchanged.
                            for (int i2 = 1; i2 <= 4 - length; i2++) {
                                fileName = ValueHelper.concat("0", fileName);
                            }
                        }
                        break;
                    default:
                        // Any ordinal not listed above uses the plain visit folder and the cleaned
                        // customer name.
                        this.videoDir = AppConfig.buildVisitPhotoDir();
                        builder = new StringBuilder();
                        fileName = UiUtils.sanitizeFileName(StringUtils.removeSymbols(AppConfig.getCustomerName()));
                        break;
                }
                // Stores the chosen name joined with "_" as relativePath.
                this.relativePath = ValueHelper.appendAndBuild(builder, fileName, "_");
            } else {
                // For ordinal 0, buildPhotoPath gives a full path, and it is split at the last
                // "/". For example, "a/b/c.jpg" gives videoDir "a/b/" and photoPath "c.jpg".
                this.photoId = ConvertUtils.toUuid(data.getString("customerId"));
                String customerName = this.watermark = data.getString("customerName");
                String fullPath = AppConfig.buildPhotoPath(this.photoId, customerName);
                this.videoDir = fullPath;
                this.photoPath = fullPath.substring(fullPath.lastIndexOf("/") + 1);
                String videoPath = this.videoDir;
                this.videoDir = videoPath.substring(0, videoPath.lastIndexOf("/") + 1);
            }
        }
        // From API 23 on, camera, storage, audio and location need runtime grants. Each permission
        // is mapped to a display label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.permissionNames.put("android.permission.CAMERA", "相机");
            this.permissionNames.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储");
            this.permissionNames.put("android.permission.RECORD_AUDIO", "录音");
            this.permissionNames.put("android.permission.ACCESS_FINE_LOCATION", "定位");
            // needPermissions is rebuilt on each pass so that grants from earlier runs do not
            // linger.
            this.needPermissions.clear();
            int index = 0;
            while (true) {
                String[] permissions = this.permissions;
                if (index >= permissions.length) {
                    break;
                }
                if (ContextCompat.checkSelfPermission(this.activity, permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                    this.needPermissions.add(this.permissions[index]);
                }
                index++;
            }
            if (this.needPermissions.size() > 0) {
                // If any permission is missing, it is requested with code 100, and initViews is
                // not called here. With everything granted, or below API 23, initViews runs at
                // once.
                requestPermissions(this.needPermissions.toArray(new String[0]), 100);
                return;
            } else {
                initViews();
                return;
            }
        }
        initViews();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Makes this fragment's notifier current while the base class is created
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.bus);
        // Registering here lets the bus's notifyViewChanged in onViewCreated reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The action must be on the filter before registerReceiver is called below.
        this.locationFilter.addAction("com.ixrilor.fenxiao.new_gps_location");
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            getActivity().registerReceiver(this.locationReceiver, this.locationFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(this.locationReceiver, this.locationFilter);
        }
        // Puts back the notifier that was current before, once the base class's onCreate has run
        // with this fragment's bus.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void saveBean(final Row row) {
        // This override runs the base save on a background thread and returns at once. Any
        // Throwable goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CameraFragment3.super.saveBean(row);
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = onCreateView;
        if (onCreateView == null) {
            // Inflates fragment_camera only when the base class gave no view. attachToRoot is
            // false because the fragment manager attaches the view itself.
            this.rootView = layoutInflater.inflate(R.layout.fragment_camera, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        getActivity().unregisterReceiver(this.locationReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields after the view is destroyed keeps no stale widgets, and
        // internalFindViewById returns null from then on.
        this.rootView = null;
        this.frame_layout = null;
        this.circleProgressBar = null;
        this.takePhotoButton = null;
        this.hintView = null;
        this.previewList = null;
        this.photoView = null;
        this.photoOverlay = null;
    }
}
