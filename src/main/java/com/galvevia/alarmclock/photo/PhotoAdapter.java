/*
 * Grid adapter over the image file names of one directory. A cell's key is the directory path plus
 * "/" plus the name. Selection lives in the static PhotoActivity.imageStatus collection, so it is
 * shared with the activity and survives cells being redrawn. A click toggles a cell in or out of
 * that collection, up to six entries. Each cell is then handed to the ImageLoader.
 */
package com.galvevia.alarmclock.photo;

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
import com.galvevia.alarmclock.bean.ImageLoader;
import com.galvevia.alarmclock.activity.interaction.PhotoActivity;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {

	private Context mContext;
	// 图片列表名称
	private List<String> mData;
	// 列表目录
	private String mDirPath;
	// 图片加载器对象
	private ImageLoader mImageLoader;

	public PhotoAdapter(Context mContext, List<String> mData, String mDirPath) {
		this.mContext = mContext;
		this.mData = mData;
		this.mDirPath = mDirPath;
		this.mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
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
		// A fresh view is inflated on every call and convertView is not reused, so no state from
		// another position carries over.
		convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_item_icon, parent, false);
		final ImageView mImageView = (ImageView) convertView.findViewById(R.id.id_item_image);
		final ImageButton selectedImage = (ImageButton) convertView.findViewById(R.id.id_item_select);
		// 重置图片
		mImageView.setImageResource(R.drawable.pictures_no);
		selectedImage.setImageResource(R.drawable.picture_unselected);

		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 已经选择过该图片
				if (PhotoActivity.imageStatus.contains(mDirPath + "/" + mData.get(position))) {
					selectedImage.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
					PhotoActivity.imageStatus.remove(mDirPath + "/" + mData.get(position));
				} else {
					// Caps the selection at six; a seventh pick only shows the toast.
					if (PhotoActivity.imageStatus.size() == 6) {
						Toast.makeText(mContext, "最多上传6张图片", Toast.LENGTH_SHORT).show();
					} else {
						selectedImage.setImageResource(R.drawable.pictures_selected);
						// A translucent black filter darkens the image to mark it as selected.
						mImageView.setColorFilter(Color.parseColor("#77000000"));
						PhotoActivity.imageStatus.add(mDirPath + "/" + mData.get(position));
					}
				}
			}
		});

		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (PhotoActivity.imageStatus.contains(mDirPath + "/" + mData.get(position))) {
			// Restores the selected look for keys already in imageStatus when the cell is rebuilt.
			selectedImage.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

		// 加载图片
		mImageLoader.loadImage(mDirPath + "/" + mData.get(position), mImageView);
		return convertView;
	}

}
