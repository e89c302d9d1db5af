/*
 * Backs a list of friends with rows that each show one friend's nickname.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Friend;

import java.util.List;

/**
 * 评分页的用户列表：每行显示用户昵称
 */
public class MyListViewAdapter_FeedbackGrade extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Friend> lists;

	public MyListViewAdapter_FeedbackGrade(Context context, List<Friend> lists) {
		this.inflater = LayoutInflater.from(context);
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent drops the root layout_width and layout_height given in
			// the XML, so the row uses default layout params instead.
			convertView = inflater.inflate(R.layout.listview_feedbackgrade, null);
		}
		// There is no holder here, so the name view is looked up again on every bind, including
		// for recycled rows.
		TextView name = (TextView) convertView.findViewById(R.id.name_FeedbackGrade);
		name.setText(lists.get(position).getNickname());
		return convertView;
	}
}
