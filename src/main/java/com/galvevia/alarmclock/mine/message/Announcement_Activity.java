/*
 * Shows one announcement's publish time and text, taken from the launching intent's "Publishtime"
 * and "Content" extras, in two TextViews that initialize() looks up. A second path, httpPost(),
 * posts a form to the server on a worker thread and parses the JSON reply. On code "1" it stores
 * the returned content in the field and sends message 1 to the handler, which writes that text
 * into the message view on the main thread. The content field is the only state the worker thread
 * and the handler share.
 */
package com.galvevia.alarmclock.mine.message;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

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
 * 公告详情界面
 */
public class Announcement_Activity extends Activity {
	
	private TextView time_announcement,message_announcement;
	//"公告内容"
	private String content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement);
		// initialize() must run before the setText calls below, because both views stay null until
		// it has looked them up.
		initialize();//初始化
		//从上一个意图中拿到相应的发布时间和公告内容
		String content=getIntent().getStringExtra("Content");
		String publishtime=getIntent().getStringExtra("Publishtime");
		time_announcement.setText(publishtime);
		message_announcement.setText(content);
	}
	
    //初始化
	private void initialize(){

		time_announcement=(TextView)findViewById(R.id.time_announcement);
		message_announcement=(TextView)findViewById(R.id.message_announcement);
		
	}
	
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.return_announcement:
			//点击此按钮返回上一界面
			finish();
			break;
		}
	}
	//发出post请求
	private void httpPost(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				String serverPath=Data.serverIP+"/wake/alarm/getAlarm";
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost=new HttpPost(serverPath);
				List <NameValuePair> nameValuePairs=new ArrayList <NameValuePair> ();
				try {
					JSONObject jsonObject_post=new JSONObject();
					jsonObject_post.put("id", "用户id");
					nameValuePairs.add(new BasicNameValuePair("api_target", "wake1.0"));
					nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
					// The secret is the MD5 digest of a fixed string, so every request sends the
					// same value.
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5("API_SECRET_PLACEHOLDER")));
					//设置编码格式
					UrlEncodedFormEntity entity=new UrlEncodedFormEntity(nameValuePairs,"utf-8");
					//设置请求参数
					httpPost.setEntity(entity);
					HttpResponse response=httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						String jsonSrting=EntityUtils.toString(response.getEntity());
						JSONObject jsonObject_result=new JSONObject(jsonSrting);
						String code=jsonObject_result.getString("code");
						// The error text is read but not kept; getString still throws if the key
						// is absent, which ends in the catch below and sends no message to the
						// handler.
						jsonObject_result.getString("errorMsg");
						JSONObject jsonObject_resultData=new JSONObject(jsonObject_result.getString("resultData"));
						if (code.equals("1")) {
							jsonObject_resultData.getString("mid");
							jsonObject_resultData.getString("title");
							content=jsonObject_resultData.getString("content");
							handler.sendEmptyMessage(1);
						}
						else {
							handler.sendEmptyMessage(0);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// This runs on success and after any exception, releasing the per-request
					// client's connections.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	/**
	 * It is built with the no-argument constructor while the activity is created on the main
	 * thread, so handleMessage runs there and may touch views.
	 */
	private Handler handler=new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
			case 1:
				message_announcement.setText(content);
				break;

			// Message 0, sent for any code other than "1", lands here and leaves the view
			// unchanged.
			default:
				break;
			}
		};

	};
}
