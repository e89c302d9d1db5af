/*
 * Shows one user's profile page with their details, alarm, posts and actions. onCreate reads the
 * viewed user's id from the Intent and the signed-in id from the "userinfo" preferences, then
 * getUserInfo fetches the profile on a worker thread. parseUserJson turns the reply into a Friend,
 * alarmsList and mList and posts a Message to handler, which fills the views and sets adapters on
 * the main thread. The buttons toggle the follow state on the server, open CallBedCustomActivity,
 * or open a popup whose text httpPost sends. Every request signs its api_input JSON with MD5 of
 * that JSON plus Data.api_secret.
 */
package com.galvevia.alarmclock.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.AlarmAdapter;
import com.galvevia.alarmclock.bean.Alarm;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Dynamic;
import com.galvevia.alarmclock.bean.MyDynamiAdapter;
import com.galvevia.alarmclock.view.NoScrollListView;
import com.galvevia.alarmclock.bean.User;
import com.galvevia.alarmclock.bean.Friend;
import com.galvevia.alarmclock.interaction.CallBedCustomActivity;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Personal_Homepage_Activity extends Activity {
	// 用户信息
	private TextView name;
	private TextView accountNumber;
	private TextView userRegion;
	private TextView userSex;
	private ImageView icon;
	private NoScrollListView mlistview;
	private NoScrollListView alarmListView;
	private ScrollView mScrollView;
	// 接口
	private String serverPath = Data.serverIP + "/wake/user/sendFriendMsg";

	/**
	 * Profile endpoint used by getUserInfo; serverPath above is the endpoint httpPost sends
	 * messages to.
	 */
	private String PATH = Data.serverIP + "/wake/user/getUserInfo";

	// 按钮
	private Button concern;
	private Button arouse;
	private Button sendMessage;

	/**
	 * Signed-in user's id, read from preferences in onCreate; 0 when no id was saved.
	 */
	private int userID;
	/**
	 * Id of the user whose page is shown, from the "userId" extra; 0 when the extra is missing.
	 */
	private int peerID;
	private String headimageUrl;
	/**
	 * Follow state from the profile's "friend" field; handler shows one label for 1, another for
	 * 0, and hides the button for any other value, and clicks flip it between 0 and 1.
	 */
	private int status;
	/**
	 * Filled by parseUserJson on the worker thread and handed to the adapters in handler; entries
	 * are appended and never cleared here.
	 */
	private List<Dynamic> mList = new ArrayList<Dynamic>();
	private List<Alarm> alarmsList = new ArrayList<Alarm>();
	private Friend friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_homepage);
		mlistview = (NoScrollListView) findViewById(R.id.noScrollListView);
		alarmListView = (NoScrollListView) findViewById(R.id.noScrollListView_alarm);
		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		concern = (Button) findViewById(R.id.concern);
		arouse = (Button) findViewById(R.id.arouse);
		sendMessage = (Button) findViewById(R.id.send_message_someone);

		name = (TextView) findViewById(R.id.name_of_mine);
		accountNumber = (TextView) findViewById(R.id.num_of_mine);
		userRegion = (TextView) findViewById(R.id.address_of_mine);
		userSex = (TextView) findViewById(R.id.sex_of_mine);
		icon = (ImageView) findViewById(R.id.userIcon);
		LinearLayout bottom_PersonalHomepage = (LinearLayout) findViewById(R.id.bottom_PersonalHomepage);

		Intent intent = getIntent();
		peerID = intent.getIntExtra("userId", 0);
		headimageUrl = intent.getStringExtra("headimageUrl");

		SharedPreferences preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		// When both ids fall back to 0 they compare equal, so the page is laid out as the user's
		// own.
		userID = preferences.getInt("user_id", 0);

		Display display = getWindowManager().getDefaultDisplay();
		RelativeLayout.LayoutParams params = null;
		// On the user's own page the bottom bar is hidden and the scroll view takes the full
		// display height; otherwise it takes 88%, e.g. a 1920 px display gives (int)(1920 * 0.88)
		// = 1689 px, leaving room for the bar.
		if (peerID == userID) {
			// 自己的好友圈,则不显示底部栏目
			bottom_PersonalHomepage.setVisibility(View.GONE);
			params = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight());
			mScrollView.setLayoutParams(params);
		} else {// 别人的好友圈
			params = new RelativeLayout.LayoutParams(display.getWidth(),
					(int) (display.getHeight() * 0.88));
			mScrollView.setLayoutParams(params);
		}
		// Returns at once; the views are filled later when handler receives the parsed result.
		getUserInfo();// 获取用户信息
		arouse.setOnClickListener(clickListener);
		sendMessage.setOnClickListener(clickListener);
		concern.setOnClickListener(clickListener);

	}

	private void getUserInfo() {
		// Network calls are not allowed on the main thread, so the request runs on its own thread
		// and reaches the UI only through handler.
		new Thread() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost post = new HttpPost(PATH);
					MultipartEntity myEntity = new MultipartEntity();
					JSONObject jsonObject = new JSONObject();

					jsonObject.put("uid", peerID);// uid
					jsonObject.put("ownerId", userID);

					myEntity.addPart("api_client", new StringBody(
							Data.api_client));
					myEntity.addPart("api_target", new StringBody(
							Data.api_target));
					// The server checks api_secret against the exact string sent as api_input, so
					// both must come from the same jsonObject.toString() call.
					myEntity.addPart(
							"api_secret",
							new StringBody(MD5Util.MD5(jsonObject.toString()
									+ Data.api_secret)));
					myEntity.addPart("api_input", new StringBody(jsonObject
							.toString(), Charset.forName("utf-8")));

					post.setEntity(myEntity);
					// 发送请求
					HttpResponse response = httpClient.execute(post);
					// 得到应答的字符串
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String json = EntityUtils.toString(
								response.getEntity(), "utf-8");
						parseUserJson(json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 解析用户信息、闹钟及动态信息
	 * 
	 * @param json
	 */
	private void parseUserJson(String json) {
		// A new Message has what 0, so if a JSONException is thrown below it is still sent with
		// what 0 and a null obj.
		Message msg = new Message();
		try {
			// 获取最外层的JSON
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.getString("code");
			String errorMsg = jsonObject.getString("errorMsg");
			if ("1".equals(code)) {
				// 获取用户数据
				JSONObject result = jsonObject.getJSONObject("resultData");
				String nickname = result.getString("nickname");
				headimageUrl = result.getString("headimage");
				String sex = result.getString("sex");
				String region = result.getString("region");
				// Stored in the field so handler and the click listener read the same follow
				// state.
				status = result.getInt("friend");
				String clientid = result.getString("clientid");
				friend = new Friend();
				friend.setId(peerID);
				friend.setNickname(nickname);
				friend.setDownloadUrl(headimageUrl);
				friend.setClientID(clientid);
				// alarm闹钟
				if (!TextUtils.isEmpty(result.getString("alarm"))) {
					JSONObject alarmJson = result.getJSONObject("alarm");
					if (alarmJson != null) {
						int alarmId = alarmJson.getInt("id");
						String[] week = new String[] { "\u5468\u4e00", "\u5468\u4e8c", "\u5468\u4e09", "\u5468\u56db",
								"\u5468\u4e94", "\u5468\u516d", "\u5468\u65e5" };
						List<String> repeatsList = new ArrayList<String>();

						String[] repeats = new String[0];
						if (!TextUtils.isEmpty(alarmJson.getString("repeats"))) {
							repeats = alarmJson.getString("repeats").split(",");
						}
						// Repeat entries are day numbers 1 to 7 mapped to week by subtracting one,
						// e.g. "1, 3" gives indices 0 and 2 after trim; a value outside 1 to 7
						// throws an index exception.
						for (int j = 0; j < repeats.length; j++) {
							int index = Integer.parseInt(repeats[j].trim()) - 1;
							repeatsList.add(week[index]);
						}
						String time = alarmJson.getString("waketime");
						// This local String holds the alarm's own status and hides the int field
						// status only within this block.
						String status = alarmJson.getString("status");
						String type = alarmJson.getString("type");
						String remarks = alarmJson.getString("remark");
						Alarm alarm = new Alarm(alarmId, repeatsList, time,
								status, type, null, remarks);
						alarmsList.add(alarm);
					}
				}

				// 获取用户的动态信息
				JSONArray dynamicArray = result.getJSONArray("dynamics");
				for (int i = 0; i < dynamicArray.length(); i++) {
					JSONObject dynamicJson = dynamicArray.getJSONObject(i);
					String content = dynamicJson.getString("content");
					int praiseNum = dynamicJson.getInt("praiseNum");
					int dynamicId = dynamicJson.getInt("id");
					String publishTime = dynamicJson.getString("publishTime");
					String scaledimages = dynamicJson.getString("scaledimages");
					int hasPraise = dynamicJson.getInt("hasPraise");
					String imageUrl = dynamicJson.getString("images");
					// String.split always returns at least one element, so an empty "images" value
					// yields an array holding one empty string.
					String[] imageUrls = imageUrl.split(",");
					Dynamic dynamic = new Dynamic();
					dynamic.setContent(content);
					dynamic.setUid(peerID);
					dynamic.setPublishTime(publishTime);
					dynamic.setNickname(nickname);
					dynamic.setPraiseNum(praiseNum);
					dynamic.setDid(dynamicId);
					// Only the value 1 marks the post as praised by the viewer; any other number
					// means not praised.
					if (hasPraise == 1) {
						dynamic.setPraised(true);
					} else {
						dynamic.setPraised(false);
					}
					dynamic.setHeadimage(headimageUrl);
					dynamic.setScaledimages(scaledimages);
					dynamic.setImageUrls(imageUrls);
					mList.add(dynamic);
				}
				// 应用程序缓存下载头像信息
				String imageName = "friend" + peerID + "--"
						+ MD5Util.MD5(headimageUrl);
				CrashApplication.imageManager.loadBigBitmap(imageName, icon,
						headimageUrl, 70, 70);

				User user = new User(peerID, nickname, "", headimageUrl, null,
						sex, region, "1", alarmsList, mList);
				msg.obj = user;
				msg.what = 1;
			} else {
				msg.what = 0;
				msg.obj = errorMsg;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent in every case once parsing ends, so handler decides between the error toast and
		// filling the page.
		handler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String errorMsg = (String) msg.obj;
				Toast.makeText(Personal_Homepage_Activity.this, errorMsg,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				User user = (User) msg.obj;
				name.setText(user.getNickname());
				// Sex "1" selects the first label; any other value, including empty, selects the
				// second.
				if ("1".equals(user.getSex())) {
					userSex.setText("\u7537");
				} else {
					userSex.setText("\u5973");
				}
				accountNumber.setText(user.getAccount());
				userRegion.setText(user.getRegion());
				if (status == 1) {
					concern.setText("\u53d6\u6d88\u5173\u6ce8");
				} else if (status == 0) {
					concern.setText("\u5173\u6ce8");
				} else {
					concern.setVisibility(View.GONE);
				}
				// Adapters get the shared lists and the friend built in parseUserJson, which are
				// complete by the time this message arrives.
				AlarmAdapter alarmAdapter = new AlarmAdapter(
						Personal_Homepage_Activity.this, alarmsList, friend, handler);
				alarmListView.setAdapter(alarmAdapter);
				MyDynamiAdapter dynamicAdapter = new MyDynamiAdapter(
						Personal_Homepage_Activity.this, mList,
						user.getIconPath(), userID);
				mlistview.setAdapter(dynamicAdapter);
				// 实现自动滚动到顶部
				post(new Runnable() {
					@Override
					public void run() {
						mScrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				});
				break;
			case 2:// 关注或者取消关注好友
				// obj must be an Integer here; 0 selects one label and any other value the other.
				int newStatus = (Integer) msg.obj;
				if (newStatus == 0) {
					concern.setText("\u5173\u6ce8");
				} else {
					concern.setText("\u53d6\u6d88\u5173\u6ce8");
				}
				Toast.makeText(Personal_Homepage_Activity.this, "\u64cd\u4f5c\u6210\u529f\uff01",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		};
	};

	// 按钮点击事件
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.concern:
				// The new state is chosen before the request: 0 becomes 1 and any other value
				// becomes 0, and the label changes only when the server reports success.
				if (status == 0) {
					status = 1;
				} else {
					status = 0;
				}
				new Thread() {
					public void run() {
						getFriendsAttention(status);
					}
				}.start();
				break;
			case R.id.arouse:
				// Passes both ids and the current avatar URL, which parseUserJson may have
				// replaced with the server's value.
				Intent intent = new Intent(Personal_Homepage_Activity.this,
						CallBedCustomActivity.class);
				intent.putExtra("userID", userID);
				intent.putExtra("peerID", peerID);
				intent.putExtra("headimage", headimageUrl);
				startActivity(intent);
				break;
			case R.id.send_message_someone:
				showPopwindow();
				break;
			default:
				break;
			}
		};
	};

	// pop响应
	private void showPopwindow() {
		// Dims the page to half opacity; the dismiss listener below restores 1.
		backgroundAlpha(0.5f);
		// 设置popwindow布局
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View views = inflater.inflate(R.layout.leave_message, null);
		// 使用自定义View布局的popWindow
		final PopupWindow window = new PopupWindow(views, RelativeLayout.LayoutParams.MATCH_PARENT,
				getWindow().getDecorView().getHeight() / 2);
		// Focus is needed so the EditText inside the popup can receive typing.
		window.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.WHITE);
		window.setBackgroundDrawable(dw);
		window.setAnimationStyle(R.style.mypopwindow_anim_style);// 设置动画
		window.showAtLocation((View) findViewById(R.id.send_message_someone),
				Gravity.BOTTOM, 0, 0);// 显示在底部

		TextView sendMessage = (TextView) views.findViewById(R.id.sendMessage);
		final EditText leaveMessage = (EditText) views
				.findViewById(R.id.leaveMessage);
		sendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送留言
				httpPost(leaveMessage.getText() + "");
				window.dismiss();
			}
		});
		// window popwindow消失的时候事件
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});

	}

	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Changes the activity window's alpha, which dims everything behind the popup.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	/**
	 * 关注好友
	 * 
	 * @param status
	 */
	private void getFriendsAttention(final int status) {
		Message msg = new Message();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(Data.serverIP + "/wake/user/regardUser");
		MultipartEntity myEntity = new MultipartEntity();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fid", peerID);
			jsonObject.put("uid", userID);
			jsonObject.put("status", status);

			myEntity.addPart("api_target", new StringBody(Data.api_target));
			myEntity.addPart("api_input", new StringBody(jsonObject.toString(),
					Charset.forName("utf-8")));
			myEntity.addPart("api_client", new StringBody(Data.api_client));
			myEntity.addPart("api_secret",
					new StringBody(
							MD5Util.MD5(jsonObject.toString() + Data.api_secret)));

			post.setEntity(myEntity);
			// 发送请求，并获得回应数据
			HttpResponse response = httpClient.execute(post);

			// The body is parsed whatever the HTTP status, so a non-JSON reply ends in the catch
			// block with no message to the user.
			String result = EntityUtils.toString(response.getEntity(), "utf-8");
			JSONObject resultJson = new JSONObject(result);
			String code = resultJson.getString("code");
			String errorMsg = resultJson.getString("errorMsg");
			if ("1".equals(code)) {
				msg.what = 2;
				msg.obj = status;

				// Views can only be changed on the main thread, so the label and toast are posted
				// there with the final status parameter.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (status == 0) {
							concern.setText("\u5173\u6ce8");
						} else {
							concern.setText("\u53d6\u6d88\u5173\u6ce8");
						}
						Toast.makeText(Personal_Homepage_Activity.this,
								"\u64cd\u4f5c\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
					}
				});

			} else {
				msg.what = 0;
				msg.obj = errorMsg;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a message from userID to peerID with type 1 as a form-encoded POST instead of
	 * multipart, on its own thread, and reports success or the server's errorMsg in a toast.
	 */
	private void httpPost(final String content) {
		new Thread(new Runnable() {

			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(
						Personal_Homepage_Activity.this.serverPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				try {

					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("sid", userID);
					jsonObject_post.put("rid", peerID);
					jsonObject_post.put("content", content);
					jsonObject_post.put("type", 1);

					nameValuePairs.add(new BasicNameValuePair("api_target",
							Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_input",
							jsonObject_post.toString()));
					nameValuePairs
							.add(new BasicNameValuePair("api_timespan", "1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client",
							Data.api_client));
					nameValuePairs.add(new BasicNameValuePair("api_secret",
							MD5Util.MD5(jsonObject_post.toString()
									+ Data.api_secret)));

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							nameValuePairs, "utf-8");

					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						// Without a charset argument EntityUtils uses the charset the response
						// declares, falling back to ISO-8859-1.
						String jsonSrting = EntityUtils.toString(response
								.getEntity());
						JSONObject jsonObject_result = new JSONObject(
								jsonSrting);

						String code = jsonObject_result.getString("code");
						final String errorMsg = jsonObject_result
								.getString("errorMsg");
						if (code.equals("1")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											Personal_Homepage_Activity.this,
											"\u53d1\u9001\u4fe1\u606f\u6210\u529f", Toast.LENGTH_SHORT)
											.show();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											Personal_Homepage_Activity.this,
											"\u53d1\u9001\u4fe1\u606f\u5931\u8d25:" + errorMsg,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, including exceptions, so the connections of this one-off
					// client are released.
					httpClient.getConnectionManager().shutdown(); // 释放资源
				}
			}
		}).start();

	}

}
