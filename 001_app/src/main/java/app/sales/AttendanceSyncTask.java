/*
 * Extends the attendance sync with a public host reference set at construction.
 */
package app.sales;

import android.content.Context;

public final class AttendanceSyncTask extends AttendanceSync {
    public Object host;

    public AttendanceSyncTask(Context context, Object host) {
        this.host = host;
    }
}
