package printer.escpos.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import printer.escpos.PrinterPort;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Printer port over a Bluetooth RFCOMM (serial port profile) socket. isOpen opens the socket when it
 * is not yet open and tells the handler the outcome: 101 connected, 102 connection failed,
 * 103 closed. write sends the bytes on the socket's stream.
 */
public class BluetoothPort implements PrinterPort {
    public static final int STATE_CONNECTED = 101;
    public static final int STATE_CONNECT_FAILED = 102;
    public static final int STATE_CLOSED = 103;
    /**
     * The serial port profile UUID, which RFCOMM serial devices advertise.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    public final Handler handler;
    public BluetoothSocket socket;
    public OutputStream out;

    public BluetoothPort(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    @Override
    public synchronized boolean isOpen() {
        // A non-null out means connected. Otherwise this call blocks while it connects, and it
        // reports 101 or 102 on every attempt.
        if (out != null) return true;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
            socket.connect();
            out = socket.getOutputStream();
            notifyState(STATE_CONNECTED);
            return true;
        } catch (IOException e) {
            Log.e("BluetoothPort", "connect failed: " + e.getMessage());
            // Clears socket and out, so the next isOpen tries a fresh connection.
            closeSocket();
            notifyState(STATE_CONNECT_FAILED);
            return false;
        }
    }

    @Override
    public synchronized void close() {
        closeSocket();
        notifyState(STATE_CLOSED);
    }

    @Override
    public synchronized int write(byte[] srcData) {
        // Returns -1 when not connected; write never connects by itself, so isOpen has to come
        // first.
        if (out == null) return -1;
        try {
            out.write(srcData);
            out.flush();
            return srcData.length;
        } catch (IOException e) {
            Log.e("BluetoothPort", "write failed: " + e.getMessage());
            return -1;
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.e("BluetoothPort", "close failed: " + e.getMessage());
        }
        // Cleared even when close throws, so the port always counts as closed afterwards.
        socket = null;
        out = null;
    }

    private void notifyState(int state) {
        // With no handler, state changes go unreported.
        if (handler != null) handler.sendEmptyMessage(state);
    }
}
