/*
 * Fetches the records of incoming calls for the signed-in user from the server and lists them,
 * hiding the empty-state image once any arrive. onCreateView reads the user id from the "userinfo"
 * preferences, binds the adapter to callRecordsList, then calls httpPost. httpPost builds a signed
 * form request on a background thread and parses each "callin" entry into callRecordsListCache.
 * The thread then posts message 1 to the handler, which copies the cache into the adapter's list,
 * so the list bound to the adapter is changed only inside the handler.
 */
package com.galvevia.alarmclock.mine.history;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_BeWakedUpHistory;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.CallRecords;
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
import org.json.JSONObject;

public class BeWakedUpHistory extends Fragment {
	private SharedPreferences sharedPreferences;
	private ListView listView;
	private MyListViewAdapter_BeWakedUpHistory myListViewAdapter;
	private int user_id;
	private ImageView noData;

	private String serverPath = Data.serverIP + "/wake/user/callRecord";
	/**
	 * Bound to the adapter, and changed only in the handler's case 1.
	 */
	private List<CallRecords> callRecordsList = new ArrayList<CallRecords>();
	/**
	 * Filled by the background thread, then copied into callRecordsList when message 1 arrives.
	 */
	private List<CallRecords> callRecordsListCache = new ArrayList<CallRecords>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wakeuphistory, null);

		listView = (ListView) view.findViewById(R.id.listView_wakeUpHistory);
		noData = (ImageView) view.findViewById(R.id.noData);
		sharedPreferences = getActivity()
				.getSharedPreferences(
						"userinfo",
						getActivity().MODE_PRIVATE);
		// Falls back to 0 when no id is stored, and that 0 is then sent as the request id.
		user_id = sharedPreferences.getInt("user_id", 0);

		myListViewAdapter = new MyListViewAdapter_BeWakedUpHistory(
				getActivity(), callRecordsList);
		listView.setAdapter(myListViewAdapter);

		// Runs on every view creation, so each time the view is rebuilt the records are fetched
		// again and the list is replaced.
		httpPost();

		return view;
	}

	private void httpPost() {
		// Cleared on the calling thread before the worker starts, so a new fetch does not append
		// to records from an earlier one.
		callRecordsListCache.clear();
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				try {
					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("id", user_id);
					// Type 1 asks for incoming-call records; WakeUpHistory sends 2 and reads
					// "callout" instead.
					jsonObject_post.put("type", 1);
					nameValuePairs.add(new BasicNameValuePair("api_target",
							Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_input",
							jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan",
							"1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client",
							Data.api_client));
					// The signature is MD5Util.MD5 of the exact JSON text sent as api_input
					// followed by Data.api_secret, so both values must come from the same toString
					// result.
					nameValuePairs.add(new BasicNameValuePair("api_secret",
							MD5Util.MD5(jsonObject_post.toString()
									+ Data.api_secret)));

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							nameValuePairs, "utf-8");
					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost);
					Log.i("bewakeuphistory", response.getStatusLine()
							.getStatusCode() + "");

					// A status other than 200 sends no message, so the list keeps what it showed
					// before.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting = EntityUtils.toString(response
								.getEntity());
						JSONObject jsonObject_result = new JSONObject(
								jsonSrting);

						String code = jsonObject_result.getString("code");
						// The value is unused, but getString throws JSONException when the key is
						// absent, which jumps to the catch block and sends no message.
						jsonObject_result.getString("errorMsg");
						if (code.equals("1")) {
							JSONObject jsonObject_resultData = jsonObject_result
									.getJSONObject("resultData");
							JSONArray jsonObject_resultArray = jsonObject_resultData
									.getJSONArray("callin");
							for (int i = 0; i < jsonObject_resultArray.length(); i++) {
								JSONObject record = jsonObject_resultArray
										.getJSONObject(i);
								CallRecords callRecords = new CallRecords();
								callRecords.setFid(record.getInt("uid"));
								callRecords.setNickname(record
										.getString("nickname"));
								callRecords.setCallTime(record
										.getString("callTime"));
								callRecords.setDuration(record.getInt("duration"));
								callRecords.setAward(record.getInt("award"));
								// Joins "friend", the uid, "--" and MD5Util.MD5 of the avatar URL;
								// for uid 42 this gives "friend42--" followed by that hash, so a
								// changed URL gives a new name.
								String imageName = "friend"
										+ record.getInt("uid")
										+ "--"
										+ MD5Util.MD5(record
												.getString("headimage"));
								callRecords.setImageName(imageName);
								callRecords.setDownloadUrl(record
										.getString("headimage"));
								callRecordsListCache.add(callRecords);
							}
							// Sent only after the whole array parses; a bad entry throws to the
							// catch block and nothing is shown.
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();// 关闭连接以释放资源
				}
			}
		}).start();
	}

	/**
	 * Created while the fragment is constructed, so its messages are handled on that thread, which
	 * is the main thread when History_Activity builds the fragment in onCreate.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				callRecordsList.clear();
				callRecordsList.addAll(callRecordsListCache);
				// Only hides the image; an empty result leaves its visibility as it was.
				if (callRecordsList.size() > 0) {
					noData.setVisibility(View.INVISIBLE);
				}
				myListViewAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
}
