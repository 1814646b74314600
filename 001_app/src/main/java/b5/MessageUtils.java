package b5;

/** Text of a binding message: the prefix followed by the value. */
public final class MessageUtils {

    private MessageUtils() {
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }
}
