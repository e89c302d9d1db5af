/*
 * Polls the server every 10 seconds for a count and shows it in two text views, and on a button
 * press asks the server to pick a user to call, then opens CallSomeoneActivity. Both requests are
 * multipart POSTs that carry the user_id read from the "userinfo" preferences as JSON, plus client
 * and target fields and an MD5 signature. Network work runs on new threads, and results come back
 * as handler messages: what 0 shows the error text as a toast and what 1 writes the count. Polling
 * starts in onCreateView, stops in onPause and restarts in onResume.
 */
package com.galvevia.alarmclock.community;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任意拨打
 * 待拨号用户数
 */
public class Communitys extends Fragment{
	private SharedPreferences sharedPreferences;
	private int user_id;
	/**
	 * Reposts itself every 10000 ms on handler, which forms the polling chain; removing it from
	 * handler breaks the chain.
	 */
	private Runnable refreshTask;
	String CALLPATH=Data.serverIP+"/wake/im/randomCall";
	String PATH=Data.serverIP+"/wake/alarm/getCurrentAlarmCount";
	TextView clockNum,calledNum;
	/**
	 * Counts polling ticks for the log only.
	 */
	int getAlarmNum=0;
	/**
	 * Last count from the server, written by a worker thread before it sends the message.
	 */
	int num ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("Communitys", "onCreateView");
		View view=inflater.inflate(R.layout.communitys, null);
		sharedPreferences=getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Defaults to 0 when no id is stored, and that 0 is still sent in both requests.
		user_id =sharedPreferences.getInt("user_id", 0);
		clockNum=(TextView) view.findViewById(R.id.clock_num);
		calledNum=(TextView) view.findViewById(R.id.called_party_num);
		Button call_button=(Button) view.findViewById(R.id.call_button);
		
		refreshTask = new Runnable() {

			@Override
			public void run() {
				// Each tick starts a separate request thread and does not wait for it, so a slow
				// reply can overlap the next tick.
				getAlarmNum(PATH);
				Log.i("getAlarmNum", "getAlarmNum:"+getAlarmNum);
				getAlarmNum++;
				handler.postDelayed(this, 10000);
			}
		};
		handler.post(refreshTask);

		call_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs on a new thread because randomCallUser blocks in client.execute.
				new Thread(){
					public void run() {
						randomCallUser(CALLPATH);
					};
				}.start();
			}
		});

		return view;
	}
	@SuppressLint({"HandlerLeak", "ShowToast"})
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String error=(String) msg.obj;
				Log.i("Communitys_error", error);
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// msg.obj holds the int boxed from num; concatenation turns 7 into "7", and both
				// views get the same text.
				String count=msg.obj+"";
				clockNum.setText(count);
				calledNum.setText(count);
				break;
			}};
		};
		@Override
		public void onPause() {
			super.onPause();
			Log.i("Communitys", "onPause");
			// Only removes the pending repost; a request thread already running still finishes and
			// sends its message.
			handler.removeCallbacks(refreshTask);
		}
		@Override
		public void onResume() {
			super.onResume();
			//回到页面时重新开始轮询（先移除，避免与onCreateView中的首次post重复）
			handler.removeCallbacks(refreshTask);
			handler.post(refreshTask);
		}
		/**
		 * 随机拨打一个用户
		 */
		private void randomCallUser(String path){
			HttpClient client=new DefaultHttpClient();
			HttpPost post = new HttpPost(path);
			MultipartEntity myEntity=new MultipartEntity();
			JSONObject object=new JSONObject();
			try {
				object.put("id", user_id);
				Log.i("user_id", user_id+"");
				myEntity.addPart("api_client", new StringBody(Data.api_client));
				myEntity.addPart("api_target", new StringBody(Data.api_target));
				// The signed text must match api_input exactly; both come from object.toString()
				// on the same unchanged object, for example {"id":5} followed by the secret.
				myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(object.toString()+Data.api_secret)));
				myEntity.addPart("api_input",new StringBody(object.toString(), Charset.forName("utf-8")));
				post.setEntity(myEntity);
				HttpResponse response=client.execute(post);
				Log.i("communitys", response.getStatusLine().getStatusCode()+"");
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					String result=EntityUtils.toString(response.getEntity(), "utf-8");
					JSONObject jsonObject=new JSONObject(result);
					// getString and getInt throw JSONException when a key is absent, which ends
					// the call in the catch below with no message shown.
					String code=jsonObject.getString("code");
					String errorMsg=jsonObject.getString("errorMsg");
					if("1".equals(code)){
						JSONObject resultData=jsonObject.getJSONObject("resultData");
						Log.i("resultData", resultData.toString());
						final int peerId=resultData.getInt("uid");
						resultData.getInt("alarmId");
						int recordId=resultData.getInt("recordid");
						String nickname=resultData.getString("nickname");
						String headimage=resultData.getString("headimage");		
						// A uid of 0 or less opens nothing and shows no message.
						if(peerId>0){
							Intent intent=new Intent(getActivity(), CallSomeoneActivity.class);
							intent.putExtra("peerId", peerId);
							intent.putExtra("recordId", recordId);
							intent.putExtra("nickname", nickname);
							intent.putExtra("headimage", headimage);
							startActivity(intent);
							Log.i("peerId", peerId+"");
							Log.i("nickname", nickname);
						}
					}else{
						Message msg=new Message();
						msg.what=0;
						msg.obj=errorMsg;
						handler.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 获取闹钟数和被叫剩余人数
		 */
		private void getAlarmNum(final String path) {

			new Thread(new Runnable() {

				@Override
				public void run() {

					// A new client is made for each poll and shut down in finally, so no
					// connection outlives one request.
					HttpClient httpClient = new DefaultHttpClient();
					try {
						HttpPost post = new HttpPost(path);
						MultipartEntity myEntity=new MultipartEntity();
						JSONObject object=new JSONObject();
						object.put("id", user_id);
						myEntity.addPart("api_target", new StringBody("wake1.0"));
						myEntity.addPart("api_input", new StringBody(object.toString() , Charset.forName("utf-8")));
						// 设置client
						myEntity.addPart("api_client", new StringBody("android 1.0.0"));
						// 设置secret
						myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(object.toString() + "API_SECRET_PLACEHOLDER")));
						// Sends the same four fields as randomCallUser, only in a different order.
						post.setEntity(myEntity);
						HttpResponse response = httpClient.execute(post);
						// 获取返回的数据
						HttpEntity response_entity = response.getEntity();
						Message msg=new Message();
						// A message is sent only for status 200, so after other statuses the views
						// keep their last count.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String result=EntityUtils.toString(response_entity , "utf-8");
							JSONObject jsonObject=new JSONObject(result);
							String code=jsonObject.getString("code");
							String errorMsg=jsonObject.getString("errorMsg");
							if("1".equals(code)){
								JSONObject resultData=jsonObject.getJSONObject("resultData");
								num = resultData.getInt("count");
								msg.what=1;
								msg.obj=num;
							}else{
								msg.what=0;
								msg.obj=errorMsg;
							}
							handler.sendMessage(msg);
						}

						// Releases any unread body; on 200 EntityUtils has already read it.
						if (response_entity != null) {
							response_entity.consumeContent();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}).start();
		}
	}
