/*
 * Starts an offline map download for one city once the user confirms the dialog, then switches the
 * fragment from its province list to its city list, selects the matching tab and refreshes the
 * city list.
 */
package app.customer.ui;

import android.view.View;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;

import d.t.JsonUtil;

import app.ui.dialog.ConfirmDialog;

/**
 * 弹框确认后下载城市
 */
public class CityDownloadCallback implements ConfirmDialog.ConfirmListener {
    public final OfflineMapFragment f;
    public final OfflineMapCity city;

    public CityDownloadCallback(OfflineMapFragment dialog, OfflineMapCity localCity) {
        f = dialog;
        city = localCity;
    }

    @SuppressWarnings("all")
    @Override
    public void onConfirm(boolean confirm) {
        if (confirm) {
            try {
                // Declining does nothing; if the download call throws AMapException, the view
                // switch below is skipped and the province list stays visible.
                f.mapManager.downloadByCityName(city.getCity());
                f.provinceList.setVisibility(View.GONE);
                f.cityList.setVisibility(View.VISIBLE);
                JsonUtil.checkTab(f.tabGroup, 1);
                f.refreshCityList();
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }
}
