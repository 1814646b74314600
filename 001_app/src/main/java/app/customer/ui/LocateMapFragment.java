/*
 * Subclass of MapLocateFragment that wires its views through the AndroidAnnotations notifier.
 * onCreate registers this fragment with its own registry, and onViewCreated fires
 * notifyViewChanged, which runs onViewChanged. That method attaches click handlers, takes the
 * pending Row, configures a location client, and starts locating once the map has loaded.
 * internalFindViewById searches rootView, so it returns null after the view is destroyed.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.ixrilor.fenxiao.R;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import app.data.Row;

public final class LocateMapFragment
extends MapLocateFragment
implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier registry = new OnViewChangedNotifier();
    private HashMap _$_findViewCache;

    public LocateMapFragment() {
        _$_findViewCache = new HashMap();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Either view may be missing from the layout, so a listener is attached only when its view
        // is found.
        View returnLocationView = finder.internalFindViewById(R.id.imageView_clock_returnLocation);
        View textView_title_back = finder.internalFindViewById(R.id.textView_title_back);
        if (returnLocationView != null) {
            returnLocationView.setOnClickListener((new View.OnClickListener() {
                public final void onClick(View it) {
                    MapLocateFragment fragment = LocateMapFragment.this;
                    // Redraws the location markers first, then asks the client for a fresh fix.
                    fragment.drawLocationMarkers();
                    fragment.locationClient.startLocation();
                }
            }));
        }

        if (textView_title_back != null) {
            textView_title_back.setOnClickListener((new View.OnClickListener() {
                public final void onClick(View it) {
                    LocateMapFragment.this.reloadData();
                }
            }));
        }

        // pendingData is expected to be a Row; any other type throws ClassCastException here.
        Object data = this.pendingData;
        if (data != null) {
            this.locationRow = (Row)data;
        }

        this.locationClient = new AMapLocationClient(this.activity);
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setNeedAddress(false);
        locationOption.setOnceLocation(false);
        locationOption.setWifiActiveScan(true);
        // This later call overrides the false set above, so the client makes a single fix, using
        // the latest available result.
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(true);
        this.locationClient.setLocationOption(locationOption);
        // Relies on mapView already being set by the superclass view creation, because this method
        // runs from onViewCreated.
        this.aMap = this.mapView.getMap();
        this.aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            public final void onMapLoaded() {
                LocateMapFragment.this.startLocating();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's registry so the listener is registered there, then restores the
        // previous notifier after super.onCreate.
        OnViewChangedNotifier currentBak = OnViewChangedNotifier.replaceNotifier(this.registry);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(currentBak);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating its own layout when the superclass returns no view.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_customer_map_locate, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing rootView makes internalFindViewById return null once the view is gone.
        super.onDestroyView();
        this.rootView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.registry.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View root = this.rootView;
        if (root == null) {
            return null;
        } else {
            return root.findViewById(id);
        }
    }

}
