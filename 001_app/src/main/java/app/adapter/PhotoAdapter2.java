/*
 * RecyclerView adapter that shows a list of bitmaps, each in an inflated item holding a photo
 * image and a delete image. The owner assigns photos and the two click listeners through public
 * fields. Binding tags each image with its adapter position, so one shared listener can tell which
 * item was tapped by reading the clicked view's tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

import java.util.List;

public class PhotoAdapter2
        extends RecyclerView.Adapter {

	public Context context;
	public List<Bitmap> photos;

	@Override
	public int getItemCount() {
		// A null photo list counts as empty, so the adapter can be attached before any photos are
		// assigned.
		return photos == null ? 0 : photos.size();
	}

	//region 照片单击事件绑定
	public View.OnClickListener itemClickListener;

	public View.OnClickListener deleteClickListener;
	//endregion

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
	{
		// The cast holds because onCreateViewHolder below only ever returns PhotoViewHolder
		// instances.
		PhotoViewHolder holder = (PhotoViewHolder)vh;

		if (itemClickListener != null) {
			holder.photoImage.setTag(position);
			holder.photoImage.setOnClickListener(itemClickListener);
		}

		if (deleteClickListener != null) {
			holder.deleteImage.setTag(position);
			holder.deleteImage.setOnClickListener(deleteClickListener);
		}

		// FIT_XY stretches each bitmap to the image view's bounds regardless of its aspect ratio.
		holder.photoImage.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap bmp = photos.get(position);
		holder.photoImage.setImageBitmap(bmp);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View convertView = LayoutInflater.from(context).inflate(R.layout.recycler_item_khpd_photo, null);
		return new PhotoViewHolder(convertView);
	}

	public static class PhotoViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView photoImage;
		public ImageView deleteImage;

		public PhotoViewHolder(View itemView)
		{
			super(itemView);
			photoImage = itemView.findViewById(R.id.image_khpd_photo);
			deleteImage = itemView.findViewById(R.id.image_khpd_delete);
		}
	}

	public PhotoAdapter2(Context context) {
		this.context = context;
	}
}
