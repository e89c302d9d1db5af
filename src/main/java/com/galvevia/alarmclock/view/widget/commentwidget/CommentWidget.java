/*
 * Builds one line of text from the comment's users and content, and keeps the comment so getData
 * can return it.
 */
package com.galvevia.alarmclock.view.widget.commentwidget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvevia.alarmclock.bean.Comment;
import com.galvevia.alarmclock.bean.UserInfo;

/**
 * 一条评论："A: 内容"，回复他人时为 "A 回复 B: 内容"
 */
public class CommentWidget extends TextView {

	private Comment mComment;

	public CommentWidget(Context context) {
		super(context);
	}

	public CommentWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCommentText(Comment comment) {
		mComment = comment;
		UserInfo userA = comment.getUserA();
		UserInfo userB = comment.getUserB();
		StringBuilder text = new StringBuilder();
		// A null first user leaves the name empty, so the line then starts with ": ".
		text.append(userA == null ? "" : userA.getNickname());
		// The reply part needs a second user with a non-zero id and a non-empty nickname;
		// otherwise the line reads as a plain comment.
		if (userB != null && userB.getUserId() != 0 && !TextUtils.isEmpty(userB.getNickname())) {
			text.append(" 回复 ").append(userB.getNickname());
		}
		text.append(": ").append(comment.getContent());
		setText(text.toString());
	}

	public Comment getData() {
		return mComment;
	}
}
