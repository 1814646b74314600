/*
 * Runs a camera page that takes photos on a tap and, for some bill types, records video while the
 * button is held. Each result becomes an attachment row in fwtpdq, which a horizontal thumbnail
 * list shows. initViews runs once the permission check finds every needed permission granted. It
 * builds the CameraPreview, the focus ring and the shake detector, and connects the preview to the
 * main-thread handler. The handler is the hub: message 1 starts a photo, 2 receives the finished
 * bitmap, 10 advances recording progress, 11 starts recording through startPlaying on a worker
 * thread, and 12 receives the saved video row from stopVideo. saveBean and saveRecord store a row
 * under a parent ID chosen from captureMode.
 */
package app.customer.ui;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ixrilor.android.util.controller.CircleProgressBar;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.DiffUtil;

import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FileUtils;
import app.util2.GuidHelper;
import app.util2.ImageLoader;
import app.util2.LocationUtils;
import app.util2.ImageUtil;
import app.util2.UiHelper;
import app.banner.CameraPreview;
import app.banner.ImageSaver;
import app.banner.ListDiffCallback;
import app.banner.ShakeDetector;
import app.adapter.EmptyAwareRecyclerAdapter;
import app.adapter.decoration.SpacingConfig;
import app.config.AppConfig;
import app.config.BillType;
import app.config.UserSession;
import app.location.LocationInfo;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.sales.query.UploadManager;
import app.sales.Bill;
import app.model.config.PrintSettings;
import app.ui.list.FocusRingView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 多媒体取像组件
 */
public class CameraFragment2 extends BaseFragment implements AMapLocationListener {
    /**
     * Guards message 1 so a second tap cannot start another takePicture. It is cleared when
     * message 2 arrives or when the capture could not be started.
     */
    public boolean isTakingPhoto;   //是否正在拍照
    public FrameLayout frame_layout;
    public CircleProgressBar circleProgressBar;
    public Button takePhotoButton;   //拍照、录像按钮
    public TextView hintView;  //提示文本
    public FocusRingView FocusRing;//聚焦框
    //缩略图列表
    public RecyclerView previewList;
    public ImageView photoView;
    public ImageView photoOverlay;
    /**
     * Bound to fwtpdq in initViews, whose rows use the attachment schema from Bill and hold both
     * photos and videos in display order. Every insert or removal on fwtpdq is followed by a
     * notify or diff dispatch on this adapter.
     */
    public EmptyAwareRecyclerAdapter previewAdapter;
    /**
     * 定义图片集合字段
     */
    public Table fwtpdq = Bill.attachmentSchema();
    //声明相机开启所需权限
    public String[] permissions = {Manifest.permission.CAMERA
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.RECORD_AUDIO
            , Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Maps a permission string to the readable name shown in the denial dialog, looked up for each
     * permission still not granted.
     */
    public ArrayMap<String, String> permissionNames = new ArrayMap<>();
    /**
     * The permissions re-checked in onRequestPermissionsResult; if this list is empty, that
     * callback goes straight to initViews.
     */
    public List<String> needPermissions = new ArrayList<>();
    public CameraPreview cameraView = null;
    /**
     * Compared with BillType codes throughout. It picks tap-only or tap-or-hold buttons in
     * initViews, decides whether location runs in onResume, gives KHDM its single-photo handling,
     * and picks the parent ID in saveBean.
     */
    public int captureMode = 0;//取像类型（BillType 编码）
    public int captureModeCode = 0;
    /**
     * In milliseconds; passed to CameraPreview.setDuration, and startPlaying gives
     * preview.duration to MediaRecorder.setMaxDuration.
     */
    public int timerLength = 15000;//最大录制时长
    /**
     * The ACTION_UP handler treats a difference under 500 ms between isPressTime2 and this value
     * as a tap.
     */
    public long isPressTime1 = 0;  //按下按钮时间
    public long isPressTime2 = 0;  //离开按钮时间
    /**
     * True when idle. It is set false when a capture starts from a press, and back to true when
     * the photo or video result arrives or stopVideo runs; onResume and onPause read false as a
     * capture left unfinished.
     */
    public boolean isKeyPressed = true;
    /**
     * zoomScale is the zoom step last sent to the preview, and downY is the touch Y baseline for
     * drag-to-zoom; stopVideo resets both to zero so the next drag starts a new baseline.
     */
    public int zoomScale = 0;
    public int moveScale = 0;
    public float downY = 0f;
    /**
     * Created on demand by messages 1 and 11; ImageSaver and the MediaRecorder output file both
     * resolve their names against it.
     */
    public String videoDir = ""; //照片或视频的保存目录
    /**
     * Prefix joined with a compact timestamp to form photoPath and videoPath.
     */
    public String relativePath = ""; //照片或视频的虚拟路径（相对路径）
    public String photoPath = "";      //图片路径
    public String videoPath = "";      //视频路径
    //执行地理定位
    public AMapLocationClient locationClient = null;
    public LocationInfo locationInfo = null;
    /**
     * Passed to saveAttachment as the last argument of every insert, used as parent for ordinal 0
     * types, and used as the lookup key for an existing KHDM attachment.
     */
    public UUID photoId = GuidHelper.emptyGuid();  //取像的ID
    public String watermark = "";
    public UUID videoId = GuidHelper.emptyGuid();
    public String photoTitle = "";
    public BaseFragment sourceFragment = null;
    public UUID locationId = GuidHelper.generateGuidNow();
    public String cpid = "";
    public UUID photoAttachmentId = GuidHelper.emptyGuid();
    /**
     * Seconds derived from the progress count in message 10; stopVideo treats a value under 1.3 as
     * a recording that was too short.
     */
    public double pressTimeLength = 0.0;   //按下时间长度
    public String cameraSetting = "";//相机设置
    /**
     * The default text stays until onLocationChanged sees a valid fix; the value at the moment of
     * capture is handed to PhotoCallback.
     */
    public String locationAddress = "(未能正确获取有效位置)"; //地址
    public Bitmap bitmap = null;    //位图

    //重写onResume()方法
    @Override
    public void onResume() {
        super.onResume();
        //判断是不是去工程模块的取像
        if (captureMode != BillType.CPZP.code && captureMode != BillType.XYZP.code && captureMode != BillType.GDZC.code) {
            //提醒用户打开GPS定位
            LocationUtils.promptGpsSettings();
            // locationClient is created only in initViews, so a resume before that skips location.
            // The listener is registered again here because onPause unregisters it.
            if (null != locationClient) {
                locationClient.setLocationListener(this);
                locationClient.startLocation();
            }
        }
        // A false isKeyPressed here means a capture was left in progress when the page paused, so
        // the button and progress ring return to their resting size and zero.
        if (!isKeyPressed) {
            isKeyPressed = true;
            //执行放大动画
            zoomInAnimation();
        }
        if (null != circleProgressBar) {
            circleProgressBar.setProgress(0, "");
        }
    }

    //重写onPause()方法
    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) {
            // A release while recording (isKeyPressed false with zoomEnabled set) is finished here
            // so the file is still saved when the page pauses. stopVideo releases the camera only
            // after the recorder has stopped, so it is released here only when nothing records.
            if (!isKeyPressed && cameraView.zoomEnabled) {
                //判断如果zoomEnabled（是否在录制视频）停止录制
                stopVideo();
            } else {
                cameraView.releaseCamera();
            }
        }
        // Location stops while the page is hidden; onResume registers the listener and starts it
        // again.
        if (null != locationClient) {
            locationClient.unRegisterLocationListener(this);
            locationClient.stopLocation();
        }
    }

    //重写onDestroy()方法
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            // The camera and any recorder are released. The shake detector is unregistered from
            // its accelerometer and marked stopped, so its listener no longer calls focusAtCenter.
            cameraView.releaseCamera();
            cameraView.releaseRecorder();
            ShakeDetector config = cameraView.config;
            if (config != null) {
                //注销陀螺仪监听
                config.oSensorManager.unregisterListener(config, config.oAccel);
                config.started = false;
            }
        }
        // The client is only dropped here; it was already stopped and unregistered in onPause.
        if (null != locationClient) {
            locationClient = null;
        }
        UploadManager.start2();
    }

    /**
     * 请求权限回调方法
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //构建拒绝权限方法
        StringBuilder bz = new StringBuilder();
        // Re-checks the live status of each needed permission instead of reading grantResults, and
        // joins the readable names of denied ones with "|"; two denied permissions named A and B
        // give "A|B".
        for (int i = 0; i < needPermissions.size(); i++) {
            int result = ContextCompat.checkSelfPermission(activity, needPermissions.get(i));
            //当前权限没有被请求打开允许
            if (result != PackageManager.PERMISSION_GRANTED) {
                bz.append(permissionNames.get(needPermissions.get(i)));
                if (i != needPermissions.size() - 1) {
                    bz.append("|");
                }
            }
        }
        String remark = bz.toString();
        // If every permission is granted, the camera UI is built now. Otherwise the dialog opens
        // this app's system settings page and closes the camera page.
        if (remark.isEmpty()) {
            initViews();
        } else {
            //创建AlertDialog实体类
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setTitle("提示");
            ad.setMessage("缺少拍照相关权限，点击下方“设置权限”，选择“权限”并允许" + remark + "相关权限.");
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + AppUtils.packageName);
                    intent.setData(uri);
                    startActivity(intent);
                    activity.popFragment(false, null, true);
                }
            };
            ad.setPositiveButton("设置权限", listener);
            ad.create().show();
        }
    }

    /**
     * 工厂方法，记录来源页面
     */
    public static CameraFragment3 createWithParent(BaseFragment source) {
        // Builds a CameraFragment3 and stores the page that opened it in sourceFragment.
        CameraFragment3 fragment = new CameraFragment3();
        fragment.sourceFragment = source;
        return fragment;
    }

    /**
     * 工厂方法
     */
    public static CameraFragment3 newInstance() {
        return new CameraFragment3();
    }

    /**
     * Bound to the main looper, so all view updates run on the UI thread. stopVideo's worker
     * thread posts message 12 through preview.handler, which initViews sets to this handler.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    //正在拍照中，不再重复拍照
                    if (isTakingPhoto) return;
                    // Set before takePicture, so repeated taps are ignored until message 2 or a
                    // failure clears the flag.
                    isTakingPhoto = true;
                    //生成目录
                    File videoFile = new File(videoDir);
                    if (!videoFile.exists()) videoFile.mkdirs();
                    // KHDM keeps the existing photoPath instead of a fresh timestamped name;
                    // message 2 shows its result in photoView rather than saving it into the list.
                    if (captureMode != BillType.KHDM.code)
                        photoPath = relativePath + DateUtils.getNowCompact() + ".jpg"; //照片路径
                    SalesQueries.writeLog("拍照卡顿日志", "UcCameraFragment.startTakePhoto mCameraController.takePicture() begin");
                    CameraPreview preview = cameraView;
                    try {
                        if (preview.camera != null) {
                            // Focus state is cleared and the shake detector unpaused before
                            // capture. The callback receives the capture mode, camera setting,
                            // watermark, the address known at this moment, and cpid.
                            preview.focusing = false;
                            preview.focusController.setFoucuing(false);
                            preview.focusController.clearFocusRect();
                            preview.config.paused = false;
                            preview.camera.takePicture(null, null,
                                    preview.new PhotoCallback(captureMode, cameraSetting, watermark, locationAddress, cpid));
                        } else {
                            // With no open camera the flag is reset, so a later tap can try again.
                            isTakingPhoto = false;
                        }
                    } catch (Exception ex) {
                        isTakingPhoto = false;
                        UiHelper.showToast("初始化相机失错误，请返回重试!");
                    }
                    SalesQueries.writeLog("拍照卡顿日志", "UcCameraFragment.startTakePhoto mCameraController.takePicture() end");
                    // Shrinks the button and enlarges the ring as press feedback; message 2 snaps
                    // them back.
                    zoomOutAnimation();//点击拍照时执行缩小动画
                    SalesQueries.writeLog("拍照卡顿日志", "UcCameraFragment.startTakePhoto startAnim() end");
                    break;
                }
                case 2: {
                    //拍照完成
                    isKeyPressed = true;
                    isTakingPhoto = false;
                    zoomInAnimation();
                    Bundle bundle = msg.getData();
                    bitmap = (Bitmap) bundle.getParcelable("bitmap");
                    // KHDM shows the single bitmap in photoView with its overlay and adds no list
                    // row.
                    if (captureMode == BillType.KHDM.code) {
                        photoView.setImageBitmap(bitmap);
                        photoOverlay.setVisibility(View.VISIBLE);
                        return;
                    }
                    // ImageSaver returns the attachment row for the written file, or null on
                    // failure. The row is copied into fwtpdq, and the adapter is told about the
                    // new last position.
                    Row avatarImages = ImageSaver.saveBitmap(bitmap, videoDir, photoPath);
                    if (null == avatarImages) {
                        UiHelper.showMessage(activity, "保存图片失败");
                        return;
                    }
                    fwtpdq.addRow(fwtpdq.copyRow(avatarImages));
                    previewAdapter.notifyItemInserted(fwtpdq.getRowCount() - 1);
                    break;
                }
                case 10: {
                    //录制进度更新
                    int cachingTimeCount = (Integer) msg.obj;
                    // Integer division runs first, so pressTimeLength rises by 0.125 s for every 3
                    // counts. A count of 30 gives 10 * 0.125 = 1.25, short of the 1.3 stopVideo
                    // needs, and 33 gives 1.375. At 360 it gives 15.0, matching the 15000 ms
                    // timerLength, and recording is stopped.
                    pressTimeLength = cachingTimeCount / 3 * 0.125;
                    circleProgressBar.setProgress(cachingTimeCount, "");
                    if (cachingTimeCount == 360) {
                        stopVideo();
                    }
                    break;
                }
                case 11: {
                    //长按开始录制视频
                    File videoFile = new File(videoDir);
                    if (!videoFile.exists()) videoFile.mkdirs();
                    videoPath = relativePath + DateUtils.getNowCompact() + ".mp4"; //视频路径
                    cameraView.setIsPress(true);
                    new Thread(() -> startPlaying()).start();
                    zoomOutAnimation();
                    break;
                }
                case 12: {
                    //录制结束，保存视频
                    isKeyPressed = true;
                    zoomInAnimation();
                    Row rtnObj = (Row) msg.obj;
                    // stopVideo posts a row only for a non-empty file; a null here still reports
                    // failure.
                    if (rtnObj == null) {
                        UiHelper.showMessage(activity, "保存视频失败");
                        return;
                    }
                    fwtpdq.addRow(fwtpdq.copyRow(rtnObj));
                    previewAdapter.notifyItemInserted(fwtpdq.getRowCount() - 1);
                    break;
                }
            }
        }
    };

    // 初始化界面
    public final void initViews() {
        // Runs once all permissions pass. It creates cameraView, the adapter and locationClient,
        // which the handler and stopVideo use without null checks, so it must run before any
        // capture.
        previewList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        previewAdapter = new EmptyAwareRecyclerAdapter();//设置缩略图
        previewList.addItemDecoration(new SpacingConfig("right_decoration", 10));
        previewAdapter.setData(fwtpdq);
        previewList.setAdapter(previewAdapter);
        // Tapping a thumbnail opens PhotoCaptureFragment over the same fwtpdq table at that
        // position. When that page reports a removed index, deleteAt drops that row here.
        previewAdapter.itemClickListener = (holder -> {
            //点击图片列表跳转到图片预览界面
            PhotoCaptureFragment fragment = PhotoCaptureFragment.newInstance();
            fragment.context2 = activity;
            fragment.setPhotoList(fwtpdq);
            fragment.index = holder.getAdapterPosition();
            fragment.retakeCode = fragment.albumCode;
            fragment.listener = index -> {
                //传回该图片在数组中的索引信息
                deleteAt(index);
            };
            activity.pushFragment(fragment, false);
        });
        // The adapter's own delete action removes the row directly through deleteBean.
        previewAdapter.listener = this::deleteBean;
        //创建聚焦显示框
        FocusRing = new FocusRingView(activity);
        //创建预览拍摄框
        cameraView = new CameraPreview(activity);
        //设置最大录制时长
        cameraView.setDuration(timerLength);
        CameraPreview preview = cameraView;
        // The preview posts back into this fragment's handler and drives FocusRing as its focus
        // controller; the shake detector's listener refocuses at the center.
        preview.handler = handler;
        preview.focusController = FocusRing;
        // 初始化陀螺仪
        preview.config = new ShakeDetector(preview.context);
        preview.config.listener = () -> preview.focusAtCenter();
        // A progress task and a timer are created up front. stopVideo cancels and nulls both, so
        // startPlaying recreates them, because a cancelled Timer or TimerTask cannot be scheduled
        // again.
        preview.grtTimerTask = preview.new ProgressTask();
        preview.timer = new Timer();
        //进行holder初始化
        preview.holder = preview.getHolder();
        // The preview registers itself as the holder callback, so its camera setup follows the
        // surface lifecycle.
        preview.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        preview.holder.addCallback(preview);
        // The focus ring is added after the preview, so it draws on top of it.
        frame_layout.addView(cameraView);
        frame_layout.addView(FocusRing);
        // Only these three types get tap-or-hold touch handling; every other type gets a plain
        // click that only takes photos.
        if (captureMode == BillType.GDZC.code || captureMode == BillType.XYZP.code || captureMode == BillType.XYJC.code) {//短按拍照，长按录像
            takePhotoButton.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TextView hint = hintView;
                    // Without the hint view the listener does nothing and leaves the event
                    // unconsumed.
                    if (hint == null) return false;
                    hint.setVisibility(View.GONE);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Records the press time and starts an IdleCheckThread that is given
                            // this fragment.
                            isPressTime1 = System.currentTimeMillis();
                            IdleCheckThread idleThread = new IdleCheckThread(CameraFragment2.this);
                            idleThread.start();
                            break;
                        case MotionEvent.ACTION_UP:
                            // A release within 500 ms while idle counts as a tap and posts message
                            // 1. Any other release goes to stopVideo, which stops the recorder
                            // only when a recording is running.
                            if (isKeyPressed && (isPressTime2 - isPressTime1) < 500) {
                                isKeyPressed = false;
                                Message message = handler.obtainMessage();
                                message.what = 1;
                                handler.sendMessage(message);
                            } else {
                                //停止录制视频
                                stopVideo();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float y = event.getY();
                            // The first move with no zoom applied sets the baseline. Only upward
                            // drags zoom, one step per 10 px: baseline 800 and y 650 give (800 -
                            // 650) / 10 = 15. setZoom is called only when the step changes.
                            if (downY == 0 && zoomScale == 0) {
                                downY = y;
                            }
                            if (y < downY) {
                                int scale = (int) ((downY - y) / 10);
                                moveScale = scale;
                                if (scale != zoomScale) {
                                    zoomScale = scale;
                                    cameraView.setZoom(scale);//设置实际拉近视图的数值大小
                                }
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed.
                    return false;
                }
            });
        } else {//其他类型只拍照
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hintView.setVisibility(View.GONE);
                    isKeyPressed = false;
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            });
        }
        // The client asks for continuous high-accuracy fixes with address text and no mock
        // locations; onResume starts it, not this method.
        locationClient = new AMapLocationClient(activity);
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setOnceLocation(false);
        locationOption.setMockEnable(false);
        locationOption.setNeedAddress(true);
        locationClient.setLocationOption(locationOption);
    }

    @Override
    public void reloadData() {
        // Reloading the page behaves as submit.
        submit();
    }

    //开始或结束录像（在子线程中执行）
    public void startPlaying() {
        // Runs on a worker thread from message 11. zoomEnabled is the recording flag: when it is
        // set, this call stops and releases the recorder and relocks the camera instead of
        // starting a recording.
        CameraPreview preview = cameraView;
        String dir = videoDir;
        String name = videoPath;
        if (preview.zoomEnabled) {
            //已在录制中，停止录制
            try {
                // stop() throws when no valid data was recorded; the partial file is deleted in
                // that case.
                preview.recorder.stop();
            } catch (RuntimeException ex) {
                UiHelper.showMessage(preview.context, "录制前检测错误：\n " + ex.getMessage());
                preview.videoFile.delete();
            }
            preview.releaseRecorder();
            preview.camera.lock();
            preview.zoomEnabled = false;
            return;
        }
        boolean prepared = false;
        if (preview.camera != null) {
            boolean configured = true;
            try {
                preview.recorder = new MediaRecorder();
                // The camera must be unlocked before MediaRecorder.setCamera. The sources must be
                // set before setProfile, and the output file before prepare, so this order cannot
                // change.
                preview.camera.unlock();
                preview.recorder.setCamera(preview.camera);
                preview.recorder.setMaxDuration(preview.duration);
                preview.recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                preview.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                preview.recorder.setProfile(preview.profile);
                // A cameraFacing of 0 uses a fixed 270 degree hint; any other value uses the
                // preview's display orientation.
                if (preview.cameraFacing == 0) {
                    preview.recorder.setOrientationHint(270);
                } else {
                    preview.recorder.setOrientationHint(preview.displayOrientation);
                }
                File file = preview.videoFile = new File(dir, name);
                preview.recorder.setOutputFile(file.getPath());
            } catch (Exception ex) {
                UiHelper.showMessage(preview.context, "录像准备错误001：\n " + ex.getMessage());
                ex.printStackTrace();
                configured = false;
            }
            // prepare is attempted only when every setter succeeded. Any failure leaves prepared
            // false, so the recorder is released and the method returns without recording.
            if (configured) {
                try {
                    preview.recorder.prepare();
                    prepared = true;
                } catch (IllegalStateException ex) {
                    UiHelper.showMessage(preview.context, ex.getMessage());
                    SalesQueries.writeLog("录像准备错误002：\n ", ex.getMessage());
                } catch (IOException ex) {
                    UiHelper.showMessage(preview.context, ex.getMessage());
                    SalesQueries.writeLog("录像准备错误003：\n ", ex.getMessage());
                }
            }
            if (!prepared) {
                preview.releaseRecorder();
            }
        }
        if (!prepared) {
            return;
        }
        try {
            // The button may have been released while the recorder was being prepared. In that
            // case the recorder is discarded and the camera relocked instead of starting.
            if (preview.pressed) {
                preview.zoomEnabled = true;
                // stopVideo nulls the timer and the task, so both are recreated before the
                // progress task is scheduled to run at once and then every timerPeriod.
                if (preview.timer == null) {
                    preview.timer = new Timer();
                }
                if (preview.grtTimerTask == null) {
                    preview.grtTimerTask = preview.new ProgressTask();
                }
                preview.stopped = false;
                preview.recorder.start();
                if (preview.zoomEnabled && preview.timer != null && preview.grtTimerTask != null) {
                    preview.timer.schedule(preview.grtTimerTask, 0L, preview.timerPeriod);
                }
            } else {
                //按钮已松开，放弃录制
                preview.releaseRecorder();
                preview.camera.lock();
                preview.zoomEnabled = false;
            }
            // In both branches the focus ring and detector return to idle.
            preview.focusing = false;
            preview.focusController.setFoucuing(false);
            preview.focusController.clearFocusRect();
            preview.config.paused = false;
        } catch (RuntimeException ex) {
            UiHelper.showMessage(preview.context, ex.getMessage());
            SalesQueries.writeLog("开始录制失败！", ex.getMessage());
            preview.releaseRecorder();
        }
    }

    // 停止录制，保存录制好的视频
    public final void stopVideo() {
        // Runs on the UI thread: it resets press and zoom state and clears the held flag, then
        // does the recorder work on a worker thread. The progress ring and button are reset right
        // away.
        isKeyPressed = true;
        downY = 0f;
        //恢复缩放比例
        if (zoomScale != 0) {
            zoomScale = 0;
            moveScale = 0;
            cameraView.setZoom(0);
        }
        cameraView.setIsPress(false);
        new Thread(() -> {
            CameraPreview preview = cameraView;
            double pressLength = pressTimeLength;
            // Only a running recording whose button is no longer held is stopped; otherwise the
            // thread just sets stopped.
            preview.stopped = true;
            if (preview.zoomEnabled && !preview.pressed) {
                preview.elapsedTime = 0;
                preview.zoomEnabled = false;
                preview.stopped = true;
                // Both task and timer are cancelled and nulled, so startPlaying schedules fresh
                // ones next time.
                if (preview.timer != null) {
                    TimerTask task = preview.grtTimerTask;
                    if (task != null) {
                        task.cancel();
                        preview.timer.cancel();
                        preview.timer = null;
                        preview.grtTimerTask = null;
                    }
                }
                try {
                    preview.recorder.stop();
                    //检查视频文件能否被播放
                    try {
                        // Preparing a MediaPlayer on the file checks that it plays; an IOException
                        // is reported, but the file is still kept.
                        MediaPlayer player = new MediaPlayer();
                        player.setDataSource(preview.videoFile.getAbsolutePath());
                        player.prepare();
                    } catch (IOException ex) {
                        UiHelper.showMessage(preview.context, "保存视频错误001：\n" + ex.getMessage());
                        ex.printStackTrace();
                    }
                    long length = preview.videoFile.length();
                    // An existing file of zero length is deleted, and no row is posted.
                    if (length == 0L && preview.videoFile.exists()) {
                        preview.videoFile.delete();
                    } else {
                        Row row = Bill.attachmentSchema().newRow();
                        row.setValue("ID", GuidHelper.generateGuidNow());
                        String fileName = preview.videoFile.getName();
                        // FileAddress is the directory part with its trailing separator:
                        // /x/y/z.mp4 gives /x/y/, so FileAddress + FileName rebuilds the full path
                        // as saveRecord and onPreLoad expect. SFSC starts false, so saveBean will
                        // store this row.
                        row.values[row.table.getFieldIndex("FileName")] = fileName;
                        String address = preview.videoFile.getAbsolutePath()
                                .substring(0, preview.videoFile.getAbsolutePath().lastIndexOf(File.separator) + 1);
                        row.values[row.table.getFieldIndex("FileAddress")] = address;
                        row.values[row.table.getFieldIndex("WebUrl")] = "";
                        row.setValue("FileSize", length);
                        row.setValue("OperatorDate", preview.videoFile.lastModified());
                        row.values[row.table.getFieldIndex("FileExtension")] = ".mp4";
                        row.setValue("SFSC", false);
                        Message message = new Message();
                        message.obj = row;
                        // Message 12 adds the row to the list on the UI thread.
                        message.what = 12;
                        preview.handler.sendMessage(message);
                        // After saving, the camera and recorder are released and, while the page
                        // is resumed, the camera is reopened on the same holder, so preview resumes
                        // for the next capture. A paused page reopens it when its surface is created.
                        preview.releaseCamera();
                        preview.releaseRecorder();
                        if (isResumed()) preview.startPreview(preview.holder);
                        // A copy goes to the system gallery only when the user profile has
                        // syncImages set.
                        PrintSettings settings = UserSession.getUserProfile();
                        if (settings != null && settings.syncImages) {
                            ImageUtil.insertVideoToGallery(preview.context, preview.videoFile);
                        }
                    }
                } catch (RuntimeException ex) {
                    MainActivity context = preview.context;
                    // pressLength was captured when the thread started; below 1.3 s, a stop
                    // failure is reported as a recording that was too short.
                    if (pressLength < 1.3) {
                        UiHelper.showMessage(context, "录制时间太短，请重新录制");
                    } else {
                        UiHelper.showMessage(context, "保存视频错误002：\n " + ex.getMessage());
                    }
                    SalesQueries.writeLog("保存视频失败！", ex.getMessage());
                    preview.releaseRecorder();
                }
            }
        }).start();
        circleProgressBar.setProgress(0, "");
        zoomInAnimation();
    }

    //回传压入的页面的一个监听器
    @Override
    public void onPreLoad() {
        // Reads the result a pushed page left in pendingData: 6663 carries a saved photo row and
        // 6664 a saved video row, each under "bean".
        if (pendingData instanceof Message) {
            Message msg = (Message) pendingData;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                //保存图片，将图片信息保存到fwtpdq表，显示到列表
                case 6663:
                    Row rtnObj = (Row) bundle.getSerializable("bean");
                    if (rtnObj == null) {
                        UiHelper.showMessage(this.activity, "保存图片失败");
                        return;
                    }
                    // KHDM holds a single photo, so once a row exists the new one replaces it.
                    // Decoding fills the ImageLoader caches, and this branch throws if it runs off
                    // the main thread.
                    if (captureMode == BillType.KHDM.code && fwtpdq.getRowCount() > 0) {
                        //只保留一张图片，并缓存其位图
                        Context context = this.activity;
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            throw new RuntimeException("Cannot instantiate outside UI thread.");
                        }
                        // The shared ImageLoader is created lazily from the application context on
                        // first use.
                        if (ImageLoader.app == null) {
                            ImageLoader.app = (CurrentApplication) context.getApplicationContext();
                        }
                        if (ImageLoader.instance == null) {
                            ImageLoader.instance = new ImageLoader(ImageLoader.app);
                        }
                        ImageLoader loader = ImageLoader.instance;
                        String path = rtnObj.getString(rtnObj.table.getFieldIndex("FileAddress"))
                                + rtnObj.getString(rtnObj.table.getFieldIndex("FileName"));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        // After a bounds-only decode, the sample size grows with pixel count. A
                        // 4000x3000 image gives 12,000,000 * 4 / 2,000,000 = 24, which
                        // BitmapFactory rounds down to 16. Images under 500,000 pixels give 0,
                        // which is treated as 1.
                        options.inSampleSize = options.outHeight * options.outWidth * 4 / 2000000;
                        options.inJustDecodeBounds = false;
                        Bitmap decoded = BitmapFactory.decodeFile(path, options);
                        if (decoded != null) {
                            // The decoded bitmap is cached under the full file path in both
                            // caches.
                            loader.diskCache.put(path, decoded);
                            loader.memoryCache.put(path, decoded);
                        }
                        // The table is cleared to hold only the new row, and the adapter is set
                        // again so the whole list redraws instead of notifying one insert.
                        fwtpdq.rows.clear();
                        fwtpdq.addRow(fwtpdq.copyRow(rtnObj));
                        previewList.setAdapter(previewAdapter);
                        return;
                    }
                    // Other types, and KHDM with no row yet, append the row and notify the new
                    // last position.
                    fwtpdq.addRow(fwtpdq.copyRow(rtnObj));
                    previewAdapter.notifyItemInserted(fwtpdq.getRowCount() - 1);
                    break;
                //保存视频，将视频信息保存到fwtpdq表，显示到列表
                case 6664:
                    Row rowObj = (Row) bundle.getSerializable("bean");
                    if (rowObj == null) {
                        UiHelper.showMessage(this.activity, "保存视频失败");
                        return;
                    }
                    fwtpdq.addRow(fwtpdq.copyRow(rowObj));
                    previewAdapter.notifyItemInserted(fwtpdq.getRowCount() - 1);
                    break;
            }
        }
    }

    //删除索引，在点击预览图片界面的移除图片按钮被执行,删除图片
    public void deleteAt(int moveIndex) {
        //删除的是单张
        if (moveIndex == -1) {
            //清空显示的图片，bitmap也初始为null
            photoView.setImageResource(0);
            // Index -1 stands for the single-photo view rather than a list row, and it gets the
            // same reset as clearPhoto(true).
            photoOverlay.setVisibility(View.GONE);
            bitmap = null;
        //删除列表中的一张
        } else {
            //取出该索引对应的行
            Row deleteBean = fwtpdq.rows.get(moveIndex);
            //拷贝一份表fwtpdq
            Table old列表 = fwtpdq.clone();
            //该行删掉
            fwtpdq.rows.remove(deleteBean);
            //通知图片列表改变
            DiffUtil.calculateDiff(new ListDiffCallback(old列表, fwtpdq, "id", "filename")).dispatchUpdatesTo(previewAdapter);
        }
    }

    //执行缩小动画
    public final void zoomOutAnimation() {
        //执行动画容器类        ==缩小
        AnimatorSet outSet = new AnimatorSet();
        // The button shrinks to 90% while the progress ring grows to 150% over 100 ms;
        // zoomInAnimation reverses both.
        outSet.playTogether(
                //ObjectAnimator: 用于指定对象（View）以及具体属性启动动画
                ObjectAnimator.ofFloat(takePhotoButton, "scaleX", 1f, 0.9f),
                ObjectAnimator.ofFloat(takePhotoButton, "scaleY", 1f, 0.9f),
                ObjectAnimator.ofFloat(circleProgressBar, "scaleX", 1f, 1.5f),
                ObjectAnimator.ofFloat(circleProgressBar, "scaleY", 1f, 1.5f)
        );
        outSet.setDuration(100).start();//动画时长
    }

    //执行放大动画
    public final void zoomInAnimation() {
        AnimatorSet inSet = new AnimatorSet();
        inSet.playTogether(
                ObjectAnimator.ofFloat(takePhotoButton, "scaleX", 0.9f, 1f),
                ObjectAnimator.ofFloat(takePhotoButton, "scaleY", 0.9f, 1f),
                ObjectAnimator.ofFloat(circleProgressBar, "scaleX", 1.5f, 1f),
                ObjectAnimator.ofFloat(circleProgressBar, "scaleY", 1.5f, 1f)
        );
        // A duration of 0 snaps both views back at once instead of animating.
        inSet.setDuration(0).start();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Invalid fixes are ignored, so locationAddress keeps the last good address or its default
        // text.
        if (LocationUtils.isValidLocation(location)) {
            locationInfo = new LocationInfo(location);
            locationAddress = locationInfo.resolveAddress();
        }
    }

    //清空显示的图片
    public void clearPhoto(boolean fecthFlag) {
        // Does nothing unless the flag is true.
        if (!fecthFlag) return;
        photoView.setImageResource(0);
        photoOverlay.setVisibility(View.GONE);
        bitmap = null;///清空图片
    }

    //从列表中移除该行并通知列表改变
    public void deleteBean(Row bean) {
        // The table is cloned before removal so DiffUtil can compare old and new rows by the id
        // and filename fields and dispatch only the removal to the adapter.
        Table old列表 = fwtpdq.clone();
        fwtpdq.rows.remove(bean);
        DiffUtil.calculateDiff(new ListDiffCallback(old列表, fwtpdq, "id", "filename")).dispatchUpdatesTo(previewAdapter);
    }

    //拍照、录像等信息直接保存到附件表
    public void saveBean(Row bean) {
        // Rows whose SFSC is true are skipped.
        if (bean.getBoolean("SFSC")) {
            return;
        }
        try {
            UUID parentId;
            //按取像类型确定附件所属主表ID
            int zlxzm = captureMode;
            BillType lxz = BillType.fromCode(zlxzm);
            // The parent ID is chosen by the BillType's ordinal: 0 uses photoId, 2 the cached
            // customer UUID, and 3 videoId. Any other type returns without saving.
            switch (lxz.ordinal()) {
                case 0:
                    parentId = photoId;
                    break;
                case 2:
                    parentId = AppConfig.customerUuidCache;
                    break;
                case 3:
                    parentId = videoId;
                    break;
                default:
                    return;
            }
            saveRecord(parentId, bean);
        } catch (Exception ex) {
            // Any failure dismisses the progress indicator, rolls back the open database
            // transaction through DbUtils, and shows the error.
            UiHelper.dismissProgress();
            //事务数据回滚
            DbUtils.rollbackTransaction();
            UiHelper.showMessage(activity, "保存图片信息出错！" + ex.getMessage());
        }
    }

    //保存图片录像等信息
    public void saveRecord(UUID attachmentMasterId, Row fwtpdqxx) {
        //获取路径
        String address = fwtpdqxx.getString(fwtpdqxx.table.getFieldIndex("FileAddress")) + fwtpdqxx.getString(fwtpdqxx.table.getFieldIndex("FileName"));
        //获得文件长度
        long fileSize = fwtpdqxx.getLong("FileSize");
        // The stored address is FileAddress + FileName, the full file path. KHPD always inserts a
        // new attachment related to photoAttachmentId.
        UUID attachmentId;
        int lxzm;
        UUID relatedId;
        if (captureMode == BillType.KHPD.code) {
            attachmentId = GuidHelper.generateGuidNow();
            lxzm = captureMode;
            relatedId = photoAttachmentId;
        } else {
            // KHDM keeps one attachment per photoId. If one exists, its first row is updated in
            // place with the new file fields, SFSC "0" and SFXZ "1", and no new row is inserted.
            if (captureMode == BillType.KHDM.code) {
                //查询是否已经存在客户附件
                Table dt = SalesQueries.findAttachment(photoId, BillType.KHDM);
                //已存在则更新第一条附件
                if (dt.getRowCount() > 0) {
                    Row row1 = dt.getRow(0);
                    ContentValues cv = new ContentValues();
                    cv.put("FileAddress", fwtpdqxx.getString(fwtpdqxx.table.getFieldIndex("FileAddress")));
                    cv.put("FileName", fwtpdqxx.getString(fwtpdqxx.table.getFieldIndex("FileName")));
                    cv.put("FileExtension", fwtpdqxx.getString(fwtpdqxx.table.getFieldIndex("FileExtension")));
                    cv.put("FileSize", fileSize);
                    cv.put("FileDisplaySize", FileUtils.formatFileSize(fileSize));
                    cv.put("SFSC", "0");
                    cv.put("OperatorId", UserSession.userId.toString());
                    cv.put("OperatorDate", DateUtils.getNowDateTime());
                    cv.put("GXSJ", DateUtils.getNowDateTime());
                    cv.put("SFXZ", "1");
                    SalesQueries.updateAttachment(row1.getUuid(row1.table.getFieldIndex("ID")), cv);
                    return;
                }
            }
            // Every other case inserts a new attachment with an empty related ID.
            attachmentId = GuidHelper.generateGuidNow();
            lxzm = captureMode;
            relatedId = GuidHelper.emptyGuid();
        }
        // photoId is passed as the last argument in every insert, whichever master ID was chosen.
        SalesQueries.saveAttachment(attachmentId, attachmentMasterId, lxzm, address, fileSize, relatedId, photoId);
    }


    //提交功能
    public void submit() {
        // Only an approved session in JDPZ mode stays on the page. It toasts a take-photo-first
        // prompt when fwtpdq is empty and a submit prompt otherwise, and returns in both cases;
        // every other case closes the page.
        if (UserSession.isApproved) {
            if (captureMode == BillType.JDPZ.code) {
                String msg = "";
                //没有拍照时提示先拍照
                if (fwtpdq.rows.size() < 1) {
                    msg = "请先拍照再提交！";
                } else {
                    msg = "请提交！";
                }
                //发送提示信息给用户
                UiHelper.showToast(msg);
                return;
            }
        }
        activity.popFragment(false, null, true);
    }

}
