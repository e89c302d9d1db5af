/*
 * Runs the feedback screen. onClick handles the back button and the screenshot button, which
 * slides a semi-transparent PopupWindow up from the bottom. httpPost posts a signed form request
 * on a worker thread. When the server answers with code "1", it sends RESULT to the main-thread
 * handler, which closes the activity.
 */
package com.galvevia.alarmclock.activity.mine.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;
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

/**
 * 意见反馈
 */
public class Feedback_Activity extends BaseActivity{
	/**
	 * Message code that tells the handler to close this activity. Any other code reaches the
	 * default branch and does nothing.
	 */
	private final static int RESULT = 1;
	/**
	 * The handler is created on the main thread with the activity, so finish() runs on the UI
	 * thread even when the message comes from httpPost's worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESULT:
				Feedback_Activity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	protected int getContentView() {
		return R.layout.feedback;
	}
	/**
	 * 该方法实现的功能:弹出popwindow
	 */
	@SuppressWarnings("deprecation")
	private void showPopwindow() {
		// 利用layoutInflater获得View
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the layout params on the popup root are ignored; the
		// PopupWindow constructor supplies the size instead.
		View view = inflater.inflate(R.layout.popwindowlayout, null);
		// MATCH_PARENT width with WRAP_CONTENT height gives a full-width panel only as tall as its
		// content.
		final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable popup takes key input, so the back key goes to the popup rather than the
		// activity while it is shown.
		window.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// The alpha byte 0xB0 is 176 of 255, which gives a black backdrop about 69% opaque behind
		// the popup content.
		window.setBackgroundDrawable(dw);
		// 设置popWindow的显示和消失动画
		window.setAnimationStyle(R.style.mypopwindow_anim_style);
		// 在底部显示
		window.showAtLocation((View) findViewById(R.id.addErrorScreenshot), Gravity.BOTTOM, 0, 0);

		// 这里检验popWindow里的button是否可以点击
		Button first = (Button) view.findViewById(R.id.first);
		// The listener body is empty, so tapping the first button has no effect.
		first.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		// 监听popWindow的消失事件
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Dismissal is only logged to standard output. No activity state changes when the
				// popup closes.
				System.out.println("popWindow消失");
			}
		});
	}
	/**
	 * Routes clicks by view id. The screenshot button needs R.id.addErrorScreenshot in the current
	 * layout, because showPopwindow uses that view as its anchor.
	 */
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.return_feedback:			
			finish();
			break;
		case R.id.addErrorScreenshot:
			showPopwindow();
			
			break;		

		default:
			break;
		}
	}
	
	/**
	 * Work runs on a new thread because HttpClient.execute blocks. Results return to the UI only
	 * through handler messages.
	 */
	private void httpPost() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The endpoint path is appended to the shared server address in Data.serverIP.
				String serverPath = Data.serverIP + "/wake/alarm/getAlarm";
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				try {
					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("id", "用户id");
					jsonObject_post.put("oldPws", "1234");
					jsonObject_post.put("newPws", "1234");

					// The request is a URL-encoded form with four fields. api_input carries the
					// JSON body as a string, and api_secret carries an MD5 digest.
					nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5("API_SECRET_PLACEHOLDER")));

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");

					httpPost.setEntity(entity);

					HttpResponse response = httpClient.execute(httpPost);

					// Only an HTTP 200 reply is parsed; any other status sends no message, so the
					// screen stays open.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject_result = new JSONObject(jsonSrting);

						String code = jsonObject_result.getString("code");
						// These getString calls throw JSONException when a key is missing. The
						// catch block prints it and no message is sent.
						jsonObject_result.getString("errorMsg");
						jsonObject_result.getString("resultData");

						if (code.equals("1")) {
							handler.sendEmptyMessage(RESULT);
						} else {
							// Code 0 has no case in the handler, so a non-"1" reply leaves the
							// activity open.
							handler.sendEmptyMessage(0);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on both success and failure and releases the client's connections,
					// since each call creates its own DefaultHttpClient.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
}
