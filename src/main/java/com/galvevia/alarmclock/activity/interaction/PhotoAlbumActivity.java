/*
 * Full-screen swipeable viewer for image entries passed in the intent extra "imageList", opening
 * on the page given by the extra "position". Each entry may hold several values separated by '|',
 * and only the first segment is loaded as the image, with a progress view shown while it loads. A
 * text counter shows the one-based page over the total and is updated on each page selection.
 * Tapping an image closes the viewer with a fade transition.
 */
package com.galvevia.alarmclock.activity.interaction;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.view.MyProgress;

import java.util.ArrayList;

public class PhotoAlbumActivity extends BaseActivity {
    private ViewPager albumViewPager;
    private ArrayList<String> imageList;
    private ArrayList<String> imagePath;
    private TextView albumNum;

    @Override
    protected int getContentView() {
        // Returns 0 because onCreate sets the layout itself with setContentView.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_album);
        setProgressBarIndeterminateVisibility(true);
        getimageList();
        albumNum = (TextView) findViewById(R.id.albumNum);
        albumNum.setTextColor(Color.parseColor("#E5E5E5"));
        albumViewPager = (ViewPager) findViewById(R.id.albumViewPager);
        albumViewPager.setAdapter(new MyAdapter());
        albumViewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
        // The counter is one-based: a starting position of 0 shows "1/N".
        int initiaPosition = getIntent().getIntExtra("position", 0) + 1;
        albumNum.setText(initiaPosition + "/" + imageList.size());
        albumViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting page index 2 out of five entries shows "3/5".
                int num = position + 1;
                albumNum.setText(num + "/" + imageList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Keeps only the part before the first '|' of each non-empty entry, so "a.jpg|b.jpg" yields
     * "a.jpg"; empty entries are skipped here but still count toward the page total, which is
     * taken from imageList.
     */
    private void getimageList() {
        imageList = getIntent().getStringArrayListExtra("imageList");
        imagePath = new ArrayList<>();
        for (int i = 0; i < imageList.size(); i++) {
            if (!TextUtils.isEmpty(imageList.get(i))) {
                // The pipe is escaped because split takes a regular expression, in which a bare |
                // means alternation.
                String[] path = imageList.get(i).split("\\|");
                imagePath.add(path[0]);
            }
        }
    }

    private class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the inflated page view
            // itself as the key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, since that view is the key object.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(PhotoAlbumActivity.this).inflate(R.layout.viewpager_album_item, null);
            MyProgress progressBar = (MyProgress) view.findViewById(R.id.progressBar);
            progressBar.setTextSize(20);
            ImageView imageview = (ImageView) view.findViewById(R.id.viewpager_album_icon);
            // The entry is trimmed before splitting, so surrounding spaces do not end up in the
            // loaded path.
            String path = imageList.get(position).trim();
            String[] firstPath = path.split("\\|");
            String imagePath = firstPath[0];
            CrashApplication.imageManager.loadImageSchedule(imagePath, imageview, progressBar);
            container.addView(view);
            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoAlbumActivity.this.finish();
                    PhotoAlbumActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                }
            });
            return view;
        }
    }
}
