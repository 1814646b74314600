// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent (not served): page start/end
// tracking. It only counts the pages shown; nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    private static int resumedPages;

    public static synchronized void onResume(Context context) {
        resumedPages++;
    }

    public static synchronized void onPause(Context context) {
        if (resumedPages > 0) resumedPages--;
    }

    public static synchronized int getResumedPages() {
        return resumedPages;
    }
}
