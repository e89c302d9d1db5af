/*
 * Lists the signed-in user's own posts and lets the user open or delete them. onCreate reads the
 * user id from the cached user JSON, starts getNewDynamicJson and sets the list's tap, long-press
 * and pull callbacks. Network work runs on plain threads whose result parsers send handler message
 * code 1 (list ready), 2 (deleted) or 0 (server error text). A successful delete triggers a new
 * fetch, so mList is only ever replaced as a whole, never edited in place. The pull-down and
 * pull-up callbacks only wait and redraw from the current mList.
 */
package com.galvevia.alarmclock.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.DynamicAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Dynamic;
import com.galvevia.alarmclock.bean.MyListViewPullDownAndUp;
import com.galvevia.alarmclock.activity.interaction.DynamicDetailsActivity;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 动态 */
public class MyDynamicCondition_Activity extends Activity {

	/**
	 * Starts empty and is replaced by getNewDynamicResult on a worker thread; item clicks and long
	 * presses index into whichever list is current.
	 */
	private List<Dynamic> mList = new ArrayList<Dynamic>();
	/** 登陆者的id */
	private int ownId;

	private MyListViewPullDownAndUp mListview;
	private DynamicAdapter adapter;
	// 删除动态
	private String DELETE_DYNAMIC_PATH = Data.serverIP + "/wake/dynamic/deleteDynamic";
	//获取用户最新动态
	private String GAIN_DYNAMIC_PATH = Data.serverIP + "/wake/dynamic/getDynamics";

	// 主线程更新状态值
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Runs on the main thread, since the Handler is created with the activity's looper when
		// its fields are initialized. Case 1 builds a new adapter over the current mList instead
		// of notifying the old one, case 2 fetches the list again, and case 0 shows the server's
		// errorMsg taken from msg.obj.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter = new DynamicAdapter(MyDynamicCondition_Activity.this, mList);
				mListview.setAdapter(adapter);
				break;
			case 2:
				Toast.makeText(MyDynamicCondition_Activity.this, "删除成功！", Toast.LENGTH_SHORT)
						.show();
				//删除成功后更新本地动态
				getNewDynamicJson();
				break;
			case 0: {
				String error = (String)msg.obj;
				Toast.makeText(MyDynamicCondition_Activity.this, error, Toast.LENGTH_SHORT).show();
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_dynamic_condition);

		// If user_json is missing or malformed, the catch leaves ownId at 0, and the fetch and
		// delete requests are still sent with that id.
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		try {
			JSONObject userJson = new JSONObject(sp.getString("user_json", ""));
			JSONObject resultData = userJson.getJSONObject("resultData");
			ownId = resultData.getInt("id");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ImageView back = (ImageView)findViewById(R.id.return_myDynamicCondition);
		// The fetch starts before the listeners are set; this works because its result reaches the
		// list only through handler on this main thread, which runs after onCreate returns.
		mListview = (MyListViewPullDownAndUp)findViewById(R.id.listview_MyDynamic);
		// 获取个人最新动态的json数据
		getNewDynamicJson();

		mListview.setRefreshListener(refreshListener);

		mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					final long id) {
				View deleteView = LayoutInflater.from(MyDynamicCondition_Activity.this).inflate(
						R.layout.delete, null);
				
				// The row id, not the position, is cast to int and used as the index into mList,
				// e.g. a long press on the row with id 2 deletes the did of mList.get(2). The did
				// is captured now, so a later list swap does not change which post the dialog
				// deletes.
				final int did = mList.get((int) id).getDid();
				AlertDialog.Builder builder = new AlertDialog.Builder(MyDynamicCondition_Activity.this);
				builder.setView(deleteView);
				// builder.show() creates and displays the dialog; the returned reference lets the
				// custom confirm and cancel views dismiss it.
				final AlertDialog dialog = builder.show();
				TextView confirm = (TextView)deleteView.findViewById(R.id.confirm);
				TextView cancel = (TextView)deleteView.findViewById(R.id.cancel);

				confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The delete starts before the dialog closes; its outcome arrives later
						// through handler as code 2 or 0.
						deleteMyDynamicJson(did);
						dialog.dismiss();
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// Returning true consumes the long press so the item click does not also fire.
				return true;
			}
		});
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The chosen Dynamic is passed as a Parcelable under the key userDynamic, again
				// indexed by the row id.
				bundle.putParcelable("userDynamic", MyDynamicCondition_Activity.this.mList.get((int)id));
				intent.putExtras(bundle);
				intent.setClass(MyDynamicCondition_Activity.this, DynamicDetailsActivity.class);
				startActivity(intent);
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
	}

	/**
	 * Both callbacks sleep two seconds on a worker thread, then on the main thread redraw from the
	 * existing mList and end the pull animation; no request is made. adapter is still null until
	 * the first fetch returns, hence the null check.
	 */
	MyListViewPullDownAndUp.RefreshListener refreshListener = new MyListViewPullDownAndUp.RefreshListener() {
		// 下拉刷新
		@Override
		public void pullDownRefresh(View v) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					SystemClock.sleep(2000);
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (adapter != null) adapter.notifyDataSetChanged();
							mListview.onPulldownRefreshComplete();
							Toast.makeText(MyDynamicCondition_Activity.this, "数据添加完成", Toast.LENGTH_LONG).show();
						}
					});
				}
			}).start();
		}

		// 上拉加载
		@Override
		public void pullUpRefresh(View v) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					SystemClock.sleep(2000);
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (adapter != null) adapter.notifyDataSetChanged();
							mListview.onPullupRefreshComplete();
							Toast.makeText(MyDynamicCondition_Activity.this, "数据添加完成", Toast.LENGTH_LONG).show();
						}
					});
				}
			}).start();
		}
	};

	/** 删除用户动态 */
	private void deleteMyDynamicJson(final int did) {
		// Posts uid and did as a multipart form, with api_secret as the MD5 of the api_input JSON
		// text plus Data.api_secret. Only a 200 response is parsed; other statuses and caught
		// exceptions send nothing to handler.
		new Thread() {
			public void run() {

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(DELETE_DYNAMIC_PATH);
				MultipartEntity mpEntity = new MultipartEntity();
				JSONObject jsonObject_post = new JSONObject();
				try {
					jsonObject_post.put("uid", ownId);
					jsonObject_post.put("did", did);
					mpEntity.addPart("api_client", new StringBody(Data.api_client));
					mpEntity.addPart("api_target", new StringBody(Data.api_target));
					mpEntity.addPart("api_secret", new StringBody(MD5Util.MD5(jsonObject_post.toString()+Data.api_secret)));
					// Only api_input is given an explicit UTF-8 charset; the other parts use
					// StringBody's default.
					mpEntity.addPart("api_input", new StringBody(jsonObject_post.toString(),
									Charset.forName("utf-8")));
					httpPost.setEntity(mpEntity);
					HttpResponse response = httpClient.execute(httpPost);

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String json = EntityUtils.toString(response.getEntity(),"utf-8");
						getDeleteResult(json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Runs on the delete thread and only builds a message; the toast and the new fetch happen in
	 * handler. Code "1" maps to 2, any other code to 0 with errorMsg as the text; a reply missing
	 * code or errorMsg throws and sends nothing.
	 */
	private void getDeleteResult(String json) {
		
		try {
			Message msg = new Message();
			JSONObject result = new JSONObject(json);
			String code = result.getString("code");
			String errorMsg = result.getString("errorMsg");
			
			if ("1".equals(code)) {
				msg.what = 2;
			}else {
				msg.obj = errorMsg;
				msg.what = 0;
			}
			handler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** 获取当前用户最新动态 */
	private void getNewDynamicJson() {
		// Sends the user id with lastdid and type as fixed values 0 and 1; a 200 response is
		// parsed by getNewDynamicResult on this same thread.
		new Thread() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(GAIN_DYNAMIC_PATH);
				MultipartEntity mpEntity = new MultipartEntity();
				JSONObject jsonObject_post = new JSONObject();
				try {
					jsonObject_post.put("id", ownId);
					jsonObject_post.put("lastdid", 0);
					jsonObject_post.put("type", 1);
					mpEntity.addPart("api_target", new StringBody(Data.api_target));
					mpEntity.addPart("api_input", new StringBody(jsonObject_post.toString(),
									Charset.forName("utf-8")));
					mpEntity.addPart("api_client", new StringBody(Data.api_client));
					mpEntity.addPart("api_secret", new StringBody(MD5Util.MD5(jsonObject_post.toString()+Data.api_secret)));
					httpPost.setEntity(mpEntity);
					HttpResponse response = httpClient.execute(httpPost);
					
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String json = EntityUtils.toString(response.getEntity(),"utf-8");
						getNewDynamicResult(json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}.start();
	}

	/**
	 * Builds a new list from resultData, keeping only entries whose self field is 1, then replaces
	 * mList and sends code 1 so handler builds a new adapter; an empty result still replaces the
	 * list and clears the screen. If any entry lacks a field, getInt or getString throws, the
	 * catch runs and no message is sent, so the old list stays shown.
	 */
	private void getNewDynamicResult(String json) {
		try {
			Message msg = new Message();
			JSONObject jsonResult = new JSONObject(json);
			String code = jsonResult.getString("code");
			String errorMsg = jsonResult.getString("errorMsg");
			
			if ("1".equals(code)) {
				List<Dynamic> list = new ArrayList<Dynamic>();
				JSONArray resultData = jsonResult.getJSONArray("resultData");
				for (int i = 0; i < resultData.length(); i++) {
					JSONObject dynamicJson = resultData.getJSONObject(i);
					int userId = dynamicJson.getInt("uid");
					String nickname = dynamicJson.getString("nickname");
					String headimage = dynamicJson.getString("headimage");
					String time = dynamicJson.getString("publishTime");
					int dynamicId = dynamicJson.getInt("did");
					String scaledimages = dynamicJson.getString("scaledimages");
					String imageUrl = dynamicJson.getString("imageUrl");
					// imageUrl is split on commas, so "a.jpg,b.jpg" becomes two URLs, while
					// scaledimages is stored unsplit through setScaledimages.
					String[] imageUrls = imageUrl.split(",");
					String content = dynamicJson.getString("content");
					int praiseNum = dynamicJson.getInt("praiseNum");
					int self = dynamicJson.getInt("self");
					if (self == 1) {
						Dynamic userDynamic = new Dynamic(userId, nickname, headimage, time,
								dynamicId, imageUrls, content, praiseNum, self, false);
						userDynamic.setScaledimages(scaledimages);
						list.add(userDynamic);
					}
				}
				// 无论是否还有动态都刷新列表
				mList = list;
				msg.what = 1;
			}else{
				msg.obj = errorMsg;
				msg.what = 0;
			}
			handler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing null removes every pending callback and message on this handler, so queued
		// toasts, pull completions and fetches do not run after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}
}
