/*
 * Holds one RFCOMM link to a Bluetooth printer. connect opens a socket through RfcommConnector and
 * takes its streams, write sends bytes in paced chunks of up to 1024, and disconnect closes the
 * streams and the socket. The connected flag gates all three, so connect must succeed before any
 * write. The address is normalized once and shared with the connector.
 */
package f.o.a.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import f.o.a.bluetooth.socket.SocketHolder;
import lib.print.sdk.util.thread.ThreadUtil;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnection implements Connection {
	public OutputStream out;
	public InputStream in;
	public SocketHolder socket;
	public RfcommConnector connector;
	public String address;
	public boolean connected;
	public String deviceName;
	
	public BluetoothConnection(String address) {
		this.connected = false;
		this.deviceName = "";
		this.connector = new RfcommConnector(normalizeAddress(address));
		this.address = normalizeAddress(address);
	}
	
	public void disconnect() throws ConnectionException {
		// The 5-second pause happens even when not connected, so this call always blocks its
		// thread.
		ThreadUtil.sleep(5000L);
		this.deviceName = "";
		
		if (this.connected) {
			// The flag is cleared before closing, so a failed close still leaves the object marked
			// disconnected.
			this.connected = false;
			try {
				this.out.close();
				this.in.close();
				this.socket.socket.close();
			} catch (IOException ex) {
				throw new ConnectionException(new StringBuilder("Could not disconnect from device: ")
						.append(ex.getMessage()).toString());
			}
		}
	}
	
	public void connect() throws ConnectionException {
        // An already connected object keeps its socket, and only the device name is refreshed
        // below.
        if (!this.connected) {
            try {
                this.socket = this.connector.connectSocket();
                
                this.out = this.socket.socket.getOutputStream();
                this.in = this.socket.socket.getInputStream();
                
                this.connected = true;
            } catch (Exception ex) {
                this.connected = false;
                throw new ConnectionException(new StringBuilder("Could not connect to device: ")
                        .append(ex.getMessage()).toString());
            }
        }
        
        try {
            // Only IllegalArgumentException, thrown by getRemoteDevice for a malformed address, is
            // converted to ConnectionException here.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            
            BluetoothDevice dev = adapter.getRemoteDevice(this.address);
            
            this.deviceName = dev.getName();
        } catch (IllegalArgumentException ex) {
            throw new ConnectionException(new StringBuilder("Error reading from connection: ")
                    .append(ex.getMessage()).toString());
        }
    }
	
	@Override
	public String toString() {
		return new StringBuilder("Bluetooth:").append(this.address).append(":").append(this.deviceName)
                .toString();
	}
	
	public void write(byte[] data) {
		writeRange(data, 0, data.length);
	}
	
	// writes in chunks of at most 1024 bytes, pausing briefly after each one
	@SneakyThrows
	public void writeRange(byte[] data, int offset, int length) {
        // @SneakyThrows lets the checked ConnectionException escape without a throws clause, which
        // is why write declares none.
        int bto = 1024;
        if (this.out == null || !this.connected) {
            throw new ConnectionException("The connection is not open");
        }
        
        // The local out counts the bytes left and shadows the stream field, which is reached as
        // this.out. For example, length 2500 sends 1024, 1024, then 452, and length 0 sends
        // nothing.
        for (int out = length; out > 0; out -= bto) {
            if (out <= 1024) {
                bto = out;
            }
            
            try {
                this.out.write(data, offset, bto);
                this.out.flush();
            } catch (IOException ex) {
                throw new ConnectionException(new StringBuilder("Error writing to connection: ")
                        .append(ex.getMessage()).toString());
            }
            
            // Each chunk is flushed and then followed by a 10 ms pause before the offset advances.
            ThreadUtil.sleep(10L);
            offset += bto;
        }
    }
	
	public static String normalizeAddress(String address) {
        if (address == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            // A bare 12-character address is split into six colon-separated pairs, so 0123456789ab
            // becomes 01:23:45:67:89:AB. Any other length is only uppercased, and null returns
            // null.
            if (address.length() == 12) {
                sb.append(address.substring(0, 2));
                sb.append(":");
                sb.append(address.substring(2, 4));
                sb.append(":");
                sb.append(address.substring(4, 6));
                sb.append(":");
                sb.append(address.substring(6, 8));
                sb.append(":");
                sb.append(address.substring(8, 10));
                sb.append(":");
                address = address.substring(10, 12);
            }

            sb.append(address);
            return sb.toString().toUpperCase();
        }
    }
}
