/*
 * Supplies rows of friends grouped by pinyin initial. Each row shows a nickname and a 60 by 60
 * avatar, and the first row with a given initial also shows that initial as a group header.
 * getPositionForSelection finds that first row by scanning from the top and skips friends with no
 * pinyin, whose rows never show a header.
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
import com.galvevia.alarmclock.bean.Friend;

import java.util.List;

/**
 * 按拼音首字母分组的好友列表。每组第一个好友的条目上显示该组字母。
 */
public class SortAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Friend> friendList;

	public SortAdapter(Context context, List<Friend> friendList) {
		this.inflater = LayoutInflater.from(context);
		this.friendList = friendList;
	}

	@Override
	public int getCount() {
		return friendList.size();
	}

	@Override
	public Object getItem(int position) {
		return friendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflating with a null parent drops the root layout params given in the XML.
			convertView = inflater.inflate(R.layout.listview_friend, null);
			viewHolder = new ViewHolder();
			viewHolder.catalog = (TextView) convertView.findViewById(R.id.catalog_Friend);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name_Friend);
			viewHolder.headPortrait = (ImageView) convertView.findViewById(R.id.headPortrait_Friend);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Friend friend = friendList.get(position);
		String firstPinYin = friend.getFirstPinYin();
		// 该字母组的第一个条目显示字母
		if (firstPinYin != null && position == getPositionForSelection(firstPinYin.charAt(0))) {
			viewHolder.catalog.setVisibility(View.VISIBLE);
			viewHolder.catalog.setText(firstPinYin);
		} else {
			// Hiding the header explicitly clears any header left on a recycled view.
			viewHolder.catalog.setVisibility(View.GONE);
		}
		viewHolder.name.setText(friend.getNickname());
		// The shared imageManager is given the image name, the target view, the download URL and a
		// 60 by 60 size.
		CrashApplication.imageManager.loadBigBitmap(friend.getImageName(), viewHolder.headPortrait,
				friend.getDownloadUrl(), 60, 60);
		return convertView;
	}

	/**
	 * @return 第一个拼音首字母为 section 的好友的位置，没有则 -1
	 */
	public int getPositionForSelection(char section) {
		for (int i = 0; i < friendList.size(); i++) {
			String firstPinYin = friendList.get(i).getFirstPinYin();
			// A null pinyin never matches, so a friend without one cannot start a letter group.
			if (firstPinYin != null && firstPinYin.charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	class ViewHolder {
		TextView catalog;
		TextView name;
		ImageView headPortrait;
	}
}
