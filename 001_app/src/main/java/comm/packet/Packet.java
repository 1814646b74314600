/*
 * Parses a packet: a 12-byte Header, a 4-byte value at offset 12, a byte at 16, a type byte at 17
 * and a 4-byte length at 18. Then come length bytes of UTF-8 text from offset 22.
 */
package comm.packet;

import d.t.JsonUtil;

import java.io.UnsupportedEncodingException;

public class Packet {
    // 包头
    public Header header = null;
    public int type = 0;
    public String text = "";

    public Packet(byte[]value) throws UnsupportedEncodingException {
        byte[] tmp = new byte[12];
        System.arraycopy(value, 0, tmp, 0, tmp.length);
        this.header = new Header(tmp);

        tmp = new byte[4];
        System.arraycopy(value, 12, tmp, 0, tmp.length);
        int chk = JsonUtil.bytesToInt(tmp);

        byte zero = value[16];

        // The byte is sign-extended, so 0xFF gives type -1.
        this.type = value[17];

        System.arraycopy(value, 18, tmp, 0, tmp.length);
        int length = JsonUtil.bytesToInt(tmp);

        // A zero or negative length leaves text as the empty string.
        if(length > 0){
            tmp = new byte[length];
            System.arraycopy(value, 22, tmp, 0, tmp.length);
            this.text = new String(tmp, "utf-8");
        }
    }

}
