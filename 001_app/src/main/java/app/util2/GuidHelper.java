/*
 * Produces UUIDs from an MD5 hash of a seed and stamps the creation date into their last six
 * bytes, and hands out one shared all-zero UUID. generateGuid does the work; generateGuidNow and
 * generateGuidAt call it with the non-secure generator, and the remaining static methods forward
 * to those three. Each call overwrites the static lastSeed and lastHash with its seed and
 * lowercase hex hash, and emptyGuid is created by whichever of emptyGuid() or isEmptyGuid runs
 * first.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.util.Log;

import d.t.JsonUtil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class GuidHelper {
    public static SecureRandom secureRandom = new SecureRandom();
    public static Random random = new Random(secureRandom.nextLong());
    public static String localAddress = "127.0.0.1";
    public static String lastSeed = "";
    public static String lastHash = "";
    public static UUID emptyGuid = null;

    /**
     * Hashes "localAddress:time:random" with MD5, formats the 32 hex digits as 8-4-4-4-12 and
     * parses them into a UUID, then replaces its last six bytes with a date stamp; secure picks
     * SecureRandom over the seeded Random for the random part.
     */
    @SuppressLint("DefaultLocale")
    public static UUID generateGuid(boolean secure, Date creationDate)
    {
        StringBuffer sb = new StringBuffer(128);
        MessageDigest messageDigest = null;
        UUID uuid = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {
            Log.e("GuidHelper", ex.toString());
        }
        try {
            long time = creationDate.getTime();
            long rand;
            if(secure) {
                rand = secureRandom.nextLong();
            }
            else {
                rand = random.nextLong();
            }
            sb.append(localAddress)
                    .append(":").append(Long.toString(time))
                    .append(":").append(Long.toString(rand));

            lastSeed = sb.toString();
            /* digest */
            messageDigest.update(lastSeed.getBytes());
            byte[] hash = messageDigest.digest();

            StringBuffer hashSb = new StringBuffer(32);
            int x = 0xff;
            for (int i = 0; i < hash.length; i++) {
                x = hash[i];
                // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints as
                // "ff" instead of a negative value.
                x = x & 0x00ff;
                // Values below 16 get a leading zero, so 10 becomes "0a"; every byte yields two
                // digits and the 16-byte hash yields 32.
                if(x < 0x10) {
                    hashSb.append('0');
                }
                hashSb.append(Integer.toHexString(x));
            }
            lastHash = hashSb.toString();
            String temp = lastHash.toUpperCase();

            StringBuffer sShort = new StringBuffer(64);
            sShort.append(temp.substring(0, 8)).append("-")
                    .append(temp.substring(8, 12)).append("-")
                    .append(temp.substring(12, 16)).append("-")
                    .append(temp.substring(16, 20)).append("-")
                    .append(temp.substring(20));

            uuid = UUID.fromString(sShort.toString());
        }
        catch (Exception ex) {
            Log.e("GuidHelper", ex.toString());
        }

        byte[] b = new byte[16];
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        b = byteBuffer.array();

        // The Date constructor counts years from 1900 and months from zero, so this is 1 February
        // 1900 in the default time zone, the origin of the day count.
        Date ttt = new Date(0, 1, 1);
        long diff = (creationDate.getTime()) - ttt.getTime();
        // The diff splits into whole days and the milliseconds left in the day; one day plus 1000
        // ms gives 1 and 1000.
        long fff = diff / (1000 * 60 * 60 * 24); //days
        long ddd = diff % (1000 * 60 * 60 * 24);

        byte[] f = JsonUtil.longToBytes(fff);
        // Dividing by 3.333333 counts units of about 3.33 ms, so 1000 ms becomes 300, and the
        // largest remainder of 86,399,999 ms gives about 25,920,002, which fits in the four bytes
        // copied below.
        byte[] d = JsonUtil.longToBytes((long) (ddd / 3.333333d)); //millisec to milli fractions

        System.arraycopy(f, f.length - 2, b, b.length - 6, 2); // Overwrite 2 bytes, 6 from the end, with the day count
        System.arraycopy(d, d.length - 4, b, b.length - 4, 4); // Overwrite last 4 bytes with value of milli fractions

        ByteBuffer wrapped2 = ByteBuffer.wrap(b);
        long l1 = wrapped2.getLong();
        long l2 = wrapped2.getLong();
        UUID newgetuid = new UUID(l1, l2);

        return newgetuid;
    }

    public static UUID generateGuidNow() {
        return generateGuid(false, DateUtils.now());
    }

    /// <summary>
    /// Gets a guid with all zeros.
    /// </summary>
    public static UUID emptyGuid()
    {
        if(emptyGuid == null) {
            emptyGuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
        }
        return emptyGuid;
    }

    public static UUID generateGuidAt(Date date)
    {
        return generateGuid(false, date);
    }

    public static boolean isEmptyGuid(UUID value)
    {
        // A null value counts as not empty.
        if(value == null) {
            return false;
        }
        if(emptyGuid == null) {
            emptyGuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
        }
        // compareTo returns 0 only when both 64-bit halves are zero.
        return emptyGuid.compareTo(value) == 0;
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link GuidHelper#emptyGuid}. */
    public static UUID defaultGuid() {
        return emptyGuid();
    }

    /** Same as {@link GuidHelper#emptyGuid}. */
    public static UUID empty() {
        return emptyGuid();
    }

    /** Same as {@link GuidHelper#generateGuidAt}. */
    public static UUID fromDate(Date date) {
        return generateGuidAt(date);
    }

    /** Same as {@link GuidHelper#emptyGuid}. */
    public static UUID getEmptyGuid() {
        return emptyGuid();
    }

    /** Same as {@link GuidHelper#generateGuidNow}. */
    public static UUID getGuid() {
        return generateGuidNow();
    }

    /** Same as {@link GuidHelper#generateGuidAt}. */
    public static UUID newGuid(Date date) {
        return generateGuidAt(date);
    }

    /** Same as {@link GuidHelper#emptyGuid}. */
    public static UUID zeroGuid() {
        return emptyGuid();
    }

    /** Same as {@link GuidHelper#generateGuidNow}. */
    public static UUID newGuid() {
        return generateGuidNow();
    }

    /** Same as {@link GuidHelper#generateGuidNow}. */
    public static UUID generateGuid() {
        return generateGuidNow();
    }
}
