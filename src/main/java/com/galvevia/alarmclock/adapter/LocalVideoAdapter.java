/*
 * Supplies grid cells for local videos. Each cell shows a thumbnail requested through the
 * ImageLoader passed in, together with the video's title, and a ViewHolder lets recycled cells
 * skip looking up their views.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.ImageLoader;
import com.galvevia.alarmclock.bean.LocalVideoInfo;

import java.util.List;

/**
 * Grid cells of local videos: the cached thumbnail and the title.
 */
public class LocalVideoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<LocalVideoInfo> list;
    private ImageLoader imageLoader;

    public LocalVideoAdapter(Context context, List<LocalVideoInfo> list, ImageLoader imageLoader) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        // The list must not be null; it is read directly with no check.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.local_video_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail_LocalVideo);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title_LocalVideo);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        LocalVideoInfo info = list.get(position);
        // The thumbnail is requested on every bind with this position's image URL, including for
        // recycled cells, so the adapter itself never leaves a cell on its earlier video.
        imageLoader.loadImage(info.getImgUrl(), viewHolder.thumbnail);
        viewHolder.title.setText(info.getTitle());
        return convertView;
    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView title;
    }
}
