/*
 * Shows a list of dynamic posts with per-row praise toggling, a link to the detail screen,
 * thumbnails in a nested grid, and deletion of posts whose uid matches userID. getView binds each
 * Dynamic and attaches click listeners; praise and delete each post a signed multipart form to the
 * server on a new background thread. Praise replies reach the UI through runOnUiThread on the
 * Context, which therefore has to be an Activity, while delete replies reach it as Handler
 * messages with what 0 (error text) or 1 (success). The praiseNum field carries the new count from
 * the worker thread to the UI runnable.
 */
package com.galvevia.alarmclock.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.interaction.DynamicDetailsActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Dynamic;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.NoScrollGridView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDynamiAdapter extends BaseAdapter {
	/**
	 * Delete endpoint, built once from Data.serverIP when the adapter is constructed.
	 */
	private String PATH = Data.serverIP + "/wake/dynamic/deleteDynamic";
	private final String TAG = "MyDynamiAdapter";
	private List<Dynamic> list;
	private Context mContext;
	/**
	 * One icon path is used for every row, not a per-post image.
	 */
	private String iconPath;
	/**
	 * Sent as uid in praise requests and compared with each post's uid to show or hide the delete
	 * control.
	 */
	private int userID;

	/**
	 * Written by the praise worker thread in analysisJSON and read by the runnable it posts to the
	 * UI thread; one field is shared by all rows.
	 */
	int praiseNum;

	public MyDynamiAdapter(Context context, List<Dynamic> list,
			String iconPath, int userID) {

		this.mContext = context;
		this.list = list;
		this.iconPath = iconPath;
		this.userID = userID;

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.my_dynamic_item, parent, false);
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.imageView_user_icon);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.text_click);
			viewHolder.userName = (TextView) convertView
					.findViewById(R.id.userNickName);
			viewHolder.delete = (TextView) convertView
					.findViewById(R.id.delete_record);
			viewHolder.praise = (RelativeLayout) convertView
					.findViewById(R.id.rl_dynamic_dianzan);
			viewHolder.discuss = (RelativeLayout) convertView
					.findViewById(R.id.rl_dynamic_details);
			viewHolder.praiseImage = (ImageView) convertView
					.findViewById(R.id.iv_dynamic_dianzan);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.publishTime);
			viewHolder.noScrollGridView = (NoScrollGridView) convertView
					.findViewById(R.id.myDynamic_image_gridview);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Looked up on every bind instead of being cached in the ViewHolder; it is final so the
		// praise callbacks can update this row's count.
		final TextView praiseNums = (TextView) convertView
				.findViewById(R.id.tv_dynamic_dianzan);
		final Dynamic dynamic = list.get(position);

		// The key uses the post's uid with the MD5Util.MD5 result of the shared iconPath, so rows
		// with the same uid share one cached image.
		String imageName = "friend" + dynamic.getUid() + "--"
				+ MD5Util.MD5(iconPath);
		CrashApplication.imageManager.loadBigBitmap(imageName, viewHolder.icon,
				iconPath, 60, 60);

		// Both branches are needed because a recycled row may still carry the previous item's
		// selection state.
		if (dynamic.isPraised()) {
			viewHolder.praiseImage.setSelected(true);
		} else {
			viewHolder.praiseImage.setSelected(false);
		}

		// Same reasoning as above: visibility must be reset on each bind or a recycled row could
		// keep another item's delete control.
		if (dynamic.getUid() != userID) {
			viewHolder.delete.setVisibility(View.GONE);
		} else {
			viewHolder.delete.setVisibility(View.VISIBLE);
		}
		viewHolder.content.setText(dynamic.getContent());
		viewHolder.userName.setText(dynamic.getNickname());
		praiseNums.setText("" + dynamic.getPraiseNum());
		viewHolder.time.setText(dynamic.getPublishTime());

		ArrayList<String> scaleImageList = new ArrayList<String>();
		ArrayList<String> originalImageList = new ArrayList<String>();
		// Scaled paths arrive as one comma-separated string; index i pairs scalePath[i] with
		// getImageUrls()[i], and empty entries are dropped from each list on their own. E.g.
		// "a,,c" with urls {u1, "", u3} gives scaled [a, c] and originals [u1, u3]. An empty
		// string still splits to one empty element, so getImageUrls() needs at least as many
		// entries as scalePath.
		String[] scalePath = dynamic.getScaledimages().split(",");
		for (int i = 0; i < scalePath.length; i++) {
			if (!TextUtils.isEmpty(dynamic.getImageUrls()[i])) {
				originalImageList.add(dynamic.getImageUrls()[i]);
			}
			if (!TextUtils.isEmpty(scalePath[i])) {
				scaleImageList.add(scalePath[i]);
			}
		}
		// A new grid adapter is created on every bind, replacing whatever the recycled grid
		// showed.
		DynamicGridViewAdaper adaper = new DynamicGridViewAdaper(
				originalImageList, scaleImageList, mContext, true);
		// A transparent selector hides the grid's default press highlight.
		viewHolder.noScrollGridView.setSelector(new ColorDrawable(
				Color.TRANSPARENT));
		viewHolder.noScrollGridView.setAdapter(adaper);

		// A new listener replaces the old one on each bind, so it always refers to this position's
		// Dynamic and count view.
		viewHolder.praise.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// v is the praise RelativeLayout, so the image is found inside it rather than
				// through the ViewHolder.
				ImageView image = (ImageView) v
						.findViewById(R.id.iv_dynamic_dianzan);
				// The image and Dynamic flip first; getPraise then sends status 0 to unpraise or 1
				// to praise, and the count changes only when the server replies.
				if (image.isSelected()) {
					image.setSelected(false);
					dynamic.setPraised(false);
					Log.e("setSelected", "true取消点赞");
					getPraise(userID, dynamic.getDid(), 0, praiseNums, dynamic);
				} else {
					image.setSelected(true);
					dynamic.setPraised(true);
					Log.e("setSelected", "true点赞");
					getPraise(userID, dynamic.getDid(), 1, praiseNums, dynamic);
				}
			}
		});

		viewHolder.discuss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The item is read at click time, so whatever is at this index when clicked is
				// passed to the detail screen.
				bundle.putParcelable("userDynamic", list.get(position));
				intent.putExtras(bundle);
				intent.setClass(mContext, DynamicDetailsActivity.class);
				mContext.startActivity(intent);
			}
		});

		/**
		 * 删除
		 */
		viewHolder.delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a custom confirm/cancel dialog from R.layout.delete; show() returns the
				// dialog so both buttons can dismiss it.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View deleteView = LayoutInflater.from(mContext).inflate(
						R.layout.delete, null);
				builder.setView(deleteView);
				final AlertDialog dialog = builder.show();
				TextView confirm = (TextView) deleteView
						.findViewById(R.id.confirm);
				TextView cancel = (TextView) deleteView
						.findViewById(R.id.cancel);

				confirm.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The request runs in the background while the row is removed locally
						// straight away; the server's answer only produces a toast via handler.
						deleteMyDynamicJson(dynamic.getDid(), dynamic.getUid());
						dialog.dismiss();
						// position is the value captured at bind time; removal shifts later items
						// down, and notifyDataSetChanged rebinds rows so their captured positions
						// refresh.
						list.remove(position);
						notifyDataSetChanged();
					}
				});

				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});

		return convertView;
	}

	/**
	 * Posts uid, did and status as api_input JSON along with api_target, api_client and an
	 * api_secret equal to MD5Util.MD5 of the JSON text joined with Data.api_secret. A new thread
	 * runs per click, and any failure, including a JSONException from analysisJSON, is only
	 * printed.
	 */
	private void getPraise(final int user_id, final int did, final int status,
			final TextView praiseNums, final Dynamic dynamic) {
		new Thread() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost post_to_praise = new HttpPost(Data.serverIP
						+ "/wake/dynamic/praise");
				MultipartEntity myEntity = new MultipartEntity();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("uid", user_id);
					jsonObject.put("did", did);
					jsonObject.put("status", status);

					myEntity.addPart("api_target", new StringBody(
							Data.api_target));
					// The signature below is computed over the same jsonObject.toString() text
					// that is sent here as UTF-8.
					myEntity.addPart("api_input", new StringBody(jsonObject
							.toString(), Charset.forName("utf-8")));
					myEntity.addPart("api_client", new StringBody(
							Data.api_client));
					myEntity.addPart("api_secret", new StringBody(MD5Util
							.MD5(jsonObject.toString() + Data.api_secret)));
					post_to_praise.setEntity(myEntity);
					HttpResponse response = httpClient
							.execute(post_to_praise);
					// The body is parsed whatever the HTTP status, unlike the delete request,
					// which reads it only on 200.
					String json = EntityUtils.toString(response.getEntity());
					analysisJSON(json, praiseNums, dynamic);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * Runs on the worker thread. Code "1" means resultData.praiseNum holds the new total, which is
	 * stored in the shared field and then applied to both the Dynamic and the row's TextView on
	 * the UI thread; any other code shows errorMsg as a toast. errorMsg is read before the check,
	 * so a reply without it throws even on success.
	 */
	private void analysisJSON(String json, final TextView praiseNums,
			final Dynamic dynamic) throws JSONException {
		JSONObject root = new JSONObject(json);
		String code = root.getString("code");
		final String errorMsg = root.getString("errorMsg");
		if ("1".equals(code)) {
			JSONObject resultData = root.getJSONObject("resultData");
			praiseNum = resultData.getInt("praiseNum");
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dynamic.setPraiseNum(praiseNum);
					praiseNums.setText("" + praiseNum);
				}
			});
		} else {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	/**
	 * Static so each holder keeps no reference to the adapter instance.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView userName;
		TextView content;
		TextView praiseNum;
		TextView delete;
		RelativeLayout praise;
		RelativeLayout discuss;
		ImageView praiseImage;
		TextView time;
		NoScrollGridView noScrollGridView;
	}

	/**
	 * Sends did and id (as uid) with the same signed form as getPraise; the reply is read only on
	 * HTTP 200, and nothing is reported for other statuses.
	 */
	private void deleteMyDynamicJson(final int did, final int id) {

		new Thread() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(PATH);
				MultipartEntity mpEntity = new MultipartEntity();
				JSONObject jsonObject_post = new JSONObject();

				try {
					jsonObject_post.put("uid", id);
					jsonObject_post.put("did", did);
					mpEntity.addPart("api_target", new StringBody(
							Data.api_target));
					mpEntity.addPart("api_input", new StringBody(jsonObject_post
							.toString(), Charset.forName("utf-8")));
					mpEntity.addPart("api_client", new StringBody(
							Data.api_client));
					mpEntity.addPart("api_secret", new StringBody(MD5Util
							.MD5(jsonObject_post.toString() + Data.api_secret)));
					httpPost.setEntity(mpEntity);
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 能够从服务器得到返回的数据
						String json = EntityUtils.toString(response.getEntity(),
								"utf-8");
						getDeleteResult(json);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
	 * handleMessage runs there even though getDeleteResult sends from the delete worker thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String error = (String) msg.obj;
				Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(mContext, "删除成功！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Turns the reply into a Message: code "1" gives what 1 (success toast), any other code gives
	 * what 0 with errorMsg as obj. On a JSONException, including a missing errorMsg, the error is
	 * printed and no message is sent.
	 */
	private void getDeleteResult(String json) {
		try {
			Message msg = new Message();
			JSONObject result = new JSONObject(json);
			String code = result.getString("code");
			String errorMsg = result.getString("errorMsg");
			if ("1".equals(code)) {
				msg.what = 1;
			} else {
				msg.obj = errorMsg;
				msg.what = 0;
			}
			handler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
