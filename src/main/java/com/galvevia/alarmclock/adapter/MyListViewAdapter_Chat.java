/*
 * Shows a list of FriendMessage entries as chat rows with nickname, content, publish time and
 * portrait. Every row is inflated from the same listview_friendmessage_mine layout, whoever sent
 * the message. Rows are recycled through a ViewHolder kept in the view's tag, and portraits are
 * loaded through the shared imageManager at 60×60.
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
import com.galvevia.alarmclock.bean.FriendMessage;

import java.util.List;

public class MyListViewAdapter_Chat extends BaseAdapter{
    private LayoutInflater inflater;
    private List<FriendMessage> friendMessageList;
    private Context context;
    private String myID;

    /**
     * The list reference is kept, so new messages added by the caller appear after the adapter is
     * notified.
     */
    public MyListViewAdapter_Chat(Context context, List<FriendMessage> friendMessageList){
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.friendMessageList = friendMessageList;
    }

    @Override
    public int getCount() {
        return friendMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return friendMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView==null){
            // Only one layout is ever inflated, so a recycled view always has the ViewHolder
            // fields this method expects.
            convertView = inflater.inflate(R.layout.listview_friendmessage_mine, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView)convertView.findViewById(R.id.name_Reply);
            viewHolder.date = (TextView)convertView.findViewById(R.id.date_Reply);
            viewHolder.message = (TextView)convertView.findViewById(R.id.messageContent_Reply);
            viewHolder.headPortrait = (ImageView)convertView.findViewById(R.id.headPortrait_Reply);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Text fields are set again on every bind, so recycled rows never keep old text.
        viewHolder.name.setText(friendMessageList.get(position).getNickname());
        viewHolder.message.setText(friendMessageList.get(position).getContent());
        viewHolder.date.setText(friendMessageList.get(position).getPublishtime());
        // With a null image name the ImageView is not touched at all. It keeps the drawable from
        // the layout or from whatever message last used this view.
        if (friendMessageList.get(position).getImageName() != null) {
            CrashApplication.imageManager.loadBigBitmap(friendMessageList.get(position).getImageName(), viewHolder.headPortrait,
                    friendMessageList.get(position).getDownloadUrl(), 60, 60);
        }
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView date;
        TextView message;
        ImageView headPortrait;
    }

}
