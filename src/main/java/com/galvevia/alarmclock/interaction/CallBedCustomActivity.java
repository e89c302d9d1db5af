/*
 * Lets the user pick a day (today, tomorrow or the day after) and a time, then posts a wake-up
 * request message from this user to a peer over HTTP. onCreate reads the user id, peer id and
 * avatar path from the intent, loads the avatar and calls init, which sets both pickers to the
 * current time. Day clicks go through changeTarget, which keeps the highlighted icon and the
 * chosen day index in step. Confirm builds the message text, and httpPost sends it on a worker
 * thread, toasting the result through the UI thread and closing the activity on success.
 */
package com.galvevia.alarmclock.interaction;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.view.MyNumberPicker;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CallBedCustomActivity extends Activity {
	/**
	 * Used only to seed the pickers with the current hour and minute.
	 */
	private Calendar mDate;
	private MyNumberPicker myNumberPickerHour, myNumberPickerMinute;
	private ImageView headPortrait, today, tomorrow, theDayAfterTomorrow;
	private int userID, peerID;

	/**
	 * Built once, when the field is initialised, from Data.serverIP.
	 */
	private String serverPath = Data.serverIP + "/wake/user/sendFriendMsg";
	/**
	 * recover is the index of the icon now highlighted, so changeTarget can gray it; beSelected
	 * picks the day label in onClick. Both start at 1, so tomorrow is the default.
	 */
	private int recover = 1, beSelected = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_bed_custom);
		// Missing extras fall back to 0.
		userID = getIntent().getIntExtra("userID", 0);
		peerID = getIntent().getIntExtra("peerID", 0);
		String headimage = getIntent().getStringExtra("headimage");// 图片路径
		getActionBar().hide();
		today = (ImageView) findViewById(R.id.today);
		tomorrow = (ImageView) findViewById(R.id.tomorrow);
		theDayAfterTomorrow = (ImageView) findViewById(R.id.theDayAfterTomorrow);
		headPortrait = (ImageView) findViewById(R.id.headPortrait);
		// The cache key joins the peer id with the MD5 of the image path, so a new path gives a
		// new key.
		String imageName = "friend" + peerID + "--" + MD5Util.MD5(headimage);
		CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait,
				headimage, 60, 60);
		init();
	}

	/** 提交数据 **/
	private void httpPost(final String content) {
		// Android does not allow network calls on the main thread, so the request runs on a new
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 创建http连接
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				try {
					// 构造Json格式的数据
					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("sid", userID);
					jsonObject_post.put("rid", peerID);
					jsonObject_post.put("content", content);
					jsonObject_post.put("type", 1);
					// 最后添加到表单里面提交
					nameValuePairs
							.add(new BasicNameValuePair("api_target", "wake1.0"));
					nameValuePairs.add(new BasicNameValuePair("api_input",
							jsonObject_post.toString()));
					nameValuePairs
							.add(new BasicNameValuePair("api_timespan", "1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client",
							"android 1.0.0"));
					// 网络传输时的表单验证MD5密钥
					nameValuePairs
							.add(new BasicNameValuePair(
									"api_secret",
									MD5Util.MD5(jsonObject_post.toString()
											+ "API_SALT_PLACEHOLDER")));// 加盐
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							nameValuePairs, "utf-8");
					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost);
					// Responses other than 200 are dropped without any toast.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting = EntityUtils.toString(response
								.getEntity());
						JSONObject jsonObject_result = new JSONObject(
								jsonSrting);
						String code = jsonObject_result.getString("code");
						String errorMsg = jsonObject_result
								.getString("errorMsg");
						// code is compared as a string. "1" toasts success and closes the screen;
						// any other value toasts the server's errorMsg.
						if (code.equals("1")) {// 请求成功
							runOnUiThread("发送信息成功");
							finish();
						} else {
							runOnUiThread("发送信息失败:" + errorMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs in finally, so the connection manager is shut down on success and on
					// failure.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/** toast **/
	private void runOnUiThread(final String content) {
		// This helper overloads the framework's runOnUiThread with a String parameter. The
		// qualified call reaches the framework's Runnable version, not this method.
		CallBedCustomActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CallBedCustomActivity.this.getBaseContext(),
						content, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 初始化 **/
	private void init() {
		mDate = Calendar.getInstance();
		int hour = mDate.get(Calendar.HOUR_OF_DAY);
		int minute = mDate.get(Calendar.MINUTE);
		int date = mDate.get(Calendar.DAY_OF_MONTH);

		// Hour Picker
		myNumberPickerHour = (MyNumberPicker) findViewById(R.id.np_date);
		myNumberPickerHour.setMinValue(0);
		myNumberPickerHour.setMaxValue(23);
		myNumberPickerHour.setValue(hour);

		// Minute Picker
		myNumberPickerMinute = (MyNumberPicker) findViewById(R.id.np_hour);
		myNumberPickerMinute.setMinValue(0);
		myNumberPickerMinute.setMaxValue(59);
		myNumberPickerMinute.setValue(minute);

		setNumberPickerDividerColor(myNumberPickerHour);
		setNumberPickerDividerColor(myNumberPickerMinute);
	}

	/** 反射机制设置NumberPicker颜色 **/
	private void setNumberPickerDividerColor(NumberPicker numberPicker) {
		// Looks up the private divider field by name. If no field has that name, the loop ends and
		// the picker is left unchanged.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(numberPicker, new ColorDrawable(Color
							.parseColor("#787884")));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// Stops after the first matching field.
				break;
			}
		}
	}

	/** 改变闹钟对象 0今天，1明天，2后天 **/
	private void changeTarget(int beSelected) {
		this.beSelected = beSelected;
		ImageView[] alarmViews = { today, tomorrow, theDayAfterTomorrow };
		int[] drawables = { R.drawable.circle, R.drawable.circle_gray };
		// Grays the old icon first and then highlights the new one, so picking the same day again
		// leaves it highlighted. Example: recover is 1 and the user clicks today, so tomorrow
		// turns gray, today gets the circle and recover becomes 0.
		alarmViews[recover].setImageResource(drawables[1]);
		alarmViews[beSelected].setImageResource(drawables[0]);
		recover = beSelected;
	}

	/** 点击事件 **/
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.today:
			changeTarget(0);
			break;
		case R.id.tomorrow:
			changeTarget(1);
			break;
		case R.id.theDayAfterTomorrow:
			changeTarget(2);
			break;
		case R.id.confirm:
			// The values stay within the ranges set in init: 0-23 for the hour and 0-59 for the
			// minute.
			int hour = myNumberPickerHour.getValue();
			int minute = myNumberPickerMinute.getValue();
			Log.i("hour", hour + "");
			Log.i("minute", minute + "");
			String[] day = { "今天", "明天", "后天" };
			// Example: beSelected 0, hour 7 and minute 30 give "请在今天 7:30 来叫我起床".
			String content = "请在" + day[beSelected] + " " + hour + ":" + minute
					+ " 来叫我起床";
			httpPost(content);
			break;
		default:
			break;
		}
	}
}
