/*
 * Drives a serially attached scanner through the native barcode class. The constructor reads the
 * persist.idata.device.code system property to pick a device number. That number selects the
 * serial port and trigger polarity and is passed with every SetIoState call. Barcode_open opens
 * the port, parks the trigger at its idle level and powers the module on. Barcode_StartScan and
 * Barcode_StopScan toggle the trigger line, and Barcode_Close powers off and closes the port.
 * ReadBarcodeData chains a 600 ms trigger pulse with a read.
 */
package com.lorreVan.barcodecontroll;

import android.os.SystemProperties;

import iData95.serial.barcode;

public class BarcodeControll {
	private barcode mSerialPort = new barcode();

	/**
	 * Static, so shared by every instance; true while the trigger is held at its active level,
	 * which makes repeated start or stop calls send nothing.
	 */
	private static boolean bScanning = false;
	private static boolean bStart = false;

	private final int IOCTRL_PMU_BARCODE_ON 		= 5;
	private final int IOCTRL_PMU_BARCODE_OFF 		= 6;
	private final int IOCTRL_PMU_BARCODE_TRIG_HIGH 	= 17;
	private final int IOCTRL_PMU_BARCODE_TRIG_LOW 	= 18;

	private final int IOCTRL_PMU_LED_RED_ON   = 0x00010001;
	private final int IOCTRL_PMU_LED_RED_OFF  = 0x00010002;
	private final int IOCTRL_PMU_LED_BLUE_ON   = 0x00010003;
	private final int IOCTRL_PMU_LED_BLUE_OFF  = 0x00010004;
	private final int IOCTRL_PMU_LED_GREEN_ON   = 0x00010005;
	private final int IOCTRL_PMU_LED_GREEN_OFF  = 0x00010006;
	
	/**
	 * Set to 1 to 4 by the constructor; an unknown or empty device code falls back to 1, the same
	 * as ZH188V100.
	 */
	private int dev_num = 0;

	public BarcodeControll() {
		String dev_code = SystemProperties.get("persist.idata.device.code", "");
	
		if (dev_code.equals("ZH188V100"))
		{
			dev_num = 1;
		}
		else if (dev_code.equals("BW189V100"))
		{
			dev_num = 2;
		}
		else if (dev_code.equals("SF186V100"))
		{
			dev_num = 3;
		}
		else if (dev_code.equals("KB188V100"))
		{
			dev_num = 4;
			
		}
		else
		{
			dev_num = 1;
		}
	}
	
	public void Barcode_open() {
        // Every port is opened at 9600 baud, 8 data bits, no parity, 1 stop bit; the trigger then
        // rests at its idle level, HIGH for devices 1 to 3 and LOW for device 4.
        switch(dev_num) {
            case 1:
	                mSerialPort.open("/dev/ttyMT3", 9600, 8, 'N', 1);
			 mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_HIGH);
			break;
			
	        case 2:
			 mSerialPort.open("/dev/ttyMSM2", 9600, 8, 'N', 1);
			 mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_HIGH);
			break;
			
		 case 3:
			 mSerialPort.open("/dev/mttyS21",9600, 8,'N',1);
			 mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_HIGH);
			break;
			
		 case 4:
		 	  mSerialPort.open("/dev/ttyMT0", 9600, 8, 'N', 1);
			  mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_LOW);
			break;
			
		 default:
			break;
        }
		 
		bScanning=false;
		bStart=false;
        Scan_power_On();

	}

    public void SetRedledState(boolean on){
    	if(on)
    		mSerialPort.SetIoState(dev_num,IOCTRL_PMU_LED_RED_ON);
    	else
    		mSerialPort.SetIoState(dev_num,IOCTRL_PMU_LED_RED_OFF);

    }
    public void SetGreenState(boolean on){
    	if(on)
    		mSerialPort.SetIoState(dev_num,IOCTRL_PMU_LED_GREEN_ON);
    	else
    		mSerialPort.SetIoState(dev_num,IOCTRL_PMU_LED_GREEN_OFF);

    }
    public void SetBlueState(boolean on){
    	if(on)
    		mSerialPort.SetIoState(dev_num,IOCTRL_PMU_LED_BLUE_ON);
    	else
    		mSerialPort.SetIoState(dev_num,IOCTRL_PMU_LED_BLUE_OFF);

    }
	public void Barcode_Close() {
		Scan_power_Off();
		mSerialPort.close();
		 // The trigger is driven LOW after closing regardless of device, which is the idle level
		 // only for device 4.
		 mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_LOW);
			bStart = false;
	}

	private void Scan_power_On() {
		mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_ON);
	}

	private void Scan_power_Off() {
		
		 mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_OFF);
		
	}

	public void Barcode_StartScan() {

		bStart = true;
		if (!bScanning) {
			bScanning = true;
			// The trigger line polarity is inverted on device 4
			if(dev_num == 4)
				mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_HIGH);
			else
				mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_LOW);
		}
	}

	public void Barcode_StopScan() {

			// Sends the idle level only when a scan is active, so calling stop without a prior
			// start changes nothing.
			if (bScanning) {
				bScanning = false;
				if(dev_num == 4)
					mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_LOW);
				else
					mSerialPort.SetIoState(dev_num, IOCTRL_PMU_BARCODE_TRIG_HIGH);
			}
	       
	}

	public byte[] Barcode_Read() {

		return mSerialPort.read();
	}

	public byte[] ReadBarcodeData() {
		String info = "";
        // Holds the trigger active for 600 ms, releases it, then reads whatever the port has
        // received.
        Barcode_StartScan();
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        Barcode_StopScan();
		byte[] buffer=null;
		buffer = Barcode_Read();
		info = new String(buffer);

		if (info.length() > 1 && bStart) {
			return buffer;
		}

		return buffer;

	}

}
