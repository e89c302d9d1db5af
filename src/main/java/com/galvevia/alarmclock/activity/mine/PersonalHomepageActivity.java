/*
 * Shows another user's profile page (or the viewer's own) and lets the viewer follow, message,
 * wake or comment on that user's posts. Each resume loads the profile, its single alarm and its
 * list of dynamics on a background pool; every network call reports back through mHandler, and
 * handler case 1 fills the header views and installs fresh adapters. Commenting runs through
 * shared state: ShowInputBox records the tapped dynamic's position and comment widget. The send
 * button, the delete dialog and handler cases 2 to 4 then act on that same position. Soft-keyboard
 * callbacks scroll the list so the tapped dynamic or comment sits just above the input box.
 */
package com.galvevia.alarmclock.activity.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.interaction.CallBedCustomActivity;
import com.galvevia.alarmclock.activity.interaction.SendDynamic;
import com.galvevia.alarmclock.activity.interaction.UserDynamic;
import com.galvevia.alarmclock.adapter.AlarmAdapter;
import com.galvevia.alarmclock.adapter.DynamicAdapter;
import com.galvevia.alarmclock.bean.Alarm;
import com.galvevia.alarmclock.bean.Comment;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Dynamic;
import com.galvevia.alarmclock.bean.Friend;
import com.galvevia.alarmclock.bean.User;
import com.galvevia.alarmclock.bean.UserInfo;
import com.galvevia.alarmclock.tools.AndroidBug5497Workaround;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.InputMethodUtils;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.dynamicutils.PreferenceUtils;
import com.galvevia.alarmclock.tools.dynamicutils.UIHelper;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.NoScrollListView;
import com.galvevia.alarmclock.view.widget.commentwidget.CommentWidget;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for keyboard changes, for adapter requests to open the input box, for button clicks and
 * for list item taps, so all of those arrive as callbacks on this single activity.
 */
public class PersonalHomepageActivity extends BaseActivity implements UIHelper.OnSoftKeyboardChangeListener, DynamicAdapter.OnShowInputBox, View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private Button concern, arouse, sendMessage;
    private NoScrollListView alarmListView;
    private TextView name, accountNumber, userSex, btnSend, userRegion;
    private final String TAG = "Personal_Homepage";
    /**
     * peerID is the profile being viewed and userID is the logged-in user; when they are equal,
     * the page is treated as the viewer's own.
     */
    private int peerID, userID;
    /**
     * Follow state from the server's "friend" field: 1 shows the unfollow label, 0 the follow
     * label, and any other value the post-a-dynamic label.
     */
    private int status;
    private ImageView icon;
    private String PATH, headimageUrl;
    private DynamicAdapter adapter;
    /**
     * Replaced as a whole by each profile load rather than appended to; handler cases 2 to 4 index
     * it by currentDynamicPos.
     */
    private List<Dynamic> mList;
    private List<Alarm> alarmsList;
    public LinearLayout InputLayout;
    public EditText edInput;
    /**
     * Input text kept when the input box is hidden by a list tap, and put back the next time the
     * box opens.
     */
    private String draftStr;
    /**
     * Stays null until the first successful profile load; the chat button and AlarmAdapter both
     * read it.
     */
    private Friend friend;

    public PersonalHomepageActivity() {
        PATH = Data.serverIP + "/wake/user/getUserInfo";
        mList = new ArrayList<>();
        alarmsList = new ArrayList<>();
    }

    /**
     * Runs on the main thread because it is created there, so each worker posts its result here as
     * a message. what values: -1 means no response, 0 means a server error text, 1 means a loaded
     * profile, 2 means a comment was added, 3 means a refreshed comment list, 4 means a comment
     * was deleted.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1://  result返回null
                    Toast.makeText(PersonalHomepageActivity.this, "result返回失败", Toast.LENGTH_SHORT).show();
                    break;
                case 0://  errorMsg
                    String errorMsg = (String) msg.obj;
                    Toast.makeText(PersonalHomepageActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 1://  设置个人的主页信息
                    User info = (User) msg.obj;
                    name.setText(info.getNickname());
                    if ("1".equals(info.getSex())) {
                        userSex.setText("男");
                    } else userSex.setText("女");
                    accountNumber.setText(info.getAccount());
                    userRegion.setText(info.getRegion());

                    // status was written by the loading worker before it sent this message, so the
                    // label matches the response just parsed.
                    if (status == 1)
                        concern.setText("取消关注");
                    else if (status == 0)
                        concern.setText("+关注");
                    else {
                        concern.setText("发动态");
                    }

                    // New adapters are built on every load, which attaches the freshly parsed
                    // lists that the worker stored in the fields.
                    AlarmAdapter alarmAdapter = new AlarmAdapter(PersonalHomepageActivity.this, alarmsList, friend, mHandler);
                    alarmListView.setAdapter(alarmAdapter);
                    adapter = new DynamicAdapter(PersonalHomepageActivity.this, mList, true, false);
                    adapter.setOnShowInputBox(PersonalHomepageActivity.this);
                    mListView.setAdapter(adapter);
                    break;

                case 2:
                    Toast.makeText(PersonalHomepageActivity.this, "评论添加成功！", Toast.LENGTH_SHORT).show();
                    edInput.setText("");
                    InputLayout.setVisibility(View.GONE);
                    InputMethodUtils.hideInputMethod(edInput);
                    // After a successful add, the comment list of the dynamic at currentDynamicPos
                    // is fetched again; case 3 then applies it.
                    getReply(mList.get(currentDynamicPos).getDid());
                    break;

                case 3:
                    List<Comment> comment = (List<Comment>) msg.obj;
                    // Applies the comments to whichever dynamic currentDynamicPos names when this
                    // message is handled.
                    mList.get(currentDynamicPos).setCommentList(comment);
                    adapter.notifyDataSetChanged();
                    UserDynamic.isRefresh = true;
                    break;

                case 4:
                    Toast.makeText(PersonalHomepageActivity.this, "评论删除成功！", Toast.LENGTH_SHORT).show();
                    // A delete does not edit the local list; the refetch and case 3 bring the list
                    // up to date.
                    getReply(mList.get(currentDynamicPos).getDid());
                    break;
            }
        }
    };

    @Override
    protected int getContentView() {
        // Returns 0; onCreate sets the layout itself with setContentView.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.personal_homepage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidBug5497Workaround.assistActivity(this);  //弹出键盘，使页面布局自适应
        }
        // Must run after setContentView, since it looks up views in that layout and adds the list
        // header.
        initialize();
        LinearLayout bottom_PersonalHomepage = (LinearLayout) findViewById(R.id.bottom_PersonalHomepage);

        // A missing "userId" extra leaves peerID at 0.
        Intent intent = getIntent();
        //接收passive的peerID
        peerID = intent.getIntExtra("userId", 0);
        headimageUrl = intent.getStringExtra("headimageUrl");
        userID = LocalHostInfo.INSTANCE.getHostId();//登录者的ID
        // On the viewer's own profile, the bottom bar is hidden.
        if (peerID == userID) {
            bottom_PersonalHomepage.setVisibility(View.GONE);
        }
        UIHelper.observeSoftKeyboard(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume refreshes the page each time the user comes back to it, for
        // example after posting a dynamic from the concern button.
        getUserInfo();
    }

    /* 获取用户信息 */
    private void getUserInfo() {
        // Runs on the shared thread pool and sends exactly one message on each path that parses
        // without a JSONException; if one is thrown, nothing is sent and the page keeps its
        // previous content.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    //连网操作
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("uid", peerID);
                    mJsonObject.put("ownerId", userID);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/getUserInfo", TAG, mJsonObject);
                    //把result解析
                    if (result != null) {
                        JSONObject mJsonObjectResult = new JSONObject(result);  //把result转为jsonobject
                        int code = mJsonObjectResult.getInt("code");
                        if (code == 1) {
                            JSONObject result_information = mJsonObjectResult.getJSONObject("resultData");//解析出结构体
                            String nickname = result_information.getString("nickname");
                            headimageUrl = result_information.getString("headimage");
                            String sex = result_information.getString("sex");
                            String region = result_information.getString("region");
                            status = result_information.getInt("friend");
                            String clientid = result_information.getString("clientid");   //聊天中用到
                            friend = new Friend();
                            friend.setId(peerID);
                            friend.setNickname(nickname);
                            friend.setDownloadUrl(headimageUrl);
                            friend.setClientID(clientid);// 对聊天有帮助

                            //获取闹钟列表  目前是一个
                            String alarmText = result_information.getString("alarm");
                            // getString throws JSONException if "alarm" is absent. An empty value
                            // means the user has no alarm, and the parse is skipped. Only one
                            // alarm is shown, so a new list is filled rather than appended, and
                            // left empty when the user no longer has one; the fields take the new
                            // lists only after a complete parse.
                            List<Alarm> alarmsList = new ArrayList<>();
                            // The alarm is only read when the field is non-empty.
                            if (!TextUtils.isEmpty(alarmText)) {
                                JSONObject alarmJson = result_information.getJSONObject("alarm");
                                if (alarmJson != null) {
                                    int alarmId = alarmJson.getInt("id");
                                    String[] week = new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"};//数组是从0开始
                                    String repeats[];
                                    List<String> repeatsList = new ArrayList<>();
                                    repeats = new String[]{};
                                    // An empty repeats string leaves repeats empty, so the alarm
                                    // gets an empty repeatsList.
                                    if (!TextUtils.isEmpty(alarmJson.getString("repeats"))) {
                                        // repeats holds comma-separated day numbers from 1 to 7.
                                        repeats = alarmJson.getString("repeats").split(",");
                                    }
                                    // Sorts the day numbers in ascending numeric order by swapping
                                    // pairs, so "3,1" becomes ["1","3"].
                                    for (int i = 0; i < repeats.length; i++) {
                                        for (int j = i + 1; j < repeats.length; j++) {
                                            if (Integer.parseInt(repeats[i].trim()) > Integer.parseInt(repeats[j].trim())) {
                                                String temp = repeats[i];
                                                repeats[i] = repeats[j];
                                                repeats[j] = temp;
                                            }
                                        }
                                    }
                                    // Maps each number n to week[n-1]; for the sorted ["1","3"]
                                    // that gives 周一 and 周三, in that order.
                                    for (String repeat : repeats) {
                                        repeatsList.add(week[Integer.parseInt(repeat.trim()) - 1]);
                                    }

                                    String time = alarmJson.getString("waketime");
                                    String status = alarmJson.getString("status");
                                    String type = alarmJson.getString("type");
                                    String remarks = alarmJson.getString("remark");

                                    Alarm alarm = new Alarm(alarmId, repeatsList, time, status, type, null, remarks);
                                    alarmsList.add(alarm);
                                }
                            }

                            /*获取发布的动态列表*/
                            JSONArray dynamicArray = result_information.getJSONArray("dynamics");
                            // A new list is filled, so repeated loads in onResume do not duplicate
                            // dynamics, and the shown adapters keep their lists until message 1
                            // replaces them on the main thread.
                            List<Dynamic> mList = new ArrayList<>();
                            // Each dynamic is built with its praise users and comments, taking its
                            // nickname and head image from the profile itself.
                            for (int i = 0; i < dynamicArray.length(); i++) {
                                JSONObject dynamicJson = dynamicArray.getJSONObject(i);
                                String content = dynamicJson.getString("content");
                                int praiseNum = dynamicJson.getInt("praiseNum");
                                int dynamicId = dynamicJson.getInt("id");
                                String publishTime = dynamicJson.getString("publishTime");
                                String scaledimages = dynamicJson.getString("scaledimages");
                                int hasPraise = dynamicJson.getInt("hasPraise");
                                String imageUrl = dynamicJson.getString("imageUrl");
                                // imageUrl is split on commas into one entry per image.
                                String[] imageUrls = imageUrl.split(",");

                                //获取点赞者信息
                                JSONArray praiseList = dynamicJson.getJSONArray("praiseList");
                                // Users who praised this dynamic; uid arrives as a string and is
                                // parsed into an int.
                                List<UserInfo> mUserInfo = new ArrayList<UserInfo>();
                                for (int j = 0; j < praiseList.length(); j++) {
                                    JSONObject praiseListObject = praiseList.getJSONObject(j);
                                    String praiseNickname = praiseListObject.getString("nickname");
                                    int praiseUid = Integer.parseInt(praiseListObject.getString("uid"));
                                    UserInfo userInfo = new UserInfo(praiseUid, praiseNickname);
                                    mUserInfo.add(userInfo);
                                }

                                //获取评论者信息
                                JSONArray replyList = dynamicJson.getJSONArray("replylist");
                                // Each comment pairs its sender (UserA) with its receiver (UserB);
                                // the JSON keys are spelled "recevier" and "receviernickname".
                                List<Comment> mComment = new ArrayList<Comment>();
                                for (int j = 0; j < replyList.length(); j++) {
                                    JSONObject replyListObject = replyList.getJSONObject(j);
                                    int senderUid = Integer.parseInt(replyListObject.getString("sender"));//发送者id
                                    int receiverUid = Integer.parseInt(replyListObject.getString("recevier"));//接收者id
                                    String senderNickname = replyListObject.getString("sendernickname");
                                    String receiverNickname = replyListObject.getString("receviernickname");
                                    String commentContent = replyListObject.getString("content");
                                    int commentId = Integer.parseInt(replyListObject.getString("rid"));
                                    UserInfo UserA = new UserInfo(senderUid, senderNickname);
                                    UserInfo UserB = new UserInfo(receiverUid, receiverNickname);
                                    Comment comment = new Comment(UserA, UserB, commentContent, commentId);
                                    mComment.add(comment);
                                }

                                Dynamic dynamic = new Dynamic();
                                dynamic.setContent(content);
                                dynamic.setUid(peerID);
                                dynamic.setPublishTime(publishTime);
                                dynamic.setNickname(nickname);
                                dynamic.setPraiseNum(praiseNum);
                                dynamic.setDid(dynamicId);

                                // The server sends hasPraise as an int; only 1 marks the dynamic
                                // as praised by the viewer.
                                if (hasPraise == 1) {
                                    dynamic.setPraised(true);
                                } else dynamic.setPraised(false);

                                dynamic.setHeadimage(headimageUrl);
                                dynamic.setScaledimages(scaledimages);
                                dynamic.setImageUrls(imageUrls);
                                dynamic.setPraiseList(mUserInfo);
                                dynamic.setCommentList(mComment);
                                mList.add(dynamic);
                            }

                            //这是头像显示
                            String imageName = "friend" + peerID + "--" + MD5Util.MD5(headimageUrl);
                            // The cache name joins the peer id with the MD5 of the head image URL,
                            // so a changed URL gets a different name.
                            CrashApplication.imageManager.loadBigBitmap(imageName, icon, headimageUrl, 70, 70);
                            PersonalHomepageActivity.this.alarmsList = alarmsList;
                            PersonalHomepageActivity.this.mList = mList;
                            //msg设置
                            msg.obj = new User(peerID, nickname, "", headimageUrl, null, sex, region, "1", alarmsList, mList);
                            // The User object carries the parsed profile to case 1, which reads
                            // nickname, sex, account and region from it.
                            msg.what = 1;
                        } else {
                            String errorMsg = mJsonObjectResult.getString("errorMsg");
                            msg.obj = errorMsg;
                            msg.what = 0;
                        }

                    } else msg.what = -1;
                    // Every branch that does not throw reaches this send, covering success, server
                    // error and null response alike.
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*添加评论给动态*/
    public void sendReply(final int uid, final int did, final String content, final int replyId) {
        // Posts a comment and, on code 1, sends message 2, which clears the input and refetches
        // the comments.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    //连网操作
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("uid", uid);
                    // 0 when the comment replies to the dynamic itself; otherwise it is the user
                    // id of the comment being answered.
                    mJsonObject.put("receiver", replyId);//接受人id
                    mJsonObject.put("did", did);//动态id
                    mJsonObject.put("content", content);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/replyDynamic", TAG, mJsonObject);

                    //把result解析
                    if (result != null) {
                        JSONObject mJsonObjectResult = new JSONObject(result);  //把result转为jsonobject
                        int code = mJsonObjectResult.getInt("code");
                        if (code == 1) {
                            msg.what = 2;
                        } else {
                            String errorMsg = mJsonObjectResult.getString("errorMsg");
                            msg.obj = errorMsg;
                            msg.what = 0;
                        }
                    } else {
                        msg.what = -1;
                    }
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*删除评论*/
    public void deleteReply(final int commentId) {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    //连网操作
                    JSONObject mJsonObject = new JSONObject();
                    // Identifies the comment to delete by its rid (comment id).
                    mJsonObject.put("rid", commentId);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/deleteReply", TAG, mJsonObject);
                    Log.i(TAG, "onClick: deleteReply:" + result);
                    //把result解析
                    if (result != null) {
                        JSONObject mJsonObjectResult = new JSONObject(result);  //把result转为jsonobject
                        int code = mJsonObjectResult.getInt("code");
                        if (code == 1) {
                            // Message 4 starts the refetch of the comment list.
                            msg.what = 4;
                        } else {
                            String errorMsg = mJsonObjectResult.getString("errorMsg");
                            msg.obj = errorMsg;
                            msg.what = 0;
                        }
                    } else {
                        msg.what = -1;
                    }
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /*获取评论者列表*/
    public void getReply(final int did) {
        // Fetches the full comment list for one dynamic and delivers it as message 3.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("did", did);//动态id
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/getReplylist", TAG, mJsonObject);
                    Log.i(TAG, "onClick: getReply:" + result);
                    // A null response ends the task here after reporting -1, so the parse below
                    // only ever sees a non-null string.
                    if (result == null) {
                        msg.what = -1;
                        mHandler.sendMessage(msg);
                        return;
                    }
                    JSONObject mJsonObjectResult = new JSONObject(result);  //把result转为jsonobject
                    int code = mJsonObjectResult.getInt("code");
                    if (code == 1) {
                        JSONArray mJsonObjectResultData = mJsonObjectResult.getJSONArray("resultData");
                        List<Comment> mComment = new ArrayList<Comment>();
                        for (int j = 0; j < mJsonObjectResultData.length(); j++) {
                            JSONObject replyListObject = mJsonObjectResultData.getJSONObject(j);
                            int senderUid = Integer.parseInt(replyListObject.getString("sender"));//发送者id
                            int receiverUid = Integer.parseInt(replyListObject.getString("recevier"));//接收者id
                            String senderNickname = replyListObject.getString("sendernickname");
                            String receiverNickname = replyListObject.getString("receviernickname");
                            String commentContent = replyListObject.getString("content");
                            int commentId = Integer.parseInt(replyListObject.getString("rid"));
                            UserInfo UserA = new UserInfo(senderUid, senderNickname);
                            UserInfo UserB = new UserInfo(receiverUid, receiverNickname);
                            Comment comment = new Comment(UserA, UserB, commentContent, commentId);
                            mComment.add(comment);
                        }
                        msg.obj = mComment;
                        msg.what = 3;

                    } else {
                        String errorMsg = mJsonObjectResult.getString("errorMsg");
                        msg.obj = errorMsg;
                        msg.what = 0;
                    }
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                // Remains 0 unless a comment widget is selected, which sends the comment as a
                // reply to the dynamic.
                int uid, did, replyId = 0;
                String content;
                //动态
                uid = LocalHostInfo.INSTANCE.getHostId();
                // currentDynamicPos was set by ShowInputBox when the input box opened.
                did = mList.get(currentDynamicPos).getDid();
                content = edInput.getText().toString();

                if (null != mCommentWidget) {
                    //回复
                    Comment comment = mCommentWidget.getData();
                    // Replying to a comment addresses its sender.
                    replyId = comment.getUserA().getUserId();
                }
                Log.i(TAG, "onClick: uid: " + uid + " did: " + did + " replyId: " + replyId + " context: " + content);

                // Empty text is refused with a toast and no request.
                if (!TextUtils.isEmpty(content))
                    sendReply(uid, did, content, replyId);
                else {
                    Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.arouse:
                // Passes the viewer, the peer and the head image URL (the one updated by the
                // latest load) to the wake-up screen.
                Intent intent = new Intent(this, CallBedCustomActivity.class);
                intent.putExtra("userID", userID);
                intent.putExtra("peerID", peerID);
                intent.putExtra("headimage", headimageUrl);
                startActivity(intent);
                break;
            case R.id.send_message_someone:
                // friend is built by getUserInfo; its id and nickname open the chat, so nothing
                // happens until the profile has loaded.
                if (RongIM.getInstance() != null && friend != null) {
                    RongIM.getInstance().startPrivateChat(this, String.valueOf(friend.getId()), friend.getNickname());
                }
                break;
            case R.id.concern:
                //添加至关注列表
                if (peerID == userID) {
                    // On the viewer's own page the button posts a dynamic instead of following.
                    startActivity(new Intent(this, SendDynamic.class));
                } else {
                    // The new wanted state is sent, and the field changes once the server accepts
                    // it. For example, 0 sends 1 to follow (关注).
                    getFriendsAttention(status == 0 ? 1 : 0);
                }
                break;
        }
    }

    /**
     * Tapping any row while the input box is open stores its text as a draft and closes the box
     * and keyboard.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (InputLayout.getVisibility() == View.VISIBLE) {
            //保存软键盘框中的内容
            draftStr = edInput.getText().toString().trim();
            InputLayout.setVisibility(View.GONE);
            InputMethodUtils.hideInputMethod(edInput);
        }
    }

    /**
     * Dims the window, then opens a bottom sheet half the height of the decor view for writing a
     * message to the peer.
     */
    private void showPopwindow() {
        //加载布局
        backgroundAlpha(0.5f);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.leave_message, null);
        //高度为窗口的一半
        PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, getWindow().getDecorView().getHeight() / 2);
        //设置焦点
        window.setFocusable(true);
        //设置背景
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        // A background drawable is set together with focusable on the popup window.
        window.setBackgroundDrawable(dw);
        //设置动画
        window.setAnimationStyle(R.style.mypopwindow_anim_style);

        //设置位置，显示
        window.showAtLocation((View) findViewById(R.id.send_message_someone), Gravity.BOTTOM, 0, 0);
        TextView sendMessage = (TextView) view.findViewById(R.id.sendMessage);
        EditText leaveMessage = (EditText) view.findViewById(R.id.leaveMessage);

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                // The popup is dismissed before sending; the dismiss listener then restores full
                // window brightness.
                sendFriendMsg("" + leaveMessage.getText());//好友留言
            }
        });

        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                //设置背景颜色变亮
                backgroundAlpha(1.0f);
            }
        });
    }

    /**
     * 设置屏幕的背景透明度
     *
     * @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window; 0.5 dims it behind the popup and 1.0
        // restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /*关注或取消关注请求*/
    private void getFriendsAttention(final int status) {
        // The status parameter (the requested state) shadows the field of the same name inside
        // this task.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject root = new JSONObject();
                    root.put("fid", peerID);
                    root.put("uid", userID);
                    root.put("status", status);

                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/regardUser", TAG, root);
                    // With a null response nothing is posted, so neither the label nor the status
                    // field changes.
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        // getString also returns numeric JSON values as text, so a numeric code of
                        // 1 matches "1".
                        final String code = jsonObject.getString("code");
                        final String errorMsg = jsonObject.getString("errorMsg");

                        // UI work is posted to the main thread through mHandler instead of being
                        // sent as a message.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ("1".equals(code)) {
                                    // This status is the parameter, the state just requested; the
                                    // field takes it now.
                                    PersonalHomepageActivity.this.status = status;
                                    // 0 means the peer is no longer followed, so the label invites
                                    // following again.
                                    if (status == 0)
                                        concern.setText("+关注");
                                    else concern.setText("取消关注");
                                } else Toast.makeText(PersonalHomepageActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*发送好友留言*/
    private void sendFriendMsg(final String content) {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    // sid is the sender (the viewer) and rid is the recipient (the peer).
                    jsonObject_post.put("sid", userID);
                    jsonObject_post.put("rid", peerID);
                    jsonObject_post.put("content", content);
                    jsonObject_post.put("type", 1);//留言

                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/sendFriendMsg", TAG, jsonObject_post);
                    if (result != null) {
                        JSONObject jsonObject_result = new JSONObject(result);
                        final String code = jsonObject_result.getString("code");
                        final String errorMsg = jsonObject_result.getString("errorMsg");

                        // A success toast is shown for code "1"; otherwise the server's errorMsg
                        // is shown.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (code.equals("1")) {
                                    Toast.makeText(PersonalHomepageActivity.this, "发送信息成功", Toast.LENGTH_SHORT).show();
                                } else
                                    Toast.makeText(PersonalHomepageActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initialize() {
        // Its personal_ListView shows the dynamics, with the profile header added above them.
        mListView = (ListView) findViewById(R.id.personal_ListView);
        arouse = (Button) findViewById(R.id.arouse);
        sendMessage = (Button) findViewById(R.id.send_message_someone);

        InputLayout = (LinearLayout) findViewById(R.id.ll_input);
        edInput = (EditText) findViewById(R.id.ed_input);
        btnSend = (TextView) findViewById(R.id.btn_send);

        //设置listview的头部录入
        View listHeader = LayoutInflater.from(this).inflate(R.layout.personal_include_item_header, null, false);//获取发布view
        // The header holds the profile fields, the follow button and the alarm list, so these are
        // looked up in the inflated header rather than the activity layout.
        alarmListView = (NoScrollListView) listHeader.findViewById(R.id.noScrollListView_alarm);
        concern = (Button) listHeader.findViewById(R.id.concern);
        name = (TextView) listHeader.findViewById(R.id.name_of_mine);
        accountNumber = (TextView) listHeader.findViewById(R.id.num_of_mine);
        userRegion = (TextView) listHeader.findViewById(R.id.address_of_mine);
        userSex = (TextView) listHeader.findViewById(R.id.sex_of_mine);
        icon = (ImageView) listHeader.findViewById(R.id.userIcon);

        // Adding the header shifts every list position by one, which the keyboard scrolling code
        // allows for with getHeaderViewsCount.
        mListView.addHeaderView(listHeader);

        //加监听
        arouse.setOnClickListener(this);
        // The same activity handles all four click sources and tells them apart by view id in
        // onClick.
        sendMessage.setOnClickListener(this);
        concern.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        btnSend.setOnClickListener(this);
    }

    //软键盘输入框区域
    private int currentDynamicPos = 0;
    /**
     * Together with currentDynamicPos above, records what the open input box targets: a null
     * widget means the dynamic itself, otherwise one of its comments.
     */
    private CommentWidget mCommentWidget;
    /**
     * Zero means not yet measured; calculateListViewOffset fills both values on first use.
     */
    private int screenHeight = 0;
    private int statusBarHeight = 0;

    /**
     * Called by DynamicAdapter when a dynamic or comment is tapped. Tapping one of the viewer's
     * own comments shows a delete dialog and returns, so the input box stays closed; any other tap
     * opens the input box, with the saved draft restored.
     */
    @Override
    public void ShowInputBox(int currentDynamicPos, CommentWidget commentWidget) {
        this.currentDynamicPos = currentDynamicPos;
        mCommentWidget = commentWidget;
        if (null != commentWidget) {
            //删除评论
            Comment info = commentWidget.getData();
            // The tapped comment is the viewer's own when its sender matches the logged-in host
            // id.
            if (info.getUserA().getUserId() == LocalHostInfo.INSTANCE.getHostId()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View deleteView = LayoutInflater.from(this).inflate(R.layout.delete, null);
                builder.setView(deleteView);
                final AlertDialog dialog = builder.show();
                TextView confirm = (TextView) deleteView.findViewById(R.id.confirm);
                TextView cancel = (TextView) deleteView.findViewById(R.id.cancel);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int commentId;
                        if (null != mCommentWidget) {
                            Comment comment = mCommentWidget.getData();
                            commentId = comment.getCommentId();
                            // deleteReply reads the widget stored in the field, which ShowInputBox
                            // set just before the dialog opened.
                            deleteReply(commentId);
                        }
                        dialog.dismiss();
                        // Redraws at once; the comment only leaves the list after message 4 and
                        // the refetch in message 3.
                        adapter.notifyDataSetChanged();
                        UserDynamic.isRefresh = true;
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                return;
            }
        }
        //弹出软键盘
        if (!TextUtils.isEmpty(draftStr)) { //如果草稿箱有内容
            // The cursor is placed after the restored draft.
            edInput.setText(draftStr);
            edInput.setSelection(draftStr.length());
        }
        InputLayout.setVisibility(View.VISIBLE);
        // Showing the keyboard raises onSoftKeyBoardChange, which scrolls the target into view.
        InputMethodUtils.showInputMethod(edInput);
    }

    /**
     * Records the tallest keyboard height seen so far in preferences, then on show scrolls the
     * target row so its relevant bottom sits just above the input box, or on hide closes the input
     * box.
     */
    @Override
    public void onSoftKeyBoardChange(int softKeybardHeight, boolean visible) {
        // 记录软键盘高度
        if ((int) PreferenceUtils.INSTANCE.getSharedPreferenceData("KeyBoardHeight", 0) < softKeybardHeight) {
            // Only a larger height overwrites the stored value, so the preference keeps the
            // maximum.
            PreferenceUtils.INSTANCE.setSharedPreferenceData("KeyBoardHeight", softKeybardHeight);
        }
        Log.i("keyboardheight", softKeybardHeight + "" + "         visible=     " + visible);
        int offset = calculateListViewOffset(currentDynamicPos, mCommentWidget, softKeybardHeight);
        Log.d("offset", "offset===========    " + offset);
        // Adds the header count because ListView positions count the header as well; dynamic 0 is
        // row 1.
        int pos = currentDynamicPos + mListView.getHeaderViewsCount();

        if (visible) {
            //弹出键盘
            mListView.smoothScrollToPositionFromTop(pos, offset); // 定位到哪个位置显示， 可以修饰偏移位置
        } else {
            //隐藏键盘
            InputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the screen and status bar heights on first call, then measures the comment when one
     * is selected and the whole dynamic otherwise.
     */
    private int calculateListViewOffset(int currentDynamicPos, CommentWidget commentWidget, int keyBoardHeight) {

        if (screenHeight == 0) {//获取屏幕高度
            screenHeight = UIHelper.getScreenPixHeight(this);
        }
        if (statusBarHeight == 0) {
            statusBarHeight = UIHelper.getStatusHeight(this);
        }
        int result;
        if (null == commentWidget) {
            result = getOffsetOfDynamic(currentDynamicPos, keyBoardHeight);
        } else {
            result = getOffsetOfComment(currentDynamicPos, commentWidget, keyBoardHeight);
        }
        return result;
    }

    /**
     * 获取到点击评论位置偏移量
     *
     * @param currentDynamicPos
     * @param commentWidget
     * @param keyBoardHeight
     * @return
     */
    private int getOffsetOfComment(int currentDynamicPos, CommentWidget commentWidget, int keyBoardHeight) {
        // If the view casts or lookups throw, result stays 0 and the method returns 0.
        int result = 0;
        // The height above the keyboard and input box; for example, 1920 − 800 − 120 = 1000.
        int contentHeight = screenHeight - keyBoardHeight - InputLayout.getHeight();// 显示控件可占的部分
        try {
            // Assumes the widget sits three levels below the row: LinearLayout, LinearLayout,
            // RelativeLayout.
            LinearLayout parent = (LinearLayout) commentWidget.getParent();
            LinearLayout praiseAndCommentParent = (LinearLayout) parent.getParent();
            RelativeLayout originParent = (RelativeLayout) praiseAndCommentParent.getParent();
            int originParentTop = originParent.getTop();
            int praiseAndCommentParentTop = praiseAndCommentParent.getTop();
            int parentTop = parent.getTop();
            int currentCommentBottom = commentWidget.getBottom();
            // Adds the tops of each ancestor to the widget's bottom, giving the comment's bottom
            // measured from the row's top; for example, 100 + 20 + 10 + 50 = 180.
            int currentCommentOffset = originParentTop + praiseAndCommentParentTop + parentTop + currentCommentBottom;
            result = currentCommentOffset - contentHeight;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FriendCircleDemoAct", "也许是空指针也许是cast错误哦");
        }
        // Negated for use as the from-top offset. With 180 and 1000 this returns 820, so the row's
        // top lands 820 px down and the comment's bottom at 1000, right above the input box.
        return -result;
    }

    /**
     * 获取到点击的动态的底部在屏幕中的偏移量
     *
     * @param currentDynamicPos
     * @param keyBoardHeight
     * @return
     */
    private int getOffsetOfDynamic(int currentDynamicPos, int keyBoardHeight) {
        ListView contentListView = null;
        if (mListView != null) {
            contentListView = mListView;
        }
        if (contentListView == null) {
            return 0;
        }
        //这里需要虑到使用头部及尾部的情况
        //获取到第一个可见item的pos
        int firstItemPos = contentListView.getFirstVisiblePosition();
        int dynamicItemHeight = 0;//当前操作的item

        //由于添加了头部，所以顺序是目前的下标减去可见第一个的下标加一个头部的个数
        View currentDynamicItem = contentListView.getChildAt(currentDynamicPos - firstItemPos + contentListView.getHeaderViewsCount());
        // A row that is off screen has no child view, so its height stays 0 and the offset becomes
        // the full content height.
        if (currentDynamicItem != null) {
            dynamicItemHeight = currentDynamicItem.getHeight();
            Log.d("dynamicItemHeight", "dynamicItemHeight=========    " + dynamicItemHeight);
        }

        // Adds the status bar height as well; for example, 1920 − 800 − 120 + 60 = 1060.
        int contentHeight = screenHeight - keyBoardHeight - InputLayout.getHeight() + statusBarHeight;

        // For a 400 px row this returns 1060 − 400 = 660, placing the row's bottom at 1060.
        return -(dynamicItemHeight - contentHeight);// 把item高度 - 软键盘显示部分占据后剩余的高度
    }
}
