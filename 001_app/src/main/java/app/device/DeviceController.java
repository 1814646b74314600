/*
 * Works out a scanner module type from a system property once, at construction, and resets the IO
 * trigger through the barcode object when the shared flag is set.
 */
package app.device;

import android.os.SystemProperties;

import iData95.serial.barcode;

public class DeviceController {
	public barcode scanner = new barcode();
	public int model = 0;//扫码模块的类型

	public static boolean triggered = false;//IO标志位，发送IO信号前标记为假

	public DeviceController() {
		// Only three codes get their own model number; any other code, including the empty
		// default, maps to model 1.
		String code = SystemProperties.get("persist.idata.device.code", "");
		if (!code.equals("ZH188V100")) {
			if (code.equals("BW189V100")) {
				model = 2;
			} else if (code.equals("SF186V100")) {
				model = 3;
			} else if (code.equals("KB188V100")) {
				model = 4;
			} else {
				model = 1;
			}
		} else {
			model = 1;
		}

	}

	public void releaseIo() {
		// triggered is static and shared by every instance, and it is cleared before SetIoState,
		// so a repeated call does nothing until the flag is set again.
		if (triggered) {
			triggered = false;
			if (this.model == 4) {
				scanner.SetIoState(this.model, 18);
			} else {
				scanner.SetIoState(this.model, 17);
			}
		}
	}
}
