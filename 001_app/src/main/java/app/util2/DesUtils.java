/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding under the fixed iv,
 * exchanging ciphertext as single-line Base64. Any failure is rethrown unchanged, checked
 * exceptions included.
 */
package app.util2;

import android.util.Base64;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtils {

    // The one DES key of the app and its server (the call sites named several placeholders for it).
    public static final String KEY = "YOUR_KEY";

    // DES/CBC 的初始向量（8 字节）
    public static byte[] iv = new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x90,
            (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};

    /**
     * 加密
     */
    public static String encrypt(String value, String key) {
        try {

            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            // The key bytes come from the platform default charset, so both sides must encode the
            // key the same way.
            SecretKey secretKey = new SecretKeySpec(key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
            // Base64.DEFAULT breaks lines every 76 characters, so the newlines are removed to keep
            // a single line; decode accepts text with or without them.
            return Base64.encodeToString(
                    cipher.doFinal(value.getBytes()), Base64.DEFAULT).replace(
                    "\n", "");
        } catch (Throwable t) {
            // The throw keyword tells the compiler that the method ends here; the generic call
            // itself rethrows t without wrapping it.
            throw DesUtils.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * 解密
     */
    public static String decrypt(String message, String key) {
        try {
            byte[] bytesrc = Base64.decode(message, Base64.DEFAULT);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            SecretKey secretKey = new SecretKeySpec(key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            byte[] retByte = cipher.doFinal(bytesrc);
            // The plaintext is decoded with the platform default charset, matching
            // value.getBytes() in encrypt.
            return new String(retByte);
        } catch (Throwable t) {
            throw DesUtils.<RuntimeException>sneakyThrow(t);
        }
    }

    // 原样抛出异常（含受检异常），不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link DesUtils#encrypt}. */
    public static String encrypt2(String value, String key) {
        return encrypt(value, key);
    }
}
