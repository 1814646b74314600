/*
 * Raw byte channel to a printer; callers treat a negative write as failure.
 */
package printer.escpos;

/***
 * 通信接口
 */
public interface PrinterPort{
    boolean isOpen();
    void close();
    int write(byte[] srcData);
}
