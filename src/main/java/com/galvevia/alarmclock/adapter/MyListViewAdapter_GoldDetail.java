/*
 * Supplies one row for each Gold entry, where each row is just the inflated listview_golddetail
 * layout with no data bound to it.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Gold;

import java.util.List;

/**
 * 金币明细列表。Gold 没有字段，每行只是条目布局本身。
 */
public class MyListViewAdapter_GoldDetail extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Gold> goldList;

	public MyListViewAdapter_GoldDetail(Context context, List<Gold> goldList) {
		this.inflater = LayoutInflater.from(context);
		this.goldList = goldList;
	}

	@Override
	public int getCount() {
		// The number of rows follows the size of the list, even though the rows do not read
		// anything from its entries.
		return goldList.size();
	}

	@Override
	public Object getItem(int position) {
		return goldList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is returned as it is, since nothing in it depends on position. Because
		// the parent is null, the root's layout params from the XML are not applied.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_golddetail, null);
		}
		return convertView;
	}
}
