/*
 * Feeds a post's thumbnail URLs into a grid and loads each cell at 90 by 90 through the shared
 * image manager. Tapping a cell sets UserDynamic.isRefresh to false, then opens PhotoAlbumActivity
 * with the full list of original images and the tapped index.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.interaction.PhotoAlbumActivity;
import com.galvevia.alarmclock.activity.interaction.UserDynamic;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;

/**
 * 展示动态中的gridview adapter
 */

public class DynamicGridViewAdaper extends BaseAdapter {

    private final String TAG = "DynamicGridViewAdaper";
    private ArrayList<String> scaleList;
    private ArrayList<String> originaList;
    private Context mContext;

    public DynamicGridViewAdaper(ArrayList<String> originalImageList, ArrayList<String> scaleImageList,
                                 Context mContext, boolean isDynamic) {
        this.scaleList = scaleImageList;
        this.originaList = originalImageList;
        this.mContext = mContext;
    }


    @Override
    public int getCount() {
        // The cell count follows the thumbnail list, and the same position is sent as the index
        // into the original list.
        return scaleList.size();
    }

    @Override
    public Object getItem(int position) {
        return scaleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewholder = null;
        if (convertView == null) {
            viewholder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.gridview_item, parent, false);
            viewholder.img = (ImageView) convertView.findViewById(R.id.id_item_image);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        // The path is trimmed before hashing, so paths that differ only by surrounding spaces
        // share one cache key.
        String path = scaleList.get(position).trim();
        String imageName = "dynamic--" + MD5Util.MD5(path);
        CrashApplication.imageManager.loadBigBitmap(imageName, viewholder.img, path, 90,90 );

        // A new listener is set on every bind so that the captured position matches the cell on
        // recycled views.
        viewholder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDynamic.isRefresh = false;

                Intent intent = new Intent();
                intent.putStringArrayListExtra("imageList",originaList);
                intent.putExtra("position", position);
                intent.setClass(mContext, PhotoAlbumActivity.class);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView img;
    }

}
