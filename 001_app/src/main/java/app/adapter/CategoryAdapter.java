/*
 * A ProductCategoryAdapter that also stores a caller-supplied tag object.
 */
package app.adapter;

import android.content.Context;

public final class CategoryAdapter extends ProductCategoryAdapter
{
	public Object tag;
	
	public CategoryAdapter(Context context, Object tag) {
	  super(context);
	  this.tag = tag;
	}
}
