/*
 * Shows call records, one row each, with the caller's nickname, the call time and a portrait. The
 * portrait is loaded through the shared imageManager at 60×60, using the record's image name and
 * download URL. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.CallRecords;

import java.util.List;

public class MyListViewAdapter_BeWakedUpHistory extends BaseAdapter{
    private LayoutInflater inflater;
    /**
     * The given list is kept, not copied. Changes to it show on the next redraw once the adapter
     * is notified.
     */
    private List<CallRecords> callRecordsList;

    public MyListViewAdapter_BeWakedUpHistory(Context context, List<CallRecords> callRecordsList){
        this.inflater = LayoutInflater.from(context);
        this.callRecordsList = callRecordsList;
    }

    @Override
    public int getCount() {
        return callRecordsList.size();
    }

    @Override
    public Object getItem(int position) {
        return callRecordsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView==null){
            convertView = inflater.inflate(R.layout.listview_bewakeduphistory, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView)convertView.findViewById(R.id.name_TextView_listViewBeWakedUpHistory);
            viewHolder.date = (TextView)convertView.findViewById(R.id.date_TextView_listViewBeWakedUpHistory);
            viewHolder.headPortrait = (ImageView)convertView.findViewById(R.id.headPortrait_ImageView_listViewBeWakedUpHistory);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.name.setText(callRecordsList.get(position).getNickname());
        viewHolder.date.setText(callRecordsList.get(position).getCallTime());
        // The portrait is requested with no null check on the image name or URL, unlike the
        // message adapters.
        CrashApplication.imageManager.loadBigBitmap(callRecordsList.get(position).getImageName(), viewHolder.headPortrait,
                callRecordsList.get(position).getDownloadUrl(), 60,60);
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView date;
        ImageView headPortrait;
    }
}
