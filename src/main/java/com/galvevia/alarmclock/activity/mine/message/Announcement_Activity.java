/*
 * Shows one announcement's publish time and content, both taken from the launching Intent's
 * "Publishtime" and "Content" extras. initialize fills the two TextView fields that onCreate then
 * writes to. A private httpPost method can also fetch announcement data on a worker thread. On
 * code "1" it stores the content in the shared content field and signals handler, which copies
 * that field into the message view on the UI thread.
 */
package com.galvevia.alarmclock.activity.mine.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;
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

public class Announcement_Activity extends BaseActivity {

    /**
     * Both view fields are null until initialize runs.
     */
    private TextView time_announcement;
    private TextView message_announcement;
    /**
     * Shared between threads: the worker thread in httpPost writes it and handler reads it on the
     * UI thread. The local variable with the same name in onCreate never touches it.
     */
    private String content;

    @Override
    protected int getContentView() {
        return R.layout.announcement;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the setText calls below, which would otherwise act on null fields.
        initialize();
        String content=getIntent().getStringExtra("Content");
        String publishtime=getIntent().getStringExtra("Publishtime");

        time_announcement.setText(publishtime);
        message_announcement.setText(content);
    }

    private void initialize() {
        time_announcement=(TextView)findViewById(R.id.time_announcement);
        message_announcement=(TextView)findViewById(R.id.message_announcement);
    }

    /**
     * Only the return_announcement id closes the screen; any other view id is ignored.
     */
    public void onClick(View v){
        switch(v.getId()){
        case R.id.return_announcement:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 使用HttpClient的doPost提交网络请求
     */
    private void httpPost() {

        // The blocking network call runs off the UI thread, and its result reaches the views only
        // through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serverPath = Data.serverIP + "/wake/alarm/getAlarm";
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverPath);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("id", "用户id");
                    nameValuePairs.add(new BasicNameValuePair(
                            "api_target", "wake1.0"));
                    nameValuePairs.add(new BasicNameValuePair(
                            "api_input", jsonObject_post.toString()));
                    nameValuePairs.add(new BasicNameValuePair(
                            "api_timespan", "1111"));
                    // Unlike requests that hash api_input, this api_secret is the MD5 of a
                    // constant, so it does not change with the request body.
                    nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5("API_SECRET_PLACEHOLDER")));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                    httpPost.setEntity(entity);
                    HttpResponse response = httpClient.execute(httpPost);
                    // A non-200 status sends no message, so the view keeps the text set from the
                    // Intent.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity httpEntity = response.getEntity();
                        String jsonSrting = EntityUtils.toString(httpEntity);
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);
                        String code = jsonObject_result.getString("code");
                        String errorMsg = jsonObject_result.getString("errorMsg");
                        // resultData is read as a string and parsed again. If that key, "code" or
                        // "errorMsg" is missing, an exception is thrown before code is checked,
                        // and the catch ends the thread without sending a message.
                        JSONObject jsonObject_resultData = new JSONObject(jsonObject_result.getString("resultData"));
                        if (code.equals("1")) {
                            String mid=jsonObject_resultData.getString("mid");
                            String title=jsonObject_resultData.getString("title");
                            // The field is assigned before sendEmptyMessage so that the handler
                            // reads the new content.
                            content=jsonObject_resultData.getString("content");
                            handler.sendEmptyMessage(1);
                        }else {
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on any exception, so the client's connections are
                    // released either way.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();

    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs where views may be touched. Only what 1 updates the view; what 0 and any
     * other value are ignored.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 1:
                message_announcement.setText(content);
                break;
            default:
                break;
            }
        }
    };
}
