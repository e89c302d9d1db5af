/*
 * Shows the gold top-up choices as a fragment. Tapping one of the three amount tiles records 100,
 * 50 or 30 in goldNumber and moves the highlighted border to that tile. Tapping the top-up button
 * reports the recorded amount in a toast and closes the host activity. onCreateView inflates the
 * layout, then initialize wires all four views to the one onClick switch, which dispatches by view
 * id.
 */
package com.galvevia.alarmclock.clock.topup;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.R;

/**
 * 充值页面
 */
public class GoldTopUp extends Fragment implements View.OnClickListener {

	private View view;
	
	private TextView goldTopUpRightNow;		//立刻充值按钮
	
	private RelativeLayout hundredGold,fiftyGold,thirtyGold;	//充值金币数量选择按钮
	
	/**
	 * Amount set by the last tile tap; it keeps its default 0 until a tile is tapped, so the toast
	 * then reports 0.
	 */
	private int goldNumber;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.gold_top_up_fragment, null);
		
		initialize();
		
		return view;
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.goldTopUpRightNow:
			
			// Darkens the button text as press feedback; the delayed task below turns it white
			// again.
			goldTopUpRightNow.setTextColor(0xff26292B);
			
			Handler handler = new Handler();
			// The 200 ms delay lets the darkened text show before the toast appears and the host
			// activity finishes.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getActivity(), "成功充值"+ goldNumber +"金币", Toast.LENGTH_SHORT).show();
					
					goldTopUpRightNow.setTextColor(Color.WHITE);
					
					getActivity().finish();
				}
			}, 200);
			
			break;
		case R.id.hundredGold:
			// Each tile case gives its own tile the pressed border and the other two the normal
			// one, so only one tile looks selected.
			hundredGold.setBackgroundResource(R.drawable.border_goldtopup_buttonclick);
			fiftyGold.setBackgroundResource(R.drawable.border_goldtopup_button);
			thirtyGold.setBackgroundResource(R.drawable.border_goldtopup_button);
			
			goldNumber = 100;
			
			break;
		case R.id.fiftyGold:
			fiftyGold.setBackgroundResource(R.drawable.border_goldtopup_buttonclick);
			thirtyGold.setBackgroundResource(R.drawable.border_goldtopup_button);
			hundredGold.setBackgroundResource(R.drawable.border_goldtopup_button);
			
			goldNumber = 50;
			
			break;
		case R.id.thirtyGold:
			thirtyGold.setBackgroundResource(R.drawable.border_goldtopup_buttonclick);
			fiftyGold.setBackgroundResource(R.drawable.border_goldtopup_button);
			hundredGold.setBackgroundResource(R.drawable.border_goldtopup_button);
			
			goldNumber = 30;
			
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化
	 */
	private void initialize() {
		goldTopUpRightNow = (TextView) view.findViewById(R.id.goldTopUpRightNow);
		
		hundredGold = (RelativeLayout) view.findViewById(R.id.hundredGold);
		fiftyGold = (RelativeLayout) view.findViewById(R.id.fiftyGold);
		thirtyGold = (RelativeLayout) view.findViewById(R.id.thirtyGold);
		
		goldTopUpRightNow.setOnClickListener(this);
		
		hundredGold.setOnClickListener(this);
		fiftyGold.setOnClickListener(this);
		thirtyGold.setOnClickListener(this);
	}
}
