/*
 * Shows a list of custom users exactly the way CommonAdapter does, adding no behavior of its own.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;

import com.galvevia.alarmclock.bean.User;

import java.util.List;

/**
 * 定制用户列表，行的显示与普通用户列表相同。
 */
public class SpecialAdapter extends CommonAdapter {

	public SpecialAdapter(Context mContext, List<User> mList) {
		super(mContext, mList);
	}
}
