/*
 * Sends raw data to a printer through one static PrinterPort built from a Bluetooth device. Text
 * is encoded with the charset field. Bitmaps are turned into per-row raster commands, with
 * optional run-length compression. Every output goes through sendBytes, which turns port failures
 * into negative codes. getInstance keeps one shared manager, but each constructor call replaces
 * the static port.
 */
package printer.escpos;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import printer.escpos.bluetooth.BluetoothPort;

import java.io.UnsupportedEncodingException;

public class PrinterManager{
	public static PrinterPort port;
	public static PrinterManager instance;
	public String charset = "gbk";
	
	public PrinterManager(BluetoothDevice btDevice, Handler handler){
		port = new BluetoothPort(btDevice, handler);
	}
	/**
	 * Returns -1 when there is no port and -2 when the data is null or empty. Returns -3 when
	 * write reports a negative value. Otherwise it returns the length of srcData.
	 */
	public int sendBytes(byte[] srcData) {
		if(port == null){
			Log.e("PrinterInstance", "sendBytesData failed! myPrinterPort is null");
			return (-1);
		}
		if(srcData == null || srcData.length == 0){
			Log.w("PrinterInstance", "sendBytesData failed! srcData is null or srcData has no srcData!");
			return (-2);
		}
		//send data
		int ret = port.write(srcData);
		if(ret < 0){
			ret = -3;
		}else ret = srcData.length;
		//return result
		return ret;
	}
	/**
	 * Assumes a 576-dot line and rounds the left margin down to a multiple of 8, so it fills whole
	 * bytes. For example, a 390-wide bitmap centred gives (576-390)/2 = 93, which rounds to 88.
	 * NONE uses the width argument as the margin. Only exact opaque white (0xFFFFFFFF) stays
	 * blank; any other pixel prints. Because each row is w/8 bytes, up to 7 columns on the right
	 * are dropped.
	 */
	public void printBitmap(Bitmap bitmap, Alignment alignment, int width, boolean compress){
		if(compress){
			int leftMargin = 0;
			switch(alignment){
				case START : leftMargin = 0; break;
				case CENTER : {
					leftMargin = (576 - bitmap.getWidth()) / 2;
					if(leftMargin % 8 != 0){
						leftMargin = leftMargin / 8;
						leftMargin = leftMargin * 8;
					}
				}
				break;
				case END : {leftMargin = 576 - bitmap.getWidth();
					if(leftMargin % 8 != 0){
						leftMargin = leftMargin / 8;
						leftMargin = leftMargin * 8;
					}
				}
				break;
				default : {
					leftMargin = width;
					if(leftMargin % 8 != 0){
						leftMargin = leftMargin / 8;
						leftMargin = leftMargin * 8;
					}
				}
				break;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int tb = w / 8;
			byte[] result = new byte[10 * 1024 * 1024];
			byte[] flag = new byte[tb];
			int[] temp = new int[0x8];
			int finalLen = 0;
			// 已写入result的总字节数
			int dataLen = 0;
			int bytelen = 0;
			System.out.println("+++++++++++++++ Total Bytes: " + ((tb + 4) * h));
			for(int y  = 0; y < h; y++){
				for(int x = 0; x < tb; x++){
					for(int j = 0; j < 0x8; j++){
						int pix = bitmap.getPixel(x * 8 + j, y);
						if(pix == 0xFFFFFFFF)temp[j] = 0;
						else temp[j] = 1;
					}
					int tempResult = (byte)((temp[0] << 7) + (temp[1] << 6) + (temp[2] << 5) + (temp[3] << 4) + (temp[4] << 3) + (temp[5] << 2) + (temp[6] << 1) + temp[7]);
					flag[x] = (byte)tempResult;
				}
				byte[] add = new byte[1024];
				// Each row is made of the margin's zero bytes followed by the packed row bytes,
				// and this is then run-length encoded.
				for(int i = 0; i < (leftMargin / 8); i++){
					add[i] = 0;
				}
				System.arraycopy(flag, 0, add, leftMargin / 8, tb);
				bytelen = (leftMargin / 8) + tb;
				byte[] srcData = new byte[bytelen];
				System.arraycopy(add, 0, srcData, 0, bytelen);
				
				// 行程编码：每组为(重复次数, 字节值)
				byte[] dst = new byte[768];
				int count = 0;
				byte bef = -1;
				int dstSize = 0;
				// Example: the bytes 00 00 FF become the pairs (2,00) and (1,FF). The last pair is
				// flushed at the final index.
				if(bytelen != 0){
					for(int i = 0; i < bytelen; i++){
						if(i == 0)
						bef = srcData[0];
						if(bef == srcData[i]){
							count++;
						}else{
							dst[dstSize++] = (byte)count;
							dst[dstSize++] = srcData[i - 1];
							bef = srcData[i];
							count = 1;
						}
						if(i == (bytelen - 1)){
							dst[dstSize++] = (byte)count;
							dst[dstSize++] = srcData[i];
						}
					}
					byte[] size = new byte[dstSize];
					System.arraycopy(dst, 0, size, 0, dstSize);
					srcData = size;
				}else{
					srcData = null;
				}
				// finalLen always points at the last byte written, so every row after the first
				// moves it forward before writing. A row is framed as 0x18, the length byte, the
				// pairs, then 0x15 0x01. The example above gives 18 04 02 00 01 FF 15 01.
				if(y != 0){
					finalLen ++;
					result[finalLen] = 0x18;
				}else{
					result[finalLen] = 0x18;
				}
				finalLen ++;
				result[finalLen] = (byte)srcData.length;
				for(int i = 0; i < srcData.length; i++){
					finalLen ++;
					result[finalLen] = srcData[i];
				}
				Log.i("sprt","长度:"+srcData.length);
				finalLen++;
				result[finalLen] = 0x15;
				finalLen++;
				result[finalLen] = 0x01;
				// Each row adds its encoded length plus 4 framing bytes. This is how much of
				// result gets sent.
				dataLen += srcData.length + 4;
			}
			Log.i("sprt","count:"+dataLen);
			byte[] srcData = new byte[dataLen];
			System.arraycopy(result, 0, srcData, 0, dataLen);
			Log.v("imgbuf","数据长度:" + dataLen);
			// Builds a hex dump for the log, with two digits and a space per byte.
			StringBuilder StringBuilder = new StringBuilder("");
			if (dataLen <= 0) {
				StringBuilder = null;
			}
			for (int i = 0; i < dataLen; i++) {
				String hv = Integer.toHexString(srcData[i] & 0xFF);
				if (hv.length() < 2) {
					StringBuilder.append(0);
				}
				StringBuilder.append(hv + " ");
			}
			Log.v("imgbuf", StringBuilder == null ? null : StringBuilder.toString());
			sendBytes(srcData);
		}else{
			int leftMargin = 0;
			switch(alignment){
				case START : leftMargin = 0; break;
				case CENTER : {
					leftMargin = (576 - bitmap.getWidth()) / 2;
					if(leftMargin % 8 != 0){
						leftMargin = leftMargin / 8;
						leftMargin = leftMargin * 8;
					}
				}
				break;
				case END : {leftMargin = 576 - bitmap.getWidth();
					if(leftMargin % 8 != 0){
						leftMargin = leftMargin / 8;
						leftMargin = leftMargin * 8;
					}
				}
				break;
				default : {
					leftMargin = width;
					if(leftMargin % 8 != 0){
						leftMargin = leftMargin / 8;
						leftMargin = leftMargin * 8;
					}
				}
				break;
			}
			//获得图片的宽和高
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int tb = w / 8;
			// The buffer is exactly one row frame per line: 0x16, the length byte, the margin
			// zeros, the row bytes, then 0x15 0x01. The length byte holds margin/8 + tb and must
			// fit in one byte. A 576-wide image at START gives 72.
			byte[] result = new byte[(tb + leftMargin / 8 + 4) * h];
			byte[] flag = new byte[tb];
			//二值化处理
			int[] temp = new int[0x8];
			int m = 0;
			System.out.println("+++++++++++++++ Total Bytes: " + ((tb + 4) * h));
			for(int y  = 0; y < h; y++){
				//一行一行扫描
				for(int x = 0; x < tb; x++){
					for(int j = 0; j < 0x8; j++){
						int pix = bitmap.getPixel(x * 8 + j, y);
						if(pix == 0xFFFFFFFF)temp[j] = 0;
						else temp[j] = 1;
					}
					int tempResult = (byte)((temp[0] << 7) + (temp[1] << 6) + (temp[2] << 5) + (temp[3] << 4) + (temp[4] << 3) + (temp[5] << 2) + (temp[6] << 1) + temp[7]);
					flag[x] = (byte)tempResult;
				}
				//组合打印命令进入数组
				if(y != 0){
					m++;
					result[m] = 0x16;
				}else{
					result[m] = 0x16;
				}
				m++;
				result[m] = (byte)((leftMargin / 8) + tb);
				for(int i = 0; i < (leftMargin / 8); i++){
					m++;
					result[m] = 0;
				}
				for(int i = 0; i < tb; i++){
					m++;
					result[m] = flag[i];
				}
				result[++m] = 0x15;
				result[++m] = 0x1;
			}
			sendBytes(result);
		}
	}
	/**
	 * If encoding fails, sourceBytes stays null, so sendBytes returns -2 and nothing is sent.
	 */
	public void sendText(String content) {
		byte[] sourceBytes = null;
		try{
			if(charset != "")sourceBytes = content.getBytes(charset);
			else sourceBytes = content.getBytes();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		sendBytes(sourceBytes);
	}
	/**
	 * The arguments matter only on the first call. Later calls return the existing instance and
	 * ignore them.
	 */
	public static synchronized PrinterManager getInstance(BluetoothDevice btDevice, Handler handler){
		if(instance == null){
			instance = new PrinterManager(btDevice, handler);
		}
		return instance;
	}
}
