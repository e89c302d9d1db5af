/*
 * Shows the current user's dynamic messages in a pull-down list and lets the user clear them.
 * getMsgList and clearMsg post the host id to the server on the application's shared thread pool.
 * Each reports back through the handler with a what code: 1 list loaded, 2 cleared, 0 server
 * error, -1 no response. Parsed rows go into a cache list on the worker thread and are copied into
 * the adapter-backed list only inside the handler. A successful clear starts a fresh getMsgList.
 */
package com.galvevia.alarmclock.activity.interaction;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.adapter.DynamicMessageAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.DynamicMessage;
import com.galvevia.alarmclock.bean.MyListViewPullDownAndUp;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态消息
 */
public class DynamicMessageActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private final String TAG = "DynamicMessageActivity";
	private MyListViewPullDownAndUp mMyListViewPullDownAndUp;
	/**
	 * Backing list handed to the adapter; it is changed only in the handler, so the adapter sees
	 * updates on the thread that created the handler.
	 */
	private List<DynamicMessage> mDynamicMessageList = new ArrayList<>();
	/**
	 * Filled by the worker thread in getMsgList, emptied before each parse, then copied wholesale
	 * into mDynamicMessageList when the result code is 1.
	 */
	private List<DynamicMessage> mDynamicMessageListCache = new ArrayList<>();
	private DynamicMessageAdapter adapter;

	@Override
	protected int getContentView() {
		return R.layout.dynamic_message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getMsgList();
		Log.i(TAG, "onCreate: " + mDynamicMessageList);
		adapter = new DynamicMessageAdapter(this,mDynamicMessageList);
		mMyListViewPullDownAndUp = (MyListViewPullDownAndUp) findViewById(R.id.lv_dynamic);
		mMyListViewPullDownAndUp.setAdapter(adapter);
		mMyListViewPullDownAndUp.setOnItemClickListener(this);
	}

	/**
	 * Click handler for the back and clear views; clear opens a confirmation dialog built from the
	 * delete layout, and only its confirm button calls clearMsg.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.clear:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View deleteView = LayoutInflater.from(this).inflate(R.layout.delete, null);
			builder.setView(deleteView);
			final AlertDialog dialog = builder.show();
			TextView confirm = (TextView) deleteView.findViewById(R.id.confirm);
			TextView cancel = (TextView) deleteView.findViewById(R.id.cancel);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearMsg();
					dialog.dismiss();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		}
	}

	/**
	 * 条目点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this,DynamicDetailsActivity.class);
		// The clicked position is reduced by one before indexing the list, so row 1 opens element
		// 0; that element's did is passed to the detail screen as the extra "did".
		intent.putExtra("did",mDynamicMessageList.get(position - 1).getDid());
		startActivity(intent);
	}

	/**
	 * 获取消息集合
	 */
	private void getMsgList(){
		CrashApplication.imageManager.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					JSONObject mJsonObject = new JSONObject();
					mJsonObject.put("uid", LocalHostInfo.INSTANCE.getHostId());
					String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/msgList",TAG,mJsonObject);
					if (result != null){
						Log.i(TAG, "getMsgList: " + result);
						JSONObject mJsonObjectResult = new JSONObject(result);
						int code = mJsonObjectResult.getInt("code");
						// Code 1 means success; any other code carries an errorMsg string that the
						// handler shows as a toast.
						if (code == 1){
							JSONArray resultData = mJsonObjectResult.getJSONArray("resultData");
							mDynamicMessageListCache.clear();
							for (int i = 0 ;i < resultData.length(); i++){
								JSONObject msgListObject = resultData.getJSONObject(i);
								String content = msgListObject.getString("content");
								String date = msgListObject.getString("date");
								String headImage = msgListObject.getString("headimage");
								String senderNickname = msgListObject.getString("nickname");
								String replyContent = msgListObject.getString("replaycontent");
								// The sender and did fields arrive as JSON strings and are parsed
								// to int here.
								int senderUid = Integer.parseInt(msgListObject.getString("sender"));
								int did = Integer.parseInt(msgListObject.getString("did"));
								mDynamicMessageListCache.add(new DynamicMessage(senderUid,did,content,date,headImage,
										senderNickname ,replyContent));
							}
							msg.what = 1;
						}else{
							msg.obj = mJsonObjectResult.getString("errorMsg");
							msg.what = 0;
						}
					}else{
						msg.what = -1;
					}
					// A message is sent for every outcome except a JSONException, where only the
					// stack trace is printed and the displayed list stays as it was.
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 清空消息
	 */
	private void clearMsg(){
		CrashApplication.imageManager.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					JSONObject mJsonObject = new JSONObject();
					mJsonObject.put("uid", LocalHostInfo.INSTANCE.getHostId());
					String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/clearMsg",TAG,mJsonObject);
					if (result != null){
						Log.i(TAG, "clearMsg: " + result);
						JSONObject mJsonObjectResult = new JSONObject(result);
						int code = mJsonObjectResult.getInt("code");
						if (code == 1){
							// Code 2 makes the handler show a toast and reload the list.
							msg.what = 2;
						}else{
							msg.obj = mJsonObjectResult.getString("errorMsg");
							msg.what = 0;
						}
					}else{
						msg.what = -1;
					}
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so messages are
	 * handled on that thread's looper rather than the worker thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String error;
			switch (msg.what){
				case 0:
					error = (String) msg.obj;
					Toast.makeText(DynamicMessageActivity.this, error, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// Clearing and refilling keeps the same list instance the adapter holds, so
					// notifyDataSetChanged is enough to refresh the view.
					mDynamicMessageList.clear();
					mDynamicMessageList.addAll(mDynamicMessageListCache);
					adapter.notifyDataSetChanged();
					break;
				case -1:
					Toast.makeText(DynamicMessageActivity.this, "result返回失败!",
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(DynamicMessageActivity.this, "消息已清空",Toast.LENGTH_LONG).show();
					getMsgList();
					break;
			}
		}
	};
}
