/*
 * Shows a list of bitmaps as photo thumbnails and outlines the one at selectedIndex. The adapter
 * is itself the click listener on every image. Each image is tagged with its position, so onClick
 * can tell clickListener which photo was tapped.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

import java.util.List;

/**
 * Adapter for product photos.
 */

public class PhotoAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public Context context;
    public OnPhotoClickListener clickListener;
    /**
     * Starts at 0 so the first photo is outlined; a change shows only after the rows are bound
     * again.
     */
    public int selectedIndex = 0;
    public List<Bitmap> photos;

    public interface OnPhotoClickListener {
        void onPhotoClick(View itemView, int position);
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoImage;
        public LinearLayout photoLayout;



        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoImage = (ImageView) itemView.findViewById(R.id.recyclerView_productPhoto_imageView);
            photoLayout = (LinearLayout) itemView.findViewById(R.id.recyclerView_productPhoto_linearLayout);
        }
    }



    public PhotoAdapter(Context context, List<Bitmap> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list shows nothing until photos are supplied.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(context).inflate(R.layout.recycler_product_photo_item, null);
        return new PhotoViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position tag read by onClick is rewritten on every bind, so it always matches the
        // holder's current position.
        if (photos != null) {
            // The non-selected branch resets the background to transparent so a recycled holder
            // does not keep the outline.
            if (selectedIndex == position) {
                ((PhotoViewHolder) holder).photoLayout.setBackgroundResource(R.drawable.background_photo_checked_shape);
            } else {
                ((PhotoViewHolder) holder).photoLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            ((PhotoViewHolder) holder).photoImage.setImageBitmap(photos.get(position));
            ((PhotoViewHolder) holder).photoImage.setTag(position);
            ((PhotoViewHolder) holder).photoImage.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps are ignored.
        if (clickListener != null) {
            // Unboxes the Integer tag written in onBindViewHolder.
            clickListener.onPhotoClick(v, (int)v.getTag());
        }
    }
}
