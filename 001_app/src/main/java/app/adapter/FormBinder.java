/*
 * RecyclerView adapter that creates holders for a customer return list. A negative view type gives
 * the empty layout, and any other type gives a CustomerReturnItemView built with dataSource.
 * dataSource is read when a holder is created, not when it is bound, so it must be set before the
 * list first lays out.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.Customer;
import app.ui.list.CustomerReturnItemView;

public class FormBinder extends DelayBindRecyclerView.RecyclerAdapter {
    public Customer dataSource;

   @Override
   public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
       DelayBindViewHolder vh;
       View inf;
       Context context = parent.getContext();
       if (viewType < 0) {
           // The layout is inflated with a null root, so the root layout parameters from the XML
           // are not applied against the parent.
           inf = LayoutInflater.from(context).inflate(R.layout.view_empty_layout,null, false);
       } else {
           inf = CustomerReturnItemView.createItem(context,dataSource);
       }
        vh = new DelayBindViewHolder(inf);
       vh.clickListener = itemClickListener;
       return vh;
   }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
