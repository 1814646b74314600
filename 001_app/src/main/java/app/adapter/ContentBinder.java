/*
 * RecyclerView adapter whose holders wrap either an empty-state layout or a ProductSummaryView.
 * Each holder gets the adapter's itemClickListener. onCreateViewHolder forwards to
 * createItemViewHolder.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.ui.list.ProductSummaryView;
import app.util.bind.ValueHelper;

public class ContentBinder extends DelayBindRecyclerView.RecyclerAdapter {
   @Override
   public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
       DelayBindViewHolder vh;
       View view=null;
       // Any negative view type selects the empty layout, not only -1.
       if (viewType < 0) {
           view=ValueHelper.inflateLayout(parent, R.layout.view_empty_layout, parent, false);
       } else {
           view = ProductSummaryView.create(parent.getContext());
       }
       vh = new DelayBindViewHolder(view);
       vh.clickListener = itemClickListener;
       return vh;
   }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemViewHolder(parent, viewType);
    }
}
