package f.o.a.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Searches for Bluetooth printers: runs the adapter's device discovery and reports every device it
 * finds as a ListItem (address and name), then the end of the search.
 */
public class BluetoothDiscoverer {
	public static void findPrinters(Context context, final DiscoveryListener listener) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			listener.onSearchFailed("没有找到蓝牙设备");
			return;
		}
		if (!adapter.isEnabled()) {
			listener.onSearchFailed("蓝牙未打开");
			return;
		}
		// The application context outlives the caller, so the receiver can stay registered until
		// discovery finishes even if the calling screen is gone.
		final Context appContext = context.getApplicationContext();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null) {
						listener.onDeviceFound(new ListItem(device.getAddress(), device.getName()));
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
					// Cancelling an earlier search sends a finished broadcast of its own. While
					// the new search is still running, that broadcast is ignored, so the receiver
					// is not dropped too early.
					if (adapter.isDiscovering()) { // the end of the search cancelled below
						return;
					}
					appContext.unregisterReceiver(this);
					listener.onSearchFinished();
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before discovery starts, so no found or finished broadcast is missed.
		appContext.registerReceiver(receiver, filter);
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		if (!adapter.startDiscovery()) {
			appContext.unregisterReceiver(receiver);
			listener.onSearchFailed("无法开始搜索蓝牙设备");
		}
	}
}
