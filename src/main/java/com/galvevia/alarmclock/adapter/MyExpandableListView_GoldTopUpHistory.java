/*
 * Backs an expandable top-up history in which each group is one list of records and each child is
 * one record. A group header shows how many records it holds, and a child shows its time and the
 * coins gained. Both kinds of view are inflated once and then recycled, with their text views
 * looked up again on every bind.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.GoldTopUpHistoryData;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-up history: each group is one list of records, each child one record.
 */
public class MyExpandableListView_GoldTopUpHistory extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	/**
	 * Group n is list.get(n), and its children are that list's elements in order; neither the
	 * outer list nor any inner list may be null.
	 */
	private List<ArrayList<GoldTopUpHistoryData>> list;

	public MyExpandableListView_GoldTopUpHistory(Context context, List<ArrayList<GoldTopUpHistoryData>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in every group, so they are unique only within a group;
		// hasStableIds returning false tells the list not to rely on ids across data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.expandablelistview_goldtopuphistory_group, parent, false);
		}
		TextView count = (TextView) convertView.findViewById(R.id.count_GoldTopUpHistoryGroup);
		// For example, a group of 3 records shows "充值记录（3）".
		count.setText("充值记录（" + getChildrenCount(groupPosition) + "）");
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.expandablelistview_goldtopuphistory_child, parent, false);
		}
		GoldTopUpHistoryData data = list.get(groupPosition).get(childPosition);
		TextView time = (TextView) convertView.findViewById(R.id.time_GoldTopUpHistoryChild);
		TextView gold = (TextView) convertView.findViewById(R.id.gold_GoldTopUpHistoryChild);
		time.setText(data.getTime());
		// For example, gold 50 shows "+50金币"; the plus sign is added here whatever the value is.
		gold.setText("+" + data.getGold() + "金币");
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets taps on a record reach the child click listener of the
		// ExpandableListView.
		return true;
	}
}
