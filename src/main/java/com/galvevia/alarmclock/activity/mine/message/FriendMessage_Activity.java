/*
 * Shows a chat with one friend: the friend's nickname, avatar, latest message and its time come
 * from Intent extras. Below them is a list backed by friendMessageList through
 * MyListViewAdapter_Chat. The reply button reveals the input area. The send button starts httpPost
 * on a worker thread and hides the input. httpPost posts the sender id, friend id and typed text,
 * signed with MD5 of api_input plus Data.api_secret. On code "1" handler, on the UI thread,
 * appends a FriendMessage built from the typed text and the user's stored profile, then refreshes
 * the list. Any other code shows a toast with the server's errorMsg.
 */
package com.galvevia.alarmclock.activity.mine.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.mine.PersonalHomepageActivity;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_Chat;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.FriendMessage;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FriendMessage_Activity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "userinfo" preferences in onCreate; 0 when no user_id is stored.
     */
    private int user_id;
    /**
     * Built once when the activity is constructed, from whatever Data.serverIP holds at that
     * moment.
     */
    private String serverPath = Data.serverIP + "/wake/user/sendFriendMsg";
    /**
     * The same list instance is handed to the adapter, and only the UI-thread handler appends to
     * it, each time followed by notifyDataSetChanged.
     */
    private List<FriendMessage> friendMessageList=new ArrayList<FriendMessage>();
    private SharedPreferences sharedPreferences;

    private ListView listView;
    private EditText editText_Chat;
    private Button sendMessage_Chat;
    private RelativeLayout editText_RelativeLayout_Chat;
    private ImageView headPortrait_Chat;     //朋友头像
    private TextView name_Chat;              //朋友昵称
    private TextView date_Chat;              //最近一条消息的时间
    private TextView messageContent_Chat;    //最近一条消息
    private MyListViewAdapter_Chat myAdapter; //适配器
    /**
     * 0 when the "FriendID" extra is absent; the value is used as rid in requests and as userId
     * when opening the homepage.
     */
    private int friendID;                     //朋友id
    private String nickname;                 //朋友昵称

    @Override
    protected int getContentView() {
        return R.layout.chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        user_id = sharedPreferences.getInt("user_id",0);
        nickname = getIntent().getStringExtra("Nickname");
        String content=getIntent().getStringExtra("Content");
        String publishtime=getIntent().getStringExtra("Publishtime");
        friendID=getIntent().getIntExtra("FriendID",0);
        String imageName=getIntent().getStringExtra("ImageName");
        String downloadUrl=getIntent().getStringExtra("DownloadUrl");

        listView = (ListView)findViewById(R.id.listView_Chat);
        editText_Chat = (EditText)findViewById(R.id.editText_Chat);
        editText_RelativeLayout_Chat=(RelativeLayout)findViewById(R.id.editText_RelativeLayout_Chat);
        headPortrait_Chat=(ImageView)findViewById(R.id.headPortrait_Chat);
        name_Chat=(TextView)findViewById(R.id.name_Chat);
        date_Chat=(TextView)findViewById(R.id.date_Chat);
        messageContent_Chat=(TextView)findViewById(R.id.messageContent_Chat);

        name_Chat.setText(nickname);
        date_Chat.setText(publishtime);
        CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_Chat,downloadUrl,60,60);
        messageContent_Chat.setText(content);

        // Starts empty; messages loaded from the Intent are shown in the header views, not in this
        // list.
        myAdapter = new MyListViewAdapter_Chat(this,friendMessageList );
        listView.setAdapter(myAdapter);
    }
    /**
     * 使用HttpClient的doPost提交网络请求
     */
    private void httpPost() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverPath);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    // The typed text is read on the worker thread at send time. type is always 1
                    // here.
                    jsonObject_post.put("sid", user_id);
                    jsonObject_post.put("rid", friendID);
                    jsonObject_post.put("content", editText_Chat.getText());
                    jsonObject_post.put("type", 1);
                    nameValuePairs.add(new BasicNameValuePair(
                            "api_target", Data.api_target));
                    nameValuePairs.add(new BasicNameValuePair(
                            "api_input", jsonObject_post.toString()));
                    nameValuePairs.add(new BasicNameValuePair(
                            "api_timespan", "1111"));
                    nameValuePairs.add(new BasicNameValuePair("api_client",
                            Data.api_client));
                    // The digest covers the same api_input text that is sent, followed by
                    // Data.api_secret, so any change to the JSON changes the signature.
                    nameValuePairs.add(new BasicNameValuePair("api_secret",
                            MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                            nameValuePairs, "utf-8");
                    httpPost.setEntity(entity);
                    HttpResponse response = httpClient.execute(httpPost);
                    Log.i("sendFriendMsg", ""+response.getStatusLine().getStatusCode());
                    // Any non-200 status ends silently: no toast and no handler message.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity httpEntity = response.getEntity();
                        String jsonSrting = EntityUtils.toString(httpEntity);
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);
                        String code = jsonObject_result.getString("code");
                        // Declared final so the inner Runnable can capture it. If "code" or
                        // "errorMsg" is missing, getString throws, and neither branch runs.
                        final String errorMsg = jsonObject_result.getString("errorMsg");
                        if (code.equals("1")) {
                            handler.sendEmptyMessage(1);
                        }else {
                            // Toasts must be shown on the UI thread, so the failure path posts
                            // there directly instead of going through handler.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FriendMessage_Activity.this, "发送信息失败:" + errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.return_Chat:
                this.finish();
                break;
            case R.id.headPortrait_Chat:
                Intent intent = new Intent(FriendMessage_Activity.this, PersonalHomepageActivity.class);
                intent.putExtra("userId", friendID);
                startActivity(intent);
                break;
            case R.id.reply_Chat:
                editText_RelativeLayout_Chat.setVisibility(View.VISIBLE);
                break;
            case R.id.sendMessage_Chat:
                // httpPost returns as soon as the thread starts, so the input area hides before
                // any reply. The text stays in editText_Chat for handler to read later.
                httpPost();
                editText_RelativeLayout_Chat.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    Toast.makeText(FriendMessage_Activity.this, "发送信息成功", Toast.LENGTH_SHORT).show();
                    // The edit text is read when success arrives, not when the message was sent.
                    // If it has been emptied, the toast still shows but nothing is appended.
                    if (!TextUtils.isEmpty(editText_Chat.getText()))
                    {
                        //实例化SimpleDateFormat
                        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        FriendMessage friendMessage=new FriendMessage();
                        // Stamped with the local time at which the success message is handled.
                        friendMessage.setPublishtime(sdf.format(new Date()));
                        friendMessage.setContent(editText_Chat.getText()+"");
                        friendMessage.setNickname(sharedPreferences.getString("user_nickname", ""));
                        // The default is null, so with no stored avatar, image name and download
                        // URL stay unset on the new item.
                        String headimage = sharedPreferences.getString("user_headimage", null);
                        if (headimage != null) {
                            // For example, user_id 7 gives "friend7--" followed by the MD5 of the
                            // avatar URL, so the name changes whenever the URL does.
                            friendMessage.setImageName("friend" + user_id + "--" + MD5Util.MD5(headimage));
                            friendMessage.setDownloadUrl(headimage);
                        }
                        friendMessageList.add(friendMessage);
                        // Required after the add so the ListView redraws from the shared list.
                        myAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
