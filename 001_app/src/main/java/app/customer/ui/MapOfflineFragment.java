/*
 * Offline map screen built on OfflineMapFragment. onViewChanged wires the back button, creates an
 * OfflineMapManager that reports back to this fragment, picks the search keyword, shows a loading
 * dialog and sets up the tabs. The keyword comes from pendingData when given, else from the
 * attendance address recorded for the current salesman today. onCreate makes eventRegistry current
 * only while the superclass starts, and onViewCreated then triggers onViewChanged.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.ui.dialog.ProgressDialog2;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 离线地图窗口
 */
public final class MapOfflineFragment extends OfflineMapFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier eventRegistry = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(final HasViews rootView) {
        provinceList = rootView.internalFindViewById(R.id.expandableListView_mapOffline_cities);
        cityList = rootView.internalFindViewById(R.id.listView_mapOffline_loadDown);
        tabGroup = rootView.internalFindViewById(R.id.radioGroup_mapOffline);
        View view_fragment_offlinemap_title_back = rootView.internalFindViewById(R.id.textView_title_back);
        if (view_fragment_offlinemap_title_back != null) {
            view_fragment_offlinemap_title_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        // This fragment is both the manager's callback and its offline-loaded listener, so
        // download events arrive here.
        mapManager = new OfflineMapManager(activity, MapOfflineFragment.this);
        mapManager.setOnOfflineLoadedListener(MapOfflineFragment.this);
        // 优先使用传入的地址, 否则取业务员当天考勤的地址
        if (pendingData != null) {
            // pendingData must be a String when present; the cast fails otherwise.
            keyword = (String) pendingData;
        } else {
            String executeSql = "select addr from XS_YWYKQZB where YWYID=? AND RQ=?";
            String[] queryParams = new String[]{
                UserSession.salesmanGuid.toString(), DateUtils.getTodayString()};
            // The query binds the salesman GUID and today's date; only the first row's addr is
            // used, and an empty result leaves keyword unchanged.
            Table dt = DbUtils.queryHelper(executeSql, queryParams).getTable(0);
            if (dt.getRowCount() > 0) {
                Row row = dt.getRow(0);
                int index = row.table.getFieldIndex("addr");
                keyword = row.getString(index);
            }
        }
        loadingDialog = new ProgressDialog2(activity);
        loadingDialog.title = "离线地图";
        // A new dialog is not yet showing, so both text branches are skipped and only the title
        // and message fields hold the text at this point.
        if (loadingDialog.isShowing()) {
            loadingDialog.textView.setText("离线地图");
        }
        loadingDialog.message = "正在为您加载，请稍后......";
        if (loadingDialog.isShowing()) {
            loadingDialog.textView.setText("正在为您加载，请稍后......");
        }
        loadingDialog.show();
        // The listener is attached before JsonUtil.checkRadio is called with index 0, so any check
        // change that call makes reaches showTabContent.
        tabGroup.setOnCheckedChangeListener(this::showTabContent);
        JsonUtil.checkRadio(tabGroup, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 切换当前的视图变化通知器
        // Registry swap for super.onCreate only; the previous one is restored.
        OnViewChangedNotifier prevRegistry = OnViewChangedNotifier.replaceNotifier(eventRegistry);
        // Registration lands in eventRegistry because it is the current notifier at this moment.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        // 恢复之前的通知器
        OnViewChangedNotifier.replaceNotifier(prevRegistry);
    }

    public MapOfflineFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null outside the span between onCreateView and onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the destroyed views; the next onViewChanged binds fresh ones.
        this.rootView = null;
        this.provinceList = null;
        this.cityList = null;
        this.tabGroup = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The offline map layout is inflated only when the superclass supplies no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // 最后使用默认根布局文件
        if (rootView == null) rootView =
            inflater.inflate(R.layout.fragment_set_mapoffline, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged once rootView is set.
        eventRegistry.notifyViewChanged(this);
    }
}
