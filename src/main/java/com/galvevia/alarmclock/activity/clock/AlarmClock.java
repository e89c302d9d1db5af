/*
 * Shows the user's alarms in a paged pull-to-refresh list loaded from a server, with a looping
 * banner carousel above it. Each network call runs on the image manager's thread pool, parses JSON
 * and reports back to mHandler with a message code. The handler then changes clockList and the
 * list's refresh state on the thread it is bound to. The carousel holds five pages, two of them
 * copies so that it can wrap: a timer thread sends message 0 to advance it, and page-state
 * callbacks jump from a copy to its real page. Banner image names and URLs are cached in the
 * "userinfo" preferences and redrawn when the server reports a new banner version.
 */
package com.galvevia.alarmclock.activity.clock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseFragment;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.community.SystemAlarmClockActivity;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_AlarmClock;
import com.galvevia.alarmclock.adapter.MyViewPagerAdapter;
import com.galvevia.alarmclock.bean.Clock;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.MyListViewPullDownAndUp;
import com.galvevia.alarmclock.bean.ViewPagerScroller;
import com.galvevia.alarmclock.tools.MyAlarmManager;
import com.galvevia.alarmclock.tools.MyHttpClient;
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

public class AlarmClock extends BaseFragment {
    private AlarmClock_ViewPager viewPager;
    private ImageView indicator_AlarmClockViewPager01;
    private ImageView indicator_AlarmClockViewPager02;
    private ImageView indicator_AlarmClockViewPager03;
    /**
     * The adapter is built over this same list object, so the code clears and refills it in place
     * and then calls notifyDataSetChanged instead of assigning a new list.
     */
    private ArrayList<Clock> clockList = new ArrayList<Clock>();
    /**
     * Holds the page most recently delivered by message 1; message 3 compares its size with
     * clockList to decide whether a deleted alarm must also leave this list.
     */
    private ArrayList<Clock> clockListCache = new ArrayList<Clock>();
    private MyListViewAdapter_AlarmClock myListViewAdapter_AlarmClock;
    private MyListViewPullDownAndUp listView_alarmClock;
    /**
     * Seconds left before the timer thread sends the next auto-advance; it starts at 4, and a
     * touch on the pager sets it to 5 to hold off the next advance a little longer.
     */
    private int startTime = 4;
    private Thread changeViewPager;
    private int user_id;
    /**
     * 1-based page number sent to the server. A pull-up adds one, a pull-down or onResume resets
     * it to 1, and message 2 takes one back.
     */
    private int page = 1;
    /**
     * Delay in milliseconds before the pager jumps from a copy page to its real page: 1200 after
     * an automatic advance, 500 after a touch.
     */
    private long handTime = 1200;
    private View view;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ImageView banner01;
    private ImageView banner02;
    private ImageView banner03;
    private ImageView banner04;
    private ImageView banner05;
    /**
     * Pager pages in order: a copy of banner 3, banners 1, 2 and 3, then a copy of banner 1, so a
     * swipe past either end lands on a copy first.
     */
    private List<View> viewLists = new ArrayList<View>();

    private final String TAG = "AlarmClock";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; all list
     * and view updates from the background calls go through it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 advance the banner, 1 page loaded, 2 load failed, 3 delete
            // succeeded, 4 delete failed, 5 the user has no alarms, 6 no further pages.
            switch(msg.what){
                case 1:
                    // A later page is appended: pull-up paging relies on earlier pages staying in
                    // clockList. A first page (arg1) replaces the list, so two page-1 fetches that
                    // overlap do not list it twice.
                    clockListCache = (ArrayList<Clock>) msg.obj;
                    if (msg.arg1 == 1) {
                        clockList.clear();
                    }
                    clockList.addAll(clockListCache);
                    myListViewAdapter_AlarmClock.notifyDataSetChanged();
                    listView_alarmClock.onPullupRefreshComplete();
                    listView_alarmClock.onPulldownRefreshComplete();
                    break;
                case 2:
                    // Nothing was loaded: the refresh ends, and a pull-up asks for the same page
                    // again.
                    page--;
                    listView_alarmClock.onPullupRefreshInComplete();
                    listView_alarmClock.onPulldownRefreshInComplete();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "无法获得闹钟数据", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 3:
                    // The deleted alarm (obj) leaves the lists here, on the main thread that reads
                    // them. Equal sizes mean clockList holds exactly the last loaded page, so it is
                    // removed from that page too.
                    if (clockList.size() == clockListCache.size()) {
                        clockList.remove(msg.obj);
                        clockListCache.remove(msg.obj);
                    } else {
                        clockList.remove(msg.obj);
                    }
                    myListViewAdapter_AlarmClock.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "删除闹钟成功", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 4:
                    Toast.makeText(getActivity(), "删除闹钟失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
                // 没有任何闹钟数据，结束刷新状态
                case 5:
                    listView_alarmClock.onPullupRefreshInComplete();
                    listView_alarmClock.onPulldownRefreshInComplete();
                    Toast.makeText(getActivity(), "您尚未创建闹钟", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    // Only the pull-up state is ended, and page is not decremented here, so the
                    // next pull-up asks for the page after the empty one.
                    listView_alarmClock.onPullupRefreshComplete();
                    Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                    break;
                // 自动切换到下一张广告图
                case 0:
                    // The flag is set by setUserVisibleHint, so while this fragment is hidden the
                    // timer ticks are ignored.
                    if(Menu_Activity.isChangeViewPager){
                        int position = viewPager.getCurrentItem();
                        position++;
                        // With five pages the bound is 4: from index 3 the increment gives 4,
                        // which wraps to 1, so the automatic cycle runs 1, 2, 3, 1 and never shows
                        // the trailing copy.
                        if(position >= viewLists.size()-1){
                            position = 1;
                        }else if(position == 0){
                            position = 3;
                        }
                        viewPager.setCurrentItem(position, true);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {		
        // initialize reads from this view, so it must be assigned first.
        view = inflater.inflate(R.layout.alarm_clock, container, false);
        initialize();
        sharedPreferences = getActivity().getSharedPreferences("userinfo",
                Context.MODE_PRIVATE);
        // A user_id of 0 stands for no stored login; httpPost sends nothing in that case.
        user_id  = sharedPreferences.getInt("user_id", 0);
        editor = sharedPreferences.edit();
        ViewPagerScroller viewPagerScroller  =  new  ViewPagerScroller(getActivity());
        // ViewPagerScroller is applied to the pager before its adapter is set in banner_ViewPager.
        viewPagerScroller.initViewPagerScroll(viewPager);
        listView_alarmClock.setRefreshListener(new MyListViewPullDownAndUp.RefreshListener() {
            @Override
            public void pullUpRefresh(View view) {
                // A request is made only when userlogin returns true; otherwise both refresh
                // indicators are ended at once with the InComplete calls.
                if(new Data().userlogin(getActivity())){
                    // page is raised before httpPost because the worker reads the field when it
                    // runs, not when it is queued.
                    page++;
                    httpPost();
                    Log.i("page", page+"");
                }else{
                    listView_alarmClock.onPulldownRefreshInComplete();
                    listView_alarmClock.onPullupRefreshInComplete();
                }
            }
            @Override
            public void pullDownRefresh(View view) {
                if(new Data().userlogin(getActivity())){
                    // The visible list is emptied right away; the page-1 result then clears it
                    // again in message 1 before appending.
                    clockList.clear();
                    myListViewAdapter_AlarmClock.notifyDataSetChanged();
                    page = 1;
                    httpPost();
                }else{
                    listView_alarmClock.onPulldownRefreshInComplete();
                    listView_alarmClock.onPullupRefreshInComplete();
                }
            }
        });
        // Must follow the preferences lookup, since banner_ViewPager reads the cached banner names
        // and URLs from sharedPreferences.
        banner_ViewPager();
        // Only one timer thread is started per fragment instance. It runs until onDestroy, so a
        // recreated view reuses it.
        if(changeViewPager == null){
            changeViewPager = new Thread(changeViewPager_runnable);
            changeViewPager.start();
        }
        // Creates the adapter that onResume notifies; onCreateView runs before onResume, so the
        // adapter exists by then.
        listView_alarmClock();
        return view;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {// 相当于Fragment的onResume  
            // isChangeViewPager is a static field on Menu_Activity, so it is shared with every
            // user of that flag and not kept per fragment.
            Menu_Activity.isChangeViewPager = true;
        } else {// 相当于Fragment的onPause  
            Menu_Activity.isChangeViewPager = false;
        }  
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i("alarmclock", "onResume");
        // Every resume reloads from page 1 and drops both lists first, so items from a previous
        // session are not kept.
        page = 1;
        clockList.clear();
        clockListCache.clear();
        // 将数据提交给Adapter
        myListViewAdapter_AlarmClock.notifyDataSetChanged();
        httpPost();
        // getBanner does any work only when user_id is not positive; for a logged-in user, banner
        // data arrives with the alarm list in httpPost.
        getBanner(user_id);
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.i("alarmclock", "onPause");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the banner timer thread with the fragment.
        if (changeViewPager != null) {
            // The runnable leaves its loop when sleep throws InterruptedException, and sleep
            // throws at once if the interrupt flag is already set, so the thread ends within about
            // a second.
            changeViewPager.interrupt();
        }
    }
    /**
     * 闹钟列表方法
     */
    private void listView_alarmClock(){
        // The adapter gets the clockList reference itself, so later in-place changes show up after
        // notifyDataSetChanged.
        myListViewAdapter_AlarmClock = new MyListViewAdapter_AlarmClock(
                getActivity(), clockList, user_id);
        listView_alarmClock.setAdapter(myListViewAdapter_AlarmClock);
        // 单击listView事件
        listView_alarmClock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row positions run one ahead of clockList indexes: position 1 opens
                // clockList.get(0). The size check stops a tap on an empty list from reaching get.
                if (clockList.size() > 0) {
                    Intent intent = new Intent(getActivity(),
                            AddAlarmClock_Activity.class);
                    Bundle bundle = new Bundle();
                    // The tapped Clock travels as a Parcelable under "editClock" for
                    // AddAlarmClock_Activity to edit.
                    bundle.putParcelable("editClock",
                            clockList.get(position - 1));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // 长按listView事件
        listView_alarmClock.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                // Returning true only when the dialog is shown consumes the long press; on an
                // empty list it returns false and the press is not consumed.
                if (clockList.size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("是否删除闹钟？")
                            .setPositiveButton("删除",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent(
                                                    getActivity(),
                                                    SystemAlarmClockActivity.class);
                                            // position - 1 is read when the button is pressed, so
                                            // it indexes whatever clockList holds at that moment.
                                            int aid = clockList.get(
                                                    position - 1).getId();
                                            Log.i(TAG, "onClick: 想要关闭的闹钟" + aid);
                                            // 取消系统闹钟并删除服务器数据
                                            MyAlarmManager myAlarmManager = new MyAlarmManager(
                                                    getActivity(), aid, intent);
                                            myAlarmManager.cancelAlarmClock();
                                            httpPost_remove(position - 1);
                                        }
                                    }).setNegativeButton("取消", null).show();
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * 广告条方法
     */
    private void banner_ViewPager(){
        // Builds five pages from three banner layouts, each image loaded from the cached keys
        // "banner" plus id and "banner" plus id plus "imgUrl"; both are null before anything has
        // been cached.
        LayoutInflater childInflater = LayoutInflater.from(getActivity());
        View view01 = childInflater.inflate(R.layout.alarmclock_child01, null);
        banner01 = (ImageView) view01.findViewById(R.id.banner01);
        int bannerID = 1;
        CrashApplication.imageManager.loadBigBitmap(
                sharedPreferences.getString("banner"+bannerID, null),
                banner01, sharedPreferences.getString("banner"+bannerID+"imgUrl", null), 0, 0);
        View view02 = childInflater.inflate(R.layout.alarmclock_child02, null);
        banner02 = (ImageView) view02.findViewById(R.id.banner02);
        bannerID = 2;
        CrashApplication.imageManager.loadBigBitmap(
                sharedPreferences.getString("banner"+bannerID, null),
                banner02, sharedPreferences.getString("banner"+bannerID+"imgUrl", null), 0, 0);
        View view03 = childInflater.inflate(R.layout.alarmclock_child03, null);
        banner03 = (ImageView) view03.findViewById(R.id.banner03);
        bannerID = 3;
        CrashApplication.imageManager.loadBigBitmap(
                sharedPreferences.getString("banner"+bannerID, null),
                banner03, sharedPreferences.getString("banner"+bannerID+"imgUrl", null), 0, 0);
        // The fifth page reuses layout 01 and is filled from banner 1's cache, making it the copy
        // of banner 1 at the end of the pager.
        View view04 = childInflater.inflate(R.layout.alarmclock_child01, null);
        banner04 = (ImageView) view04.findViewById(R.id.banner01);
        bannerID = 1;
        CrashApplication.imageManager.loadBigBitmap(
                sharedPreferences.getString("banner"+bannerID, null),
                banner04, sharedPreferences.getString("banner"+bannerID+"imgUrl", null), 0, 0);
        // The first page in viewLists reuses layout 03 with banner 3's cache, as the copy of
        // banner 3.
        View view05 = childInflater.inflate(R.layout.alarmclock_child03, null);
        banner05 = (ImageView) view05.findViewById(R.id.banner03);
        bannerID = 3;
        CrashApplication.imageManager.loadBigBitmap(
                sharedPreferences.getString("banner"+bannerID, null),
                banner05, sharedPreferences.getString("banner"+bannerID+"imgUrl", null), 0, 0);
        // 解决后退再进，出现 The specified child already has a parent 的问题
        for(View view : viewLists){
            ViewGroup parent = (ViewGroup)view.getParent();
            if(parent != null){
                // Detaching the kept pages from their old parent lets the new adapter add them to
                // the new pager.
                parent.removeAllViewsInLayout();
            }
        }
        // The list is rebuilt only when it does not hold five pages, so on a recreated view the
        // pages from the first build stay in use.
        if(viewLists.size() != 5){
            viewLists.clear();
            viewLists.add(view05);
            viewLists.add(view01);
            viewLists.add(view02);
            viewLists.add(view03);
            viewLists.add(view04);
        }
        viewPager.setAdapter(new MyViewPagerAdapter(viewLists));
        // Index 1 is the first real banner; index 0 is the copy of banner 3.
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Runs on every scroll-state change and uses the current item, not the callback
                // argument. Indexes 1 and 4 fill dot 1, index 2 fills dot 2, and indexes 0 and 3
                // fill dot 3.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        closeIndicatorState();
                        indicator_AlarmClockViewPager03.setImageResource(R.drawable.small_circle_solid);
                        // After handTime the pager moves without animation from the copy at 0 to
                        // index size - 2, which is 3 with five pages, the real banner 3.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(viewLists.size() - 2, false);
                            }
                        }, handTime);
                        break;
                    case 1:
                        closeIndicatorState();
                        indicator_AlarmClockViewPager01.setImageResource(R.drawable.small_circle_solid);
                        break;
                    case 2:
                        closeIndicatorState();
                        indicator_AlarmClockViewPager02.setImageResource(R.drawable.small_circle_solid);
                        break;
                    case 3:
                        closeIndicatorState();
                        indicator_AlarmClockViewPager03.setImageResource(R.drawable.small_circle_solid);
                        break;
                    case 4:
                        closeIndicatorState();
                        indicator_AlarmClockViewPager01.setImageResource(R.drawable.small_circle_solid);
                        // From the trailing copy of banner 1, the pager moves without animation to
                        // index 1, the real banner 1.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(1, false);
                            }
                        }, handTime);
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onPageSelected(int arg0) {
            }

        });
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        // Any down, move or up restarts the countdown at 5 and shortens the wrap
                        // delay to 500 ms; the timer restores 4 and 1200 when it fires.
                        startTime = 5;
                        handTime = 500;
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the pager, so swiping still works.
                return false;
            }
        });
    }
    /**
     * 从服务器中得到闹钟消息集
     */
    private void httpPost() {
        // With user_id 0 nothing is sent and no message is posted.
        if(user_id != 0){
            CrashApplication.imageManager.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // This local hides the field: each fetch fills its own list, and message 1
                    // hands it to the main thread, which appends it to clockList.
                    final ArrayList<Clock> clockListCache = new ArrayList<Clock>();
                    try {
                        JSONObject jsonObject_post = new JSONObject();
                        jsonObject_post.put("id", user_id);
                        // The page number is read on the worker at the moment the request is
                        // built.
                        jsonObject_post.put("page", page);
                        String result = MyHttpClient.getInstance().mHttpPost(
                                Data.serverIP+"/wake/alarm/getAlarms", "AlarmClock",
                                jsonObject_post);
                        Log.i(TAG, "run: result:"+result);
                        // A null result, a code other than "1" and any parse exception all end in
                        // message 2.
                        if (result != null) {
                            JSONObject jsonObject_result = new JSONObject(result);
                            String code = jsonObject_result.getString("code");
                            String errorMsg = jsonObject_result.getString("errorMsg");
                            if(code.equals("1")){
                                JSONObject jsonObject_resultData = jsonObject_result
                                        .getJSONObject("resultData");
                                String bannerVersion = jsonObject_resultData.getString("bannerVersion");
                                String old_bannerVersion = sharedPreferences.getString("bannerVersion", null);
                                // 判断广告是否有跟新
                                JSONArray banners = jsonObject_resultData.getJSONArray("banners");
                                for(int i=0; i<banners.length(); i++){
                                    JSONObject obj = banners.getJSONObject(i);
                                    int imgId = obj.getInt("id");
                                    String imgUrl = obj.getString("imageUrl");
                                    // Each banner is redrawn only when no version is stored or the
                                    // server's version differs. The new version is saved after the
                                    // loop, and the same commit also saves the keys
                                    // refreshBannerImage put into the editor.
                                    if(old_bannerVersion == null || !bannerVersion.equals(old_bannerVersion)){
                                        refreshBannerImage(imgId, imgUrl, bannerVersion);
                                    }
                                }
                                editor.putString("bannerVersion", bannerVersion);
                                editor.commit();
                                // 解析闹钟数据
                                JSONArray alarms = jsonObject_resultData.getJSONArray("alarms");
                                Log.i(TAG, "run: "+alarms);
                                for (int i = 0; i < alarms.length(); i++) {
                                    JSONObject obj = alarms.getJSONObject(i);
                                    Clock clock = new Clock();
                                    clock.setId(obj.getInt("id"));
                                    Log.i(TAG, "run: setRepeatNumber"+obj.getString("repeats"));
                                    clock.setRepeatNumber(obj.getString("repeats"));
                                    // Day numbers are 1-based: "1,3,5" becomes "周一,周三,周五," and the
                                    // trailing comma is cut below. A value that is not a number or
                                    // lies outside 1 to 7 throws. The outer catch then reports the
                                    // page as not loaded (2).
                                    String[] week = new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
                                    String repeat = "";
                                    // Blank pieces are skipped, so an empty repeats string or one
                                    // with stray commas yields an empty repeat.
                                    for(String dayNumber: obj.getString("repeats").split(",")){
                                        if(!dayNumber.trim().equals("")){
                                            int index = Integer.parseInt(dayNumber.trim())-1;
                                            repeat = repeat + week[index] + ",";
                                        }
                                    }
                                    // Each day adds three characters, so all seven days make 21
                                    // and exceed 20, giving the every-day label; six days make 18
                                    // and are listed. An empty repeat means a one-time alarm.
                                    if(repeat.length() > 20){
                                        clock.setRepeats("每天");
                                    }else if(repeat.equals("")){
                                        clock.setRepeats("仅响一次");
                                    }else{
                                        clock.setRepeats(repeat.substring(0, repeat.length()-1));
                                    }
                                    Log.i(TAG, "run: waketime:"+obj.getString("waketime"));
                                    clock.setWaketime(obj.getString("waketime"));
                                    clock.setStatus(obj.getInt("status"));
                                    clock.setType(obj.getInt("type"));
                                    clock.setFree(obj.getInt("free"));
                                    clock.setFreeStatus(obj.getInt("freestatus"));
                                    clock.setSex(obj.getInt("callsex"));
                                    // Role id is not read from the response; every parsed alarm
                                    // gets 0.
                                    clock.setRoleId(0);
                                    clock.setRemark(obj.getString("remark"));
                                    clockListCache.add(clock);
                                }
                                // clockList is read here on the worker. An empty page after
                                // earlier items gives 6; an empty page with nothing shown gives 5.
                                if(clockListCache.size() == 0 && clockList.size() != 0){
                                    mHandler.sendEmptyMessage(6);
                                }else if(clockListCache.size() == 0 && clockList.size() == 0){
                                    mHandler.sendEmptyMessage(5);
                                }else{
                                    // 将数据提交给Adapter
                                    mHandler.obtainMessage(1, jsonObject_post.getInt("page"), 0, clockListCache).sendToTarget();
                                }
                            }else{
                                mHandler.sendEmptyMessage(2);
                            }
                        } else {
                            mHandler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(2);
                    }
                }
            });
        }
    }
    /**
     * imgId indexes the five-element array as imgId - 1. Ids 1 and 3 are also drawn on their copy
     * pages, banner04 and banner05. The image name ties id and version together: id 2 with version
     * "7" gives "banner2--bannerVersion7". The new name and URL are only put into the editor;
     * callers commit them.
     */
    private void refreshBannerImage(int imgId, String imgUrl, String bannerVersion){
        String imageName = "banner"+imgId+"--bannerVersion"+bannerVersion;
        ImageView[] banner = new ImageView[]{banner01, banner02, banner03, banner04, banner05};
        CrashApplication.imageManager.loadBigBitmap(imageName, banner[imgId-1], imgUrl, 0, 0);
        if(imgId == 1){
            CrashApplication.imageManager.loadBigBitmap(imageName, banner[3], imgUrl, 0, 0);
        }
        if(imgId == 3){
            CrashApplication.imageManager.loadBigBitmap(imageName, banner[4], imgUrl, 0, 0);
        }
        editor.putString("banner"+imgId, imageName);
        editor.putString("banner"+imgId+"imgUrl", imgUrl);
    }
    /**
     * 删除服务器的闹钟
     * @param index  index为所传进来集合元素
     */
    private void httpPost_remove(final int index) {
        // Read here, on the main thread that changes clockList.
        final Clock clock = clockList.get(index);
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                String serverPath = Data.serverIP+"/wake/alarm/removeAlarm";
                // A new client is made for each call, and its connection manager is shut down in
                // finally whether the call succeeds or throws.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverPath);
                // The form has five fields: target, the JSON input with uid and aid, a fixed
                // timespan, the client id, and an MD5 of the JSON text followed by
                // Data.api_secret.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", user_id);
                    jsonObject_post.put("aid", clock.getId());
                    nameValuePairs.add(new BasicNameValuePair("api_target",
                            Data.api_target));
                    nameValuePairs.add(new BasicNameValuePair("api_input",
                            jsonObject_post.toString()));
                    nameValuePairs.add(new BasicNameValuePair("api_timespan",
                            "1111"));
                    nameValuePairs.add(new BasicNameValuePair("api_client",
                            Data.api_client));
                    nameValuePairs.add(new BasicNameValuePair("api_secret",
                            MD5Util.MD5(jsonObject_post + Data.api_secret)));
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                            nameValuePairs, "utf-8");
                    httpPost.setEntity(entity);
                    HttpResponse response = httpClient.execute(httpPost);
                    Log.i("removeClock", response.getStatusLine().getStatusCode()+"");
                    // Only an HTTP 200 response is parsed. Another status or an exception posts no
                    // message, so the user sees no toast.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonSrting = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);
                        String code = jsonObject_result.getString("code");
                        String errorMsg = jsonObject_result.getString("errorMsg");
                        if (code.equals("1")) {
                            // The handler removes this object with remove(Object), which matches
                            // on Clock's equals.
                            mHandler.obtainMessage(3, clock).sendToTarget();
                        } else {
                            mHandler.sendEmptyMessage(4);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });

    }
    /**
     * 获得广告条
     */
    private void getBanner(final int user_id) {
        // The request is sent only for a user_id that is not positive, and its uid field carries
        // that same value.
        if(user_id <= 0){
            CrashApplication.imageManager.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    String serverPath = Data.serverIP+"/wake/user/getbanners";
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(serverPath);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    try {
                        JSONObject jsonObject_post = new JSONObject();
                        jsonObject_post.put("uid", user_id);
                        nameValuePairs.add(new BasicNameValuePair("api_target",
                                Data.api_target));
                        nameValuePairs.add(new BasicNameValuePair("api_input",
                                jsonObject_post.toString()));
                        nameValuePairs.add(new BasicNameValuePair("api_timespan",
                                "1111"));
                        nameValuePairs.add(new BasicNameValuePair("api_client",
                                Data.api_client));
                        nameValuePairs.add(new BasicNameValuePair("api_secret",
                                MD5Util.MD5(jsonObject_post + Data.api_secret)));
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                                nameValuePairs, "utf-8");
                        httpPost.setEntity(entity);
                        HttpResponse response = httpClient.execute(httpPost);
                        Log.i("getBanner", response.getStatusLine().getStatusCode()+"");
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String jsonSrting = EntityUtils.toString(response.getEntity());
                            JSONObject jsonObject_result = new JSONObject(jsonSrting);
                            String code = jsonObject_result.getString("code");
                            String errorMsg = jsonObject_result.getString("errorMsg");
                            if (code.equals("1")) {
                                // Here resultData is the banner array itself, unlike the alarm
                                // response where banners sit inside resultData.
                                JSONArray banners = jsonObject_result.getJSONArray("resultData");
                                for(int i=0; i<banners.length(); i++){
                                    JSONObject obj = banners.getJSONObject(i);
                                    int imgId = obj.getInt("id");
                                    String imgUrl = obj.getString("imageUrl");
                                    // The version string "1" is used for every image, so the
                                    // cached names take the form "banner" plus id plus
                                    // "--bannerVersion1".
                                    refreshBannerImage(imgId, imgUrl, "1");
                                }
                                // Commits the name and URL keys that refreshBannerImage put for
                                // each banner.
                                editor.commit();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            });
        }
    }
    /**
     * 关闭轮播图图标选中状态
     */
    private void closeIndicatorState(){
        // All three dots are set hollow first so that exactly one is filled by the caller
        // afterwards.
        indicator_AlarmClockViewPager01.setImageResource(R.drawable.small_circle_hollow);
        indicator_AlarmClockViewPager02.setImageResource(R.drawable.small_circle_hollow);
        indicator_AlarmClockViewPager03.setImageResource(R.drawable.small_circle_hollow);
    }
    /**
     * 初始化类或控件
     */
    private void initialize() {
        // Requires view to be inflated; the casts assume these ids name an AlarmClock_ViewPager, a
        // MyListViewPullDownAndUp and three ImageViews in the alarm_clock layout.
        viewPager = (AlarmClock_ViewPager) view.findViewById(R.id.viewPager_alarmClock);
        listView_alarmClock = (MyListViewPullDownAndUp) view.findViewById(R.id.listView_alarmClock);
        indicator_AlarmClockViewPager01 = (ImageView) view.findViewById(R.id.indicator_AlarmClockViewPager01);
        indicator_AlarmClockViewPager02 = (ImageView) view.findViewById(R.id.indicator_AlarmClockViewPager02);
        indicator_AlarmClockViewPager03 = (ImageView) view.findViewById(R.id.indicator_AlarmClockViewPager03);
    }
    // 线程方法
    private Runnable changeViewPager_runnable = new Runnable() {
        @Override
        public void run() {
            // Ticks once a second until onDestroy interrupts it. startTime counts 4, 3, 2, 1, 0,
            // and at 0 it is reset and message 0 is sent, so with no touch the banner advances
            // about every 4 seconds. Whether the page really changes is decided on the main thread
            // from Menu_Activity.isChangeViewPager.
            while (true) {
                // At 0 the countdown and wrap delay are restored before message 0 is sent, so a
                // touch during the next countdown can again raise them.
                if (startTime == 0) {
                    startTime = 4;
                    handTime = 1200;
                    mHandler.sendEmptyMessage(0);
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    startTime--;
                }
            }
        }
    };
}
