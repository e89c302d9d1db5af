/*
 * Shows the list of friend messages, one row each, with nickname, publish time, title, an unread
 * badge and a portrait. Rows are recycled through a ViewHolder kept in the view's tag. Each bind
 * reads one FriendMessage and sets the text, the badge visibility and the portrait for that
 * message.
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

public class MyListViewAdapter_FriendMessage extends BaseAdapter{
    private LayoutInflater inflater;
    private List<FriendMessage> friendMessageLists;

    public MyListViewAdapter_FriendMessage(Context context, List<FriendMessage> friendMessageLists){
        this.inflater = LayoutInflater.from(context);
        this.friendMessageLists = friendMessageLists;
    }

    @Override
    public int getCount() {
        return friendMessageLists.size();
    }

    @Override
    public Object getItem(int position) {
        return friendMessageLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The message is fetched once and used for all fields below. The badge check still reads
        // it from the list again.
        FriendMessage friendMessage = friendMessageLists.get(position);
        ViewHolder viewHolder;
        if (convertView==null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_friendmessage, null);
            viewHolder.name = (TextView)convertView.findViewById(R.id.name_TextView_listViewFriendMessage);
            viewHolder.date = (TextView)convertView.findViewById(R.id.date_TextView_listViewFriendMessage);
            viewHolder.title = (TextView)convertView.findViewById(R.id.message_TextView_listViewFriendMessage);
            // This badge shows whether the message has been read.
            viewHolder.balloonToolTips = (TextView) convertView.findViewById(R.id.headPortrait_BalloonToolTips);
            viewHolder.headPortrait = (ImageView)convertView.findViewById(R.id.headPortrait_ImageView_listViewFriendMessage);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.name.setText(friendMessage.getNickname());
        viewHolder.date.setText(friendMessage.getPublishtime());
        viewHolder.title.setText(friendMessage.getTitle());

        // Status 1 hides the badge, and any other status shows it. INVISIBLE keeps the badge's
        // space, so the row layout does not shift between the two states.
        if (friendMessageLists.get(position).getStatus()==1){
            viewHolder.balloonToolTips.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.balloonToolTips.setVisibility(View.VISIBLE);
        }

        // The portrait is loaded only when both the image name and URL are present. Otherwise the
        // row shows the default portrait, not the one a recycled row showed before.
        if (friendMessage.getImageName()!=null && friendMessage.getDownloadUrl()!=null){
            // The image name is the cache name and the URL is where the image is fetched from.
            // Both are sized at 60×60.
            CrashApplication.imageManager.loadBigBitmap(friendMessage.getImageName(), viewHolder.headPortrait,
                    friendMessage.getDownloadUrl(), 60,60);
        }else {
            viewHolder.headPortrait.setImageResource(R.drawable.headportrait);
        }
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView date;
        TextView title;
        TextView balloonToolTips;
        ImageView headPortrait;
    }

}
