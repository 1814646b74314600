// Stand-in for AMap 3D map SDK's com.amap.api.maps.offlinemap.OfflineMapManager. The real manager
// fetches AMap's list of offline map packages and downloads them; here there is no AMap server, so
// the package list is empty: asking for a city or province that is not in the list fails with
// AMapException, as the real manager does for an unknown name. The verify callback is still made.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;

public final class OfflineMapManager {
    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String downName);
        void onCheckUpdate(boolean hasNew, String name);
        void onRemove(boolean success, String name, String describe);
    }

    public interface OfflineLoadedListener {
        void onVerifyComplete();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OfflineMapDownloadListener downloadListener;
    private final ArrayList<OfflineMapProvince> provinces = new ArrayList<>();
    private final ArrayList<OfflineMapCity> downloading = new ArrayList<>();
    private final ArrayList<OfflineMapCity> downloaded = new ArrayList<>();

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setOnOfflineLoadedListener(final OfflineLoadedListener listener) {
        if (listener != null) handler.post(listener::onVerifyComplete);
    }

    public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
        return new ArrayList<>(provinces);
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        ArrayList<OfflineMapCity> cities = new ArrayList<>();
        for (OfflineMapProvince province : provinces) cities.addAll(province.getCityList());
        return cities;
    }

    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        return new ArrayList<>(downloaded);
    }

    public ArrayList<OfflineMapCity> getDownloadingCityList() {
        return new ArrayList<>(downloading);
    }

    private OfflineMapCity findCity(String name) {
        for (OfflineMapCity city : getOfflineMapCityList()) {
            if (city.getCity().equals(name)) return city;
        }
        return null;
    }

    public void downloadByCityName(String cityName) throws AMapException {
        OfflineMapCity city = findCity(cityName);
        if (city == null) throw new AMapException(AMapException.ERROR_ILLEGAL_VALUE);
        if (!downloading.contains(city) && !downloaded.contains(city)) downloading.add(city);
        // Downloads never get past WAITING here; the real manager goes on through LOADING to
        // SUCCESS.
        city.setState(OfflineMapStatus.WAITING);
        if (downloadListener != null) downloadListener.onDownload(OfflineMapStatus.WAITING, city.getcompleteCode(), cityName);
    }

    public void downloadByProvinceName(String provinceName) throws AMapException {
        for (OfflineMapProvince province : provinces) {
            if (province.getProvinceName().equals(provinceName)) {
                for (OfflineMapCity city : province.getCityList()) downloadByCityName(city.getCity());
                return;
            }
        }
        throw new AMapException(AMapException.ERROR_ILLEGAL_VALUE);
    }

    public void remove(String cityName) {
        OfflineMapCity city = findCity(cityName);
        boolean removed = city != null && (downloading.remove(city) | downloaded.remove(city));
        if (downloadListener != null) downloadListener.onRemove(removed, cityName, removed ? "" : "没有该城市");
    }

    public void pause() {
        for (OfflineMapCity city : downloading) city.setState(OfflineMapStatus.PAUSE);
    }

    /** Continues the paused downloads. */
    public void restart() {
        for (OfflineMapCity city : downloading) {
            city.setState(OfflineMapStatus.WAITING);
            if (downloadListener != null) downloadListener.onDownload(OfflineMapStatus.WAITING, city.getcompleteCode(), city.getCity());
        }
    }

    public void stop() {
        pause();
    }

    public void destroy() {
        downloading.clear();
    }
}
