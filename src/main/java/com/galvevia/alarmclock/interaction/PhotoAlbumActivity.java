/*
 * Shows a swipeable full-screen gallery of the images whose paths arrive in the "imageList" intent
 * extra, opening at the index given by the "position" extra and keeping a one-based
 * "current/total" counter in sync with the page. Each entry may carry extra data after a "|", and
 * only the part before it is used as the image path. getimageList must fill imageList before the
 * adapter and counter read it. Pages are inflated only when the pager asks for them, and each is
 * filled by CrashApplication.imageManager, which drives a per-page progress view.
 */
package com.galvevia.alarmclock.interaction;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.view.DragImageView;
import com.galvevia.alarmclock.view.MyProgress;

import java.util.ArrayList;

public class PhotoAlbumActivity extends Activity {
	private ArrayList<String> imageList;// 图片路径
	private ArrayList<String> imagePath;
	private ViewPager albumViewPager;
	private TextView albumNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, so this call has to stay
		// ahead of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.photo_album);

		setProgressBarIndeterminateVisibility(true);
		// Must run before the adapter is attached and the counter is set, because both read
		// imageList; if the extra is missing, imageList is null and the first size() call throws.
		getimageList();
		albumNum = (TextView) findViewById(R.id.albumNum);
		albumNum.setTextColor(Color.parseColor("#E5E5E5"));
		albumViewPager = (ViewPager) findViewById(R.id.albumViewPager);

		albumViewPager.setAdapter(new MyAdapter());
		/**************
		 * 获取图集列表中点击位置，并赋值给当前位置
		 ********************/
		albumViewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
		// The pager index is zero-based and the counter is one-based: a position extra of 0 with
		// five images shows "1/5".
		int initiaPosition = getIntent().getIntExtra("position", 0) + 1;// 获取初始位置
		albumNum.setText(String.valueOf(initiaPosition) + "/"
				+ imageList.size());

		albumViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Same one-based shift as the initial counter: selecting page 2 of 5 shows "3/5".
				int num = position + 1;
				albumNum.setText(String.valueOf(num) + "/" + imageList.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Uses the inflated page view itself as the key object, so isViewFromObject is an identity
	 * check and destroyItem can remove that same view.
	 */
	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			view = LayoutInflater.from(PhotoAlbumActivity.this).inflate(
					R.layout.viewpager_album_item, null);
			MyProgress myProgress = (MyProgress) view
					.findViewById(R.id.progressBar);
			myProgress.setTextSize(18);

			DragImageView imageview = (DragImageView) view
					.findViewById(R.id.viewpager_album_icon);
			// split takes a regex, so the pipe is escaped; "a.jpg|x" yields "a.jpg", and an entry
			// with no pipe is used whole after trimming.
			String path = imageList.get(position).trim();
			String[] path_style = path.split("\\|");
			path = path_style[0];
			imageview.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			
			CrashApplication.imageManager.loadImageSchedule(path, imageview,
					myProgress);

			container.addView(view);
			return view;

		}
	}

	private void getimageList() {
		// 获取图集中各图片的路径的列表
		imageList = getIntent().getStringArrayListExtra("imageList");
		// Skips empty or null entries, so imagePath can be shorter than imageList; the pager and
		// counter index imageList directly, so page positions still match the caller's positions.
		imagePath = new ArrayList<String>();
		for (int i = 0; i < imageList.size(); i++) {
			if (TextUtils.isEmpty(imageList.get(i))) {
				continue;
			}
			String[] path = imageList.get(i).split("\\|");
			imagePath.add(path[0]);
		}
	}
}
