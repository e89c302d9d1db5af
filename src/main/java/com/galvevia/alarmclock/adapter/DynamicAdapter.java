/*
 * Binds a list of Dynamic posts to list rows. Each row shows the avatar, text, publish time, a
 * grid of image thumbnails, the praise list and one comment widget per comment. getView fills a
 * cached ViewHolder, then sets a fresh MyOnClickListener on the avatar, delete, comment and praise
 * controls; that listener routes clicks by view id once Data.userlogin passes. Praise toggles and
 * deletions post JSON to the server on the image manager's thread pool and report back through
 * mHandler, which shows toasts and refreshes the list. Comment widgets removed from a row go into
 * a static pool shared by all adapter instances, and addCommentWidget draws from that pool before
 * building new widgets.
 */
package com.galvevia.alarmclock.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.interaction.UserDynamic;
import com.galvevia.alarmclock.activity.mine.PersonalHomepageActivity;
import com.galvevia.alarmclock.bean.Comment;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Dynamic;
import com.galvevia.alarmclock.bean.UserInfo;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.widget.commentwidget.CommentWidget;
import com.galvevia.alarmclock.view.widget.praisewidget.PraiseWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also watches child removal on each row's comment layout so that removed widgets can be recycled,
 * and receives long clicks on comment widgets.
 */
public class DynamicAdapter extends BaseAdapter implements ViewGroup.OnHierarchyChangeListener, View.OnLongClickListener {

    private final String TAG = "DynamicAdapter";
    private Context mContext;
    private List<Dynamic> mDynamic;//动态数据

    /**
     * Defaults to false; when true, the delete control shows only on posts whose uid equals the
     * logged-in host id.
     */
    private boolean isShowDelete;//是否显示删除选项
    /**
     * Defaults to true; only the four-argument constructor can turn off opening
     * PersonalHomepageActivity when the avatar is tapped.
     */
    private boolean isClickIcon = true;//点击图标后是否跳转到用户个人界面

    /**
     * Static, so every adapter instance and every row share up to 35 spare comment widgets until
     * clearCommentPool empties it.
     */
    private static final CommentPool COMMENT_TEXT_POOL = new CommentPool(35);
    /**
     * Nothing in this class assigns this field, so new comment widgets get a right padding of 0.
     */
    private int commentPaddingRight = 0;

    /**
     * mDynamic keeps the caller's list reference, so the removal in the delete flow also changes
     * the caller's list.
     */
    public DynamicAdapter(Context mContext, List<Dynamic> userDynamicList) {
        this.mContext = mContext;
        mDynamic = userDynamicList;
    }

    public DynamicAdapter(Context mContext, List<Dynamic> userDynamicList,
                          boolean isShowDelete) {
        this.mContext = mContext;
        mDynamic = userDynamicList;
        this.isShowDelete = isShowDelete;
    }

    public DynamicAdapter(Context mContext, List<Dynamic> userDynamicList,
                          boolean isShowDelete, boolean isClickIcon) {
        this.mContext = mContext;
        mDynamic = userDynamicList;
        this.isShowDelete = isShowDelete;
        this.isClickIcon = isClickIcon;
    }

    @Override
    public int getCount() {
        return mDynamic.size();
    }

    @Override
    public Object getItem(int position) {
        return mDynamic.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids of later posts shift after a post is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row inflates the layout and caches every child lookup in a ViewHolder stored as
        // the view's tag. A recycled row only reads the tag back, so every per-post view state
        // below has to be set again on each bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.dynamic_lv_item, parent, false);
            viewHolder.relativeLayout_top = (RelativeLayout) convertView.findViewById(R.id.top);
            viewHolder.relativeLayout_comment = (RelativeLayout) convertView.findViewById(R.id.rl_dynamic_comment);
            viewHolder.relativeLayout_praise = (RelativeLayout) convertView.findViewById(R.id.rl_dynamic_praise);
            viewHolder.img = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_thing);
            viewHolder.nickname = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.gridview = (GridView) convertView.findViewById(R.id.dynamic_image_gridview);
            viewHolder.createTime = (TextView) convertView.findViewById(R.id.create_time);
            viewHolder.delete = (TextView) convertView.findViewById(R.id.delete);
            viewHolder.line = convertView.findViewById(R.id.divider);
            viewHolder.commentAndPraiseLayout = (LinearLayout) convertView.findViewById(R.id.comment_praise_layout);
            viewHolder.praiseWidget = (PraiseWidget) convertView.findViewById(R.id.praise);
            viewHolder.commentLayout = (LinearLayout) convertView.findViewById(R.id.comment_layout);
            viewHolder.praiseImage = (ImageView) convertView.findViewById(R.id.iv_dynamic_praise);
            viewHolder.praiseText = (TextView) convertView.findViewById(R.id.tv_dynamic_praise);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Dynamic dynamic = mDynamic.get(position);

        // isPraised() is the praise state for this dynamic: true shows the selected icon and "取消",
        // false shows "点赞". This must agree with the toggle in the rl_dynamic_praise click case.
        if (dynamic.isPraised()){
            viewHolder.praiseImage.setSelected(true);
            viewHolder.praiseText.setText("取消");
            viewHolder.praiseText.setTextColor(mContext.getResources().getColor(R.color.textColor_selected));

        }else{
            viewHolder.praiseImage.setSelected(false);
            viewHolder.praiseText.setText("点赞");
            viewHolder.praiseText.setTextColor(mContext.getResources().getColor(R.color.textColor_not_selected));

        }
        viewHolder.content.setText(dynamic.getContent());
        viewHolder.nickname.setText(dynamic.getNickname());
        viewHolder.createTime.setText(dynamic.getPublishTime());
        //判断是否是登录用户发表的动态
        if (dynamic.getUid() == LocalHostInfo.INSTANCE.getHostId() && isShowDelete) {
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.delete.setOnClickListener(new MyOnClickListener(viewHolder, position));
        } else {
            viewHolder.delete.setVisibility(View.GONE);
        }


        // The avatar cache key joins the author uid with the MD5 of the head image URL, so a
        // changed avatar URL gets a new key; the image loads at 60 by 60.
        String imageName = "friend" + dynamic.getUid() + "--"
                + MD5Util.MD5(dynamic.getHeadimage());
        //获取图片保存的名称
        CrashApplication.imageManager.loadBigBitmap(imageName, viewHolder.img, dynamic.getHeadimage(), 60, 60);

        //展示动态图片
        //当前动态缩略图地址
        ArrayList<String> scaleImageList = new ArrayList<String>();
        //当前动态原图地址
        ArrayList<String> originalImageList = new ArrayList<String>();
        // The thumbnail paths arrive as one comma-separated string, and index i pairs each path
        // with getImageUrls()[i], so the URL array needs at least as many entries as the split
        // yields. Empty entries are skipped in each list separately; for example "a,,c" splits
        // into three entries and yields two thumbnails.
        String[] scalePath=dynamic.getScaledimages().split(",");//缩略图
        for (int i = 0; i < scalePath.length; i++) {
            if (!TextUtils.isEmpty(dynamic.getImageUrls()[i]))
            originalImageList.add(dynamic.getImageUrls()[i]);
            if (!TextUtils.isEmpty(scalePath[i]))
            scaleImageList.add(scalePath[i]);

        }

        // A new grid adapter is built on every bind. The thumbnail list drives the grid cells, and
        // the original list is handed to the photo viewer.
        DynamicGridViewAdaper adaper = new DynamicGridViewAdaper(
                originalImageList, scaleImageList,mContext,true);
        viewHolder.gridview.setSelector(new ColorDrawable(Color.TRANSPARENT)); //取消GridView中Item选中时默认的背景色
        viewHolder.gridview.setAdapter(adaper);

        // Listeners are replaced on every bind so that the captured holder and position match the
        // post now shown in a recycled row.
        viewHolder.img.setOnClickListener(new MyOnClickListener(viewHolder, position));
        viewHolder.relativeLayout_comment.setOnClickListener(new MyOnClickListener(viewHolder, position));
        viewHolder.relativeLayout_praise.setOnClickListener(new MyOnClickListener(viewHolder, position));


        // Visibility is settled first; then the praise widget gets its data, and the comment
        // layout is synced to the comment list.
        setCommentPraiseLayoutVisibility(dynamic, viewHolder);
        //添加点赞用户列表
        viewHolder.praiseWidget.setDatas(dynamic.getPraiseList());
        addCommentWidget(dynamic.getCommentList(), viewHolder,position);//添加评论展示布局


        return convertView;
    }

    /**
     * Holds the child views of one row, looked up once when the row is inflated.
     */
    private static class ViewHolder {
        RelativeLayout relativeLayout_top;//头部

        ImageView img;// 摇的照片
        TextView nickname;
        TextView createTime;
        String tag;
        ImageView image;

        RelativeLayout relativeLayout_comment;
        RelativeLayout relativeLayout_praise;

        TextView number_of_praise;

        TextView content;// 摇的内容
        GridView gridview;// 摇的图片

        TextView delete;// 删除动态

        LinearLayout commentAndPraiseLayout;
        LinearLayout commentLayout; // 动态的评论/评论信息
        PraiseWidget praiseWidget; // 用户的点赞/赞信息

        TextView praiseText;
        View line; // 动态与动态之间的分割线

        ImageView praiseImage;
    }

    /**
     * 设置动态中点赞、评论中至少有一个可见 否则所有都不可见
     */
    private void setCommentPraiseLayoutVisibility(Dynamic data, ViewHolder viewHolder) {
        // The whole block is hidden when both lists are null or empty. For example, 0 comments and
        // 2 praises keeps the block visible with only the praise widget shown.
        if (((data.getCommentList() == null || data.getCommentList().size() == 0) && (data.getPraiseList() == null || data.getPraiseList().size() == 0))) {

            viewHolder.commentAndPraiseLayout.setVisibility(View.GONE);
        } else {
            viewHolder.commentAndPraiseLayout.setVisibility(View.VISIBLE);

            if (data.getPraiseList() == null || data.getPraiseList().size() == 0) {//点赞信息为空时隐藏布局
                viewHolder.praiseWidget.setVisibility(View.GONE);
            } else {
                viewHolder.praiseWidget.setVisibility(View.VISIBLE);
            }

            if (data.getCommentList() == null || data.getCommentList().size() == 0) {
                viewHolder.commentLayout.setVisibility(View.GONE);
            } else {
                viewHolder.commentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set by the host screen. Without it, comment clicks do nothing.
     */
    private OnShowInputBox mOnShowInputBox;

    public void setOnShowInputBox(OnShowInputBox mOnShowInputBox) {
        this.mOnShowInputBox = mOnShowInputBox;
    }

    public interface OnShowInputBox {
        /**
         * Receives the post position, plus null for a new comment on the post or the tapped
         * CommentWidget when replying to an existing comment.
         */
        void ShowInputBox(int position, CommentWidget commentWidget);
    }


    /**
     * A new instance is made per view per bind, so it carries the holder and the position the row
     * had when it was bound.
     */
    class MyOnClickListener implements View.OnClickListener {
        private ViewHolder holder;
        private int position;

        public MyOnClickListener(ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Data data = new Data();
            // Every click first passes through Data.userlogin; when it returns false, none of the
            // handling below runs.
            if (data.userlogin(mContext)) {
                switch (v.getId()) {
                    //点击图标事件
                    case R.id.icon:
                        if (isClickIcon) {
                            UserDynamic.isRefresh = false;//防止刷新
                            Intent intent = new Intent();
                            intent.putExtra("userId", mDynamic.get(position).getUid());
                            intent.setClass(mContext, PersonalHomepageActivity.class);
                            mContext.startActivity(intent);
                        }
                        break;

                    //点击删除按钮事件
                    case R.id.delete:
                        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                        View deleteView = LayoutInflater.from(mContext).inflate(R.layout.delete, null);
                        builder.setView(deleteView);
                        // show() builds and displays the dialog and returns it, so the confirm and
                        // cancel buttons in the inflated layout can dismiss it.
                        final android.app.AlertDialog dialog = builder.show();

                        TextView confirm = (TextView) deleteView.findViewById(R.id.confirm);
                        TextView cancel = (TextView) deleteView.findViewById(R.id.cancel);

                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // did and uid are read before remove shifts later items. The
                                // server request starts on a worker thread, while the post is
                                // removed locally and the list redrawn at once, without waiting
                                // for the reply.
                                deleteMyDynamicJson(mDynamic.get(position).getDid(),
                                        mDynamic.get(position).getUid());
                                dialog.dismiss();
                                mDynamic.remove(position);
                                notifyDataSetChanged();
                                UserDynamic.isRefresh = true;//删除时刷新
                            }
                        });

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        break;

                    //点击发表评论按钮事件
                    case R.id.rl_dynamic_comment:
                        if (mOnShowInputBox != null) {
                            // Passing null tells the listener this is a new comment on the post,
                            // not a reply to a comment.
                            mOnShowInputBox.ShowInputBox(position, null);
                        }
                        break;

                    //点击点赞按钮事件
                    case R.id.rl_dynamic_praise:
                        // The icon's selected state decides the request: selected sends status 0,
                        // unselected sends status 1. The UI flips now; isPraised() flips only after a
                        // successful response, so a failed request is undone on the next bind.
                        if (holder.praiseImage.isSelected()) {
                            holder.praiseImage.setSelected(false);
                            holder.praiseText.setText("点赞");
                            holder.praiseText.setTextColor(mContext.getResources().getColor(R.color.textColor_not_selected));
                            //网络请求点赞
                            getPraise(LocalHostInfo.INSTANCE.getHostId(), mDynamic.get(position).getDid(), 0, position);
                        } else {
                            holder.praiseImage.setSelected(true);
                            holder.praiseText.setText("取消");
                            holder.praiseText.setTextColor(mContext.getResources().getColor(R.color.textColor_selected));
                            //网络请求点赞
                            getPraise(LocalHostInfo.INSTANCE.getHostId(), mDynamic.get(position).getDid(), 1, position);
                        }
                        break;

                    default:
                        break;
                }


                // Checked after the switch: a comment widget's id falls into the default case, and
                // here it opens the input box together with that widget.
                if (v instanceof CommentWidget) { // 点击评论
                    //点击评论打开输入栏
                    if (mOnShowInputBox != null) {
                        mOnShowInputBox.ShowInputBox(position, (CommentWidget) v);
                    }
                }
            }
        }
    }


    //异步线程通过Handler实现UI更新
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {// 在主线程中执行
            // what 0 carries the server's errorMsg in obj, 1 confirms a deletion, and 2 follows a
            // successful praise update and redraws rows from the updated Dynamic.
            switch (msg.what) {
                case 0:// 表示执行错误
                    String error = (String) msg.obj;
                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                    break;
                case 1:// 表示成功删除一个动态
                    Toast.makeText(mContext, "删除成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    notifyDataSetChanged();
                    UserDynamic.isRefresh = true;
                default:
                    break;
            }
        }
    };

    /**
     * 线程异步网络请求点赞
     */
    private void getPraise(final int user_id, final int did, final int status, final int position) {
        // Runs on the image manager's thread pool and posts uid, did and status to the praise
        // endpoint; per the click handler, 1 praises and 0 cancels.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("uid", user_id);
                    mJsonObject.put("did", did);
                    mJsonObject.put("status", status);
                    String json = MyHttpClient.getInstance().mHttpPost(Data.serverIP
                            + "/wake/dynamic/praise", "DynamicAdapter", mJsonObject);
                    // A null reply sends no message, so the row keeps its flipped icon until the
                    // next bind resets it from isPraised().
                    if (json != null) {
                        JSONObject mJsonObjectResult = new JSONObject(json);
                        int code = mJsonObjectResult.getInt("code");
                        // A code of 1 means success. The praise count and list are replaced from
                        // resultData, each uid being parsed from a string, and isPraised flips so
                        // that the next bind matches the icon.
                        if (code == 1) {
                            JSONObject result = mJsonObjectResult.getJSONObject("resultData");
                            JSONArray PraiseList = result.getJSONArray("praiseList");
                            int praiseNum = result.getInt("praiseNum");
                            List<UserInfo> mUserInfo = new ArrayList<UserInfo>();
                            for (int j = 0; j < PraiseList.length(); j++) {
                                JSONObject PraiseListObject = PraiseList.getJSONObject(j);
                                String praiseNickname = PraiseListObject.getString("nickname");
                                int praiseUid = Integer.parseInt(PraiseListObject.getString("uid"));
                                mUserInfo.add(new UserInfo(praiseUid, praiseNickname));
                            }

                            // These setters run on the worker thread; rows redraw only after
                            // message 2 reaches the handler.
                            mDynamic.get(position).setPraiseNum(praiseNum);
                            mDynamic.get(position).setPraiseList(mUserInfo);
                            mDynamic.get(position).setPraised(!mDynamic.get(position).isPraised());
                            msg.what = 2;
                        } else {
                            // Other codes leave the Dynamic unchanged, so the next bind restores
                            // the earlier praise state.
                            msg.obj = mJsonObjectResult.getString("errorMsg");
                            msg.what = 0;
                        }
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 删除单个动态,后端操作数据库的方法
     *
     * @param did 动态的编号
     * @param id  用户的编号
     */
    private void deleteMyDynamicJson(final int did, final int id) {
        // Runs on the thread pool and posts uid and did to the delete endpoint. The code is read
        // as a string and compared with "1". errorMsg is read on every reply, so a reply without
        // it throws before any message is sent.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("uid", id);
                    mJsonObject.put("did", did);
                    String json = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/deleteDynamic",
                            "DynamicAdapter", mJsonObject);
                    if (json != null) {
                        JSONObject result = new JSONObject(json);
                        String code = result.getString("code");
                        String errorMsg = result.getString("errorMsg");
                        if ("1".equals(code)) {
                            msg.what = 1;
                        } else {
                            msg.obj = errorMsg;
                            msg.what = 0;
                        }
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * A fixed-size stack of spare CommentWidgets; curPointer is the index of the top entry, or -1
     * when the stack is empty.
     */
    static class CommentPool {
        private int size;
        private int curPointer = -1;
        private CommentWidget[] CommentPool;

        public CommentPool(int size) {
            this.size = size;
            CommentPool = new CommentWidget[size];
        }

        /**
         * Pops the top widget and clears its slot, or returns null when the stack is empty, in
         * which case the caller builds a new widget.
         */
        public synchronized CommentWidget get() {
            CommentWidget widget = null;
            if (curPointer != -1 && curPointer <= CommentPool.length) {
                widget = CommentPool[curPointer];
                CommentPool[curPointer] = null;
                curPointer--;
            }
            return widget;
        }

        /**
         * Pushes only while there is room. With size 35, the pointer reaches 34 after 35 puts, so
         * the 36th put returns false and that widget is not kept.
         */
        public synchronized boolean put(CommentWidget commentTextView) {
            boolean added = false;
            if (curPointer == -1 || curPointer < CommentPool.length - 1) {
                curPointer++;
                CommentPool[curPointer] = commentTextView;
                added = true;
            }
            return added;
        }

        /**
         * Drops every reference and resets the pointer to the empty state.
         */
        public void clearPool() {
            for (int i = 0; i < CommentPool.length; i++) {
                CommentPool[i] = null;
            }
            curPointer = -1;
        }
    }


    /**
     * Empties the static pool shared by every adapter instance, not just this one.
     */
    public void clearCommentPool() {
        COMMENT_TEXT_POOL.clearPool();
    }

    /**
     * Makes the row's comment layout hold exactly one widget per comment. It adds pooled or new
     * widgets when short, removes extras from the end when long, then rebinds text and listeners.
     * For example, 2 children and 5 comments adds 3 widgets; 5 children and 2 comments removes 3,
     * which onChildViewRemoved returns to the pool. A null or empty list leaves the layout
     * untouched, since it is already hidden.
     */
    private void addCommentWidget(List<Comment> commentList, final ViewHolder viewHolder, final int position) {

        if (commentList != null && commentList.size() != 0) {
            int childCount = viewHolder.commentLayout.getChildCount();
            // Registered before any removeViews call, so that removed widgets reach
            // onChildViewRemoved and the pool.
            viewHolder.commentLayout.setOnHierarchyChangeListener(this);

            Log.i(TAG, "onClick: childCount " + childCount + "\n" + "commentList.size()" + commentList.size());
            if (childCount < commentList.size()) {

                int subCount = commentList.size() - childCount;
                for (int i = 0; i < subCount; i++) {
                    CommentWidget commentWidget = COMMENT_TEXT_POOL.get();
                    if (commentWidget == null) {
                        // Layout params, margins, padding and line spacing are set only on newly
                        // built widgets; pooled widgets keep the settings they already had.
                        commentWidget = new CommentWidget(mContext);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.topMargin = 1;
                        params.bottomMargin = 1;
                        commentWidget.setLayoutParams(params);
                        commentWidget.setPadding(0, 0, commentPaddingRight, 0);
                        commentWidget.setLineSpacing(4, 1f);
                    }
                    // The background selector is applied to pooled and new widgets alike.
                    commentWidget.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_comment_widget));
                    viewHolder.commentLayout.addView(commentWidget);
                }
            } else if (childCount > commentList.size()) {
                viewHolder.commentLayout.removeViews(commentList.size(), childCount - commentList.size());
            }


            for (int n = 0; n < commentList.size(); n++) {
                CommentWidget commentWidget = (CommentWidget) viewHolder.commentLayout.getChildAt(n);
                if (commentWidget != null) {
                    commentWidget.setCommentText(commentList.get(n));
                    // Each widget gets a listener bound to this row, which opens the input box
                    // with that widget as the reply target.
                    commentWidget.setOnClickListener(new MyOnClickListener(viewHolder, position));
                    commentWidget.setOnLongClickListener(this);
                }
            }
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Only CommentWidgets are pooled. When the pool is full, the false result from put is
        // ignored and the widget is not kept.
        if (child instanceof CommentWidget) {
            CommentWidget commentWidget = (CommentWidget) child;
            COMMENT_TEXT_POOL.put(commentWidget);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed, so it has no effect here.
        return false;
    }
}
