/*
 * Full-screen turn-by-turn driving navigation between two points passed in the Intent extras
 * "start" and "end". onCreate sets up the navigation view and registers this activity with the
 * shared AMapNavi instance. The work then continues in callbacks: a successful init calculates a
 * drive route, and a successful calculation of the int[] kind starts navigation. Lifecycle calls
 * are forwarded to both the navi engine and the view, and the back control asks for confirmation
 * before it stops navigating. Most listener callbacks are left empty.
 */
package com.ixrilor.fenxiao.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class NaviActivity extends Activity implements AMapNaviViewListener, AMapNaviListener {
    public AMapNaviView naviView;
    public AMapNavi navi;
    /**
     * onCreate adds exactly one point to each list. A missing extra adds null, because
     * getParcelableExtra returns null for an absent key.
     */
    public List<NaviLatLng> startPoints = new ArrayList<>();
    public List<NaviLatLng> endPoints = new ArrayList<>();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_navi);

        naviView = (AMapNaviView) findViewById(R.id.ampNaviView);
        // The view is given the same bundle as the activity, so it can restore its own state.
        naviView.onCreate(bundle);
        naviView.setAMapNaviViewListener(this);

        navi = AMapNavi.getInstance(this);
        // This listener is removed in onDestroy before destroy is called, so the engine no longer
        // calls back into a finished activity.
        navi.addAMapNaviListener(NaviActivity.this);

        Intent intent = getIntent();
        NaviLatLng start = intent.getParcelableExtra("start");
        NaviLatLng end = intent.getParcelableExtra("end");
        startPoints.add(start);
        endPoints.add(end);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume and pause keep the engine and the map view in step with the activity's
        // visibility.
        navi.resumeNavi();
        naviView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        navi.pauseNavi();
        naviView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        navi.removeAMapNaviListener(NaviActivity.this);
        navi.destroy();

        naviView.onDestroy();
    }

    /**
     * Left empty, so a failed init calculates no route and starts no navigation.
     */
    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
        // Falls back to strategy 0 if strategyConvert throws; only its first flag is set to true.
        int strategy = 0;
        try {
            strategy = navi.strategyConvert(true, false, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passes null as the third argument and uses the single start and end points gathered in
        // onCreate.
        navi.calculateDriveRoute(startPoints, endPoints, null, strategy);
    }

    @Override
    public void onStartNavi(int i) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
    }

    @Override
    public void onGetNavigationText(int i, String s) {
    }

    @Override
    public void onGetNavigationText(String s) {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onCalculateRouteFailure(int i) {
    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {
    }

    /**
     * Only this int[] overload starts navigation, with type 1. The AMapCalcRouteResult overloads,
     * both success and failure, do nothing.
     */
    @Override
    public void onCalculateRouteSuccess(int[] ints) {
        navi.startNavi(1);
    }

    @Override
    public void notifyParallelRoad(int i) {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {
    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onArrivedWayPoint(int i) {
    }

    @Override
    public void onGpsOpenStatus(boolean b) {
    }

    @Override
    public void onNaviSetting() {
    }

    @Override
    public boolean onNaviBackClick() {
        // Returning true consumes the back click. Navigation stops and the activity finishes only
        // when the dialog reports confirmation, so cancelling leaves it running.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.title = "地图导航";
        dialog.message = "您确定结束导航？";
        dialog.confirmText = "确定";
        dialog.cancelText = "取消";
        dialog.listener = new ConfirmDialog.ConfirmListener() {


            @Override
            public void onConfirm(boolean isConfirm) {
                if (isConfirm) {
                    navi.stopNavi();
                    finish();
                }
            }

        }
        ;
        dialog.show();
        return true;
    }

    @Override
    public void onNaviMapMode(int i) {
    }

    @Override
    public void onNaviCancel() {
    }

    @Override
    public void onNaviTurnClick() {
    }

    @Override
    public void onNextRoadClick() {
    }

    @Override
    public void onScanViewButtonClick() {
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {
    }

    @Override
    public void hideCross() {
    }

    @Override
    public void hideLaneInfo() {
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {
    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {
    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {
    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {
    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {
    }

    @Override
    public void onPlayRing(int i) {
    }

    @Override
    public void hideModeCross() {
    }

    @Override
    public void onLockMap(boolean b) {
    }

    @Override
    public void onNaviViewLoaded() {
    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {
    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {
    }

    @Override
    public void onNaviViewShowMode(int i) {
    }

    @Override
    public Resources getResources() {
        // Resources come from the base context instead of going through Activity's own
        // getResources.
        return getBaseContext().getResources();
    }

    @Override
    public void onMapTypeChanged(int i) {
    }
}
