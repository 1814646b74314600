/*
 * Extends the logging category adapter with one extra label object supplied at construction.
 */
package app.adapter;

import android.content.Context;

public final class LabeledAdapter extends LoggingArrayAdapter {
    public Object label;

    public LabeledAdapter(Context context, Object label) {
        super(context);
        this.label = label;
    }
}
