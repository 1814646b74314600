/*
 * Shows customer locations on a map and binds its views through an AndroidAnnotations notifier.
 * onCreate registers the fragment on its own busRegistry, onCreateView supplies rootView, and
 * onViewCreated fires notifyViewChanged, which runs onViewChanged to look up the panels and
 * switch, attach listeners and configure the map. Toggling the offline switch clears the map,
 * recentres it on the last location, queries customers between the centres of the left and right
 * panels, and adds one marker per returned row. onDestroyView drops every view reference so the
 * next onViewChanged finds them again.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;

import d.t.JsonUtil;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 客户路线地图
 */
public final class CustomerLineMapFragment extends LineMapFragment implements HasViews, OnViewChangedListener {

    public View rootView;

    public CustomerLineMapFragment() {
        new HashMap<>();
    }

    /**
     * Returns null while rootView is unset, which is before onCreateView and after onDestroyView,
     * so every lookup in onViewChanged is null-checked before use.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may already provide a view; customer_line_map_main is inflated only when
        // it returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.customer_line_map_main, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged(this) now that rootView is set, so the lookups there can find their
        // views.
        busRegistry.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        // The references are cleared after the base teardown so detached views are not kept alive;
        // onViewChanged assigns them again when a new view is created.
        super.onDestroyView();
        this.rootView = null;
        this.leftPanel = null;
        this.rightPanel = null;
        this.bottomPanel = null;
        this.offlineSwitch = null;
    }

    public final OnViewChangedNotifier busRegistry = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this fragment's notifier is the current one while the base class is created
        OnViewChangedNotifier defaultBus = OnViewChangedNotifier.replaceNotifier(this.busRegistry);

        // Registration goes to whichever notifier is current, so it has to happen inside the swap,
        // or busRegistry.notifyViewChanged would never call onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        super.onCreate(savedInstanceState);

        // Puts back the notifier returned by the first replaceNotifier call, so later
        // registrations elsewhere are not sent to this fragment's busRegistry.
        OnViewChangedNotifier.replaceNotifier(defaultBus);
    }

    @Override
    public void onViewChanged(HasViews rootContainer) {

        this.leftPanel = rootContainer.internalFindViewById(R.id.customer_map_left);
        this.rightPanel = rootContainer.internalFindViewById(R.id.customer_map_right);
        this.bottomPanel = rootContainer.internalFindViewById(R.id.customer_map_bottom);
        this.offlineSwitch = rootContainer.internalFindViewById(R.id.switchCompat);

        View v = rootContainer.internalFindViewById(R.id.imageView_clock_returnLocation);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping before starting makes the location client request a fresh fix even
                    // if it is already running.
                    locationClient.stopLocation();
                    locationClient.startLocation();
                }
            });
        }

        if (this.offlineSwitch != null) {
            this.offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Existing markers are cleared first, so each toggle redraws the customer set
                    // instead of stacking duplicates.
                    aMap.clear(true);
                    // The screen centres of the two panels, converted by getViewCenterLatLng, are
                    // passed as the corners of the customer query.
                    LatLng leftPointLatLng = getViewCenterLatLng(leftPanel);
                    LatLng rightPointLatlng = getViewCenterLatLng(rightPanel);
                    // lastLocation is dereferenced without a check, so this handler expects a
                    // location fix to exist before the switch is toggled.
                    JsonUtil.moveMapTo(lastLocation.getLatitude(), lastLocation.getLongitude(), aMap, lastLocation.getAccuracy());
                    try {
                        Table customerTable = queryCustomers(leftPointLatLng, rightPointLatlng);
                        if (customerTable != null) {
                            for (Row customerRow : customerTable.rows) {
                                // -1 is passed as the default when reading the AliLat and AliLng
                                // fields of each row.
                                double latitude = customerRow.getDouble(customerRow.table.getFieldIndex("AliLat"), -1);
                                double longitude = customerRow.getDouble(customerRow.table.getFieldIndex("AliLng"), -1);
                                // Each marker also receives the switch's current checked state and
                                // the whole customer row.
                                JsonUtil.addCustomerMarker(activity, latitude, longitude, aMap, customerRow, offlineSwitch.isChecked());
                            }
                        }
                    } catch (Exception e) {
                        // Because the loop sits inside the try, a failure on one row stops the
                        // remaining markers from being added.
                        e.printStackTrace();
                    }
                }
            });
        }

        // aMap is first obtained here, and the listeners below depend on it, so they must stay
        // after this assignment.
        this.aMap = this.mapView.getMap();
        this.offlineMapManager = new OfflineMapManager(activity, null);
        this.aMap.setInfoWindowAdapter(this);

        // Location setup is deferred until the map reports that it has loaded.
        this.aMap.setOnMapLoadedListener(this::setupLocation);

        // Camera changes are handed to MapCameraListener, which keeps a reference to this
        // fragment.
        this.aMap.setOnCameraChangeListener(new MapCameraListener(
                this
        ));

        this.aMap.setOnMarkerClickListener(this::onMarkerClick);

    }
}
