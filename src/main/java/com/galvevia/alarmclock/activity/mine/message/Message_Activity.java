/*
 * Hosts the friend and system message pages in a ViewPager, with a slider bar under the tabs and
 * an unread balloon on each tab. onCreate builds both fragments, hands each a reference to this
 * activity, and sizes the slider to one page's share of the screen width; changing page slides the
 * bar. The fragments report unread counts through the two balloon setters, which store the count
 * in the "userinfo" preferences and update the badge on the UI thread.
 */
package com.galvevia.alarmclock.activity.mine.message;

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

public class Message_Activity extends FragmentActivity
{
	private View slider;// 滑条
	/**
	 * Index of the page the slider currently sits under; starts at 0, matching the first page
	 * shown.
	 */
	private int oldPosition;
	private ViewPager viewPager;
	private List<Fragment> fragmentLists = new ArrayList<Fragment>();
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private int systemMessage_UnreadMessageNumber;// 系统未读信息数
	private int friendMessage_UnreadMessageNumber;// 好友未读信息数
	private TextView friendMessage_BalloonToolTips_Mine;// 我的好友信息气球提示控件
	private TextView systemMessage_BalloonToolTips_Mine;// 我的系统信息气球提示控件
	/**
	 * Whole pixels per dp, used to size the balloons.
	 */
	private int dp;// dp对应的px
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		// Must follow setContentView, since it looks up views in that layout, and precede any use
		// of viewPager or slider.
		initialize();
		// Integer division by 160 truncates: 480 dpi gives 3, but 240 dpi gives 1, not 1.5.
		dp = getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		sharedPreferences = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		FriendMessage_Fragment friendMessage_Fragment = new FriendMessage_Fragment();
		SystemMessage_Fragment systemMessage_Fragment = new SystemMessage_Fragment();
		// 将当前Activity的引用传给fragment，供fragment调用Activity的方法
		friendMessage_Fragment.message_Activity = this;
		systemMessage_Fragment.message_Activity = this;
		// List order sets the page index: friend messages are page 0 and system messages page 1,
		// as onClick assumes.
		fragmentLists.add(friendMessage_Fragment);
		fragmentLists.add(systemMessage_Fragment);
		viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentLists));
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		// Each tab's share of the width: 1080 px over two pages gives 540, which is both the
		// slider's width and its step per page.
		final int slidingLableWidth = screenWidth / fragmentLists.size();
		slider.setLayoutParams(new LinearLayout.LayoutParams(slidingLableWidth, 2));
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Moving from page 0 to 1 at 540 px animates x from 0 to 540; setFillAfter keeps
				// the bar drawn there, since the animation does not move the view itself.
				TranslateAnimation translateAnimation = new TranslateAnimation(slidingLableWidth * oldPosition,
						slidingLableWidth * position, 0, 0);
				translateAnimation.setFillAfter(true);
				translateAnimation.setDuration(300);
				slider.startAnimation(translateAnimation);
				oldPosition = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
			
		});
	}
	
	/*******************************************************************************************************************/	
	
	// 设置系统信息气球提示控件
	public void setSystemMessage_BalloonToolTips(final int unreadMessageNumber)
	{
		// May be called off the UI thread, as FriendMessage_Fragment does from its pool thread, so
		// only the preference write happens here and the badge change is posted to the UI thread;
		// a negative count matches neither branch and leaves the badge as it was.
		editor.putInt("systemMessage_UnreadMessageNumber", unreadMessageNumber);
		editor.commit();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (unreadMessageNumber > 0)
				{
					systemMessage_BalloonToolTips_Mine.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) systemMessage_BalloonToolTips_Mine
							.getLayoutParams();
					// A 17 dp square, e.g. 51 px at 3 px per dp.
					linearParams.height = 17 * dp;
					linearParams.width = 17 * dp;
					systemMessage_BalloonToolTips_Mine.setLayoutParams(linearParams); // 使控件按照设置大小显示
					systemMessage_BalloonToolTips_Mine.setText("" + unreadMessageNumber);
				}
				else if (unreadMessageNumber == 0)
					systemMessage_BalloonToolTips_Mine.setVisibility(View.INVISIBLE);
			}
		});	
	}

	// 设置好友信息气球提示控件
	public void setFriendMessage_BalloonToolTips(final int unreadMessageNumber)
	{
		editor.putInt("friendMessage_UnreadMessageNumber", unreadMessageNumber);
		editor.commit();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (unreadMessageNumber > 0)
				{
					friendMessage_BalloonToolTips_Mine.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) friendMessage_BalloonToolTips_Mine
							.getLayoutParams();
					linearParams.height = 17 * dp;
					linearParams.width = 17 * dp;
					friendMessage_BalloonToolTips_Mine.setLayoutParams(linearParams); // 使控件按照设置大小显示
					friendMessage_BalloonToolTips_Mine.setText("" + unreadMessageNumber);
				}
				else if (unreadMessageNumber == 0)
					friendMessage_BalloonToolTips_Mine.setVisibility(View.INVISIBLE);
			}
		});	
	}
	
	/*******************************************************************************************************************/
	
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.return_Message:
				finish();overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				break;
			case R.id.friendMessage_Message:// 切换到好友信息
				viewPager.setCurrentItem(0);
				break;
			case R.id.systemMessage_Message:// 切换到系统信息
				viewPager.setCurrentItem(1);
				break;
		}
	}
	
	/*******************************************************************************************************************/
	
	private void initialize()
	{
		// 导入滑条控件
		viewPager = (ViewPager) findViewById(R.id.viewPager_Message);
		slider = findViewById(R.id.slider_Message);
		friendMessage_BalloonToolTips_Mine = (TextView) findViewById(R.id.friendMessage_BalloonToolTips_Mine);
		systemMessage_BalloonToolTips_Mine = (TextView) findViewById(R.id.systemMessage_BalloonToolTips_Mine);
	}
}
