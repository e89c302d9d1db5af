/*
 * Shows the signed-in user's own posts in a pull-to-refresh list: tapping a row opens its details,
 * and a long press offers deletion. onCreate reads the user id from stored user JSON and starts
 * the first load. Background threads send signed multipart POST requests. The parsers turn each
 * reply into a Message for the handler, which runs on the main thread and either binds a new
 * adapter, shows an error toast, or reloads the list after a delete. mList is shared between the
 * worker threads and the UI callbacks, and each successful load replaces it with a new list.
 */
package com.galvevia.alarmclock.activity.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.interaction.DynamicDetailsActivity;
import com.galvevia.alarmclock.adapter.DynamicAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Dynamic;
import com.galvevia.alarmclock.bean.MyListViewPullDownAndUp;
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

/**
 * 个人中心----查看自己自己发表的动态
 */

public class MyDynamicCondition_Activity extends BaseActivity{
    /**
     * Holds the rows behind the adapter and the click handlers. A successful load swaps in a new
     * list instead of changing this one, and clicks index it by row id.
     */
    private List<Dynamic> mList=new ArrayList<>();
    private DynamicAdapter adapter;
    private MyListViewPullDownAndUp mListview;
    private String DELETE_DYNAMIC_PATH=Data.serverIP+"/wake/dynamic/deleteDynamic"; //删除个人动态路径
    private String GAIN_DYNAMIC_PATH=Data.serverIP+"/wake/dynamic/getDynamics"; //获取个人动态路径

    /**
     * Filled from the stored user JSON in onCreate. If that parsing fails it stays at the int
     * default 0, and 0 is then sent in both requests.
     */
    private int ownId;
    @Override
    protected int getContentView() {
        return R.layout.my_dynamic_condition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no user_json is stored, the empty default makes new JSONObject throw. The exception
        // is caught and ownId keeps 0.
        SharedPreferences sp=getSharedPreferences("userinfo",MODE_PRIVATE);
        //获取当前用户的id
        try {
            JSONObject userJson=new JSONObject(sp.getString("user_json",""));
            JSONObject resultData=userJson.getJSONObject("resultData");
            ownId=resultData.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageView back= (ImageView) findViewById(R.id.return_myDynamicCondition);
        mListview= (MyListViewPullDownAndUp) findViewById(R.id.listview_MyDynamic);

        //发送网络请求获取个人动态Json
        getNewDynamicJson();

        // The first load is already running on its own thread, and its result reaches the list
        // only later, through the handler, which sets the adapter.
        mListview.setRefreshListener(refreshListener);

        //设置item的长点击事件：长按删除动态
        mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A fresh confirm view is inflated for each long press. The Dynamic is looked up
                // with the row id as the mList index, so mList must still match what the adapter
                // shows.
                final View deleteView= LayoutInflater.from(MyDynamicCondition_Activity.this).inflate(R.layout.delete,null);
                //获取当前长按item的 一个数据
                Dynamic dynamic=mList.get((int) id);
                final int did=dynamic.getDid();  //当前长按item 的动态id
                AlertDialog.Builder builder=new AlertDialog.Builder(MyDynamicCondition_Activity.this);
                builder.setView(deleteView);
                // show() both displays the dialog and returns it, so both buttons can dismiss that
                // same instance.
                final AlertDialog dialog= builder.show();
                TextView confirm= (TextView) deleteView.findViewById(R.id.confirm);   //确定
                TextView cancel= (TextView) deleteView.findViewById(R.id.cancel);
                confirm.setOnClickListener(new View.OnClickListener() {//确定删除当前动态   --发送网络请求
                    @Override
                    public void onClick(View v) {
                        // The delete request runs on its own thread, and the dialog closes right
                        // away without waiting for the server's answer.
                        deleteMyDynamicJson(did);
                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Returning true marks the long press as handled, so the normal item click does
                // not also fire.
                return true;
            }
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                // The whole Dynamic goes to the details screen as a Parcelable under the key
                // "userDynamic".
                bundle.putParcelable("userDynamic",mList.get((int) id)); //传递给动态详情页面的是一条动态的 所有数据
                intent.putExtras(bundle);
                intent.setClass(MyDynamicCondition_Activity.this, DynamicDetailsActivity.class);
                startActivity(intent);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
            }
        });

    }

    /**
     * Posts uid and did as JSON in api_input, with api_secret set to the MD5 of that JSON text
     * followed by Data.api_secret. A non-200 status or any exception is only printed, so the
     * handler gets no message and no toast appears.
     */
    private void deleteMyDynamicJson(final int did) {
        new Thread(){
            @Override
            public void run() {
                HttpClient httpClient=new DefaultHttpClient();
                HttpPost httpPost=new HttpPost(DELETE_DYNAMIC_PATH);
                MultipartEntity mpEntity=new MultipartEntity();
                JSONObject jsonObject_post=new JSONObject();
                try {
                    jsonObject_post.put("uid",ownId);
                    jsonObject_post.put("did",did);
                    mpEntity.addPart("api_client",new StringBody(Data.api_client));
                    mpEntity.addPart("api_target",new StringBody(Data.api_target));
                    // The signature and api_input both come from toString() on the same unchanged
                    // object, so the server hashes exactly the text it receives.
                    mpEntity.addPart("api_secret",new StringBody(MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));  //对请求数据加密钥做MD5签名
                    mpEntity.addPart("api_input",new StringBody(jsonObject_post.toString(), Charset.forName("utf-8")));  //post方式插入请求数据
                    httpPost.setEntity(mpEntity);
                    HttpResponse response=httpClient.execute(httpPost);
                    if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                        String json= EntityUtils.toString(response.getEntity(),"utf-8");
                        getDeleteResult(json);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    /**
     * A code of "1" becomes what 2. Any other code sends errorMsg as obj with what 0. Both keys
     * must be present: if one is missing, getString throws, the exception is caught, and no
     * message is sent.
     */
    private void getDeleteResult(String json){
        try {
            Message msg=new Message();
            JSONObject result=new JSONObject(json);
            String code=result.getString("code");
            String errorMsg=result.getString("errorMsg");
            if ("1".equals(code)) {
                msg.what=2;
            }else {
                msg.obj=errorMsg;
                msg.what=0;
            }
            handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the blocking loadNewDynamic in a new thread, for the first load and for the reload
     * after a delete.
     */
    private void getNewDynamicJson(){
        new Thread(){
            @Override
            public void run() {
                loadNewDynamic();
            }
        }.start();
    }

    /** 获取个人动态（在调用者的线程中请求），结果交给handler */
    private void loadNewDynamic(){
                // Blocks the calling thread. It sends id=ownId, lastdid=0 and type=1, signed the
                // same way as the delete request. lastdid is always 0, so every call, pull-up
                // included, sends the same request.
                HttpClient httpClient=new DefaultHttpClient();
                HttpPost httpPost=new HttpPost(GAIN_DYNAMIC_PATH);
                MultipartEntity mpEntity=new MultipartEntity();
                JSONObject jsonObject_post=new JSONObject();
                try {
                    jsonObject_post.put("id",ownId);
                    jsonObject_post.put("lastdid",0);
                    jsonObject_post.put("type",1);
                    mpEntity.addPart("api_target",new StringBody(Data.api_target));
                    mpEntity.addPart("api_input",new StringBody(jsonObject_post.toString(), Charset.forName("utf-8")));  //post方式插入请求数据
                    mpEntity.addPart("api_client",new StringBody(Data.api_client));
                    mpEntity.addPart("api_secret",new StringBody(MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));  //对请求数据加密钥做MD5签名
                    httpPost.setEntity(mpEntity);
                    HttpResponse httpResponse=httpClient.execute(httpPost);
                    // Only a 200 reply is parsed. Any other status, or any exception, leaves mList
                    // as it was and sends no message.
                    if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                        String json=EntityUtils.toString(httpResponse.getEntity(),"utf-8");
                        getNewDynamicResult(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
    }

    /**
     * Builds a new list from resultData and keeps only entries whose self is 1. For example, five
     * entries with self 1,0,1,1,0 give a list of three. If any field in any entry is missing,
     * getString or getInt throws, the whole reply is dropped, and no message is sent.
     */
    private void getNewDynamicResult(String json){
        try {
            Message msg=new Message();
            JSONObject jsonResult=new JSONObject(json);
            String code=jsonResult.getString("code");
            String errorMsg=jsonResult.getString("errorMsg");
            if("1".equals(code)){
                List<Dynamic> list=new ArrayList<>();
                JSONArray resultData=jsonResult.getJSONArray("resultData");
                for (int i=0;i<resultData.length();i++){
                    JSONObject dynamicJson=resultData.getJSONObject(i);
                    int userId=dynamicJson.getInt("uid");  //动态用户ID
                    String nickname=dynamicJson.getString("nickname");  //动态用户昵称
                    String headimage=dynamicJson.getString("headimage");  //动态用户头像
                    String time=dynamicJson.getString("publishTime");  //时间
                    int dynamicId=dynamicJson.getInt("did");  //动态的id---删除动态时用
                    String scaledimages=dynamicJson.getString("scaledimages");  //图片的缩略样式
                    String imageUrl=dynamicJson.getString("imageUrl");
                    // The comma-separated URLs become an array. "a.jpg,b.jpg" gives two elements,
                    // and an empty string gives one empty element.
                    String[]imageUrls=imageUrl.split(",");
                    String content=dynamicJson.getString("content");  //动态内容
                    int praiseNum=dynamicJson.getInt("praiseNum");  //点赞数
                    int self=dynamicJson.getInt("self");  //是否是自己发表的动态 1 自己   0 他人

                    if (self==1){
                        Dynamic userDynamic=new Dynamic(userId,nickname,headimage,time,dynamicId,imageUrls,content,praiseNum,self,false);
                        userDynamic.setScaledimages(scaledimages);
                        list.add(userDynamic);
                    }
                }
                // mList is swapped on this worker thread before the message is sent, so the
                // handler's what 1 case binds the new list.
                mList=list;
                msg.what=1;
            }else {
                msg.obj=errorMsg;
                msg.what=0;
            }
            handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("HandlerLeak")
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    String error= (String) msg.obj;
                    Toast.makeText(MyDynamicCondition_Activity.this,error,Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Each load builds a new adapter around the current mList and does not update
                    // the old one.
                    adapter=new DynamicAdapter(MyDynamicCondition_Activity.this,mList);
                    mListview.setAdapter(adapter);
                    break;
                case 2:
                    Toast.makeText(MyDynamicCondition_Activity.this,"\u5220\u9664\u6210\u529f\uff01",Toast.LENGTH_SHORT).show();
                    //发送网络请求，更新mList实时数据
                    getNewDynamicJson();
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages and posted runnables so none of them run after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Pull-down and pull-up do the same full reload on a new thread. The completion runnable is
     * posted after loadNewDynamic returns, so a successful result message is already queued ahead
     * of it, and the list is bound before the refresh indicator stops. Completion runs even when
     * the load fails.
     */
    MyListViewPullDownAndUp.RefreshListener refreshListener=new MyListViewPullDownAndUp.RefreshListener() {
        @Override
        public void pullDownRefresh(View view) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //请求网络
                    loadNewDynamic();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ends the pull-down indicator on the main thread, where the view must
                            // be touched.
                            mListview.onPulldownRefreshComplete();
                            Toast.makeText(MyDynamicCondition_Activity.this,"\u6570\u636e\u6dfb\u52a0\u5b8c\u6210",Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void pullUpRefresh(View view) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //请求网络
                    loadNewDynamic();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListview.onPullupRefreshComplete();
                            Toast.makeText(MyDynamicCondition_Activity.this,"\u6570\u636e\u6dfb\u52a0\u5b8c\u6210",Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        }
    };
}
