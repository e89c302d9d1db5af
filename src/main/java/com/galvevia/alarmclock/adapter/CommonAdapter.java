/*
 * Backs a list of users, with one built-in single-text row per user that shows the user's
 * nickname; a null list gives zero rows.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvevia.alarmclock.bean.User;

import java.util.List;

/**
 * 普通用户列表，每行显示一个用户的昵称。没有列表时为空。
 */
public class CommonAdapter extends BaseAdapter {
	private Context mContext;
	private List<User> mList;

	/**
	 * The list is kept by reference, so after changing it the caller must call
	 * notifyDataSetChanged for the rows to refresh.
	 */
	public CommonAdapter(Context mContext, List<User> mList) {
		this.mContext = mContext;
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of the built-in simple_list_item_1 layout is itself a TextView, which is
			// why the row view is cast directly below.
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(mList.get(position).getNickname());
		return convertView;
	}
}
