/*
 * Shows the user's friends in a list sorted by pinyin, with a letter side bar and a pinyin search
 * box. friendListCache holds the full sorted set, while friendList is the shown subset that
 * SortAdapter wraps. onCreate fills the cache from JSON saved under "friendListCache". Each
 * onResume posts id and page from a background thread; on success the resultData array is saved to
 * preferences and handed to the handler, which rebuilds the cache on the main thread and copies it
 * into friendList. searchFriend filters from the cache while text is present, and asks the handler
 * to restore the full list when the box is empty.
 */
package com.galvevia.alarmclock.mine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.SortAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Friend;
import com.galvevia.alarmclock.tools.FriendPinyinComparator;
import com.galvevia.alarmclock.tools.PinyinUtils;
import com.galvevia.alarmclock.view.SideBar;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;
import java.util.Collections;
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

public class Friend_Activity extends Activity {
	//全局变量
	private String serverPath= Data.serverIP + "/wake/user/getFriends";
	private ImageView search_ImageView_Friend;
	private ListView listView;
	private SideBar sidebar;
	private TextView dialog;
	private EditText search_Friend;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Sent as page in every request; nothing in this class changes it from 1.
	 */
	private int page=1;
	private int user_id;
	private SortAdapter sortadapter;
	private List<Friend> friendList = new ArrayList<Friend>();
	/**
	 * The full sorted set; every search starts again from this list, not from the filtered
	 * friendList.
	 */
	private List<Friend> friendListCache=new ArrayList<Friend>();
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				// A failure code leaves the shown list as it is.
				case 0:
					break;
				case 1:
					//服务器返回的好友列表在主线程替换缓存，请求失败时缓存保留
					if (msg.obj != null) {
						// Cleared first because loadFriendList appends rather than replaces.
						friendListCache.clear();
						loadFriendList((JSONArray) msg.obj);
					}
					// clear and addAll keep the same list object the adapter holds.
					friendList.clear();
					friendList.addAll(friendListCache);
					sortadapter.notifyDataSetChanged();
					break;
			}
		};
	};
		
	//OnCreate函数
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend);
		
		initialize();
		//获取用户id
	    sharedPreferences = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
	    // 0 when no id has been stored.
	    user_id = sharedPreferences.getInt("user_id", 0);
	    editor = sharedPreferences.edit();
		
	    sortadapter = new SortAdapter(Friend_Activity.this, friendList);
	    listView.setAdapter(sortadapter);
	    
	    //search_Friend文本框事件监听
	    search_Friend.addTextChangedListener(new TextWatcher() {
	      public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
	      }
	      public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	    	  // Every keystroke re-runs the filter.
	    	  searchFriend();  
	   	  }
	      public void afterTextChanged(Editable s) {
	      }
      });	
        //Listview的点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long itemId) {
                 Log.i("position",position+"");
				Intent intent=new Intent();
				// position indexes friendList, the filtered view, so it matches the row that was
				// tapped.
				int id=friendList.get(position).getId();
				intent.putExtra("userId", id);
				intent.setClass(Friend_Activity.this, Personal_Homepage_Activity.class);
				startActivity(intent);
			}
		});
        //读取好友缓存信息
		 try {
			// The saved JSON array text, or null when nothing has been saved yet.
			String savedFriends = sharedPreferences.getString("friendListCache", null);
			if(savedFriends!=null)
			{
				Log.i("friendListCache",savedFriends);
			    JSONArray jsonObject_resultArray = new JSONArray(savedFriends);
			    // The cache is still empty in onCreate, so appending here gives exactly the saved
			    // friends.
			    loadFriendList(jsonObject_resultArray);
			    friendList.clear();
			    friendList.addAll(friendListCache);
			    sortadapter.notifyDataSetChanged();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();

		}
		Log.i("FriendonCreate","FriendonCreate");
    }
    
    //OnResume函数
    @Override
    protected void onResume() {
    	super.onResume();	
    	Log.i("FriendonResume","FriendonResume");
        
        //从网络同步好友信息
        httpPost();
    }
    
    //通讯录排序
    private void friendSort (List<Friend> friendList ) {
	    for(int i=0;i<friendList.size();i++) { //为每个好友设置拼音和首字母
			String pinyin = PinyinUtils.getPingYin(friendList.get(i).getNickname());
			// An empty pinyin gives "#". Anything outside A-Z after upper-casing, such as a digit,
			// also becomes "#"; for example "zhang" gives "Z".
			String firstLetter = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
			Friend friend = friendList.get(i);
			friend.setPinYin(pinyin);
			if(firstLetter.matches("[A-Z]")) {
				friend.setFirstPinYin(firstLetter);
			}
			else {
				friend.setFirstPinYin("#");
			}
		}
	    Collections.sort(friendList, new FriendPinyinComparator());
		return;
    }

	//透明标题栏点击事件
	public void onClick(View view) {
		switch (view.getId()) {
		//取消按钮
		case R.id.return_Friend:
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		//搜索框
		case R.id.search_Friend:
			search_Friend.setFocusableInTouchMode(true);
			search_Friend.requestFocus();
		}
		return ;
	}
	
	private void searchFriend() {
		// Matches with String.contains against each friend's pinyin, which is case sensitive. For
		// example, "zh" keeps "zhangsan".
		if (! TextUtils.isEmpty(search_Friend.getText())) {
			search_ImageView_Friend.setVisibility(View.INVISIBLE); 
			friendList.clear();
			friendList.addAll(friendListCache);
			//遍历好友数组，查找匹配“搜索框”语句的项，保留；否则删除。
			for(int i=0;i<friendList.size();i++) {
				if (!friendList.get(i).getPinYin().contains(search_Friend.getText())) { 
					// Stepping i back checks the element that shifted into slot i after the
					// removal.
					friendList.remove(i);
					i--;
				}
			}
			sortadapter.notifyDataSetChanged();
		}
		else {
			search_ImageView_Friend.setVisibility(View.VISIBLE);
			friendList.clear();
			// With an empty query, the handler copies the whole cache back after the current
			// callback returns.
			handler.sendEmptyMessage(1);
		}
	}
	
	//http通讯函数
    private void httpPost() {
    	new Thread(new Runnable() {
		
		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(serverPath);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			try {
				//组装json
				JSONObject jsonObject_post = new JSONObject();
				jsonObject_post.put("id",user_id);
				jsonObject_post.put("page",page);
				//组装发送的参数
				nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
				nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
				// A fixed value that is sent with every request.
				nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
				nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
				// The signature is the MD5 of the JSON text with Data.api_secret appended, so it
				// matches api_input.
				nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString()+Data.api_secret)));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
		        httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost);
				Log.i("getFriends", ""+response.getStatusLine().getStatusCode());
				
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					String jsonSrting = EntityUtils.toString(response.getEntity());
					
					//json处理
					JSONObject jsonObject_result=new JSONObject(jsonSrting);
					String code = jsonObject_result.getString("code");
					// The value is discarded, but a missing key still throws into the catch below.
					jsonObject_result.getString("errorMsg");
					 
					//如果信息成果获取，更新好友信息。
					JSONArray jsonObject_resultArray = jsonObject_result.getJSONArray("resultData");
					if(code.equals("1"))
					{
						// Concatenating with "" stores the array's JSON text, which onCreate
						// parses on the next launch.
						editor.putString("friendListCache","" + jsonObject_resultArray);
						editor.commit();
					    handler.obtainMessage(1, jsonObject_resultArray).sendToTarget();
					}else
						handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
			}finally{
				// Shuts down the per-request client's connections whether or not the request
				// succeeded.
				httpClient.getConnectionManager().shutdown();
			}		
		}
        }).start();
    }
    private void loadFriendList(JSONArray jsonObject_resultArray) {
    	// Any bad entry ends the loop and skips the sort. The entries added so far stay unsorted
    	// in the cache, and the exception is dropped.
    	try {
	    	for(int i=0; i < jsonObject_resultArray.length(); i++) { //初始化好友数组
	    		JSONObject friendJson = jsonObject_resultArray.getJSONObject(i);
	    		Friend friend = new Friend();
	    		friend.setId(friendJson.getInt("id"));
	    		friend.setNickname(friendJson.getString("nickname"));
	    		friend.setSex(friendJson.getInt("sex"));
	    		friend.setRegion(friendJson.getString("region"));
	    		friend.setLevel(friendJson.getInt("level"));
	    		friend.setRank(friendJson.getInt("rank"));
	    		friend.setUnreadMessageNum(friendJson.getInt("unreadMessageNum"));
				//拼接imageName 为bitmap存取做准备 friend**+MD5**
	    		String imageName = "friend" + friendJson.getInt("id") + "--" + MD5Util.MD5(friendJson.getString("headimage"));
	    		friend.setImageName(imageName);
	    		friend.setDownloadUrl(friendJson.getString("headimage"));
	    		friendListCache.add(friend);
	    	}
	    	
	    	friendSort(friendListCache);
	    } catch(Exception e) {
	    	
	    }
    }
    
    //初始化
	private void initialize() {
	    listView = (ListView)findViewById(R.id.listView_Friend);
	    search_Friend = (EditText)findViewById(R.id.search_Friend);
	    search_ImageView_Friend = (ImageView)findViewById(R.id.search_ImageView_Friend);
        sidebar = (SideBar) findViewById(R.id.sidebar);
	    dialog = (TextView) findViewById(R.id.dialog);
	    sidebar.setTextView(dialog);
	    //设置字母导航栏事件监听
	    sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener(){
	        @Override 
	        public void onTouchingLetterChanged(String s) { //获取当前触摸字母的首字母位置（如：A） 
  	        // getPositionForSelection returns -1 when no friend is listed under that letter.
  	        int position = sortadapter.getPositionForSelection(s.charAt(0));
            //如果position != -1，定位到首字母下的第一个元素。 
  	        if(position != -1){
  	        	listView.setSelection(position); //设置当前选中的项。
   	        }
	        }
        });
	}
   
}
