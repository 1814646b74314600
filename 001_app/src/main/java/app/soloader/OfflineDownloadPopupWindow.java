/*
 * Popup that shows one city's offline map download and lets the user act on it through an
 * OfflineMapManager. updateState must run before any click: it sets the title and the primary and
 * cancel button labels and visibility for a numeric state, and stores that state and the city
 * name. onClick reads both stored values to decide whether the primary button pauses the manager
 * or restarts the city's download; a second button removes the city, and a third only dismisses.
 * Exceptions during click handling are printed, not thrown.
 */
package app.soloader;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.navi.R;

public final class OfflineDownloadPopupWindow extends BasePopupWindow implements View.OnClickListener {
    public View contentView;
    public TextView titleView;
    public TextView primaryButton;
    public TextView cancelButton;
    public TextView statusView;
    /**
     * Last state given to updateState; onClick compares it against the same codes, so both methods
     * must agree on their meaning.
     */
    public int state;
    public OfflineMapManager mapManager;
    public String cityName;


    public OfflineDownloadPopupWindow(Context context, OfflineMapManager offlineMapManager) {
        super(context);
        mapManager = offlineMapManager;
    }

    /**
     * Buttons change only for states 0, 2, 3, 4, -1, 101, 102 and 103; any other value still
     * updates the title and stored fields but leaves the buttons as they were.
     */
    public final void updateState(int i, String cityName) {
        titleView.setText(cityName);
        if (i == 0) {
            primaryButton.setText("\u6682\u505c\u4e0b\u8f7d");
            primaryButton.setVisibility(View.VISIBLE);
            cancelButton.setText("\u53d6\u6d88\u4e0b\u8f7d");
        }
        // State 0 also reaches this chain, matches none of its branches, and so keeps the settings
        // made just above.
        if (i == 2) {
            primaryButton.setVisibility(View.GONE);
            cancelButton.setText("\u53d6\u6d88\u4e0b\u8f7d");
        } else if (i == -1 || i == 101 || i == 102 || i == 103) {
            primaryButton.setText("\u7ee7\u7eed\u4e0b\u8f7d");
            primaryButton.setVisibility(View.VISIBLE);
        } else {
            if (i == 3) {
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText("\u7ee7\u7eed\u4e0b\u8f7d");
                cancelButton.setText("\u53d6\u6d88\u4e0b\u8f7d");
            } else if (i == 4) {
                cancelButton.setText("\u5220\u9664");
                primaryButton.setVisibility(View.GONE);
            }
        }
        this.state = i;
        this.cityName = cityName;
    }

    @Override
    public final void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.dimen.amap_navi_search_input_hint_text_size) {
                // State 0 pauses the manager; state 3, -1, 101, 102 or 103 restarts the stored
                // city's download; any other state changes nothing, but the popup is dismissed in
                // every case.
                if (state == 0) {
                    primaryButton.setText("\u7ee7\u7eed\u4e0b\u8f7d");
                    mapManager.pause();
                } else if (state == 3 || state == -1 || state == 101 || state == 102 || state == 103) {
                    primaryButton.setText("\u6682\u505c\u4e0b\u8f7d");
                    mapManager.downloadByCityName(cityName);
                }
                dismiss();
            } else if (id == R.dimen.amap_navi_search_input_text_size) {
                // Without a stored city name nothing is removed and the popup stays open.
                if (!TextUtils.isEmpty(cityName)) {
                    mapManager.remove(cityName);
                    dismiss();
                }
            } else if (id == R.dimen.amap_navi_guide_filling) {
                dismiss();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
