/*
 * Hosts the top-up page and the history page in a ViewPager, with a thin slider that moves to mark
 * the current page. onCreate builds the two fragments in a fixed order and sizes the slider to one
 * page's share of the screen width. It then animates the slider on each page change. onClick
 * closes the screen or switches pages by view id.
 */
package com.galvevia.alarmclock.clock.topup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.MyFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值页面（主体）
 * 包含：充值主界面和历史记录界面
 */
public class GoldTopUp_Activity extends FragmentActivity {

	private ViewPager viewPager;	//ViewPager
	
	private View slider;			//滑块
	
	private List<Fragment> fragmentLists = new ArrayList<Fragment>();		//Fragment
	
	/**
	 * Page index the slider was last moved to, used as the start of the next slide; it starts at
	 * 0, matching the first page.
	 */
	private int oldPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gold_top_up);
		
		initialize();

		// List order fixes the page indexes used by onClick: 0 is the top-up page and 1 the
		// history page.
		fragmentLists.add(new GoldTopUp());
		fragmentLists.add(new TopUpHistory());
		
		viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentLists));
		
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;	//获得屏幕宽度
		
		// For example, a 1080 px wide screen with two fragments gives a 540 px wide slider, 2 px
		// high.
		final int slidingLableWidth = screenWidth / fragmentLists.size();	//每个滑块的宽度 = 屏幕宽度 / Fragment个数
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				slidingLableWidth,		//宽
				2						//高
				);		
		slider.setLayoutParams(layoutParams);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				TranslateAnimation translateAnimation = new TranslateAnimation(
						slidingLableWidth * oldPosition,		//从哪里开始
						slidingLableWidth * position,			//从哪里结束
						0f,										//从哪里开始Y
						0f);									//从哪里结束Y
				
				translateAnimation.setFillAfter(true);   		//动画终止时停在最后一帧。
				translateAnimation.setDuration(300);
				
				slider.startAnimation(translateAnimation);
				
				// Remembered so the next animation starts where this one left the slider.
				oldPosition = position;		
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	public void onClick(View view){
		switch (view.getId()) {
		//点击返回按钮
		case R.id.return_history:
			finish();
			break;
			
		//点击金币充值
		case R.id.goldTopUp_GoldTopUp:
			viewPager.setCurrentItem(0);
			break;
			
		//点击历史记录
		case R.id.topUpHistory_GoldTopUp:
			viewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化
	 */
	private void initialize(){
		viewPager = (ViewPager) findViewById(R.id.viewPager_GoldTopUp);
		
		slider = findViewById(R.id.slider_GoldTopUp);
	}
	
}
