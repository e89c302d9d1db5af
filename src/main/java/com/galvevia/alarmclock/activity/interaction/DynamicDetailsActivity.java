/*
 * Shows one post ("dynamic") fetched from the server by its did. It lets the host user reply to
 * the post or to one of its comments, delete comments they wrote, and keep the tapped item visible
 * above the soft keyboard. Each server call runs a Runnable on
 * CrashApplication.imageManager.threadPool, posts JSON through MyHttpClient and reports back with
 * one Message to the handler field, which does all view work on the main thread. The loaded
 * Dynamic is kept in userDynamic and shared by the handler, the reply button and the comment
 * refresh. A successful reply or deletion ends in getReply, which replaces that post's comment
 * list. DynamicAdapter calls ShowInputBox when a row or comment is tapped, and UIHelper reports
 * keyboard changes to onSoftKeyBoardChange, which scrolls the list by the offset from
 * calculateListViewOffset.
 */
package com.galvevia.alarmclock.activity.interaction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.adapter.DynamicAdapter;
import com.galvevia.alarmclock.bean.Comment;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Dynamic;
import com.galvevia.alarmclock.bean.UserInfo;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.InputMethodUtils;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.dynamicutils.PreferenceUtils;
import com.galvevia.alarmclock.tools.dynamicutils.UIHelper;
import com.galvevia.alarmclock.view.widget.commentwidget.CommentWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态详情界面
 *
 * 1.传入的参数
 * 2.请求服务器 返回该动态的所有信息
 * 3。绑定ListView相关事件
 *
 */
public class DynamicDetailsActivity extends BaseActivity implements
        UIHelper.OnSoftKeyboardChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, DynamicAdapter.OnShowInputBox {

    /**
     * Serves as the log tag and is also passed as the second argument of every mHttpPost call in
     * this class.
     */
    private final String TAG = "DynamicDetailsActivity";

    /**
     * 动态profile
     */
    private Dynamic userDynamic;

    /**
     * 当前点击的动态(适配器展示中)所在的位置
     */
    private int currentDynamicPos = 0;

    private ListView mListView;
    /**
     * Comment input box; it is emptied after a successful reply, and its trimmed text is saved to
     * draftStr when a list row is tapped.
     */
    private EditText message;
    /**
     * Bar holding the input box; its height is subtracted when computing the screen space left
     * above the keyboard.
     */
    private LinearLayout InputLayout;
    /**
     * Draft kept across list taps; ShowInputBox writes it back into message when it is not empty.
     */
    private String draftStr;
    /**
     * Comment last passed to ShowInputBox, or null when the tap targeted the post itself. It
     * decides the reply receiver, which comment a delete removes and which offset formula is used,
     * and it keeps its value until ShowInputBox runs again.
     */
    private CommentWidget mCommentWidget;
    /**
     * Title bar, whose height is also subtracted from the usable screen height in both offset
     * calculations.
     */
    public RelativeLayout titleLayout;
    /**
     * Null until message 1 arrives. It is then built over a one-element list holding userDynamic,
     * so later notifyDataSetChanged calls redraw that same object after its comments change.
     */
    private DynamicAdapter adapter;


    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so every worker's sendMessage lands here where views may be touched.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes sent by the workers: -1 no response body, 0 server error with errorMsg in
            // msg.obj, 1 post loaded into userDynamic, 2 reply stored, 3 fresh comment list in
            // msg.obj, 4 comment deleted.
            switch (msg.what) {
                case -1:
                    Toast.makeText(DynamicDetailsActivity.this, "result返回失败!", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    String str = (String) msg.obj;
                    Toast.makeText(DynamicDetailsActivity.this, str, Toast.LENGTH_SHORT).show();
                    break;
                case 1:          //获取一条动态成功
                    // The adapter is created only here, so case 3 and the delete dialog depend on
                    // message 1 having been handled first.
                    List<Dynamic> dynamicList = new ArrayList<>();                  //构造一个list作为adapter的数据源
                    dynamicList.add(userDynamic);                                   //填充list
                    adapter = new DynamicAdapter(DynamicDetailsActivity.this, dynamicList, true);
                    // Registers this activity so taps inside the adapter's rows come back through
                    // ShowInputBox.
                    adapter.setOnShowInputBox(DynamicDetailsActivity.this);
                    mListView.setAdapter(adapter);                              //绑定adapter
                    adapter.notifyDataSetChanged();                             //刷新
                    break;
                case 2:
                    Toast.makeText(DynamicDetailsActivity.this, "评论添加成功！", Toast.LENGTH_SHORT).show();
                    // After a stored reply, the box is emptied and the keyboard closed, and the
                    // comments are fetched again, because only the code of the reply response is
                    // read.
                    message.setText("");
                    InputMethodUtils.hideInputMethod(message);
                    getReply(userDynamic.getDid());
                    break;
                case 3:
                    // Unchecked cast; getReply is the only sender of what 3 and always puts a
                    // List<Comment> in obj.
                    List<Comment> comment = (List<Comment>) msg.obj;
                    // Replacing the list on the shared userDynamic is enough, because the adapter
                    // holds the same object.
                    userDynamic.setCommentList(comment);
                    adapter.notifyDataSetChanged();                             //刷新
                    UserDynamic.isRefresh = true;
                    break;
                case 4:
                    Toast.makeText(DynamicDetailsActivity.this, "评论删除成功！", Toast.LENGTH_SHORT).show();
                    // A deletion reloads the whole comment list instead of removing one entry
                    // locally.
                    getReply(userDynamic.getDid());
                    UserDynamic.isRefresh = true;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_dynamic_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be bound before the request starts, because handling message 1 uses
        // mListView.
        initialize();                           //初始化UI
        //获得传入值
        Intent intent = getIntent();
        // The message list sends the int "did"; the own-dynamics list sends the whole
        // Parcelable "userDynamic". A missing extra gives did 0, which is still requested.
        int did = intent.getIntExtra("did", 0);
        // Only the did of a passed Dynamic is used; the full post is fetched from the server again
        // either way.
        Dynamic passedDynamic = intent.getParcelableExtra("userDynamic");
        if (passedDynamic != null) {
            did = passedDynamic.getDid();
        }
        Log.i(TAG, "onCreate: " + did);
        getSingleDynamic(did);                     //请求服务器 获取该动态的详细信息
        // Registers onSoftKeyBoardChange for keyboard show and hide events of this activity.
        UIHelper.observeSoftKeyboard(this, this);
    }

    /**
     * 绑定UI
     */
    private void initialize() {
        ImageView back = findViewById(R.id.iv_back);
        mListView = findViewById(R.id.listView);
        message = findViewById(R.id.message);
        Button reply = findViewById(R.id.reply);
        InputLayout = findViewById(R.id.comment);
        titleLayout = findViewById(R.id.title_bar);
        back.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        reply.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:                                         //返回事件
                finish();
                break;
            case R.id.reply:
                // The sender is always the host user from LocalHostInfo.
                int uid = LocalHostInfo.INSTANCE.getHostId();          //发送评论的uid
                // userDynamic stays null until getSingleDynamic has loaded it; until then there is
                // nothing to reply to.
                if (userDynamic == null) {
                    break;
                }
                int did = userDynamic.getDid();                        //发送评论的did
                String content = message.getText().toString();         //评论内容
                // Receiver 0 sends the reply to the post itself. Otherwise the receiver is the
                // sender (UserA) of the comment last passed to ShowInputBox.
                int receiverId = 0;
                if (mCommentWidget != null) {                                            //评论他人
                    Comment comment = mCommentWidget.getData();
                    receiverId = comment.getUserA().getUserId();                    //被评论人uid
                }
                Log.i(TAG, "onClick: uid: " + uid + " did: " + did +
                        " replyId: " + receiverId + " context: " + content);
                // Empty text is refused locally with a toast and no request. Whitespace-only text
                // still passes, because content is not trimmed here.
                if (!TextUtils.isEmpty(content)) {                                 //输入不为空
                    sendReply(uid, did, content, receiverId);                      //向服务器发送评论
                } else {
                    Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The trimmed text is saved as a draft before the keyboard is hidden, so ShowInputBox can
        // put it back on the next tap.
        draftStr = message.getText().toString().trim();
        InputMethodUtils.hideInputMethod(message);
    }


    /**
     * 获取对应的dynamic
     *
     * @param did 指定did
     */
    private void getSingleDynamic(final int did) {
        // The handler gets exactly one message from this worker, unless parsing throws. In that
        // case nothing is sent and the list stays without an adapter.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("did", did);
                    mJsonObject.put("uid", LocalHostInfo.INSTANCE.getHostId());
                    String json = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/getDynamic", TAG, mJsonObject);
                    Log.i(TAG, "getSingleDynamic: " + json);
                    if (json != null) {
                        JSONObject mJsonObjectResult = new JSONObject(json);
                        // Code 1 means success; any other code shows errorMsg as a toast through
                        // message 0.
                        if (mJsonObjectResult.getInt("code") == 1) {
                            JSONObject result = mJsonObjectResult.getJSONObject("resultData");        //单个动态
                            String content = result.getString("content");
                            int dynamicId = result.getInt("id");
                            int userId = result.getInt("uid");
                            String imageUrl = result.getString("imageUrl");
                            // imageUrl holds comma-separated addresses, so "a.jpg,b.jpg" becomes a
                            // two-entry array.
                            String[] imageUrls = imageUrl.split(",");
                            final String scaledImages = result.getString("scaledimages");
                            Log.i(TAG, "run: " + scaledImages);
                            String time = result.getString("publishTime");
                            int self = result.getInt("self");
                            int hasPraise = result.getInt("hasPraise");
                            int praiseNum = result.getInt("praiseNum");
                            String nickname = result.getString("nickname");
                            String headImage = result.getString("headimage");
                            List<UserInfo> mUserInfo = new ArrayList<>();
                            // Each praise entry becomes a UserInfo of uid and nickname, kept in
                            // server order.
                            JSONArray praiseList = result.getJSONArray("praiseList");        //点赞列表
                            for (int i = 0; i < praiseList.length(); i++) {
                                JSONObject praiseObject = praiseList.getJSONObject(i);
                                String praiseNickname = praiseObject.getString("nickname");
                                int praiseUid = praiseObject.getInt("uid");
                                mUserInfo.add(new UserInfo(praiseUid, praiseNickname));
                            }
                            List<Comment> mComment = new ArrayList<>();
                            JSONArray replyList = result.getJSONArray("replylist");        //评论列表
                            for (int i = 0; i < replyList.length(); i++) {
                                JSONObject replyListObject = replyList.getJSONObject(i);
                                // The sender, recevier and rid fields are read as strings and
                                // parsed to int. UserA is the comment's sender and UserB its
                                // receiver.
                                int senderUid = Integer.parseInt(replyListObject.getString("sender"));
                                int receiverUid = Integer.parseInt(replyListObject.getString("recevier"));
                                String senderNickname = replyListObject.getString("sendernickname");
                                String receiverNickname = replyListObject.getString("receviernickname");
                                String commentContent = replyListObject.getString("content");
                                int commentId = Integer.parseInt(replyListObject.getString("rid"));
                                UserInfo UserA = new UserInfo(senderUid, senderNickname);
                                UserInfo UserB = new UserInfo(receiverUid, receiverNickname);
                                mComment.add(new Comment(UserA, UserB, commentContent, commentId));
                            }
                            // hasPraise 1 maps to true and any other value to false; the two
                            // constructor calls differ only in that argument.
                            if (hasPraise == 1) {
                                userDynamic = new Dynamic(userId, nickname, headImage, time, dynamicId, imageUrls, content, praiseNum, self, true, mUserInfo, mComment);
                            } else {
                                userDynamic = new Dynamic(userId, nickname, headImage, time, dynamicId, imageUrls, content, praiseNum, self, false, mUserInfo, mComment);
                            }
                            // scaledimages is stored as the raw string and is not split.
                            userDynamic.setScaledimages(scaledImages);
                            // userDynamic is assigned before message 1 is sent, so the handler
                            // builds the adapter over the new post.
                            msg.what = 1;
                        } else {
                            msg.obj = mJsonObjectResult.getString("errorMsg");
                            msg.what = 0;
                        }
                    } else {
                        msg.what = -1;
                    }
                    handler.sendMessage(msg);
                    Log.i(TAG, "onClick: sendReply");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Posts a new comment with sender uid, receiver replyId (0 for the post itself), did and
     * content. Success sends message 2, which clears the input and reloads the comments.
     */
    public void sendReply(final int uid, final int did, final String content, final int replyId) {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("uid", uid);
                    mJsonObject.put("receiver", replyId);
                    mJsonObject.put("did", did);
                    mJsonObject.put("content", content);
                    // Only the code and errorMsg of this answer are read.
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/replyDynamic", TAG, mJsonObject);
                    Log.i(TAG, "onClick: sendReply:" + result);
                    if (result != null) {
                        JSONObject mJsonObjectResult = new JSONObject(result);
                        if (mJsonObjectResult.getInt("code") == 1) {
                            msg.what = 2;
                        } else {
                            msg.obj = mJsonObjectResult.getString("errorMsg");
                            msg.what = 0;
                        }
                    } else {
                        msg.what = -1;
                    }
                    handler.sendMessage(msg);
                    Log.i(TAG, "onClick: sendReply");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the comment whose server id (rid) is commentId. Success sends message 4, which
     * reloads the comments.
     */
    public void deleteReply(final int commentId) {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("rid", commentId);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/deleteReply", TAG, mJsonObject);
                    Log.i(TAG, "onClick: deleteReply:" + result);
                    if (result != null) {
                        JSONObject mJsonObjectResult = new JSONObject(result);
                        if (mJsonObjectResult.getInt("code") == 1) {
                            msg.what = 4;
                        } else {
                            msg.obj = mJsonObjectResult.getString("errorMsg");
                            msg.what = 0;
                        }
                    } else {
                        msg.what = -1;
                    }
                    handler.sendMessage(msg);
                    Log.i(TAG, "onClick: deleteReply");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Fetches only the comment list of post did, parses each entry the same way getSingleDynamic
     * does, and hands the list to the handler as message 3.
     */
    public void getReply(final int did) {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("did", did);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/getReplylist", TAG, mJsonObject);
                    Log.i(TAG, "onClick: getReply:" + result);
                    // A null body reports -1 and returns early, where the other workers use an
                    // else branch.
                    if (result == null) {
                        msg.what = -1;
                        handler.sendMessage(msg);
                        return;
                    }
                    JSONObject mJsonObjectResult = new JSONObject(result);
                    if (mJsonObjectResult.getInt("code") == 1) {
                        JSONArray mJsonObjectResultData = mJsonObjectResult.getJSONArray("resultData");        //评论列表
                        List<Comment> mComment = new ArrayList<>();
                        for (int j = 0; j < mJsonObjectResultData.length(); j++) {
                            JSONObject replyListObject = mJsonObjectResultData.getJSONObject(j);
                            int senderUid = Integer.parseInt(replyListObject.getString("sender"));
                            int receiverUid = Integer.parseInt(replyListObject.getString("recevier"));
                            String senderNickname = replyListObject.getString("sendernickname");
                            String receiverNickname = replyListObject.getString("receviernickname");
                            String commentContent = replyListObject.getString("content");
                            int commentId = Integer.parseInt(replyListObject.getString("rid"));
                            UserInfo UserA = new UserInfo(senderUid, senderNickname);
                            UserInfo UserB = new UserInfo(receiverUid, receiverNickname);
                            mComment.add(new Comment(UserA, UserB, commentContent, commentId));
                        }
                        msg.obj = mComment;
                        msg.what = 3;
                    } else {
                        msg.obj = mJsonObjectResult.getString("errorMsg");
                        msg.what = 0;
                    }
                    handler.sendMessage(msg);
                    Log.i(TAG, "onClick: sendReply");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void ShowInputBox(int currentDynamicPos, CommentWidget commentWidget) {
        // The tapped position and comment are stored for onSoftKeyBoardChange and the reply
        // button, even when a delete dialog opens instead of the keyboard.
        this.currentDynamicPos = currentDynamicPos;
        mCommentWidget = commentWidget;
        if (commentWidget != null) {
            Comment info = commentWidget.getData();
            // A tap on a comment the host wrote offers deletion instead of a reply. A comment by
            // someone else, or a null widget for the post itself, opens the input box.
            if (info.getUserA().getUserId() == LocalHostInfo.INSTANCE.getHostId()) {
                //弹出删除对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View deleteView = LayoutInflater.from(this).inflate(R.layout.delete, null);
                builder.setView(deleteView);
                // builder.show() returns the dialog, so the custom confirm and cancel views can
                // dismiss it.
                final AlertDialog dialog = builder.show();

                final TextView confirm = deleteView.findViewById(R.id.confirm);
                TextView cancel = deleteView.findViewById(R.id.cancel);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mCommentWidget is read when the button is clicked, not when the dialog
                        // opened.
                        if (mCommentWidget != null) {
                            Comment comment = mCommentWidget.getData();
                            int commentId = comment.getCommentId();
                            deleteReply(commentId);
                        }
                        dialog.dismiss();
                        // This redraw runs before the delete request returns. The removed comment
                        // disappears only after message 4 leads to message 3.
                        adapter.notifyDataSetChanged();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Returning here skips restoring the draft and showing the keyboard.
                return;
            }
        }
        // Restores the draft saved by onItemClick and puts the cursor at its end.
        if (!TextUtils.isEmpty(draftStr)) {
            message.setText(draftStr);
            message.setSelection(draftStr.length());
        }
        InputMethodUtils.showInputMethod(message);

    }

    @Override
    public void onSoftKeyBoardChange(int softKeybardHeight, boolean visible) {
        // The largest keyboard height seen is kept under "KeyBoardHeight"; a smaller report never
        // overwrites it.
        int savedHeight = (int) PreferenceUtils.INSTANCE.getSharedPreferenceData("KeyBoardHeight", 0);
        if (savedHeight < softKeybardHeight) {
            PreferenceUtils.INSTANCE.setSharedPreferenceData("KeyBoardHeight", softKeybardHeight);
        }
        Log.i("keyboardheight", softKeybardHeight + "         visible=     " + visible);
        int offset = calculateListViewOffset(currentDynamicPos, mCommentWidget, softKeybardHeight);
        Log.d("offset", "offset===========    " + offset);
        // Header rows are added because ListView positions count headers, while currentDynamicPos
        // is an adapter index.
        int pos = currentDynamicPos + mListView.getHeaderViewsCount();
        Log.i(TAG, "showInputBox: " + currentDynamicPos);
        Log.i(TAG, "showInputBox: " + mListView.getHeaderViewsCount());
        // The offset is computed on hide too, but the list only scrolls while the keyboard is
        // visible.
        if (visible) {
            // 要显示的情况下才去实时滚动到指定的位置
            mListView.smoothScrollToPositionFromTop(pos, offset);
        }
    }

    /**
     * A value of 0 means not measured yet; calculateListViewOffset fills both fields on first use
     * and then reuses them.
     */
    private int statusBarHeight = 0;// 状态栏高度
    private int screenHeight = 0;// 屏幕高度
    /**
     * 计算列表视图偏移值
     *
     * @param currentDynamicPos 当前点击的动态所在的位置
     * @param commentWidget     点击的评论,为null时目标是动态
     * @param keyBoardHeight    软键盘高度
     * @return 偏移值
     */
    private int calculateListViewOffset(int currentDynamicPos, CommentWidget commentWidget, int keyBoardHeight) {
        // If UIHelper reports 0, the cached value stays 0, so the measurement is repeated on the
        // next call.
        if (screenHeight == 0) {
            // 获取屏幕高度
            screenHeight = UIHelper.getScreenPixHeight(this);
        }
        if (statusBarHeight == 0) {
            // 获取状态栏高度
            statusBarHeight = UIHelper.getStatusHeight(this);
        }

        // A null widget targets the post row itself; otherwise the offset targets the tapped
        // comment inside it.
        int result;
        if (commentWidget == null) {
            result = getOffsetOfDynamic(currentDynamicPos, keyBoardHeight);
        } else {
            result = getOffsetOfComment(currentDynamicPos, commentWidget, keyBoardHeight);
        }
        return result;

    }

    /**
     * 目标是评论时的偏移计算
     *
     * @param currentDynamicPos 当前点击的动态所在的位置
     * @param commentWidget     点击的评论所在的位置
     * @param keyboardheight    软键盘高度
     * @return 偏移值
     */
    private int getOffsetOfComment(int currentDynamicPos, CommentWidget commentWidget, int keyboardheight) {
        // The visible list height is the screen minus keyboard, status bar, input bar and title
        // bar, e.g. 1920-800-60-120-140 = 800 px. result stays 0 if the view walk fails, so the
        // row top is then aligned with the list top.
        int result = 0;
        // 对评论的偏移，计算的是该评论距离"评论动态的bar"的距离
        int contentHeight = screenHeight - keyboardheight - statusBarHeight - InputLayout.getHeight() - titleLayout.getHeight();
        try {

            // The comment must sit in a LinearLayout, inside another LinearLayout, inside a
            // RelativeLayout. Any other shape throws ClassCastException, which the catch below
            // absorbs.
            LinearLayout parent = (LinearLayout) commentWidget.getParent();
            LinearLayout praiseAndCommentParent = (LinearLayout) parent.getParent();
            RelativeLayout originParent = (RelativeLayout) praiseAndCommentParent.getParent();
            int originParentTop = originParent.getTop();
            int praiseAndCommentParentTop = praiseAndCommentParent.getTop();
            int parentTop = parent.getTop();
            int currentCommentBottom = commentWidget.getBottom();
            // The three ancestors' tops plus the comment's bottom give the comment's bottom edge
            // in the coordinate space of originParent's parent.
            int currentCommentOffset = originParentTop + praiseAndCommentParentTop + parentTop + currentCommentBottom;
            // Example: a comment bottom at 1000 with 800 px visible gives 200, returned as -200.
            // The row top then sits 200 px above the list top, so the comment's bottom ends 800 px
            // down, at the edge of the space above the keyboard.
            result = currentCommentOffset - contentHeight;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FriendCircleDemoAct", "也许是空指针也许是cast错误哦");
        }
        return -result;
    }

    /**
     * 目标是动态时的偏移计算
     *
     * @param currentDynamicPos 当前点击的动态所在的位置
     * @param keyboardheight    软键盘的高度
     * @return 返回需要偏移的距离
     */
    private int getOffsetOfDynamic(int currentDynamicPos, int keyboardheight) {
        // mListView is null only before initialize has run, and then the offset is 0.
        ListView contentListView = null;
        if (mListView != null) {
            contentListView = mListView;
        }

        if (contentListView == null) {
            return 0;
        }
        // The child index is counted from the first visible row, with headers added, because
        // getChildAt only covers rows on screen.
        int firstItemPos = contentListView.getFirstVisiblePosition();
        // A row that is off screen makes getChildAt return null, so the height stays 0 and the
        // method returns +contentHeight, putting the row top that far below the list top.
        int dynamicItemHeight = 0;
        // 获取到当前的动态所在视图在屏幕中的位置
        View currentDynamicItem = contentListView.getChildAt(currentDynamicPos - firstItemPos + contentListView.getHeaderViewsCount());
        if (currentDynamicItem != null) {
            // Example: a 1000 px row with 800 px visible returns -200, moving the row top above
            // the list top so its bottom meets the keyboard side. A 500 px row returns +300, which
            // also lines up its bottom.
            dynamicItemHeight = currentDynamicItem.getHeight();
            Log.d("dynamicItemHeight", "dynamicItemHeight=========    " + dynamicItemHeight);
        }
        // 实际可以用来显示当前动态的屏幕高度(非全屏状态下,一些组件仍会显示在屏幕上) =
        // 原始屏幕高度-键盘高度-状态栏高度-输入框高度(含上下的边距线和padding的值)-标题的高度
        int contentHeight = screenHeight - keyboardheight - statusBarHeight - InputLayout.getHeight() - titleLayout.getHeight();
        // 返回负值是因为要listview要往上移动需要
        return -(dynamicItemHeight - contentHeight);

    }




}
