/*
 * Shows a feedback-rating screen. onCreate binds the rating bar, two text views and a list view
 * from R.layout.feedback_grade through initialize. It then toasts every rating change and gives
 * the list adapter a list holding one default-constructed Friend.
 */
package com.galvevia.alarmclock.activity.mine.settings;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_FeedbackGrade;
import com.galvevia.alarmclock.bean.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈评分
 */
@SuppressWarnings("deprecation")
public class FeedbackGrade_Activity extends BaseActivity {
	/**
	 * The adapter receives this same list object, so items added here after setAdapter would still
	 * need the adapter to be told of the change.
	 */
	private List<Friend> lists = new ArrayList<Friend>();
	private TextView score_FeedbackGrade,numberPeople_FeedbackGrade;
	private ListView listView_FeedbackGrade;
	private RatingBar ratingBar_FeedbackGrade;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize has to run before the listener and adapter calls below, because it is what
		// assigns the view fields they use.
		initialize();
		ratingBar_FeedbackGrade.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The float rating is turned into text by string concatenation, so a 3.5-star
				// change shows "3.5". fromUser is not checked, so changes made by code also toast.
				Toast.makeText(FeedbackGrade_Activity.this, rating+"", Toast.LENGTH_SHORT).show();
			}
		});
		// One empty Friend is added before the adapter is built, so the adapter starts with a list
		// of size one.
		lists.add(new Friend());
		listView_FeedbackGrade.setAdapter(new MyListViewAdapter_FeedbackGrade(FeedbackGrade_Activity.this, lists));
	}

	@Override
	protected int getContentView() {
		return R.layout.feedback_grade;
	}

	private void initialize() {
		score_FeedbackGrade = (TextView)findViewById(R.id.score_FeedbackGrade);
		numberPeople_FeedbackGrade = (TextView)findViewById(R.id.numberPeople_FeedbackGrade);
		listView_FeedbackGrade = (ListView)findViewById(R.id.listView_FeedbackGrade);
		ratingBar_FeedbackGrade = (RatingBar)findViewById(R.id.ratingBar_FeedbackGrade);
	}
}
