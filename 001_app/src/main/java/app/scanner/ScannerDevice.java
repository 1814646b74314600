/*
 * Empty marker type, implemented by CameraCapture and held in ScannerBase.sink.
 */
package app.scanner;

public interface ScannerDevice {

}
