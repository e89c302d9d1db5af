/*
 * Shows a rating screen. onCreate inflates the feedback_grade layout and looks up its views
 * through initialize. It then shows the rating bar's value in a toast on every change and gives
 * the list view an adapter over a one-item list of Friend. initialize has to run first, because
 * the listener and the adapter use the fields it assigns.
 */
package com.galvevia.alarmclock.mine.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_FeedbackGrade;
import com.galvevia.alarmclock.bean.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * 评分
 */
public class FeedbackGrade_Activity extends Activity{

	private TextView score_FeedbackGrade;
	private TextView numberPeople_FeedbackGrade;
	private ListView listView_FeedbackGrade;
	private RatingBar ratingBar_FeedbackGrade;
	private List<Friend> lists = new ArrayList<>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_grade);
		// findViewById searches the layout set just above, so this call must come after
		// setContentView and before the fields are used below.
		initialize();

		ratingBar_FeedbackGrade.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The float rating is joined with "" to make the toast text, so a rating of 3.5
				// shows "3.5".
				Toast.makeText(FeedbackGrade_Activity.this, rating+"", Toast.LENGTH_SHORT).show();
				
			}
		});
		
		
		//评论数据
		lists.add(new Friend());
		// The adapter gets the list holding a single default-constructed Friend.
		listView_FeedbackGrade.setAdapter(new MyListViewAdapter_FeedbackGrade(FeedbackGrade_Activity.this, lists));
		
	}
	
/**
 * 初始化控件
 */
	private void initialize(){
		score_FeedbackGrade = (TextView) findViewById(R.id.score_FeedbackGrade);//评分
		numberPeople_FeedbackGrade = (TextView) findViewById(R.id.numberPeople_FeedbackGrade);//评分人数
		listView_FeedbackGrade = (ListView) findViewById(R.id.listView_FeedbackGrade);
		ratingBar_FeedbackGrade = (RatingBar) findViewById(R.id.ratingBar_FeedbackGrade);
		
	}

}
