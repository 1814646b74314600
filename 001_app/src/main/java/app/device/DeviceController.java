package app.device;

import android.os.SystemProperties;

import iData95.serial.barcode;

public class DeviceController {
	public barcode scanner = new barcode();
	public int deviceType = 0;//扫码模块的类型

	public static boolean ioPending = false;//IO标志位，发送IO信号前标记为假

	public DeviceController() {
		String code = SystemProperties.get("persist.idata.device.code", "");
		if (!code.equals("ZH188V100")) {
			if (code.equals("BW189V100")) {
				deviceType = 2;
			} else if (code.equals("SF186V100")) {
				deviceType = 3;
			} else if (code.equals("KB188V100")) {
				deviceType = 4;
			} else {
				deviceType = 1;
			}
		} else {
			deviceType = 1;
		}

	}

	public void releaseIo() {
		if (ioPending) {
			ioPending = false;
			if (this.deviceType == 4) {
				scanner.SetIoState(this.deviceType, 18);
			} else {
				scanner.SetIoState(this.deviceType, 17);
			}
		}
	}
}
