/*
 * RecyclerView adapter that creates holders for an attachment list. Negative view types give the
 * empty layout, and other types give an AttachmentItemView built from the inherited data field.
 * Every holder carries the adapter's itemClickListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.ui.list.AttachmentItemView;

public class ItemBinder extends DelayBindRecyclerView.RecyclerAdapter {
   @Override
   public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
       DelayBindViewHolder vh;
       View inf;
       Context context = parent.getContext();
       if (viewType < 0) {
           inf = LayoutInflater.from(context).inflate(R.layout.view_empty_layout,null, false);
       } else {
           // data is read at creation time, so a holder keeps whatever data held when it was made.
           inf = AttachmentItemView.create(context,data);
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
