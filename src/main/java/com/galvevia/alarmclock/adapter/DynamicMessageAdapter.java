/*
 * Binds a list of DynamicMessage items to list rows that show nickname, reply content, date and
 * content, and loads the sender's head image through the shared image manager. Each row's child
 * views are cached in a ViewHolder stored as the row's tag, so findViewById runs only when a row
 * is first inflated.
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
import com.galvevia.alarmclock.bean.DynamicMessage;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;
import java.util.List;

public class DynamicMessageAdapter extends BaseAdapter {
	/**
	 * The empty list is replaced in the constructor, which keeps the caller's list reference
	 * rather than a copy, so later changes to that list are read on the next getCount or getView.
	 */
	private List<DynamicMessage> mDynamicMessageList = new ArrayList<DynamicMessage>();
	private LayoutInflater inflater;

	public DynamicMessageAdapter(Context context,
			List<DynamicMessage> mDynamicMessageList) {
		this.inflater = LayoutInflater.from(context);
		this.mDynamicMessageList = mDynamicMessageList;
	}

	@Override
	public int getCount() {
		return mDynamicMessageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDynamicMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions, so an id follows the index, not the message, after items
		// are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		DynamicMessage mDynamicMessage = mDynamicMessageList.get(position);
		// convertView is null when there is no recycled row to reuse; only then is a row inflated
		// and a new ViewHolder filled.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dynamic_message_item,
					parent, false);
			viewHolder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			viewHolder.replayContent = (TextView) convertView
					.findViewById(R.id.replay_content);
			viewHolder.replyTime = (TextView) convertView
					.findViewById(R.id.reply_time);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.headPortrait = (ImageView) convertView
					.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.nickname.setText(mDynamicMessage.getNickname());
		viewHolder.replayContent.setText(mDynamicMessage.getReplayContent());
		viewHolder.replyTime.setText(mDynamicMessage.getDate());
		viewHolder.content.setText(mDynamicMessage.getContent());
		// The cache key joins the uid with the MD5Util.MD5 result of the head-image path, e.g. uid
		// 7 gives "friend7--" followed by that result, so a changed image path for the same user
		// gives a new key.
		String imageName = "friend" + mDynamicMessage.getUid() + "--"
				+ MD5Util.MD5(mDynamicMessage.getHeadImage());
		// The image is requested on every bind, because a recycled ImageView may still hold the
		// previous position's picture.
		CrashApplication.imageManager.loadBigBitmap(imageName,
				viewHolder.headPortrait, mDynamicMessage.getHeadImage(), 60, 60);
		return convertView;
	}

	class ViewHolder {
		TextView replyTime;
		TextView nickname;
		TextView replayContent;
		TextView content;
		ImageView headPortrait;
	}
}
