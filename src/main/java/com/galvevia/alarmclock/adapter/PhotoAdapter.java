/*
 * Fills a grid with pictures from one directory and lets the user pick up to six. Each entry in
 * mData is a file name; joining it to mDirPath with a slash gives the full path, which is both the
 * key kept in the static PhotoActivity.imageStatus collection and the path handed to the
 * ImageLoader. getView inflates a new cell on each call and paints it unselected. It then switches
 * the cell to selected if its path is already in imageStatus, so cells redrawn after scrolling
 * keep the user's choices.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.interaction.PhotoActivity;
import com.galvevia.alarmclock.bean.ImageLoader;

import java.util.List;

public class PhotoAdapter extends BaseAdapter{

	private final static int IMG_SIZE = 3;
	private Context mContext;
	private List<String> mData;
	private String mDirPath;
	private ImageLoader mImageLoader;
	
	
	public PhotoAdapter(Context context, List<String> data, String dirPath) {
		this.mContext = context;
		this.mData = data;
		this.mDirPath = dirPath;
		mImageLoader = ImageLoader.getInstance(IMG_SIZE, ImageLoader.Type.LIFO);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_item_icon, parent, false);
		final ImageView mImageView = (ImageView) convertView.findViewById(R.id.id_item_image);
		final ImageButton selectedImage = (ImageButton) convertView.findViewById(R.id.id_item_select);
		
		mImageView.setImageResource(R.drawable.pictures_no);
		selectedImage.setImageResource(R.drawable.picture_unselected);
		
		//给每个item注册点击事件
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A click toggles: a path already in imageStatus is removed and its cell cleared;
				// otherwise it is added unless six are already chosen, in which case only a toast
				// appears. With five picked a click adds a sixth; the next is refused.
				if (PhotoActivity.imageStatus.contains(mDirPath+"/"+mData.get(position))) {
					selectedImage.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
					PhotoActivity.imageStatus.remove(mDirPath+"/"+mData.get(position));
				}else{
					if (PhotoActivity.imageStatus.size() == 6) {
						Toast.makeText(mContext, "最多上传6张图片", Toast.LENGTH_SHORT).show();
					}else{
						selectedImage.setImageResource(R.drawable.pictures_selected);
						mImageView.setColorFilter(Color.parseColor("#77000000"));
						PhotoActivity.imageStatus.add(mDirPath+"/"+mData.get(position));
					}
				}
				
			}
		});
		
		// Runs after the unselected defaults above, so only already-chosen paths are repainted as
		// selected.
		if (PhotoActivity.imageStatus.contains(mDirPath+"/"+mData.get(position))) {
			selectedImage.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}
		
		// The placeholder set above stays until the loader replaces it with the file at this path.
		mImageLoader.loadImage(mDirPath+"/"+mData.get(position), mImageView);
		
		return convertView;
	}

}
