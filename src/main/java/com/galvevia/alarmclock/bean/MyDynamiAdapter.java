/*
 * Shows the signed-in user's own posts as list rows and lets the user praise, open or delete each
 * one. getView binds a Dynamic into a recycled row through ViewHolder and attaches the three click
 * handlers. getPraise and deleteMyDynamicJson each post a multipart form on a new thread. The
 * praise reply comes back to the UI through runOnUiThread, which needs the Context to be an
 * Activity. The delete reply comes back through the handler field instead.
 */
package com.galvevia.alarmclock.bean;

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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.DynamicGridViewAdaper;
import com.galvevia.alarmclock.activity.interaction.DynamicDetailsActivity;
import com.galvevia.alarmclock.view.NoScrollGridView;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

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

	private Context mContext;
	private List<Dynamic> list;
	private String iconPath;
	private int userID;
	/**
	 * Delete endpoint, built once from Data.serverIP when the adapter is created.
	 */
	private String PATH = Data.serverIP + "/wake/dynamic/deleteDynamic";

	public MyDynamiAdapter(Context mContext, List<Dynamic> list, String iconPath, int userID) {
		this.mContext = mContext;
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
		// The id is the position, so ids shift whenever a row is removed from list.
		return position;
	}

	@Override
	public View getView(final int location, View view, ViewGroup parent) {
		// The ViewHolder is stored as the view's tag on first inflation, so recycled rows skip the
		// findViewById lookups.
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.my_dynamic_item, null);

			viewHolder.icon = (ImageView) view.findViewById(R.id.imageView_user_icon);
			viewHolder.content = (TextView) view.findViewById(R.id.text_click);
			viewHolder.userName = (TextView) view.findViewById(R.id.userNickName);
			viewHolder.delete = (TextView) view.findViewById(R.id.delete_record);
			viewHolder.praise = (RelativeLayout) view.findViewById(R.id.rl_dynamic_dianzan);
			viewHolder.discuss = (RelativeLayout) view.findViewById(R.id.rl_dynamic_details);
			viewHolder.praiseImage = (ImageView) view.findViewById(R.id.iv_dynamic_dianzan);
			viewHolder.time = (TextView) view.findViewById(R.id.publishTime);
			viewHolder.noScrollGridView = (NoScrollGridView) view.findViewById(R.id.myDynamic_image_gridview);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Looked up on every bind rather than held in the holder; the final reference is captured
		// by the praise listener so the reply can update this exact TextView.
		final TextView praiseNums = (TextView) view.findViewById(R.id.tv_dynamic_dianzan);
		final Dynamic dynamic = list.get(location);

		// The cache key joins the post's uid with the MD5 of the adapter-wide iconPath, so every
		// row shows the same icon, loaded at 60 by 60.
		String imageName = "friend" + dynamic.getUid() + "--" + MD5Util.MD5(iconPath);
		CrashApplication.imageManager.loadBigBitmap(imageName, viewHolder.icon, iconPath, 60, 60);
		if (dynamic.isPraised())
			viewHolder.praiseImage.setSelected(true);
		else
			viewHolder.praiseImage.setSelected(false);
		// The delete button appears only on rows whose uid equals the adapter's userID.
		if (dynamic.getUid() != userID)
			viewHolder.delete.setVisibility(View.GONE);
		else
			viewHolder.delete.setVisibility(View.VISIBLE);

		viewHolder.content.setText(dynamic.getContent());
		viewHolder.userName.setText(dynamic.getNickname());
		praiseNums.setText(dynamic.getPraiseNum() + "");
		viewHolder.time.setText(dynamic.getPublishTime());

		// NoScrollGridView中显示Grid
		ArrayList<String> scaleImageList = new ArrayList<String>();
		ArrayList<String> originalImageList = new ArrayList<String>();
		// The loop runs over the comma-split scaled paths and reads getImageUrls at the same
		// index, skipping empty entries; "a,,b" splits into three parts and keeps two.
		String[] scalePath = dynamic.getScaledimages().split(",");
		for (int i = 0; i < scalePath.length; i++) {
			if (!TextUtils.isEmpty(dynamic.getImageUrls()[i]))
				originalImageList.add(dynamic.getImageUrls()[i]);
			if (!TextUtils.isEmpty(scalePath[i]))
				scaleImageList.add(scalePath[i]);
		}
		DynamicGridViewAdaper adaper = new DynamicGridViewAdaper(originalImageList, scaleImageList, mContext, true);
		// A transparent selector hides the grid's pressed-item highlight.
		viewHolder.noScrollGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		viewHolder.noScrollGridView.setAdapter(adaper);

		// 为每一个说说项，添加好评操作。
		viewHolder.praise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView image = (ImageView) v.findViewById(R.id.iv_dynamic_dianzan);
				// The heart and the row's Dynamic are toggled locally before the request. Status 1
				// praises and 0 cancels, and the count in both is later replaced by the server's
				// praiseNum.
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

		viewHolder.discuss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The post is handed to DynamicDetailsActivity as a Parcelable under the key
				// "userDynamic".
				bundle.putParcelable("userDynamic", list.get(location));
				intent.putExtras(bundle);
				intent.setClass(mContext, DynamicDetailsActivity.class);
				mContext.startActivity(intent);
			}
		});

		// 删除这条我的说说，并更新显示
		viewHolder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View deleteView = LayoutInflater.from(mContext).inflate(R.layout.delete, null);
				builder.setView(deleteView);
				final AlertDialog dialog = builder.show();
				TextView confirm = (TextView) deleteView.findViewById(R.id.confirm);
				final TextView cancel = (TextView) deleteView.findViewById(R.id.cancel);
				confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The row is removed from list and redrawn right away, without waiting for
						// the server; the server's answer only shows as a toast through the
						// handler.
						deleteMyDynamicJson(dynamic.getDid(), dynamic.getUid());
						dialog.dismiss();
						list.remove(location);
						notifyDataSetChanged();
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			}
		});
		return view;
	}

	class ViewHolder {
		ImageView icon;
		TextView content;
		TextView userName;
		TextView delete;
		RelativeLayout praise;
		RelativeLayout discuss;
		TextView praiseNum;
		ImageView praiseImage;
		TextView time;
		NoScrollGridView noScrollGridView;
	}

	/**
	 * 发朋友说说：点赞
	 * 
	 * @param user_id
	 * @param did
	 * @param status
	 * @param praiseNums
	 * @param dynamic
	 * 
	 */
	private void getPraise(final int user_id, final int did, final int status, final TextView praiseNums,
			final Dynamic dynamic) {

		// The request runs off the UI thread; any network or JSON failure is only printed, and the
		// optimistic heart state is left as it is.
		new Thread() {
			public void run() {
				// 实例化HttpCilent
				HttpClient httpClient = new DefaultHttpClient();
				// 实例化HttpPost
				HttpPost post_to_praise = new HttpPost(Data.serverIP + "/wake/dynamic/praise");

				MultipartEntity myEntity = new MultipartEntity();
				JSONObject jsonObject = new JSONObject();
				try {
					// 将账户放到JSON对象中
					jsonObject.put("uid", user_id);
					jsonObject.put("did", did);
					jsonObject.put("status", status);
					// The form layout is shared with the delete call. api_secret is the MD5 of the
					// exact api_input JSON string followed by Data.api_secret, so both parts use
					// the same toString() result.
					myEntity.addPart("api_target", new StringBody(Data.api_target));
					myEntity.addPart("api_input",
							new StringBody(jsonObject.toString(), Charset.forName("utf-8")));
					myEntity.addPart("api_client", new StringBody(Data.api_client));
					myEntity.addPart("api_secret",
							new StringBody(MD5Util.MD5(jsonObject.toString() + Data.api_secret)));

					// Post协议
					post_to_praise.setEntity(myEntity);
					HttpResponse response = httpClient.execute(post_to_praise);
					String json = EntityUtils.toString(response.getEntity());
					// The body is parsed whatever the HTTP status; a non-JSON body throws and ends
					// in the catch below.
					analysisJSON(json, praiseNums, dynamic);

				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Written on the worker thread in analysisJSON and read by the Runnable it posts to the UI
	 * thread.
	 */
	int praiseNum;

	/**
	 * Code "1" means success and carries resultData.praiseNum, which is copied into both the
	 * Dynamic and the TextView on the UI thread. Any other code toasts errorMsg. A missing code or
	 * errorMsg throws JSONException back to getPraise.
	 */
	private void analysisJSON(String json, final TextView praiseNums, final Dynamic dynamic) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		final String code = jsonObject.getString("code");
		final String errorMsg = jsonObject.getString("errorMsg");
		if ("1".equals(code)) {
			JSONObject rootData = jsonObject.getJSONObject("resultData");
			praiseNum = rootData.getInt("praiseNum");
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dynamic.setPraiseNum(praiseNum);
					praiseNums.setText(praiseNum + "");
				}
			});
		} else {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	// 服务器异步响应
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Runs on the looper of the thread that created the adapter. what 1 shows the fixed
		// success toast, and what 0 shows the server's errorMsg carried in obj.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(mContext, "删除成功！", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				String error = (String) msg.obj;
				Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 删除我的说说
	 * 
	 * @param did
	 * @param id
	 */
	private void deleteMyDynamicJson(final int did, final int id) {

		// Only an HTTP 200 reply is parsed; any other status is ignored without a message.
		new Thread() {
			public void run() {
				// 实例化HttpCilent
				HttpClient httpClient = new DefaultHttpClient();
				// 实例化HttpPost
				HttpPost httpPost = new HttpPost(PATH);

				MultipartEntity mpEntity = new MultipartEntity();// 实例化要上传的实体

				JSONObject jsonObject_post = new JSONObject();
				try {

					jsonObject_post.put("uid", id);
					jsonObject_post.put("did", did);
					// 要上传的数据放到mpEntity中
					mpEntity.addPart("api_target", new StringBody(Data.api_target));
					mpEntity.addPart("api_input",
							new StringBody(jsonObject_post.toString(), Charset.forName("utf-8")));
					mpEntity.addPart("api_client", new StringBody(Data.api_client));
					mpEntity.addPart("api_secret",
							new StringBody(MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));

					// Post协议
					httpPost.setEntity(mpEntity);

					// 发出POST请求
					HttpResponse response = httpClient.execute(httpPost);

					// 表示已有响应
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String json = EntityUtils.toString(response.getEntity(), "utf-8");
						getDeleteResult(json);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Turns the delete reply into a Message: code "1" becomes what 1, and anything else becomes
	 * what 0 with errorMsg as obj. Malformed JSON sends nothing.
	 */
	private void getDeleteResult(String json) {
		try {
			Message msg = new Message();
			// 若代码调用至此，则网络获取数据有效
			// 将json数据转化成json对象
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.getString("code");
			String errorMsg = jsonObject.getString("errorMsg");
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
