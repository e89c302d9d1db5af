/*
 * Joins the nicknames of the given users after a heart, in list order.
 */
package com.galvevia.alarmclock.view.widget.praisewidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvevia.alarmclock.bean.UserInfo;

import java.util.List;

/**
 * 点赞用户列表："♥ A, B, C"
 */
public class PraiseWidget extends TextView {

	public PraiseWidget(Context context) {
		super(context);
	}

	public PraiseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDatas(List<UserInfo> datas) {
		// Null or empty input clears the text, so no lone heart is shown.
		if (datas == null || datas.size() == 0) {
			setText("");
			return;
		}
		StringBuilder text = new StringBuilder("\u2665 ");
		// A separator goes before every name but the first, so two users give "♥ A, B".
		for (int i = 0; i < datas.size(); i++) {
			if (i > 0) {
				text.append(", ");
			}
			text.append(datas.get(i).getNickname());
		}
		setText(text.toString());
	}
}
