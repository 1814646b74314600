/*
 * Builds printer command bytes for barcodes and 2D codes from a type byte, barcode settings and
 * text content. encode() picks the path by type. Types 0x48 and any unlisted type go straight to
 * encodeBarcode. Type 0x49 is first rewritten into Code128 with code-set switch markers and then
 * goes to encodeBarcode. Types 0x64 to 0x66 build a GS Z / ESC Z 2D-code command. Content is
 * turned into bytes with the charset field, which is "gbk" unless changed.
 */
package printer.escpos;

import java.io.UnsupportedEncodingException;

// EscCommand类
public class EscCommand{
	public byte type;
	public String content;
	public String charset = "gbk";
	public int barcodeWidth;
	public int barcodeHeight;
	public int hriPosition;
	public EscCommand(byte type, int barcodeWidth, int barcodeHeight, int hriPosition, String content){
		this.type = type;
		this.barcodeWidth = barcodeWidth;
		this.barcodeHeight = barcodeHeight;
		this.hriPosition = hriPosition;
		this.content = content;
	}
	/**
	 * The buffer holds 13 bytes plus the content: 9 for the width, height and HRI settings, 2 for
	 * GS k, and 2 slots for param. So param must hold at most two bytes. Returns null when the
	 * charset is not supported.
	 */
	public final byte[] encodeBarcode(String content, byte... param) {
		byte[] sourceBytes = null;
		try{
			if(charset != "")sourceBytes = content.getBytes(charset);
			else sourceBytes = content.getBytes();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			return null;
		}
		byte[] cmd = new byte[3+10+sourceBytes.length];
		int offset = 0;
		//选条码宽度
		cmd[offset++] = 0x1D;
		cmd[offset++] = 0x77;
		// An out-of-range width, such as 7 or 0, falls back to 2.
		if(this.barcodeWidth >= 2 && this.barcodeWidth <= 6)cmd[offset++] = (byte)this.barcodeWidth;
		else cmd[offset++] = 2;
		
		//选条码高度
		cmd[offset++] = 0x1D;
		cmd[offset++] = 0x68;
		// A height outside 1..255, such as 0 or 300, falls back to 0xa2, which is 162 dots.
		if(this.barcodeHeight >= 1 && this.barcodeHeight <= 255)cmd[offset++] = (byte)this.barcodeHeight;
		else cmd[offset++] = (byte)0xa2;
		
		//选HRI字符位置
		cmd[offset++] = 0x1D;
		cmd[offset++] = 0x48;
		if(this.hriPosition >= 0 && this.hriPosition <= 3)cmd[offset++] = (byte)this.hriPosition;
		else cmd[offset++] = (byte)0;
		
		//生成条码
		cmd[offset++] = 0x1D;
		cmd[offset++] = 0x6B;
		for(byte i : param)cmd[offset++] = i;
		for(byte i : sourceBytes)cmd[offset++] = i;
		return cmd;
	}
	public byte[] encode(){
		byte[] srcData = null;
		String content;
		content = this.content;
		switch(this.type){
			case 0x48://条码打印 字符"H"
			// The length byte is the character count of the content.
			srcData = encodeBarcode(content, this.type, (byte)content.length());
			break;
			case 0x49://条码打印 字符"I". 用于GS k功能的Code128码的打印
			byte []result3 = new byte[1024];
			int count = 0;
			int length = content.length();
			char []data = content.toCharArray();
			// 插入码集切换符后的编码长度
			int codeLen = length;
			boolean isOverlapA = false;
			boolean type = false;
			boolean addTable = false;
			boolean inCodeB = false;
			
			for(int i = 0; i < length; i++)
			{
				// Control characters need code set A. The "{A" marker is added only when the code
				// is not already in set A.
				if((byte)data[i] >= 0x00 && (byte)data[i] <= 0x1F)
				{
					if(i == 0 || !type)
					{
						result3[count++] = (byte)'{';
						result3[count++] = (byte)'A';
						type = true;
						addTable = false;
						inCodeB = false;
						codeLen += 2;
					}
					result3[count++] = (byte)data[i];
					continue;
				}
				if((byte)data[i] >= 0x30 && (byte)data[i] <= 0x39)
				{
					if(!addTable)
					{
						// 后面连续8个数字时才切换到C码集
						byte num1 = 1;
						while(num1 < 9)
						{
							if((i + num1 != length) && ((byte)data[i + num1] >= 0x30 && (byte)data[i + num1] <= 0x39))
							{
								if(num1 == 8) isOverlapA = true;
								num1++;
								continue;
							}
							isOverlapA = false;
							break;
						}
					}
					if(isOverlapA)
					{
						if(!addTable)
						{
							result3[count++] = (byte)'{';
							result3[count++] = (byte)'C';
							addTable = true;
							type = false;
							inCodeB = false;
							codeLen = codeLen + 2;
						}
						// Two digits are packed into one value, so "47" becomes 4*10+7 = 47. A
						// last lone digit, or a digit followed by a non-digit, falls through to
						// set B.
						if(!(i >= (length - 1)))
						{
							if((byte)data[i + 1] >= 0x30 && (byte)data[i + 1] <= 0x39)
							{
								byte number = (byte)(((byte)(data[i]) - 0x30) * 10);
								byte number2 = (byte)((byte)data[i + 1] - 0x30);
								number = (byte)(number + number2);
								result3[count++] = number;
								i += 1;
								codeLen -= 1;
								continue;
							}
						}
					}
				}
				// Every other character goes out in code set B, with "{B" written once on entry.
				if(!inCodeB)
				{
					result3[count++] = (byte)'{';
					result3[count++] = (byte)'B';
					codeLen = codeLen + 2;
					addTable = false;
					type = false;
					inCodeB = true;
				}
				result3[count++] = (byte)data[i];
			}
			// The first codeLen bytes of result3 become the content, and codeLen is also sent as
			// the length byte.
			srcData = encodeBarcode(new String(result3, 0, codeLen), this.type, (byte)codeLen);
			break;
			case 0x64:
			case 0x65:
			case 0x66:
			int width = this.barcodeWidth;
			int height = this.barcodeHeight;
			int position = this.hriPosition;
			byte[] sourceBytes = null;
			try{
				if(charset != "")sourceBytes = content.getBytes(charset);
				else sourceBytes = content.getBytes();
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
				break;
			}
			srcData = new byte[10+sourceBytes.length];
			srcData[0] = 0x1D;
			srcData[1] = 0x5A;
			// Types 0x64, 0x65 and 0x66 map to symbol selectors 0, 1 and 2. Width, height and
			// position are copied as raw bytes, with no range check.
			srcData[2] = (byte)(this.type - 0x64);
			srcData[3] = 0x1B;
			srcData[4] = 0x5A;
			srcData[5] = (byte)width;
			srcData[6] = (byte)height;
			srcData[7] = (byte)position;
			//数据长度（低字节、高字节）
			srcData[8] = (byte)(sourceBytes.length % 0x100);
			srcData[9] = (byte)(sourceBytes.length / 0x100);
			for(int i = 0; i < sourceBytes.length; i++){
				srcData[i + 10] = sourceBytes[i];
			}
			break;
			default://条码类型
			// Only the type byte is passed as a parameter here.
			srcData = encodeBarcode(content, this.type);
			break;
		}
		return srcData;
	}
}
