// Stand-in for JPush's cn.jpush.android.api.JPushInterface. The real SDK registers the device with
// the JPush server; here there is none, so the registration id stays empty (as the real one is
// before registration) and the alias and tags set by the app are only kept.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    private static boolean debugMode;
    private static String alias = "";
    private static Set<String> tags = Collections.emptySet();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Does nothing here; the SDK starts its push service.
     */
    public static void init(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return "";
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias == null ? "" : newAlias;
    }

    public static void setTags(Context context, int sequence, Set<String> newTags) {
        tags = newTags == null ? Collections.<String>emptySet() : new LinkedHashSet<>(newTags);
    }

    public static String getAlias() {
        return alias;
    }

    public static Set<String> getTags() {
        return Collections.unmodifiableSet(tags);
    }
}
