/*
 * Shows the signed-in user's own page as a fragment. onCreateView reads the cached user JSON from
 * the "userinfo" preferences to fill the nickname, gold count, id and avatar, and initialize makes
 * this fragment the click listener for each entry row; onClick then opens the matching activity or
 * the share panel. onResume fetches the avatar and nickname again on a background thread when the
 * static isRefresh flag is set, and redraws the unread-message badge from two preference counters.
 * ownId, set in onCreateView, is shared by the avatar cache key, the refresh request and the
 * homepage intent.
 */
package com.galvevia.alarmclock.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.activity.mine.history.History_Activity;
import com.galvevia.alarmclock.activity.mine.message.Message_Activity;
import com.galvevia.alarmclock.activity.mine.person_information.PersonInformation_Activity;
import com.galvevia.alarmclock.activity.mine.settings.Settings_Activity;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Mine extends Fragment implements View.OnClickListener {

	private TextView userName, balloonToolTips_Mine;
	private ImageView headPortrait_Mine;
	private RelativeLayout friends_Mine, history_Mine, circle_of_friends_Mine, settings_Mine,
			announcement_Mine, share_Mine;
	private LinearLayout data_Mine;
	private LinearLayout sinaMicroblogShare, weixinCircleShare, weixinFriendShare, qZoneShare,
			qFriendShare;
	/** 登陆者的id (int型) */
	private int ownId;
	/**
	 * Avatar URL read from the user_headimage preference in onCreateView; httpPost uses its own
	 * local variable and leaves this field unchanged, so the homepage intent gets this cached
	 * value.
	 */
	private String headimageUrl;

	private SharedPreferences sharedPreferences;
	/**
	 * Endpoint that httpPost posts to, built once from Data.serverIP when the fragment object is
	 * created.
	 */
	private String serverPath = Data.serverIP + "/wake/user/getSelfInfo";

	/** 未读消息总数 */
	private int unreadMessageTotalNum;

	/** 为true时在onResume中重新获取并刷新头像 */
	public static boolean isRefresh = false;

	/** 屏幕密度倍数 (densityDpi / 160) */
	private int dp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine, null);
		TextView user_goldNum = (TextView) view.findViewById(R.id.goldNum);
		// Kept in a field because onResume reads the unread counters from the same preferences
		// file.
		sharedPreferences = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		initialize(view);
		// 获取头像的url
		headimageUrl = sharedPreferences.getString("user_headimage", null);

		try {
			// If the cached JSON cannot be parsed or lacks a field, the catch below leaves ownId
			// at 0, and any views not yet filled keep their layout text.
			JSONObject result = new JSONObject(sharedPreferences.getString("user_json", ""))
					.getJSONObject("resultData");

			// The value is discarded, but getString throws JSONException when headimage is absent,
			// which skips filling the nickname, id and gold count.
			result.getString("headimage");

			String nickName = result.getString("nickname");

			ownId = result.getInt("id");
			userName.setText(nickName);

			String goldNum = result.getString("goldNum");
			user_goldNum.setText(goldNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 加载头像
		String imageName = "friend" + ownId + "--" + MD5Util.MD5(headimageUrl);
		// The cache name joins ownId with the MD5 of the URL, so a changed avatar URL gets a new
		// cache entry while the same URL reuses the stored bitmap; this load passes 70 by 70, the
		// refresh in httpPost passes 60 by 60.
		CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_Mine, headimageUrl, 70, 70);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// isRefresh is static and so shared by every Mine instance; it is cleared as soon as the
		// request thread starts, not when the request finishes, so one set flag triggers one
		// refresh.
		if (isRefresh) {
			// 刷新头像
			httpPost();
			isRefresh = false;
		}

		// The badge count is the sum of the system and friend unread counters, each 0 when absent;
		// for example 3 system plus 2 friend messages shows "5".
		unreadMessageTotalNum = sharedPreferences.getInt("systemMessage_UnreadMessageNumber", 0)
				+ sharedPreferences.getInt("friendMessage_UnreadMessageNumber", 0);
		if (unreadMessageTotalNum > 0) {
			balloonToolTips_Mine.setVisibility(View.VISIBLE);
			// dp is an integer multiplier, so the badge side is 17 times dp pixels: at 480 dpi dp
			// is 3 and the badge is 51 by 51 pixels.
			balloonToolTips_Mine.getLayoutParams().height = dp * 17;
			balloonToolTips_Mine.getLayoutParams().width = dp * 17;
			balloonToolTips_Mine.setText(unreadMessageTotalNum + "");
		} else if (unreadMessageTotalNum == 0) {
			// This branch covers only a sum of exactly 0; a negative sum matches neither branch
			// and leaves the badge's visibility as it was.
			balloonToolTips_Mine.setVisibility(View.INVISIBLE);
		}
	}

	/** 获取用户头像URL */
	private void httpPost() {
		// The request runs on a new thread because Android does not allow network calls on the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				try {
					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("id", ownId);
					nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
					// api_secret is the MD5 of the api_input JSON text followed by
					// Data.api_secret, so both parameters must use the same toString result.
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost);

					Log.i("mine", response.getStatusLine().getStatusCode() + "");

					// Only a 200 status with code "1" changes anything; other statuses or codes
					// are only logged or ignored, and errorMsg is read but not used.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject_result = new JSONObject(jsonSrting);

						String code = jsonObject_result.getString("code");
						String errorMsg = jsonObject_result.getString("errorMsg");
						JSONObject resultData = jsonObject_result.getJSONObject("resultData");

						if (code.equals("1")) {
							// 头像URL
							String headimageUrl = resultData.getString("headimage");
							String imageName = "friend" + ownId + "--" + MD5Util.MD5(headimageUrl);
							// loadBigBitmap is called from this worker thread, while the nickname
							// change below is posted through userName.post so the view is touched
							// on the main thread.
							CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_Mine, headimageUrl, 60, 60);
							// 昵称也可能已修改
							final String nickName = resultData.getString("nickname");
							userName.post(new Runnable() {
								@Override
								public void run() {
									userName.setText(nickName);
								}
							});
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Shutting down the connection manager in finally releases the client's
					// connections whether the request succeeded or threw.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		// Each navigation case starts its activity and then overrides the transition; the history
		// row uses the rotate animations, the other rows the fade pair.
		switch (view.getId()) {
		case R.id.headPortrait_Mine:
			Intent intent = new Intent();
			// The homepage receives ownId and the avatar URL cached in onCreateView.
			intent.putExtra("userId", ownId);
			intent.putExtra("headimageUrl", headimageUrl);
			intent.setClass(getActivity(), PersonalHomepageActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.data_Mine:
			startActivity(new Intent(getActivity(), PersonInformation_Activity.class));
			getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.friends_Mine:
			startActivity(new Intent(getActivity(), Friend_Activity.class));
			getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.history_Mine:
			startActivity(new Intent(getActivity(), History_Activity.class));
			getActivity().overridePendingTransition(R.anim.rotate_in, R.anim.rotate_out);
			break;
		case R.id.circle_of_friends_Mine:
			startActivity(new Intent(getActivity(), MyDynamicCondition_Activity.class));
			getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.announcement_Mine:
			startActivity(new Intent(getActivity(), Message_Activity.class));
			getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.settings_Mine:
			startActivity(new Intent(getActivity(), Settings_Activity.class));
			getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		// 分享
		case R.id.share_Mine:
			showShare();
			break;
		default:
			break;
		}
	}

	/** 通过ShareSDK一键分享 */
	private void showShare() {
		// 初始化ShareSDK
		ShareSDK.initSDK(getActivity());
		// ShareSDK is initialized on each share tap before the one-key share panel is built; every
		// title, text and link is a fixed string, and only the site name comes from the app_name
		// resource.
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle("我只是想分享");
		// titleUrl标题跳转链接
		oks.setTitleUrl("http://sharesdk.cn");
		// text是分享文本
		oks.setText("我只是想叫个床");
		// url分享链接
		oks.setUrl("http://sharesdk.cn");
		// comment是对这条分享的评论
		oks.setComment("我是测试评论文本");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://sharesdk.cn");

		// 启动分享GUI
		oks.show(getActivity());
	}

	/**
	 * Finds the views and sets this fragment as their click listener, so these ids must match the
	 * cases in onClick. It also computes dp by integer division of densityDpi by 160, e.g. 240 dpi
	 * gives 1, not 1.5; onResume needs both dp and the badge view.
	 */
	private void initialize(View view) {
		headPortrait_Mine = (ImageView) view.findViewById(R.id.headPortrait_Mine);
		friends_Mine = (RelativeLayout) view.findViewById(R.id.friends_Mine);
		history_Mine = (RelativeLayout) view.findViewById(R.id.history_Mine);
		userName = (TextView) view.findViewById(R.id.name_Mine);
		circle_of_friends_Mine = (RelativeLayout) view
				.findViewById(R.id.circle_of_friends_Mine);
		share_Mine = (RelativeLayout) view.findViewById(R.id.share_Mine);
		settings_Mine = (RelativeLayout) view.findViewById(R.id.settings_Mine);
		announcement_Mine = (RelativeLayout) view.findViewById(R.id.announcement_Mine);
		data_Mine = (LinearLayout) view.findViewById(R.id.data_Mine);
		balloonToolTips_Mine = (TextView) view.findViewById(R.id.balloonToolTips_Mine);
		data_Mine.setOnClickListener(this);
		headPortrait_Mine.setOnClickListener(this);
		friends_Mine.setOnClickListener(this);
		history_Mine.setOnClickListener(this);
		circle_of_friends_Mine.setOnClickListener(this);
		announcement_Mine.setOnClickListener(this);

		share_Mine.setOnClickListener(this);
		settings_Mine.setOnClickListener(this);

		// 屏幕密度倍数
		dp = getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}
}
