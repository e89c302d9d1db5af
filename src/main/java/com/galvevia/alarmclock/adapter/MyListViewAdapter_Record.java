/*
 * Shows a user's uploaded records, one row each, with a type name, review status, shortened
 * remark, creation date and thumbnail. Rows are recycled through a static ViewHolder kept in the
 * view's tag. Thumbnails are loaded through the shared imageManager under a cache name built from
 * the record id and an MD5 of the thumbnail URL.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Record;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.List;

public class MyListViewAdapter_Record extends BaseAdapter{
    private LayoutInflater inflater;
    private List<Record> list;
    private final String TAG = "ListViewAdapter_Record";

    public MyListViewAdapter_Record(Context context, List<Record> list){
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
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
        if (convertView==null){
            convertView = inflater.inflate(R.layout.listview_record, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView)convertView.findViewById(R.id.name_TextView_listViewRecord);
            viewHolder.remark = (TextView)convertView.findViewById(R.id.remark_TextView_listViewRecord);
            viewHolder.date = (TextView)convertView.findViewById(R.id.date_TextView_listViewRecord);
            viewHolder.status = (TextView)convertView.findViewById(R.id.status_TextView_listViewRecord);
            viewHolder.headPortrait = (ImageView)convertView.findViewById(R.id.headPortrait_ImageView_listViewRecord);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only type 2 sets the name; one list holds one type. Other statuses show no status text.
        if (list.get(position).getType()==2){
            viewHolder.name.setText("普通视频");
        }
        // Status 1 shows "approved" text and status 2 shows "rejected" text. Setting the text to
        // empty for other statuses clears what a recycled row showed before.
        if (list.get(position).getStatus()==1){
            viewHolder.status.setText("审核通过");
        }else if (list.get(position).getStatus()==2){
            viewHolder.status.setText("审核未通过");
        }else {
            viewHolder.status.setText("");
        }
        // The remark must not be null. A remark shorter than 10 characters is shown whole. A
        // 10-character remark, or a longer one such as 14 characters, shows its first 10
        // characters followed by "...".
        if (list.get(position).getRemark().length()<10){
            viewHolder.remark.setText(list.get(position).getRemark());
        }else {
            viewHolder.remark.setText(list.get(position).getRemark().substring(0,10)+"...");
        }
        viewHolder.date.setText(list.get(position).getCreatedate());
        String thumbnail = list.get(position).getScaleimage();
        Log.i(TAG, "getView: thumbnail:"+thumbnail);
        // A null or empty thumbnail URL shows the built-in audio thumbnail instead of loading
        // anything.
        if (thumbnail==null||thumbnail.equals("")){
            viewHolder.headPortrait.setImageResource(R.drawable.audio_headportrait_thumbnail);
        }else {
            // For record id 7 the cache name is "record7--" followed by the MD5 of the URL. A new
            // thumbnail URL for the same record therefore gets a new cache name.
            String imageName = "record"+list.get(position).getId()+"--"+MD5Util.MD5(thumbnail);
            CrashApplication.imageManager.loadBigBitmap(imageName, viewHolder.headPortrait, thumbnail, 60,60);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView date;
        TextView remark;
        TextView status;
        ImageView headPortrait;
    }
}
