/*
 * Feeds a ListView with rows built from the listview_setclocktype layout, one per Character_clock
 * in the list passed in. Rows are recycled: a fresh row is inflated only when the ListView has
 * none to reuse, and its three TextView lookups are cached in a ViewHolder kept as the view's tag.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Character_clock;

import java.util.List;

public class MyListViewAdapter_SetClockType extends BaseAdapter {

	/**
	 * Held by reference, so changes to the caller's list appear after notifyDataSetChanged;
	 * getCount and getItem read it directly.
	 */
	private List<Character_clock>	characterLists;
	private LayoutInflater			inflater;
	@SuppressWarnings("unused")
	private Context					context;

	class ViewHolder {
		TextView	name;
		TextView	introduction;
		TextView	price;			// 价格
	}

	public MyListViewAdapter_SetClockType(Context context, List<Character_clock> characterLists) {
		this.inflater = LayoutInflater.from(context);
		this.characterLists = characterLists;
		this.context = context;
	}

	@Override
	public int getCount() {
		return characterLists.size();
	}

	@Override
	public Object getItem(int position) {
		return characterLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so ids stay stable only while the list order does
		// not change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_setclocktype, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name_listViewSetClockType);
			holder.introduction = (TextView) convertView.findViewById(R.id.introduce_listViewSetClockType);
			holder.price = (TextView) convertView.findViewById(R.id.price_listViewSetClockType);
			convertView.setTag(holder);
		} else {
			// A recycled row always carries the tag set when it was inflated, so this cast only
			// ever meets a ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		return convertView;
	}

}
