/*
 * Hosts the two history fragments in a ViewPager and slides an indicator image between two
 * positions. Page 0 shows wake-up history and page 1 shows be-woken history. sliderAnimation
 * records which side the indicator is on. Swipes update it in onPageSelected, and taps on the
 * slider background update it in onClick. Each plays menu_translate when leaving page 0 and
 * menu_translate02 when returning.
 */
package com.galvevia.alarmclock.activity.mine.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.adapter.MyFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class History_Activity extends BaseActivity {
    private ImageView slider;
    /**
     * True while the indicator sits over page 0, the page the screen opens on.
     */
    private boolean sliderAnimation = true;

    private ViewPager viewPager;
    private List<Fragment> fragmentLists = new ArrayList<>();

    @Override
    protected int getContentView() {
        return R.layout.history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the adapter and listener are set, because both use the viewPager field
        // it assigns.
        initialize();
        // The order of adds fixes the page indexes: 0 is WakeUpHistory (type 2) and 1 is
        // BeWakedUpHistory (type 1).
        fragmentLists.add(new WakeUpHistory());
        fragmentLists.add(new BeWakedUpHistory());
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentLists));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Flips the flag on every selection without reading position; with only two pages,
                // each selection is a move to the other page.
                if (sliderAnimation) {
                    Animation animation = AnimationUtils.loadAnimation(History_Activity.this, R.anim.menu_translate);
                    slider.startAnimation(animation);
                    sliderAnimation = false;
                } else {
                    Animation animation = AnimationUtils.loadAnimation(History_Activity.this, R.anim.menu_translate02);
                    slider.startAnimation(animation);
                    sliderAnimation = true;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // The back control just closes this activity.
            case R.id.return_history:
                finish();
                break;
            case R.id.slider_backgroud:
                // A tap toggles pages: while the flag says page 0 it animates toward and selects
                // page 1, otherwise back to page 0, flipping the flag either way.
                if (sliderAnimation) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_translate);
                    slider.startAnimation(animation);
                    viewPager.setCurrentItem(1);
                    sliderAnimation = false;
                } else {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_translate02);
                    slider.startAnimation(animation);
                    viewPager.setCurrentItem(0);
                    sliderAnimation = true;
                }
                break;
        }
    }


    private void initialize() {
        viewPager = (ViewPager) findViewById(R.id.viewPager_history);
        slider = (ImageView) findViewById(R.id.slider);
    }

}
