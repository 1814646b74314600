package app.util2;

/** Bytes as hexadecimal text. */
public class HexUtil {

    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask drops the sign bits the shift carries in from a negative byte: (byte) 0xAB
            // >> 4 is 0xFFFFFFFA, masked to 0xA. {0x0A, -1} gives "0aff".
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
