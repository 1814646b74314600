/*
 * Settings screen for offline map management, driven by an OfflineMapManager. When the manager
 * reports the catalog verified, onVerifyComplete builds a grouped province list with three
 * synthetic groups first, builds a list of downloaded and in-progress cities, and may offer to
 * download a city named in keyword. Download requests come from onClick, which is registered as
 * the static click listener of OfflineMapAdapter, and from the per-row buttons in CityListAdapter.
 * The manager's onDownload and onRemove callbacks rebuild cityData through refreshCityList.
 * cityData and provinceData are shared with the adapters, and onDestroy destroys the manager and
 * closes the loading dialog.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.util2.UiHelper;
import app.adapter.OfflineMapAdapter;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ProgressDialog2;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置-离线地图管理页
 */
public  class OfflineMapFragment extends BaseFragment implements OfflineMapManager.OfflineLoadedListener, OfflineMapManager.OfflineMapDownloadListener, View.OnClickListener {


    //已下载和下载中的城市地图数据
    public List<OfflineMapCity> cityData = new ArrayList<>();
    /**
     * Every download, pause, restart and remove request goes through this manager,
     * onVerifyComplete reads its catalog, and onDestroy destroys it.
     */
    public OfflineMapManager mapManager = null;
    /**
     * Shows provinceData as expandable groups; only one of provinceList and cityList is visible at
     * a time, swapped by showTabContent and after a confirmed download.
     */
    public ExpandableListView provinceList;
    public ListView cityList;
    /**
     * Created in onVerifyComplete; refreshCityList notifies it, so refreshes rely on verification
     * having completed first.
     */
    public CityListAdapter cityAdapter = null;
    /**
     * Indexes 0 to 2 hold the synthetic 概要图, 直辖市 and 港澳 groups; real provinces with other than one
     * city follow in catalog order.
     */
    public List<OfflineMapProvince> provinceData = new ArrayList<>();
    public ProgressDialog2 loadingDialog;
    /**
     * Matched by substring in onVerifyComplete: a catalog city is recommended when keyword
     * contains its name.
     */
    public String keyword="";
    public RadioGroup tabGroup;

    @Override
    public void onClick(View foo) {
        // Only views tagged with a Message are handled; its Bundle carries name, isProvince and
        // completeCode, and any other tag is ignored.
        Object tag = foo.getTag();
        if (tag instanceof Message) {
            {
                final String cityname;
                Message msg = (Message) tag;
                final boolean isProvince;
                final int completeCode;
                Bundle bundle = msg.getData();
                cityname = bundle.getString("name");
                isProvince = bundle.getBoolean("isProvince");
                completeCode = bundle.getInt("completeCode");
                // A completeCode of 100 is treated as fully downloaded, so only a toast is shown;
                // any other value asks for confirmation before downloading.
                if(completeCode != 100) {
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(getActivity());
                    builder.title = "离线地图下载";
                    builder.content = isProvince ? "您确定要下载此省份的离线地图吗？" : "您确定要下载此城市的离线地图吗？";
                    builder.confirmText = "确定";
                    builder.cancelText = "取消";
                    // The two listeners differ only in whether the name is downloaded as a
                    // province or as a city.
                    builder.listener = isProvince ? new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean flag) {
                            // A cancelled dialog (flag false) does nothing.
                            if (flag) {
                                try {
                                    mapManager.downloadByProvinceName(cityname);
                                    // Reached only if the download call did not throw, so a failed
                                    // request shows the toast and leaves the current tab in view.
                                    provinceList.setVisibility(View.GONE);
                                    cityList.setVisibility(View.VISIBLE);
                                    //页面切到已下载的列表页
                                    JsonUtil.checkRadio(tabGroup, 1);
                                    //刷新下载列表
                                    refreshCityList();
                                } catch (AMapException e) {
                                    UiHelper.showToast( "下载异常");
                                }
                            }
                        }
                    } : new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean flag) {
                            if (flag) {
                                try {
                                    mapManager.downloadByCityName(cityname);
                                    provinceList.setVisibility(View.GONE);
                                    cityList.setVisibility(View.VISIBLE);
                                    JsonUtil.checkRadio(tabGroup, 1);
                                    refreshCityList();
                                } catch (AMapException e) {
                                    UiHelper.showToast( "下载异常");
                                }
                            }
                        }
                    };
                    builder.show();
                }else{
                    UiHelper.showToast("该城市已下载");
                }
            }
        }
    }

    @Override
    public void onVerifyComplete() {
        // Groups the catalog: provinces with exactly one city are merged into three synthetic
        // groups, and provinces with any other city count are kept as they are.
        List<OfflineMapProvince> offlineMapProvinces = mapManager.getOfflineMapProvinceList();
        // Three placeholders reserve indexes 0 to 2, so the synthetic groups filled in after the
        // loop come before every real province.
        provinceData.add(null);
        provinceData.add(null);
        provinceData.add(null);
        List<OfflineMapCity> zhishi = new ArrayList<>();
        List<OfflineMapCity> hk_aa = new ArrayList<>();
        List<OfflineMapCity> allmap = new ArrayList<>();
        for (int i = 0; i < offlineMapProvinces.size(); i++) {
            OfflineMapProvince offlineMapProvince = offlineMapProvinces.get(i);
            if (offlineMapProvince.getCityList().size() != 1) {
                // Appended after the three reserved slots, in catalog order.
                provinceData.add(offlineMapProvince);
                continue;
            }
            String province = offlineMapProvince.getProvinceName();
            // A single-city entry whose name contains 香港 or 澳门 goes to the 港澳 group; this test
            // runs first, so such an entry never reaches the other two groups.
            if (province.contains("香港") || province.contains("澳门")) {
                hk_aa.addAll(offlineMapProvince.getCityList());
                continue;
            }

            // Of the remaining single-city entries, one whose name contains 全国概要图 goes to 概要图 and
            // any other goes to 直辖市.
            boolean isopallmap = province.contains("全国概要图");
            List<OfflineMapCity> cityList = offlineMapProvince.getCityList();
            if (isopallmap) {
                allmap.addAll(cityList);
            } else {
                zhishi.addAll(cityList);
            }
        }
        OfflineMapProvince allp = new OfflineMapProvince();
        allp.setProvinceName("概要图");
        allp.setCityList(allmap);
        // Replaces the placeholders in order: index 0 概要图, 1 直辖市, 2 港澳.
        provinceData.set(0, allp);
        OfflineMapProvince zhip = new OfflineMapProvince();
        zhip.setProvinceName("直辖市");
        zhip.setCityList(zhishi);
        provinceData.set(1, zhip);
        OfflineMapProvince hkp = new OfflineMapProvince();
        hkp.setProvinceName("港澳");
        hkp.setCityList(hk_aa);
        provinceData.set(2, hkp);
        OfflineMapAdapter adapterm = new OfflineMapAdapter(provinceData, activity);
        // The listener is a static field, so it is set on the adapter class rather than on this
        // instance, and this fragment's onClick becomes the registered handler.
        OfflineMapAdapter.downloadClickListener = this;//设置点击监听
        provinceList.setAdapter(adapterm);
        // The same adapter also serves as the group expand and collapse listener.
        provinceList.setOnGroupCollapseListener(adapterm);
        provinceList.setOnGroupExpandListener(adapterm);
        provinceList.setGroupIndicator(null);

        // Downloaded cities come first, then in-progress ones; refreshCityList rebuilds the list
        // in the same order.
        cityData.addAll(mapManager.getDownloadOfflineMapCityList());
        cityData.addAll(mapManager.getDownloadingCityList());
        //这里包含下载完成的  下载中的  暂停的
        cityAdapter = new CityListAdapter();
        cityList.setAdapter(cityAdapter);
        // Full city catalog, scanned for names that keyword contains.
        List<OfflineMapCity> allmapcitys = mapManager.getOfflineMapCityList();
        //关键字对应的城市尚未下载时，推荐下载该城市
        if (cityData.size() > 0) {
            for (int i = 0; i < cityData.size(); i++) {
                OfflineMapCity city = cityData.get(i);
                if (keyword.contains(city.getCity())) {
                    break;
                } else {
                    if (i == cityData.size() - 1 && !keyword.contains(city.getCity())) {
                        for (OfflineMapCity c : allmapcitys) {
                            if (keyword.contains(c.getCity())) {
                                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(getActivity());
                                builder.title = "离线地图下载";
                                builder.content = ValueHelper.newBuilder("推荐您下载 ").append(c.getCity()).toString();
                                builder.confirmText = "确定";
                                builder.cancelText = "取消";
                                builder.listener = new CityDownloadCallback(this, c);
                                builder.show();
                            }
                        }
                    }
                }

            }
        } else {
            // With nothing downloaded or downloading, the catalog is scanned straight away.
            for (OfflineMapCity c : allmapcitys) {
                if (keyword.contains(c.getCity())) {
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(getActivity());
                    builder.title = "离线地图下载";
                    builder.content = ValueHelper.newBuilder("推荐您下载 ").append(c.getCity()).toString();
                    builder.confirmText = "确定";
                    builder.cancelText = "取消";
                    builder.listener = new CityDownloadCallback(this, c);
                    builder.show();
                }
            }
        }
        // Dismissed only after both lists and any recommendation dialogs are set up.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Caches one row's views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class CityViewHolder {
        public TextView titleView;
        public TextView sizeView;
        public TextView ratioView;
        public ImageView deleteButton;
        //下载， 暂停或者重新下载 的按钮
        public ImageView pauseButton;

        public CityViewHolder(View view, CityDownloadCallback listener) {
            titleView = (TextView) view.findViewById(R.id.text_setMapOffline_loaddownTitle);
            sizeView = (TextView) view.findViewById(R.id.size);
            ratioView = (TextView) view.findViewById(R.id.ratio);
            deleteButton = (ImageView) view.findViewById(R.id.image_setMapOffline_loaddownDelete);
            pauseButton = (ImageView) view.findViewById(R.id.image_setMapOffline_downloadPause);
        }
    }

    public static MapOfflineFragment newInstance() {
        return new MapOfflineFragment();
    }

    /**
     * Switches between the two lists by checked radio button id; any other id leaves visibility
     * unchanged.
     */
    public void showTabContent(RadioGroup radiogroup, int i) {
        switch (i) {
            case R.id.radioButton_mapOffline_loadDown:
                provinceList.setVisibility(View.GONE);
                cityList.setVisibility(View.VISIBLE);
                break;
            case R.id.radioButton_mapOffline_cities:
                provinceList.setVisibility(View.VISIBLE);
                cityList.setVisibility(View.GONE);
                break;
            default:
                break;

        }
    }

    //刷新下载列表
    public void refreshCityList() {
        // Rebuilt from the manager on each call instead of patched, so cityData mirrors its
        // downloaded-then-downloading lists.
        cityData.clear();
        cityData.addAll(mapManager.getDownloadOfflineMapCityList());
        cityData.addAll(mapManager.getDownloadingCityList());
        cityAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each is guarded because it may not have been set by the time the fragment is destroyed;
        // the dialog is both dismissed and cancelled.
        if (mapManager != null) {
            mapManager.destroy();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
        }
    }

    //查看更新的结果
    @Override
    public void onCheckUpdate(boolean hasNew, String fileName) {
    }

    @Override
    public void onDownload(int status, int completeCode, String downName) {
        // Status, progress and name are ignored; each report reloads the whole list from the
        // manager.
        refreshCityList();
    }

    @Override
    public void onRemove(boolean success, String name, String describe) {
        // The delete dialog only calls remove, so reloading here is what takes a removed city out
        // of the list.
        refreshCityList();
    }

    /**
     * Rows for cityData, the downloaded and in-progress cities; each item id is its position.
     */
    public class CityListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cityData.size();
        }

        @Override
        public Object getItem(int i) {
            return cityData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            OfflineMapCity item = cityData.get(position);
            CityViewHolder holder;
            // Inflates and tags a new row only when no recycled view is passed in; otherwise
            // reuses the holder stored in its tag.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_mapoffline_loaddown, null);
                holder = new CityViewHolder(view, null);
                view.setTag(holder);
            } else {
                holder = (CityViewHolder) view.getTag();
            }
            if (item.getcompleteCode() == 100) {// 下载完成的话 暂停按钮显示不见
                holder.pauseButton.setVisibility(View.GONE);
            } else {
                holder.pauseButton.setVisibility(View.VISIBLE);
            }
            holder.titleView.setText(item.getCity());
            //换算成MB，截断到小数点后两位
            double db = (int) ((double) item.getSize() / 1024d / 1024d * 100d) / 100d;
            holder.sizeView.setText(String.valueOf(db) + "M");
            int completeCode = item.getcompleteCode();
            int downloadState = item.getState();
            TextView ratioView = holder.ratioView;
            ImageView pauseButton = holder.pauseButton;
            // 显示进度
            switch (downloadState) {
                // States -1 and 101 to 103 are shown alike as a failure with the start icon;
                // states 1 and 4 set only the text and leave the icon as it was.
                case -1:
                    ratioView.setText("下载出现异常");
                    pauseButton.setImageResource(R.drawable.start_mapoffline);
                    break;
                case 0:
                    ratioView.setText(completeCode + "%");
                    pauseButton.setImageResource(R.drawable.pause_mapoffline);
                    break;
                case 1:
                    ratioView.setText(ValueHelper.concatStringIntString("正在解压: ", completeCode, "%"));
                    break;
                case 2:
                    pauseButton.setImageResource(R.drawable.pause_mapoffline);
                    ratioView.setText("等待中");
                    break;
                case 3:
                    ratioView.setText(ValueHelper.concatStringIntString("暂停中:", completeCode, "%"));
                    pauseButton.setImageResource(R.drawable.start_mapoffline);
                    break;
                case 4:
                    ratioView.setText("安装成功");
                    break;
                case 101:
                case 102:
                case 103:
                    ratioView.setText("下载出现异常");
                    pauseButton.setImageResource(R.drawable.start_mapoffline);
                    break;
                default:
                    break;
            }
            // The city is read again from cityData at click time, using the position captured when
            // the row was bound, so its current state decides the action.
            holder.pauseButton.setOnClickListener(v -> {
                OfflineMapCity offlineMapCity = cityData.get(position);
                if (offlineMapCity != null) {
                    int downloadState1 = offlineMapCity.getState();
                    int completeCode1 = offlineMapCity.getcompleteCode();
                    switch (downloadState1) {
                        // In states 0 and 1 the manager is paused and restarted, and the row shows
                        // the paused text and start icon at once without waiting for onDownload.
                        case 0:
                        case 1:
                            pauseAndRestart();
                            holder.ratioView.setText(ValueHelper.concatStringIntString("暂停中:", completeCode1, "%"));
                            holder.pauseButton.setImageResource(R.drawable.start_mapoffline);
                            break;
                        // State 4 is treated as finished, so clicking does nothing.
                        case 4:
                            break;
                        // Any other state requests the download again; the row shows 等待中 when the
                        // request is accepted, or the failure text if it threw.
                        default:
                            if (startDownload(offlineMapCity)) {
                                holder.pauseButton.setImageResource(R.drawable.pause_mapoffline);
                                holder.ratioView.setText("等待中");
                            } else {
                                holder.pauseButton.setImageResource(R.drawable.start_mapoffline);
                                holder.ratioView.setText("下载出现异常");
                            }
                            break;
                    }
                }
            });
            // Deletion needs confirmation; the list itself is refreshed only through onRemove.
            holder.deleteButton.setOnClickListener(v -> {
                final OfflineMapCity mapCity = cityData.get(position);
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                builder.title = "离线地图下载";
                builder.content = "您确定要删除此城市的离线地图吗？";
                builder.confirmText = "确定";
                builder.cancelText = "取消";
                builder.listener = flag -> {
                    if (flag) {
                        // The city is taken when the delete button is clicked, so the one removed
                        // is the one the dialog was opened for.
                        if (mapCity != null) {
                            mapManager.remove(mapCity.getCity());
                        }
                    }
                };
                builder.show();
            });
            return view;
        }

        /**
         * Calls pause then restart on the shared manager; synchronized on the adapter, so calls
         * through the same adapter cannot interleave with startDownload.
         */
        public final synchronized void pauseAndRestart() {
            mapManager.pause();
            mapManager.restart();
        }

        /**
         * Returns false when the manager rejects the request with AMapException, after printing
         * the stack trace, and true otherwise; the click handler uses the result to pick the row's
         * icon and text.
         */
        public final synchronized boolean startDownload(OfflineMapCity offlineMapCity) {
            try {
                mapManager.downloadByCityName(offlineMapCity.getCity());
            } catch (AMapException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
