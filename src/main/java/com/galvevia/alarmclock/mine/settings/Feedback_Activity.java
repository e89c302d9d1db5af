/*
 * Feedback screen with a popup and a background form post. onClick dispatches by view id: the
 * return button finishes the activity, and the screenshot button opens a bottom popup through
 * showPopwindow. httpPost sends a URL-encoded form on a new thread and reports back through the
 * handler with a message code. When the server's JSON code is "1", the RESULT message makes the
 * handler finish the activity on the thread that created it.
 */
package com.galvevia.alarmclock.mine.settings;

import android.app.Activity;
import android.content.Context;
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
 * @typy 反馈建议
 */
public class Feedback_Activity extends Activity {
	
	/**
	 * The message code that tells the handler to close this screen; any other what value falls
	 * into default and does nothing.
	 */
	private final static int RESULT = 0x01;
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates it, here
	 * the main thread, so handleMessage may call finish.
	 */
	private Handler handler= new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case RESULT:
				
				finish();
				
				
				break;

			default:
				break;
			}
			
		};
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		
	}
	
	/**
	 * Inflates popwindowlayout into a PopupWindow as wide as its parent and as tall as its
	 * content, then shows it at the bottom of the screen.
	 */
	private void showPopwindow() {

	    // 利用layoutInflater获得View
	    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.popwindowlayout, null);
	    final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    //点击外面关闭
	    popupWindow.setFocusable(true);
	    
	    // 这里是位置显示方式,在屏幕的底部
	    // 点击外面可以消失
	    ColorDrawable dw = new ColorDrawable(0xb0000000);//给窗口添加背景,实现点击外部使PopupWindow消失
	    // ColorDrawable takes an ARGB int, so 0xb0000000 is black with alpha 0xb0 (176 of 255), a
	    // translucent dark backdrop.
	    popupWindow.setBackgroundDrawable(dw);
	    //设置好参数之后再show
	    popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);  //设置动画
	    // The anchor view only supplies the window to attach to; Gravity.BOTTOM with offsets 0,0
	    // places the popup flush with the screen bottom.
	    popupWindow.showAtLocation((View) findViewById(R.id.addErrorScreenshot), Gravity.BOTTOM, 0, 0);

	    // The button is looked up in the inflated popup view, not the activity, because it belongs
	    // to the popup's layout.
	    Button first = (Button) view.findViewById(R.id.first);
	    first.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View V) {
	       

	        }
	    });
	    // Dismissing only prints a line to standard output; no state is changed.
	    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

	        @Override
	        public void onDismiss() {
	            System.out.println("popWindow消失");
	        }
	    });

	}
	
	
	

	/**
	 * Ids other than the two cases fall into default and are ignored.
	 */
	public void onClick(View view) {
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
	
	private void httpPost(){

		// The request runs on its own thread because Android forbids network calls on the main
		// thread.
		new Thread(new Runnable() {
			
	
			@Override
			public void run() {
				String serverPath = Data.serverIP + "/wake/alarm/getAlarm";
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				
			   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					try {
						JSONObject jsonObject_post = new JSONObject();
						jsonObject_post.put("id","用户id");
						jsonObject_post.put("oldPws", "1234");
						jsonObject_post.put("newPws", "1234");
						
					
						nameValuePairs.add(new BasicNameValuePair("api_target",Data.api_target));
						// The JSON object is sent as a single form field holding its string text.
						nameValuePairs.add(new BasicNameValuePair("api_input",jsonObject_post.toString()));
						nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
						nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5("YOUR_API_SECRET")));
								
						// The form body is URL-encoded as UTF-8, so non-ASCII field values survive
						// the transfer.
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs,"utf-8");
						httpPost.setEntity(entity);

						HttpResponse response = httpClient.execute(httpPost);
						// Only HTTP 200 leads to reading the body; any other status sends no
						// message, so the screen stays open.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// 得到后台返回json
							String jsonSrting = EntityUtils.toString(response.getEntity());
							JSONObject jsonObject_result = new JSONObject(jsonSrting);
							String code = jsonObject_result.getString("code");
							// The values are discarded, but getString throws if either key is
							// missing, which skips to the catch and sends no message.
							jsonObject_result.getString("errorMsg");
							jsonObject_result.getString("resultData");

							if (code.equals("1")) {
								
								handler.sendEmptyMessage(RESULT);

							} else {

								// What value 0 hits the handler's default case, so a non-"1" code
								// leaves the screen as it is.
								handler.sendEmptyMessage(0);

							}
						}
						
						
						
					} catch (Exception e) {
						
						e.printStackTrace();
						
					}finally{
						// Runs in finally so the client's connections are released after success,
						// a non-200 reply or an exception.
						httpClient.getConnectionManager().shutdown();
					}
				
				
			}
		}).start();
		
	}

}
