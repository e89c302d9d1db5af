package com.galvevia.alarmclock.mine.message;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.MyFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class Message_Activity extends FragmentActivity {
	private ViewPager viewPager;
	private View slider;
	private TextView friendMessage_BalloonToolTips_Mine;
	private TextView systemMessage_BalloonToolTips_Mine;
	private List<Fragment> fragmentLists=new ArrayList<Fragment>();
	private int oldPosition;//记录点击的page页
	private int dp;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private int systemMessage_UnreadMessageNumber;
	private int friendMessage_UnreadMessageNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.message);
		initialize();
		dp=getResources().getDisplayMetrics().densityDpi/DisplayMetrics.DENSITY_DEFAULT;
		sharedPreferences =getSharedPreferences("userinfo", MODE_PRIVATE);
		editor =sharedPreferences.edit();
		
		FriendMessage_Fragment friendMessage_Fragment=new FriendMessage_Fragment();
		SystemMessage_Fragment systemMessage_Fragment=new SystemMessage_Fragment();
		friendMessage_Fragment.message_Activity=this;
		systemMessage_Fragment.message_Activity=this;
		
		fragmentLists.add(friendMessage_Fragment);
		fragmentLists.add(systemMessage_Fragment);
		
		viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentLists));
		
		//设置slider的宽度
		DisplayMetrics displayMetrics =new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int slidingLableWidth=displayMetrics.widthPixels/fragmentLists.size();
		slider.setLayoutParams(new LinearLayout.LayoutParams(slidingLableWidth,2));
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				//动画
				TranslateAnimation translateAnimation=new TranslateAnimation(slidingLableWidth*oldPosition, slidingLableWidth*position, 0, 0);
				translateAnimation.setFillAfter(true);
				translateAnimation.setDuration(300);//动画时长
				slider.startAnimation(translateAnimation);
				
				oldPosition=position;
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}	
		});
	}//end onCreate
	
	/**
	 * 设置UnreadMessageNumber的BalloonToolTips悬浮
	 */
	public void setSystemMessage_BalloonToolTips(final int unreadMessageNumber){
		editor.putInt("systemMessage_UnreadMessageNumber", unreadMessageNumber);
		editor.commit();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (unreadMessageNumber>0) {
					systemMessage_BalloonToolTips_Mine.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) systemMessage_BalloonToolTips_Mine.getLayoutParams(); 
					linearParams.height = dp*17;
					linearParams.width = dp*17;
					systemMessage_BalloonToolTips_Mine.setLayoutParams(linearParams); 
					systemMessage_BalloonToolTips_Mine.setText(""+unreadMessageNumber);
				}
				else if(unreadMessageNumber==0)
				{
					systemMessage_BalloonToolTips_Mine.setVisibility(View.INVISIBLE);
				}
			}
		});
		
	}
	public void setFriendMessage_BalloonToolTips(final int unreadMessageNumber){
		editor.putInt("friendMessage_UnreadMessageNumber", unreadMessageNumber);
		editor.commit();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (unreadMessageNumber>0) {
					friendMessage_BalloonToolTips_Mine.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) friendMessage_BalloonToolTips_Mine.getLayoutParams(); 
					linearParams.height = dp*17;
					linearParams.width = dp*17;
					friendMessage_BalloonToolTips_Mine.setLayoutParams(linearParams); 
					friendMessage_BalloonToolTips_Mine.setText(""+unreadMessageNumber);
				}
				else if(unreadMessageNumber==0)
				{
					friendMessage_BalloonToolTips_Mine.setVisibility(View.INVISIBLE);
				}
			}
		});
		
	}
	
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.return_Message:
			Message_Activity.this.finish();
			this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.friendMessage_Message:
			viewPager.setCurrentItem(0);
			break;
		case R.id.systemMessage_Message:
			viewPager.setCurrentItem(1);
			break;

		default:
			break;
		}
	}
	
	private void initialize() {
		viewPager=(ViewPager)findViewById(R.id.viewPager_Message);
		slider=findViewById(R.id.slider_Message);
		friendMessage_BalloonToolTips_Mine=(TextView)findViewById(R.id.friendMessage_BalloonToolTips_Mine);
		systemMessage_BalloonToolTips_Mine=(TextView)findViewById(R.id.systemMessage_BalloonToolTips_Mine);
	}//end initialize
	
}//end class
