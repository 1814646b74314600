/*
 * Packs three ints into a 12-byte header. toBytes writes first, second and third at offsets 0, 4
 * and 8 via JsonUtil's four-byte conversion, and the byte[] constructor reads them back from the
 * same offsets.
 */
package comm.packet;

import d.t.JsonUtil;

public class Header {
    // 头的第3个整数
    public int third = 0;
    // 头的第2个整数
    public int second = 1;
    // 头的第1个整数
    public int first = 0;

    /**
     * first is left at 0.
     */
    public Header(int third, int second) {
        this.third = third;
        this.second = second;
    }

    /**
     * Needs at least 12 bytes, since a shorter array makes arraycopy throw. Byte order is whatever
     * JsonUtil uses in both directions.
     */
    public Header(byte[] value) {
        byte[] tmp = new byte[4];

        System.arraycopy(value, 0, tmp, 0, 4);
        this.first = JsonUtil.bytesToInt(tmp);

        System.arraycopy(value, 4, tmp, 0, 4);
        this.second = JsonUtil.bytesToInt(tmp);
        System.arraycopy(value, 8, tmp, 0, 4);
        this.third = JsonUtil.bytesToInt(tmp);
    }

    public byte[] toBytes() {
        byte[] value = new byte[12];

        byte[] tmp = JsonUtil.intToBytes(this.first);
        int index = 0;
        System.arraycopy(tmp, 0, value, index, tmp.length);
        index += tmp.length;

        tmp = JsonUtil.intToBytes(this.second);
        System.arraycopy(tmp, 0, value, index, tmp.length);
        index += tmp.length;

        tmp = JsonUtil.intToBytes(this.third);
        System.arraycopy(tmp, 0, value, index, tmp.length);

        return value;
    }
}
