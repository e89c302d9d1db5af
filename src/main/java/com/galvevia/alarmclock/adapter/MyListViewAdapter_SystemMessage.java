/*
 * Backs a ListView of SystemMessage entries with rows from listview_systemmessage. getCount and
 * getItem read the list given to the constructor. getView reuses rows handed back by the ListView,
 * and on first inflation it stores the name, date, message and avatar lookups in a ViewHolder tag
 * so recycled rows skip them.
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
import com.galvevia.alarmclock.bean.SystemMessage;

import java.util.List;

public class MyListViewAdapter_SystemMessage extends BaseAdapter {

	private LayoutInflater		inflater;
	private List<SystemMessage>	systemMessageLists;

	class ViewHolder {
		TextView	name;
		TextView	date;
		TextView	message;
		ImageView	headPortrait;	// 头像
	}

	public MyListViewAdapter_SystemMessage(Context context, List<SystemMessage> systemMessageLists) {
		this.inflater = LayoutInflater.from(context);
		this.systemMessageLists = systemMessageLists;
	}

	@Override
	public int getCount() {
		return systemMessageLists.size();
	}

	@Override
	public Object getItem(int position) {
		return systemMessageLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so they shift whenever entries are inserted or removed ahead
		// of a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the row's root layout parameters from XML are not
			// applied against the ListView.
			convertView = inflater.inflate(R.layout.listview_systemmessage, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name_SystemMessage);
			holder.date = (TextView) convertView.findViewById(R.id.date_SystemMessage);
			holder.message = (TextView) convertView.findViewById(R.id.message_SystemMessage);
			holder.headPortrait = (ImageView) convertView.findViewById(R.id.headPortrait_SystemMessage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		return convertView;
	}

}
