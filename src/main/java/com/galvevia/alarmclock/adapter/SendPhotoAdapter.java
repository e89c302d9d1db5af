/*
 * Shows a grid of MyPhoto items and loads each one from the path made by joining its absolute
 * directory and file name with a slash; for example "/sdcard/DCIM" and "a.jpg" give
 * "/sdcard/DCIM/a.jpg". Cells are recycled through a ViewHolder tag, and getView only starts the
 * image load.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.ImageLoader;
import com.galvevia.alarmclock.bean.MyPhoto;

import java.util.List;

public class SendPhotoAdapter extends BaseAdapter{

	
	private Context mContext;
	private List<MyPhoto> photo;
	private ImageLoader mImageLoader;
	
	
	public SendPhotoAdapter(Context context, List<MyPhoto> photo) {
		this.mContext = context;
		this.photo = photo;
		// Takes its loader from ImageLoader.getInstance with 3 and the LIFO type, the same
		// arguments PhotoAdapter passes.
		mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	}

	@Override
	public int getCount() {
		return photo.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.send_gridview_item, parent, false);
		     holder.mImageView = (ImageView) convertView.findViewById(R.id.id_item_image);
		     holder.selectedImage = (ImageView) convertView.findViewById(R.id.id_item_select);
		     convertView.setTag(holder);
		}else{
			// A recycled cell carries the holder stored when it was inflated, so its ImageView is
			// reused for the new path.
			holder = (ViewHolder) convertView.getTag();
		}
		
			
			String path = photo.get(position).getPath_absolute()+"/"+photo.get(position).getFileName();
			mImageLoader.loadImage(path, holder.mImageView);
		
		return convertView;
	}

	private class ViewHolder{
		
		ImageView mImageView;
		ImageView selectedImage;
	}
}
