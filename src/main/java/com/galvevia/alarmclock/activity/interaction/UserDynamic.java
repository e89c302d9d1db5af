/*
 * Shows a pull-to-refresh feed of user posts and lets the host user add or delete comments on
 * them. Every network call runs on the shared thread pool and reports back through the handler,
 * which updates the list on the main thread according to the message code. A refresh sets lastdid
 * and clears is_from_phone; getMessage posts the request and stores the reply in preferences;
 * getUserDynamic parses it and sends code 1, and the handler merges the posts and sets
 * is_from_phone back to true. The adapter calls ShowInputBox to record the target post and
 * comment, which sending and deleting then use; after either succeeds, getReply reloads that
 * post's comments. Soft-keyboard changes scroll the list so the target post or comment stays above
 * the keyboard.
 */
package com.galvevia.alarmclock.activity.interaction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseFragment;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.adapter.DynamicAdapter;
import com.galvevia.alarmclock.bean.Comment;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Dynamic;
import com.galvevia.alarmclock.bean.MyListViewPullDownAndUp;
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

public class UserDynamic extends BaseFragment implements UIHelper.OnSoftKeyboardChangeListener, View.OnClickListener,
        AdapterView.OnItemClickListener, DynamicAdapter.OnShowInputBox {
    private final String TAG = "UserDynamic";
    public EditText edInput;
    public LinearLayout inputLayout;
    public RelativeLayout titleLayout;
    /**
     * Static so other screens can reach the badge; it is reassigned from the newest inflated view
     * in initView.
     */
    public static TextView badge_UserDynamic;
    /**
     * Static flag flipped in onCreate and cleared in onResume after a reload. Because it is
     * public, other code can set it to make the next onResume fetch the first page again.
     */
    public static boolean isRefresh=false;
    private TextView btnSend;
    /**
     * Trimmed text left in the input box when it was closed by tapping a list row; ShowInputBox
     * puts it back.
     */
    private String draftStr;
    /**
     * Comment the user tapped to reply to, or null when replying to the post itself; onClick and
     * the delete dialog read its sender and id.
     */
    private CommentWidget mCommentWidget;
    private OnBottomHiddenListener mOnBottomHiddenListener;
    private MyListViewPullDownAndUp listView;
    private DynamicAdapter adapter;
    private SharedPreferences sharedPreference;
    private SharedPreferences.Editor mEditor;
    /**
     * Feed endpoint; each request carries the host id and the lastdid cursor.
     */
    private String PATH = Data.serverIP+ "/wake/dynamic/getDynamics";
    /**
     * Paging cursor sent as "lastdid": 0 requests the first page, and any other value is the did
     * of the last loaded post.
     */
    private int lastdid=0;
    private int id=0;
    private List<Dynamic> userDynamicList = new ArrayList<>();
    /**
     * Gate for getUserDynamic: parsing happens only while this is false. The refresh paths clear
     * it before fetching, and the handler sets it to true after handling any message.
     */
    private boolean is_from_phone = true;
    private Data data = new Data();
    /**
     * Adapter index of the post being commented on; read again when the reply or delete result
     * arrives, so it must still point at the same post.
     */
    private int currentDynamicPos=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        // The views must be bound before the preferences and adapter below use them.
        View view = inflater.inflate(R.layout.dynamic, container,false);
        initView(view);
        sharedPreference = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        mEditor = sharedPreference.edit();
        // Last feed JSON saved by getMessage, or an empty string if none was saved; getUserDynamic
        // acts on it only when is_from_phone is false.
        String dynamicMessage = sharedPreference.getString("user_dynamic_json", "");
        id = LocalHostInfo.INSTANCE.getHostId();
        getUserDynamic(dynamicMessage);
        adapter = new DynamicAdapter(getActivity(), userDynamicList);
        // The adapter calls back into ShowInputBox when a post's comment action or a comment is
        // tapped.
        adapter.setOnShowInputBox(this);
        listView.setAdapter(adapter);
        // Registers this fragment for keyboard show/hide events, which drive scrolling in
        // onSoftKeyBoardChange.
        UIHelper.observeSoftKeyboard(getActivity(), this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation this turns false into true, so the following onResume fetches the
        // first page and turns it back to false.
        isRefresh=!isRefresh;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // Count of unread praises and replies; any non-zero value shows the badge. onClick resets
        // it to 0 when the message screen opens.
        int praise_reply = sharedPreference.getInt("praise_reply",0);
        if(praise_reply ==0)
            badge_UserDynamic.setVisibility(View.GONE);
        else badge_UserDynamic.setVisibility(View.VISIBLE);
        if(isRefresh){
            // Starting from cursor 0 makes the handler clear the list before adding the new page.
            lastdid = 0;
            is_from_phone = false;
            getMessage(PATH, id, lastdid);
            isRefresh=!isRefresh;
        }
    }
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String error = (String) msg.obj;
                    if(getActivity()!=null){
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                    // Both refresh indicators are stopped whichever direction started the request.
                    listView.onPulldownRefreshComplete();
                    listView.onPullupRefreshComplete();
                    break;
                case -1:
                    if(getActivity()!=null){
                        Toast.makeText(getActivity(), "result返回失败!", Toast.LENGTH_SHORT).show();
                    }
                    listView.onPulldownRefreshComplete();
                    listView.onPullupRefreshComplete();
                    break;
                case 1:
                    List<Dynamic> list = (List<Dynamic>) msg.obj;
                    // lastdid is 0 for a pull-down refresh, so the old items are replaced; a
                    // pull-up keeps them and appends the next page.
                    if (lastdid == 0 && userDynamicList.size() > 0)
                        userDynamicList.clear();
                    userDynamicList.addAll(list);
                    adapter.notifyDataSetChanged();
                    listView.onPulldownRefreshComplete();
                    listView.onPullupRefreshComplete();
                    break;
                case 2:
                    if(getActivity()!=null){
                        Toast.makeText(getActivity(),"评论添加成功！", Toast.LENGTH_SHORT).show();
                    }
                    edInput.setText("");
                    inputLayout.setVisibility(View.GONE);
                    InputMethodUtils.hideInputMethod(edInput);
                    // Reloads only the comments of the post that was replied to, instead of the
                    // whole feed.
                    getReply(userDynamicList.get(currentDynamicPos).getDid());
                    break;
                case 3:
                    List<Comment> comment = (List<Comment>) msg.obj;
                    // currentDynamicPos is read when the result arrives, so the comments go to
                    // whichever post is selected at that time.
                    userDynamicList.get(currentDynamicPos).setCommentList(comment);
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    if(getActivity()!=null){
                        Toast.makeText(getActivity(),"评论删除成功！", Toast.LENGTH_SHORT).show();
                    }
                    getReply(userDynamicList.get(currentDynamicPos).getDid());
                    break;
                default:
                    break;
            }
            // Reset after every message, so a later call to getUserDynamic parses nothing until a
            // refresh clears the flag again.
            is_from_phone = true;
        }
    };

    private void initView(View view) {
        // On API level 18 and below the status-bar spacer view is hidden.
        if (Build.VERSION.SDK_INT <= 18) {
            LinearLayout status_bar_color = view.findViewById(R.id.status_bar_color);
            status_bar_color.setVisibility(View.GONE);
        }
        listView = view.findViewById(R.id.lv_dynamic);
        ImageView info = view.findViewById(R.id.dynamic_message);
        inputLayout = view.findViewById(R.id.ll_input);
        titleLayout = view.findViewById(R.id.top_ll);
        edInput = view.findViewById(R.id.ed_input);
        btnSend = view.findViewById(R.id.btn_send);
        badge_UserDynamic = view.findViewById(R.id.badge_UserDynamic);
        listView.setRefreshListener(refreshListener);
        btnSend.setOnClickListener(this);
        info.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both actions need a logged-in user; the message button then checks login a second time
        // through the shared data field.
        boolean isLoging = new Data().userlogin(getActivity());
        if(isLoging) {
            switch (v.getId()){
                case R.id.dynamic_message:
                    if(data.userlogin(getActivity())) {
                        startActivity(new Intent(getActivity(), DynamicMessageActivity.class));
                        // Opening the message screen counts as reading, so the unread count and
                        // the menu's badge are cleared.
                        mEditor.putInt("praise_reply", 0);
                        mEditor.apply();
                        Menu_Activity.interactionBadge_Menu.setVisibility(View.GONE);
                    }
                    break;
                case R.id.btn_send:
                    int uid = LocalHostInfo.INSTANCE.getHostId();
                    // The target post comes from the last ShowInputBox call, which opens the input
                    // box that holds this send button.
                    int did = userDynamicList.get(currentDynamicPos).getDid();
                    String content = edInput.getText().toString();
                    // Receiver 0 means the reply goes to the post itself; when replying to a
                    // comment, the receiver is that comment's sender.
                    int receiverId = 0;
                    if (mCommentWidget != null) {
                        Comment comment = mCommentWidget.getData();
                        receiverId = comment.getUserA().getUserId();
                    }
                    Log.i(TAG, "onClick: uid: "+uid+" did: "+did+" replyId: "+receiverId+" context: "+content);
                    // Empty text is not sent; a toast asks for input instead.
                    if (!TextUtils.isEmpty(content)) {
                        sendReply(uid, did, content, receiverId);
                    }else Toast.makeText(getActivity(),"请输入内容",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row while the input box is open closes it and keeps the trimmed text as a
        // draft.
        if (inputLayout.getVisibility() == View.VISIBLE) {
            draftStr = edInput.getText().toString().trim();
            inputLayout.setVisibility(View.GONE);
            InputMethodUtils.hideInputMethod(edInput);
        }
    }

    private void getMessage(final String url, final int id, final int did) {
        // Runs off the main thread because mHttpPost blocks; the result reaches the UI only
        // through handler messages.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("id", id);
                    mJsonObject.put("lastdid", did);
                    // Type 0 is always sent for this feed.
                    mJsonObject.put("type",0);
                    String result = MyHttpClient.getInstance().mHttpPost(url,TAG,mJsonObject);
                    // A null reply, or a fragment no longer attached to an activity, is reported
                    // as code -1.
                    if (result != null && getActivity() != null) {
                        SharedPreferences sp =
                                getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // The raw reply is stored before parsing, so the saved copy is the last
                        // one received, even if it turns out to be an error.
                        editor.putString("user_dynamic_json", result);
                        editor.apply();
                        // Called on the pool thread; it parses the reply and sends the handler
                        // message itself.
                        getUserDynamic(result);
                    } else {
                        msg.what = -1;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getUserDynamic(String json) {
        if (!is_from_phone) {
            Message msg = new Message();
            List<Dynamic> list = new ArrayList<>();
            try {
                JSONObject jsonResult = new JSONObject(json);
                // code "1" marks success; any other code sends errorMsg to the handler as code 0.
                // A missing key throws and becomes code -1.
                String code = jsonResult.getString("code");
                String errorMsg = jsonResult.getString("errorMsg");
                if ("1".equals(code)) {
                    JSONArray resultData = jsonResult.getJSONArray("resultData");
                    for (int i = 0; i < resultData.length(); i++) {
                        JSONObject dynamicObject = resultData.getJSONObject(i);
                        int userId = dynamicObject.getInt("uid");
                        String nickname = dynamicObject.getString("nickname");
                        String headimage = dynamicObject.getString("headimage");
                        String time = dynamicObject.getString("publishTime");
                        int dynamicId = dynamicObject.getInt("did");
                        String scaledimages = dynamicObject.getString("scaledimages");
                        String imageUrl = dynamicObject.getString("imageUrl");
                        // imageUrl is a comma-separated list; for example "a.jpg,b.jpg" becomes
                        // two entries, and a value without commas becomes a single entry.
                        String[] imageUrls = imageUrl.split(",");
                        String content = dynamicObject.getString("content");
                        int praiseNum = dynamicObject.getInt("praiseNum");
                        int self = dynamicObject.getInt("self");
                        int hasPraise = dynamicObject.getInt("hasPraise");
                        JSONArray praiseList = dynamicObject.getJSONArray("praiseList");
                        List<UserInfo> mUserInfo=new ArrayList<>();
                        for(int j=0;j<praiseList.length();j++){
                            JSONObject praiseListObject = praiseList.getJSONObject(j);
                            String praiseNickname = praiseListObject.getString("nickname");
                            // The praising user's uid is sent as a string and parsed to an int.
                            int praiseUid = Integer.parseInt(praiseListObject.getString("uid"));
                            mUserInfo.add(new UserInfo(praiseUid,praiseNickname));
                        }
                        JSONArray replyList = dynamicObject.getJSONArray("replylist");
                        List<Comment> mComment = new ArrayList<>();
                        for(int j=0;j<replyList.length();j++){
                            JSONObject replyListObject = replyList.getJSONObject(j);
                            int senderUid = Integer.parseInt(replyListObject.getString("sender"));
                            // The keys are read with the spelling "recevier", as the server sends
                            // them.
                            int receiverUid = Integer.parseInt(replyListObject.getString("recevier"));
                            String senderNickname = replyListObject.getString("sendernickname");
                            String receiverNickname = replyListObject.getString("receviernickname");
                            String commentContent = replyListObject.getString("content");
                            int commentId = Integer.parseInt(replyListObject.getString("rid"));
                            UserInfo UserA=new UserInfo(senderUid,senderNickname);
                            UserInfo UserB=new UserInfo(receiverUid,receiverNickname);
                            mComment.add(new Comment(UserA,UserB,commentContent,commentId));
                        }
                        Dynamic userDynamic;
                        // hasPraise equal to 1 marks the post as praised by the host; any other
                        // value counts as not praised.
                        if (hasPraise==1)
                            userDynamic = new Dynamic(userId, nickname,
                                headimage, time, dynamicId, imageUrls, content, praiseNum,
                                self,true, mUserInfo, mComment);
                        else userDynamic = new Dynamic(userId, nickname,
                                headimage, time, dynamicId, imageUrls, content, praiseNum,
                                self,false, mUserInfo, mComment);
                        // The scaled image string is stored as one value and is not split.
                        userDynamic.setScaledimages(scaledimages);
                        list.add(userDynamic);
                    }
                    msg.obj = list;
                    msg.what = 1;
                } else {
                    msg.obj = errorMsg;
                    msg.what = 0;
                }
                // Exactly one message is sent per call: code 1 with the list, or code 0 with the
                // server's error text.
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = -1;
                handler.sendMessage(msg);
            }
        }
    }

    public void sendReply(final int uid, final int did, final String content, final int replyId){
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("uid", uid);
                    // replyId is the receiver computed in onClick; 0 targets the post itself.
                    mJsonObject.put("receiver", replyId);
                    mJsonObject.put("did",did);
                    mJsonObject.put("content",content);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP+"/wake/dynamic/replyDynamic",TAG,mJsonObject);
                    Log.i(TAG, "onClick: sendReply:"+result);
                    if (result != null) {
                        JSONObject mJsonObjectResult = new JSONObject(result);
                        // Code 1 leads to handler code 2, which clears the input box and reloads
                        // this post's comments.
                        if(mJsonObjectResult.getInt("code")==1){
                            msg.what = 2;
                        }else{
                            msg.obj = mJsonObjectResult.getString("errorMsg");
                            msg.what=0;
                        }
                    } else {
                        msg.what = -1;
                    }
                    // Every branch ends here, so the handler runs once per request; a
                    // JSONException from building the request skips the message.
                    handler.sendMessage(msg);
                    Log.i(TAG, "onClick: sendReply");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void deleteReply(final int commentId){
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    // Only the comment id is sent; on success, handler code 4 reloads comments for
                    // the post at currentDynamicPos.
                    mJsonObject.put("rid", commentId);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP+"/wake/dynamic/deleteReply",TAG,mJsonObject);
                    Log.i(TAG, "onClick: deleteReply:"+result);
                    if (result != null) {
                        JSONObject mJsonObjectResult = new JSONObject(result);
                        if(mJsonObjectResult.getInt("code")==1){
                            msg.what = 4;
                        }else{
                            msg.obj = mJsonObjectResult.getString("errorMsg");
                            msg.what=0;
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
     * Fetches the full comment list of one post; handler code 3 replaces that post's comments with
     * it.
     */
    public void getReply(final int did){
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("did",did);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP+"/wake/dynamic/getReplylist",TAG,mJsonObject);
                    Log.i(TAG, "onClick: getReply:"+result);
                    // A null reply is reported as -1, and the method returns at once.
                    if (result == null) {
                        msg.what = -1;
                        handler.sendMessage(msg);
                        return;
                    }
                    JSONObject mJsonObjectResult = new JSONObject(result);
                    if (mJsonObjectResult.getInt("code") == 1) {
                        JSONArray mJsonObjectResultData = mJsonObjectResult.getJSONArray("resultData");
                        List<Comment> mComment = new ArrayList<>();
                        for(int j=0;j<mJsonObjectResultData.length();j++){
                            JSONObject replyListObject = mJsonObjectResultData.getJSONObject(j);
                            // Each entry has the same fields as the replylist items parsed in
                            // getUserDynamic and is turned into a Comment of sender and receiver.
                            int senderUid = Integer.parseInt(replyListObject.getString("sender"));
                            int receiverUid = Integer.parseInt(replyListObject.getString("recevier"));
                            String senderNickname = replyListObject.getString("sendernickname");
                            String receiverNickname = replyListObject.getString("receviernickname");
                            String commentContent = replyListObject.getString("content");
                            int commentId = Integer.parseInt(replyListObject.getString("rid"));
                            UserInfo UserA=new UserInfo(senderUid,senderNickname);
                            UserInfo UserB=new UserInfo(receiverUid,receiverNickname);
                            mComment.add(new Comment(UserA,UserB,commentContent,commentId));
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

    /**
     * @param dynamicPos  动态的position
     * @param commentWidget
     */
    @Override
    public void ShowInputBox(int dynamicPos, CommentWidget commentWidget) {
        // Both values are kept for the send button, the delete dialog and keyboard scrolling.
        currentDynamicPos = dynamicPos;
        mCommentWidget = commentWidget;
        if(commentWidget!=null) {
            Comment info = commentWidget.getData();
            // A tap on a comment the host wrote opens a delete confirmation instead of the reply
            // box.
            if (info.getUserA().getUserId() == LocalHostInfo.INSTANCE.getHostId()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View deleteView = LayoutInflater.from(getActivity()).inflate(R.layout.delete, null);
                builder.setView(deleteView);
                final AlertDialog dialog = builder.show();
                TextView confirm = deleteView.findViewById(R.id.confirm);
                TextView cancel = deleteView.findViewById(R.id.cancel);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCommentWidget != null) {
                            Comment comment = mCommentWidget.getData();
                            int commentId = comment.getCommentId();
                            // The comment id is read again from mCommentWidget when confirm is
                            // pressed, not from the tapped comment captured earlier.
                            deleteReply(commentId);
                        }
                        dialog.dismiss();
                        // Redraws at once; the comment list itself changes only when the
                        // deleteReply result reaches the handler.
                        adapter.notifyDataSetChanged();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Returning here keeps the reply box closed while the delete dialog is shown.
                return;
            }
        }
        // Puts back the draft saved by onItemClick and places the cursor at its end.
        if (!TextUtils.isEmpty(draftStr)) {
            edInput.setText(draftStr);
            edInput.setSelection(draftStr.length());
        }
        if (mOnBottomHiddenListener != null) {
            // Lets the host screen hide its bottom bar while typing; onSoftKeyBoardChange calls
            // OnDisplay when the keyboard closes.
            mOnBottomHiddenListener.OnHidden();
        }
        inputLayout.setVisibility(View.VISIBLE);
        InputMethodUtils.showInputMethod(edInput);
    }

    public void setOnBottomHiddenListener(OnBottomHiddenListener onBottomHiddenListener) {
        mOnBottomHiddenListener = onBottomHiddenListener;
    }

    @Override
    public void onSoftKeyBoardChange(int softKeybardHeight, boolean visible) {

        // 保存目前为止最大的软键盘高度
        if ((int) PreferenceUtils.INSTANCE.getSharedPreferenceData("KeyBoardHeight", 0) < softKeybardHeight) {
            // Stores a new height only when it is larger than the saved one, so the saved value is
            // the largest keyboard height seen.
            PreferenceUtils.INSTANCE.setSharedPreferenceData("KeyBoardHeight",softKeybardHeight);
        }

        Log.i("keyboardheight", softKeybardHeight + "         visible=     " + visible);
        int offset = calculateListViewOffset(currentDynamicPos, mCommentWidget, softKeybardHeight);
        Log.d("offset", "offset===========    " + offset);
        // Adapter indexes leave out header rows, but scrolling needs list positions that include
        // them.
        int pos = currentDynamicPos + listView.getHeaderViewsCount();
        if (visible) {
            // Places the row's top at offset pixels from the list top; a negative offset puts the
            // top above the list so the row's lower part shows.
            listView.smoothScrollToPositionFromTop(pos, offset);
        } else {
            // When the keyboard hides, the input box closes and the host's bottom bar is shown
            // again.
            inputLayout.setVisibility(View.GONE);
            if (mOnBottomHiddenListener != null) {
                mOnBottomHiddenListener.OnDisplay();
            }
        }
    }

    /**
     * 0 means not measured yet; calculateListViewOffset fills both heights once.
     */
    private int screenHeight=0;
    private int statusBarHeight=0;

    private int calculateListViewOffset(int currentDynamicPos,CommentWidget commentWidget, int keyBoardHeight) {
        int result;
        if (screenHeight == 0) {
            screenHeight = UIHelper.getScreenPixHeight(getActivity());
        }
        if (statusBarHeight == 0) {
            statusBarHeight = UIHelper.getStatusHeight(getActivity());
        }
        // A null widget means the user is replying to the post, so the whole post row is aligned;
        // otherwise the tapped comment is.
        if(commentWidget==null){//动态
            result = getOffsetOfDynamic(currentDynamicPos, keyBoardHeight);
        }else{//评论
            result = getOffsetOfComment(currentDynamicPos, commentWidget, keyBoardHeight);
        }

        return result;
    }

    /**
     * 计算动态 offset
     * @param currentDynamicPos
     * @param keyBoardHeight
     * @return
     */
    private int getOffsetOfDynamic(int currentDynamicPos,int keyBoardHeight) {

        int offset = 0;
        ListView contentListView = null;

            if (listView != null) {
                contentListView = listView;
            }
        if (contentListView == null) {
            return offset;
        }

        // 点击回复时弹出软键盘，此时使当前的动态内容可见
        int firstItemPos = contentListView.getFirstVisiblePosition();

            int dynamicItemHeight = 0;

            // Child index = list position minus first visible position; for example post 5 with 1
            // header and first visible position 3 gives child 3. If the row is not on screen this
            // is null and the height stays 0.
            View currentDynamicItem = contentListView.getChildAt(currentDynamicPos - firstItemPos + contentListView.getHeaderViewsCount());
            if (currentDynamicItem != null) {
                dynamicItemHeight = currentDynamicItem.getHeight();
                Log.d("dynamicItemHeight", "dynamicItemHeight=========    " + dynamicItemHeight);
            }

            int dynamicOffset = 0;

            // Visible area above the keyboard; for example 1920 - 800 - 120 - 150 = 850 pixels.
            // The status bar is not subtracted here.
            int contentHeight = screenHeight-keyBoardHeight-inputLayout.getHeight()-titleLayout.getHeight();

            dynamicOffset = dynamicItemHeight - contentHeight;

            // Negated so the row's bottom meets the bottom of the visible area: a 1000-pixel row
            // against 850 pixels gives -150, putting the row top 150 pixels above the list.
            offset = -(dynamicOffset);

        return offset;
    }

    /**
     * 计算回复 offset
     * @param currentDynamicPos
     * @param commentWidget
     * @param keyBoardHeight
     * @return
     */
    private int getOffsetOfComment(int currentDynamicPos, CommentWidget commentWidget, int keyBoardHeight) {

        int result=0;

        // Same visible area as for posts, but the status bar height is also subtracted.
        int contentHeight =screenHeight - keyBoardHeight - statusBarHeight - inputLayout.getHeight()-titleLayout.getHeight();
        try {
            /*
             * 评论在列表项中的底部位置 = 根布局（getTop）+ 点赞评论布局（getTop）+ 评论垂直布局（getTop）
             * + 评论控件底部（getBottom），减去可见内容高度即为 ListView 需要上移的距离
             */
            LinearLayout parent = (LinearLayout) commentWidget.getParent();
            // The casts assume the comment sits in a LinearLayout, inside another LinearLayout,
            // inside the row's RelativeLayout; any other layout ends in the catch block and gives
            // offset 0.
            LinearLayout praiseAndCommentParent = (LinearLayout) parent.getParent();
            RelativeLayout originParent = (RelativeLayout) praiseAndCommentParent.getParent();

            int originParentTop = originParent.getTop();
            int praiseAndCommentParentTop = praiseAndCommentParent.getTop();
            int parentTop = parent.getTop();
            int currentCommentBottom = commentWidget.getBottom();
            // Comment bottom measured from the list row; for example 0 + 300 + 40 + 120 = 460.
            int currentCommentOffset = originParentTop + praiseAndCommentParentTop + parentTop + currentCommentBottom;
            result = currentCommentOffset - contentHeight;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FriendCircleDemoAct", "也许是空指针也许是cast错误哦");
        }

        // Negated for smoothScrollToPositionFromTop: with 790 pixels visible and a bottom at 460,
        // result is -330, so 330 is returned and the row top moves 330 pixels down, bringing the
        // comment's bottom to 790.
        return -result;
    }

    /**
     * Implemented by the host screen to show or hide its bottom bar while the reply box is open.
     */
    public interface OnBottomHiddenListener {
        void OnDisplay();
        void OnHidden();
    }

    MyListViewPullDownAndUp.RefreshListener refreshListener = new MyListViewPullDownAndUp.RefreshListener() {
        @Override
        public void pullDownRefresh(View view) {
            // The worker thread posts straight back to the handler, so the cursor and flag change
            // on the main thread; only getMessage's network call runs elsewhere.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cursor 0 loads the first page, and the handler replaces the list
                            // with it.
                            lastdid = 0;
                            is_from_phone = false;
                            getMessage(PATH,id,lastdid);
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
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int position = userDynamicList.size() - 1;
                            // The did of the last loaded item is sent as the cursor for the next
                            // page. An empty list loads the first page instead.
                            lastdid = position < 0 ? 0 : userDynamicList.get(position).getDid();
                            // Cleared before fetching so getUserDynamic parses the reply; the
                            // handler sets it again after the page arrives.
                            is_from_phone = false;
                            getMessage(PATH,id,lastdid);
                        }
                    });
                }
            }).start();
        }
    };
}
