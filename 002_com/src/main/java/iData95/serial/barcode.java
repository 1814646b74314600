/*
 * JNI bindings for serial port and IO-line control, backed by the iData95-barcode native library
 * loaded when the class is initialised.
 */
package iData95.serial;

public class barcode
{
  public native void open(String Serialname, int baudrate, int databit, char parity, int stopbit);
  public native int SetIoState(int dev_num, int state);

  public native void close();

  public native int write(byte[] data);

  public native byte[] read();

  static {
    System.loadLibrary("iData95-barcode");
  }
}
