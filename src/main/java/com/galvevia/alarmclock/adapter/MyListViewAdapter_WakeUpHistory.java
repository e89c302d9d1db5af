/*
 * Shows a history of CallRecords in a ListView, each row with the caller's nickname, the call time
 * and an avatar. getView reuses recycled rows through a ViewHolder tag, then binds the record at
 * the given position on every call, so a recycled row is always overwritten with its new record's
 * data. The avatar goes through the application-wide CrashApplication.imageManager.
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

public class MyListViewAdapter_WakeUpHistory extends BaseAdapter {

	private LayoutInflater		inflater;
	private List<CallRecords>	callRecordsList;

	public MyListViewAdapter_WakeUpHistory(Context context, List<CallRecords> callRecordsList) {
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_wakeuphistory, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name_TextView_listViewWakeUpHistory);
			holder.date = (TextView) convertView.findViewById(R.id.date_TextView_listViewWakeUpHistory);
			holder.headPortrait = (ImageView) convertView.findViewById(R.id.headPortrait_ImageView_listViewWakeUpHistory);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Binding sits outside the if/else so new and recycled rows both get current data; the
		// record is looked up by position for each field.
		holder.name.setText(callRecordsList.get(position).getNickname());
		holder.date.setText(callRecordsList.get(position).getCallTime());
		// The loader receives the holder's ImageView, the record's image name and download URL,
		// and the values 60 and 60.
		CrashApplication.imageManager.loadBigBitmap(callRecordsList.get(position).getImageName(), holder.headPortrait,
				callRecordsList.get(position).getDownloadUrl(), 60, 60);
		return convertView;
	}

	class ViewHolder {
		TextView	name;
		TextView	date;
		ImageView	headPortrait;	// 头像
	}

}
