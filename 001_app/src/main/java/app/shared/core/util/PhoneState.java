package app.shared.core.util;

/**
 * 手机通话状态：正在通话（拨出、响铃、接听）时为 true。
 */
public final class PhoneState {
    /**
     * This field is volatile, so a write on one thread is seen by readers on other threads.
     */
    public static volatile boolean inCall;

    private PhoneState() {
    }
}
