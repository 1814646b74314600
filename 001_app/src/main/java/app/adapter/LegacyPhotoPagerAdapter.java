/*
 * PhotoPagerAdapter subclass that only adds a payload object kept from construction.
 */
package app.adapter;

import android.content.Context;

public final class LegacyPhotoPagerAdapter extends PhotoPagerAdapter {
   public Object payload;

    public LegacyPhotoPagerAdapter(Context context, Object object) {
        payload = object;
    }
}
