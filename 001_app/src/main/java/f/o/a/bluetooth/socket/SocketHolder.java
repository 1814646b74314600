/*
 * Mutable wrapper exposing one BluetoothSocket through a public field.
 */
package f.o.a.bluetooth.socket;

import android.bluetooth.BluetoothSocket;

public class SocketHolder {
	public BluetoothSocket socket;
    
    public SocketHolder(BluetoothSocket socket) {
        this.socket = socket;
    }
}
