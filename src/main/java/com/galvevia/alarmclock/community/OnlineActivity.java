/*
 * Shows an outgoing-call screen whose label names the callee, taken from the launching intent's
 * nickname extra.
 */
package com.galvevia.alarmclock.community;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;

public class OnlineActivity extends Activity {
	private ImageView userIcon;

	public int min = 60;
	private TextView calling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online);
		initView();
		// Without a nickname extra, getStringExtra returns null and the concatenated label ends in
		// the text null.
		String nickname = getIntent().getStringExtra("nickname");
		getIntent().getIntExtra("peerId", 0);
		calling.setText("正在呼叫" + nickname);
	}

	private void initView() {
		userIcon = (ImageView) findViewById(R.id.icon);
		calling = (TextView) findViewById(R.id.tv_to_user);
	}

}
