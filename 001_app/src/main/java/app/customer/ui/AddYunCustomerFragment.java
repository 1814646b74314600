/*
 * Sets up a screen that picks a location for a customer. Once the layout exists it binds a radio
 * group, a map icon that starts a one-shot, high-accuracy location request, and a back button, and
 * it configures the map taken from the inherited map view. onCreate routes view-binding
 * registration to this fragment's own notifier, and onCreateView keeps the root for id lookups.
 * onViewCreated then fires that notifier, so onViewChanged runs only after the layout exists.
 * onDestroyView drops the root and the radio group so stale views are not reused.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.ixrilor.fenxiao.R;

import java.util.HashMap;

import app.util.bind.ValueHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 添加云客户页面
 */
public final class AddYunCustomerFragment extends MapLocationFragment implements HasViews, OnViewChangedListener {
    public View contentView;
    /**
     * Collects the listener registered during onCreate and is fired from onViewCreated, which is
     * what triggers onViewChanged.
     */
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups return null until onCreateView has stored contentView. The radio group is used
        // without a null check at the end, so the layout must contain it.
        radioGroup = (RadioGroup) hasViews.internalFindViewById(R.id.rg_addCustomer_Yun);
        View v = hasViews.internalFindViewById(R.id.image_map_addYunLocation);
        View btn_back_yun = hasViews.internalFindViewById(R.id.btn_back_yun);
        if (v != null) {
            // locationClient is read when the icon is tapped, so assigning it further down still
            // works.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { locationClient.startLocation(); }
            });
        }
        if (btn_back_yun != null) {
            btn_back_yun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { goBack(); }
            });
        }
        locationClient = new AMapLocationClient(activity);
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        ValueHelper.configureLocationOption(locationOption, AMapLocationClientOption.AMapLocationMode.Hight_Accuracy, false, false, true);
        // 获取一次定位结果：
        locationOption.setOnceLocation(true);
        // 获取最近精度最高的一次定位结果：
        locationOption.setOnceLocationLatest(true);
        locationClient.setLocationOption(locationOption);
        aMap = mapView.getMap();
        aMap.getUiSettings().setScaleControlsEnabled(true);
        radioGroup.setOnCheckedChangeListener(this::onRadioChecked);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Makes viewNotifier the current notifier so the registration below attaches this fragment
        // to it, then restores the previous notifier so other views are unaffected.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public AddYunCustomerFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        if ((contentView = super.onCreateView(inflater, group, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_ucaddcustomer_yun, group, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        radioGroup = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        viewNotifier.notifyViewChanged(this);
    }
}
