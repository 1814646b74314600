/*
 * Confirm-dialog callback that, once the user agrees, starts the offline map download for one city
 * through the fragment's map manager. It then switches the fragment from the province list to the
 * city list, checks its second tab and refreshes the cities.
 */
package app.customer.ui;

import android.view.View;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;

import d.t.JsonUtil;

import app.ui.dialog.ConfirmDialog;

public class OfflineMapDownloadListener implements ConfirmDialog.ConfirmListener {
    public final OfflineMapFragment fragment;
    public final OfflineMapCity city;

    public OfflineMapDownloadListener(OfflineMapFragment fragment, OfflineMapCity city) {
        this.fragment = fragment;
        this.city = city;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        if (confirmed) {
            try {
                fragment.mapManager.downloadByCityName(city.getCity());
                fragment.provinceList.setVisibility(View.GONE);
                fragment.cityList.setVisibility(View.VISIBLE);
                JsonUtil.checkRadio(fragment.tabGroup, 1);
                fragment.refreshCityList();
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }
}
