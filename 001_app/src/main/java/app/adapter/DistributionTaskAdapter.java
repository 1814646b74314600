/*
 * A BaseAdapter2 that stores a tag. The context argument is not kept, so callers must set context
 * separately.
 */
package app.adapter;

import android.content.Context;

public final class DistributionTaskAdapter extends BaseAdapter2
{
  public Object tag;

  public DistributionTaskAdapter(Context context, Object tag) {
	this.tag = tag;
  }
}
