/*
 * Shows the current user's friend messages in a list. The list is first filled from a JSON copy
 * kept in the "userinfo" preferences, then from the server each time the fragment resumes. Network
 * calls run on CrashApplication.imageManager.threadPool: a fetch parses the result array into
 * friendMessageListCache under the fragment's lock, then posts what 1 to handler, which copies the
 * cache into the adapter's list and refreshes it. Tapping a row marks it read on the server and
 * opens FriendMessage_Activity; a confirmed long press deletes it, and the row is removed once the
 * server answers code "1". Unread counts go to message_Activity, which must be set before the view
 * is created.
 */
package com.galvevia.alarmclock.activity.mine.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseFragment;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_FriendMessage;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.FriendMessage;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendMessage_Fragment extends BaseFragment
{
	/**
	 * Three endpoints on Data.serverIP; every request posts the same five form fields and differs
	 * only in the JSON carried in api_input.
	 */
	private String serverPath = Data.serverIP + "/wake/user/getFriendMsg";
	private String updateMsgStatusPath = Data.serverIP + "/wake/user/updateMsgStatus";
	private String delFriendMsgPath = Data.serverIP + "/wake/user/delFriendMsg";
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private ListView listView;
	private List<FriendMessage> friendMessageList = new ArrayList<FriendMessage>();
	/**
	 * Filled only by loadFriendMessageList; friendMessageList, the adapter's list, takes a copy of
	 * it on the handler's thread, so the adapter's list is only changed there.
	 */
	private List<FriendMessage> friendMessageListCache = new ArrayList<FriendMessage>();
	private MyListViewAdapter_FriendMessage myListViewAdapter;
	private int user_id;
	private ImageView noData;
	/**
	 * Set on the main thread just before deleteFriendMsg is called, and read back when handler
	 * gets what 2, so the confirmed row is the one removed.
	 */
	private int removePosition;// 保存要删除信息位置
	private int friendMessage_UnreadMessageNumber = 0;// 未读信息数

	/**
	 * Assigned by Message_Activity right after construction; loadFriendMessageList calls it, so it
	 * must be set before onCreateView reads the cache.
	 */
	public Message_Activity message_Activity;

	// 初始化视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.wakeuphistory, null);
		listView = (ListView) view.findViewById(R.id.listView_wakeUpHistory);
		noData = (ImageView) view.findViewById(R.id.noData);
		sharedPreferences = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Falls back to 0 when no id is stored; the value is sent as-is in the fetch and read
		// requests.
		user_id = sharedPreferences.getInt("user_id", 0);
		editor = sharedPreferences.edit();
		// The adapter is bound to friendMessageList itself, so later changes to that list appear
		// after notifyDataSetChanged.
		myListViewAdapter = new MyListViewAdapter_FriendMessage(getActivity(), friendMessageList);
		listView.setAdapter(myListViewAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Marks the message read on the server without waiting; the unread count is
				// recomputed only by the next load.
				updateMsgStatus(friendMessageList.get(position).getMid());// 更改接收信息为已读
				// 跳转到好友信息的详细信息Activity
				Intent intent = new Intent(getActivity(), FriendMessage_Activity.class);
				intent.putExtra("Nickname", friendMessageList.get(position).getNickname());
				intent.putExtra("Content", friendMessageList.get(position).getContent());
				intent.putExtra("Publishtime", friendMessageList.get(position).getPublishtime());
				intent.putExtra("FriendID", friendMessageList.get(position).getSender());
				intent.putExtra("ImageName", friendMessageList.get(position).getImageName());
				intent.putExtra("DownloadUrl", friendMessageList.get(position).getDownloadUrl());
				startActivity(intent);
			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				new AlertDialog.Builder(getActivity()).setTitle("是否删除信息").setNegativeButton("返回", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The position captured when the dialog opened is kept for the
								// handler's what 2 removal.
								removePosition = position;
								deleteFriendMsg(friendMessageList.get(position).getMid());// 删除信息
							}
						}).show();
				return true;
			}

		});

		/*--- 读取缓存消息---*/
		try
		{
			// Reads the array saved by httpPost so the list appears before the network answers; a
			// missing key means nothing is cached yet, and bad JSON is only logged.
			String savedMessages = sharedPreferences.getString("getFriendMsg", null);
			if (savedMessages != null)
			{
				JSONArray jsonObject_resultArray = new JSONArray(savedMessages);
				loadFriendMessageList(jsonObject_resultArray);// 更新信息List
				handler.sendEmptyMessage(1);// 更新视图
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A fresh fetch runs on every resume, including the first, after any cached list has been
		// shown.
		httpPost();
	}

	/***************************************************** 数据交互 *******************************************************/

	// 获取好友信息
	public void httpPost()
	{
		CrashApplication.imageManager.threadPool.execute(new Runnable()
		{

			@Override
			public void run()
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				try
				{
					/*-------------POST数据-------------*/
					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("id", user_id);
					nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
					// api_secret is the MD5 of the api_input text followed by Data.api_secret;
					// both come from the same unchanged JSON object, so the two strings match.
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString()
							+ Data.api_secret)));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
					httpPost.setEntity(entity);

					HttpResponse response = httpClient.execute(httpPost);
					Log.i("getFriends", "" + response.getStatusLine().getStatusCode());
					// Non-200 responses are dropped without notice, leaving the current list and
					// cache as they were.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						String jsonSrting = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject_result = new JSONObject(jsonSrting);
						String code = jsonObject_result.getString("code");
						// errorMsg is read only as a check: getString throws if it is missing and
						// the catch drops the response; resultData is required the same way, even
						// when code is not "1".
						jsonObject_result.getString("errorMsg");
						JSONArray jsonObject_resultArray = jsonObject_result.getJSONArray("resultData");
						if (code.equals("1"))
						{
							// Stored as the array's JSON text under getFriendMsg, the key
							// onCreateView reads on the next start.
							editor.putString("getFriendMsg", "" + jsonObject_resultArray);
							editor.commit();// 提交好友信息缓存
							loadFriendMessageList(jsonObject_resultArray);// 更新信息List
							handler.sendEmptyMessage(1);// 更新视图
						}
						else
							handler.sendEmptyMessage(0);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					// Each call builds its own DefaultHttpClient, so shutting its connection
					// manager down here frees the connection whatever the outcome.
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}

	// 缓存和未读数由一次加载独占，两次刷新同时进行时不会互相追加
	private synchronized void loadFriendMessageList(JSONArray jsonObject_resultArray)
	{
		friendMessageListCache.clear();
		friendMessage_UnreadMessageNumber = 0;
		try
		{
			for (int i = 0; i < jsonObject_resultArray.length(); i++)
			{
				JSONObject messageJson = jsonObject_resultArray.getJSONObject(i);

				FriendMessage friendMessage = new FriendMessage();
				friendMessage.setSender(messageJson.getInt("sender"));
				friendMessage.setNickname(messageJson.getString("nickname"));
				friendMessage.setSex(messageJson.getInt("sex"));
				friendMessage.setRegion(messageJson.getString("region"));
				friendMessage.setMid(messageJson.getInt("mid"));
				// Content under 10 characters becomes the title whole; otherwise the title is the
				// first 10 characters plus "...", so a 10-character content also gets "...".
				if (messageJson.getString("content").length() < 10)
					friendMessage.setTitle(messageJson.getString("content"));
				else
					friendMessage.setTitle(messageJson.getString("content").substring(0, 10) + "...");
				friendMessage.setContent(messageJson.getString("content"));
				friendMessage.setPublishtime(messageJson.getString("publishtime"));
				friendMessage.setStatus(messageJson.getInt("status"));

				// 求未读信息数
				if (messageJson.getInt("status") == 0)
					friendMessage_UnreadMessageNumber++;

				// Sender 7 gives "friend7--" followed by the MD5 of the headimage URL, so a
				// changed URL yields a new image name.
				String imageName = "friend" + messageJson.getInt("sender") + "--" + MD5Util.MD5(messageJson.getString("headimage"));
				friendMessage.setImageName(imageName);
				friendMessage.setDownloadUrl(messageJson.getString("headimage"));
				friendMessageListCache.add(friendMessage);
			}

			// Reached only when every entry parsed; an exception skips this balloon update and
			// leaves the cache holding the entries read before it.
			message_Activity.setFriendMessage_BalloonToolTips(friendMessage_UnreadMessageNumber);// 更新未读信息气球提示
			Log.i("friendMessageListCache", friendMessageListCache.toString());
		} catch (Exception e)
		{
		}
	}

	// Handler 创建一个线程处理句柄
	private Handler handler = new Handler()
	{
		// The no-argument Handler binds to the thread that constructs the fragment, which
		// Message_Activity does in onCreate. Case 1 copies the cache in, 2 removes the deleted
		// row, 3 reports a failed delete and 0 does nothing.
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					break;
				case 1:
					// Locks the same monitor as loadFriendMessageList, so the copy never sees a
					// half-built cache.
					synchronized (FriendMessage_Fragment.this)
					{
						friendMessageList.clear();
						friendMessageList.addAll(friendMessageListCache);
					}
					if (friendMessageList.size() > 0)
						noData.setVisibility(View.INVISIBLE);// 隐藏无数据图片
					myListViewAdapter.notifyDataSetChanged();// 提示listView数据发生变化
					break;
				case 2:
					if (getActivity() != null)
						Toast.makeText(getActivity(), "删除信息成功", Toast.LENGTH_SHORT).show();
					friendMessageList.remove(removePosition);
					myListViewAdapter.notifyDataSetChanged();// 提示listView数据发生变化
					break;
				case 3:
					if (getActivity() != null)
						Toast.makeText(getActivity(), "删除信息失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Posts uid, mid and type 1; the answer is only logged and nothing reaches the handler.
	 */
	private void updateMsgStatus(final int mid)
	{
		CrashApplication.imageManager.threadPool.execute(new Runnable()
		{

			@Override
			public void run()
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(updateMsgStatusPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				try
				{
					/*-------------POST数据-------------*/
					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("uid", user_id);
					jsonObject_post.put("mid", mid);
					jsonObject_post.put("type", 1);
					nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString()
							+ Data.api_secret)));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
					httpPost.setEntity(entity);

					HttpResponse response = httpClient.execute(httpPost);
					Log.i("updateMsgStatus", "" + response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						String jsonSrting = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject_result = new JSONObject(jsonSrting);
						String code = jsonObject_result.getString("code");
						jsonObject_result.getString("errorMsg");
						if (code.equals("1"))
							Log.i("updateMsgStatus", "success");
						else
							Log.i("updateMsgStatus", "fail");
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}

	/**
	 * Sends only the mid; code "1" posts what 2 and any other code posts what 3, while a non-200
	 * status or an exception posts nothing and the row stays.
	 */
	private void deleteFriendMsg(final int mid)
	{
		CrashApplication.imageManager.threadPool.execute(new Runnable()
		{

			@Override
			public void run()
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(delFriendMsgPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				try
				{
					/*-------------POST数据-------------*/
					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("mid", mid);
					nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString()
							+ Data.api_secret)));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
					httpPost.setEntity(entity);

					HttpResponse response = httpClient.execute(httpPost);
					Log.i("delFriendMsg", "" + response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						String jsonSrting = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject_result = new JSONObject(jsonSrting);
						String code = jsonObject_result.getString("code");
						jsonObject_result.getString("errorMsg");
						if (code.equals("1"))
						{
							Log.i("delFriendMsg", "success");
							handler.sendEmptyMessage(2);
						}
						else
						{
							Log.i("delFriendMsg", "fail");
							handler.sendEmptyMessage(3);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}

}
