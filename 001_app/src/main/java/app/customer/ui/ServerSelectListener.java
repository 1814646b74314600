/*
 * Applies a server picked in the network-status spinner: the row at the chosen position in
 * configStore supplies ip and url, and the url host is tested on the configured port. If it
 * answers, the host and address go into AppConfig, the app preferences and the IP text, and the
 * position is remembered; otherwise a toast appears and the spinner may be moved back.
 */
package app.customer.ui;

import android.view.View;
import android.widget.AdapterView;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.config.AppConfig;
import app.net.tcp.SocketClient;
import app.main.client.settings.PrinterHelper;
import app.util2.UiUtils;
import org.androidannotations.api.sharedpreferences.SharedPreferencesCompat;

public class ServerSelectListener implements AdapterView.OnItemSelectedListener {
    public final NetworkStatusFragment host;

    public ServerSelectListener(NetworkStatusFragment networkStatusFragment) {
        this.host = networkStatusFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        Table table = this.host.configStore;
        // position indexes configStore rows directly, so the spinner entries must follow row
        // order.
        if (table != null && table.getRowCount() != 0) {
            Row row = this.host.configStore.rows.get(position);
            String ipAddress = row.getString(row.table.getFieldIndex("ip"));
            String internetIp = row.getString(row.table.getFieldIndex("url"));
            int port = AppConfig.fetchServerPort();
            if (SocketClient.isReachable(internetIp, port)) {
                AppConfig.serverHost = internetIp;
                // A blank ip column falls back to resolving the url host.
                if (ipAddress.equals("")) {
                    ipAddress = AppConfig.resolveHostAddress(internetIp);
                }
                AppConfig.setServerAddressIp(ipAddress);
                AppConfig.serverAddressIp = ipAddress;
                CurrentApplication.getAppComponent().edit().serverHost()
                        .put(internetIp).apply();
                this.host.ipText.setText(ipAddress);
                this.host.selectedIndex = position;
                return;
            }
            UiUtils.showToast("连接服务器【" + ipAddress + ":" + port + "】端口测试未通过！");
            NetworkStatusFragment fragment = this.host;
            // Fall back to the other entry when the newly chosen server is unreachable
            if (fragment.selectedIndex != position) {
                // Example: choosing entry 0 after entry 1 was accepted selects 1; any other
                // rejected choice selects 0.
                fragment.ipSpinner.setSelection(position == 0 ? 1 : 0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
