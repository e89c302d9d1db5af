/*
 * Shows a pull-to-refresh list of dynamic posts backed by userDynamicList, which the adapter wraps
 * and only the handler changes. Each refresh first sets lastdid: 0 for the newest page, or the did
 * of the last shown item for the next page. It then starts a worker thread in sendRequest, where
 * getMessage posts id, lastdid and type, saves the raw reply under "user_dynamic_json" and passes
 * it to getUserDynamic. getUserDynamic parses the reply into Dynamic objects only while
 * is_from_phone is false, and sends them to the handler. On the main thread the handler replaces
 * or extends the list, notifies the adapter, closes both refresh indicators and sets is_from_phone
 * back to true.
 */
package com.galvevia.alarmclock.interaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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

public class UserDynamic extends Fragment {
	//当获取到一个更新的数据时为此变量值取非，使得当从DynamicInformation到UserDynamic界面时刷新数据
	public static boolean isRefresh = false;
	private DynamicAdapter adapter;
	private MyListViewPullDownAndUp listView;
	private String dynamicMessage; // 存储好友动态数组的字符串
	private SharedPreferences sharedPreference;
	private String PATH = Data.serverIP + "/wake/dynamic/getDynamics"; //postUrl
	/**
	 * Acts as a paging cursor: 0 asks for the newest page, and any other value asks for posts
	 * after that did.
	 */
	private int lastdid = 0; //上一个获取到的did
	private int id = 0; //用户id
	private List<Dynamic> userDynamicList = new ArrayList<Dynamic>();
	/**
	 * Each refresh path sets this to false before sendRequest, and handleMessage resets it after
	 * every message.
	 */
	private boolean is_from_phone = true; //是否是手机自己读取的用户登录信息，不是的话应该从网上读取
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				//提示获取失败
				case 0:
					String errorMsg = (String) msg.obj;
					if (getActivity() != null) {
						Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
					}
					//隐藏刷新框
					listView.onPulldownRefreshComplete();
					listView.onPullupRefreshComplete();
					break; 
				//获取成功提示获取后信息
				case 1:
					List<Dynamic> list = (List<Dynamic>) msg.obj;
					//刷新列表
					if(lastdid == 0 && userDynamicList.size() > 0){
						userDynamicList.clear();
					}
					userDynamicList.addAll(list);
					adapter.notifyDataSetChanged();
					//隐藏刷新框
					listView.onPulldownRefreshComplete();
					listView.onPullupRefreshComplete();
					break; 
			}
			is_from_phone = true;
		}
	};
	//响应下拉刷新事件
	MyListViewPullDownAndUp.RefreshListener refreshListener = new MyListViewPullDownAndUp.RefreshListener() {
		//监听下拉刷新
	    public void pullDownRefresh(View view) {
	      // The thread only posts back to the handler, so lastdid and is_from_phone change on the
	      // main thread before sendRequest starts the worker.
	      new Thread(new Runnable() {
				public void run() {
				    handler.post(new Runnable() {
		              public void run() {
		                //刷新前先将lastdid重新置为0
		            	lastdid=0;
		            	is_from_phone=false;
		            	sendRequest(); //再刷新
		              }
		            });
				}
	      }).start();
	    }

	    public void pullUpRefresh(View view) {
	    	new Thread(new Runnable() {
				public void run() {
				    handler.post(new Runnable() {
		              public void run() {
		            	//读取到数组的最后读取最后一个did并将此did存入lastdid
		            	int position = userDynamicList.size()-1;
		            	lastdid = position < 0 ? 0 : userDynamicList.get(position).getDid(); 
		            	is_from_phone=false;
		            	sendRequest();
		              }
		            });
				}
	      }).start();
	    }
  	};
  	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dynamic, null);
		initView(view);
		try {
			//获取保存的好友动态信息和登录用户id
			sharedPreference=this.getActivity().getSharedPreferences("userinfo",Activity.MODE_PRIVATE);	

			// An empty or malformed user_json throws JSONException here. That leaves id at 0 and
			// skips reading the cached dynamics.
			id = new JSONObject(sharedPreference.getString("user_json", "")).getJSONObject("resultData").getInt("id");
			dynamicMessage=sharedPreference.getString("user_dynamic_json", "");
			// is_from_phone starts as true, so on first creation this call returns without parsing
			// the cached text.
			getUserDynamic(dynamicMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//不要在getUserDynamic方法里面写adapter，adapter的位置应该在handleMessage里面
		adapter = new DynamicAdapter(getActivity(), userDynamicList); 
		listView.setAdapter(adapter);
		return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRefresh = !isRefresh;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(isRefresh){ //所有last都设为0，数据都是从最初开始读
			lastdid=0;
			is_from_phone = false;
			sendRequest();
			isRefresh = !isRefresh;
		}
	}
	//获取最新信息线程
	private void sendRequest(){
		new Thread(){
			@Override
			public void run() {
				// Runs on the worker thread and reads id and lastdid as they stand when the thread
				// starts.
				getMessage(PATH,id, lastdid);  //向服务器重新读取
			}
		}.start();	
	}
	private void getUserDynamic(String json) {
		if(!is_from_phone){//从网络获取信息
			Message msg = new Message(); 
			List<Dynamic> list=new ArrayList<Dynamic>();
			JSONObject jsonResult = null;	//返回的json对象
			String code="";					//响应码
			String errorMsg="";				//错误信息
			try {
				//获取响应状态
				jsonResult = new JSONObject(json);
				code = jsonResult.getString("code");
				// errorMsg is read before the code is checked, so a reply without that key fails
				// into the generic message even when code is "1".
				errorMsg = jsonResult.getString("errorMsg"); 
				//判断响应状态
				if ("1".equals(code)) {
					JSONArray resultData = jsonResult.getJSONArray("resultData");
					//整合resultData数组内容为Dynamic对象
					for(int i=0;i<resultData.length();i++){
						JSONObject dynamicObject=resultData.getJSONObject(i);
						int userId = dynamicObject.getInt("uid");
						String nickname = dynamicObject.getString("nickname");
						String headimage = dynamicObject.getString("headimage");
						String time = dynamicObject.getString("publishTime");
						int dynamicId = dynamicObject.getInt("did");
						String scaledimages=dynamicObject.getString("scaledimages");
						String imageUrl = dynamicObject.getString("imageUrl");
						// A comma list such as "a.jpg,b.jpg" gives two entries; an empty string
						// gives one empty entry.
						String[] imageUrls=imageUrl.split(",");  //分割后以数组形式存储。
						String content = dynamicObject.getString("content");
						int praiseNum=dynamicObject.getInt("praiseNum");
						int self=dynamicObject.getInt("self");
						int hasPraise=dynamicObject.getInt("hasPraise");
						Dynamic userDynamic;
						
						// 使用10个参数构造Dynamic对象
						// 根据该用户动态是否已经被该用户点赞而创建对应的Dynamic对象
						if (hasPraise == 1) { // 如果该用户动态已经被该用户点赞
							userDynamic = new Dynamic(userId, nickname,
									headimage, time, dynamicId, imageUrls, content, praiseNum, self,true);
						} else { // 如果该用户动态还没被该用户点赞
							userDynamic = new Dynamic(userId, nickname,
									headimage, time, dynamicId, imageUrls, content, praiseNum, self,false);
						}
						userDynamic.setScaledimages(scaledimages);
						list.add(userDynamic);
					}
					msg.obj = list;
					msg.what = 1; 
					handler.sendMessage(msg); 
					
				} else {
					msg.obj = errorMsg; 
					msg.what = 0;
					handler.sendMessage(msg); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A single bad entry aborts the whole page, and the entries parsed so far are
				// dropped.
				msg.obj = "result返回失败!";
				msg.what = 0;
				handler.sendMessage(msg);
			}
			
		}
	}
	private void initView(View view) {
		listView = (MyListViewPullDownAndUp) view.findViewById(R.id.lv_dynamic);
		ImageView sendDynamic = (ImageView) view.findViewById(R.id.sendDynamic);
		listView.setRefreshListener(refreshListener);
		sendDynamic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),SendDynamic.class));
				
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Looks up the post by the row id the adapter reports, not by position.
				bundle.putParcelable("userDynamic", userDynamicList.get((int) id));
				intent.putExtras(bundle);
				intent.setClass(getActivity(), DynamicDetailsActivity.class);
				startActivity(intent);
			}
		});
	}
    /**
     * Builds the payload {"id","lastdid","type":0}. api_secret is the MD5 of that JSON text with
     * Data.api_secret appended, and the same text is sent as api_input.
     */
    private void getMessage(String url,int id,int did) {
    	//创建HttpClient对象用于发送网络请求
    	HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		MultipartEntity mpEntity = new MultipartEntity();
		JSONObject jsonObject_post=new JSONObject();
		String api_secret="";
        try { 
			jsonObject_post.put("id", id);	//异常丢出
			jsonObject_post.put("lastdid", did);
			jsonObject_post.put("type", 0);
			mpEntity.addPart("api_client",new StringBody(Data.api_client));
			mpEntity.addPart("api_target",new StringBody(Data.api_target));
			api_secret=MD5Util.MD5(jsonObject_post.toString()+Data.api_secret);
			mpEntity.addPart("api_secret",new StringBody(api_secret));
			mpEntity.addPart("api_input",new StringBody(jsonObject_post.toString(), Charset.forName("utf-8")));
			httpPost.setEntity(mpEntity);
			
			HttpResponse response = httpClient.execute(httpPost);//发送post请求
			// A non-200 status and a detached fragment both report failure, because saving the
			// reply needs the activity's preferences.
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK && getActivity() != null)
			{
				String json=EntityUtils.toString(response.getEntity(),"utf-8");
				SharedPreferences sp=getActivity().getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// The raw body is stored before its code is checked, so error replies also replace
				// the cached text.
				editor.putString("user_dynamic_json", json);
				editor.commit();
				getUserDynamic(json);
			} else {
				handler.sendMessage(handler.obtainMessage(0, "result返回失败!"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(0, "result返回失败!"));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(0, "result返回失败!"));
		}
    }
}
