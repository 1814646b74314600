/*
 * Opens a connected RFCOMM socket to one device address. connectSocket first tries
 * connectReflective, which calls the non-public createRfcommSocket on channel 1. On any failure it
 * falls back to a socket created from the standard serial-port service UUID. Both paths close the
 * socket if connect fails, so the caller gets a connected SocketHolder or an exception.
 */
package f.o.a.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import f.o.a.bluetooth.socket.SocketHolder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class RfcommConnector {
	private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public String address;

	public RfcommConnector(String address) {
		this.address = address;
	}
	
	// falls back to a service-record socket when the reflective one fails
	public SocketHolder connectSocket() throws ConnectionException {
        SocketHolder soc = null;
        
        try {
            soc = connectReflective();
            return soc;
        } catch (Exception ex) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = adapter.getRemoteDevice(this.address);
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
                SocketHolder sh = new SocketHolder(socket);
                try {
                    sh.socket.connect();
                } catch (IOException connectEx) {
                    try {
                        // The unconnected socket is closed before the error is rethrown and turned
                        // into ConnectionException.
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    throw connectEx;
                }
                return sh;
            } catch (IOException ioex) {
                throw new ConnectionException(ioex.getMessage());
            }
        }
    }
	
	public final SocketHolder connectReflective()
            throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(this.address);
        // A missing createRfcommSocket(int) raises NoSuchMethodException, which connectSocket
        // treats as a reason to fall back.
        Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
        BluetoothSocket socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
        SocketHolder sh = new SocketHolder(socket);
        try {
            sh.socket.connect();
        } catch (IOException connectEx) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw connectEx;
        }
        return sh;
    }
}
