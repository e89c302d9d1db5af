/*
 * Hosts two pages in a ViewPager, the top-up page and the top-up history, with a thin slider under
 * the tab labels that follows the selected page. Tab clicks change the page, and the page-change
 * listener animates the slider from the previous page's offset to the new one.
 */
package com.galvevia.alarmclock.activity.clock.topup;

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

public class GoldTopUp_Activity extends FragmentActivity {

    private List<Fragment> fragmentLists = new ArrayList<>();
    private ViewPager viewPager;
    private View slider;
    /**
     * Starts at 0 to match the first page shown; updated after each animation starts, so the next
     * one begins from here.
     */
    private int oldPosition;    // 上一个选中页的位置，用于滑块动画

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gold_top_up);

        initialize();
        // The order matters: index 0 is the top-up page and index 1 the history, matching the
        // setCurrentItem calls in onClick.
        fragmentLists.add(new GoldTopUp());
        fragmentLists.add(new TopUpHistory());

        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentLists));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int screenWidth = dm.widthPixels;
        // Each tab gets an equal share of the screen width: on a 1080-pixel-wide screen with two
        // pages the slider is 540 px wide and 2 px tall.
        final int slidingLableWidth = screenWidth / fragmentLists.size();
        slider.setLayoutParams(new LinearLayout.LayoutParams(slidingLableWidth, 2));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moves by whole slider widths: from page 0 to page 1 on that screen it slides
                // from x 0 to x 540. setFillAfter keeps it at the end point, since the animation
                // does not move the view's layout position.
                TranslateAnimation translateAnimation = new TranslateAnimation(slidingLableWidth * oldPosition, slidingLableWidth * position, 0, 0);
                translateAnimation.setFillAfter(true);
                translateAnimation.setDuration(300);
                slider.startAnimation(translateAnimation);
                oldPosition = position;
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    /**
     * Maps the two tab labels to pages 0 and 1, and the return control to finish().
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goldTopUp_GoldTopUp:
                viewPager.setCurrentItem(0);
                break;
            case R.id.topUpHistory_GoldTopUp:
                viewPager.setCurrentItem(1);
                break;
            case R.id.return_history:
                finish();
                break;
        }
    }

    private void initialize() {
        viewPager = (ViewPager) findViewById(R.id.viewPager_GoldTopUp);
        slider = findViewById(R.id.slider_GoldTopUp);
    }
}
