/*
 * Shows a swipeable banner strip above a paged, pull-to-refresh list of the user's alarms, both
 * fed by a server request. onCreateView finds the views, builds the five banner pages, starts the
 * auto-scroll thread and wires the list; onResume then empties the lists and loads page 1.
 * Requests run on a small thread pool and report back as numbered messages to the main-thread
 * handler, which alone appends pages to clockList, refreshes the adapter and ends the pull states.
 * The page counter, startTime, both alarm lists and the preferences editor are shared between
 * listeners, pool threads, the scroll thread and the handler.
 */
package com.galvevia.alarmclock.clock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.galvevia.alarmclock.adapter.MyListViewAdapter_AlarmClock;
import com.galvevia.alarmclock.adapter.MyViewPagerAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.MyListViewPullDownAndUp;
import com.galvevia.alarmclock.bean.Clock;
import com.galvevia.alarmclock.bean.ViewPagerScroller;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

public class AlarmClock extends Fragment {

	private ViewPager viewPager;
	private MyListViewPullDownAndUp listView_alarmClock;
	private MyListViewAdapter_AlarmClock myListViewAdapter_AlarmClock;
	private ImageView indicator_AlarmClockViewPager01,
			indicator_AlarmClockViewPager02, indicator_AlarmClockViewPager03;
	/**
	 * Loads and deletes share these three threads, so several requests can be in flight at once
	 * and their messages reach the handler in whatever order they finish.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(3);
	/**
	 * Built once when the fragment object is created, from Data.serverIP; every page load posts
	 * here.
	 */
	private String serverPath = Data.serverIP + "/wake/alarm/getAlarms";
	/**
	 * Holds the five banner pages in the order banner_ViewPager adds them; indexes 0 and 4 are
	 * copies used for wrap-around.
	 */
	private List<View> viewLists = new ArrayList<View>();
	private View view;
	private ImageView addClock_alarmClock;// 添加闹钟按钮
	/**
	 * Read from the "userinfo" preferences, 0 when none is stored; sent as "id" when loading, as
	 * "uid" when deleting, and handed to the adapter.
	 */
	private int user_id;
	/**
	 * clockList is the adapter's backing list and is changed by the handler, onResume and the
	 * pull-down listener; pool threads only read its size. clockListCache keeps the page last
	 * handed over by message 1.
	 */
	private ArrayList<Clock> clockList = new ArrayList<Clock>(),
			clockListCache = new ArrayList<Clock>();
	private Thread changeViewPager;
	/**
	 * Seconds left before the next automatic banner advance: the scroll thread counts it down,
	 * resets it to 3 after an advance, and a touch raises it to 5.
	 */
	private int startTime = 3;
	/**
	 * One-based page number sent with each load; pull-up raises it, pull-down and onResume reset
	 * it to 1, and message 2 lowers it again.
	 */
	private int page = 1;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * One image view per carousel page; banner04 and banner05 show banner ids 1 and 3 a second
	 * time.
	 */
	private ImageView banner01, banner02, banner03, banner04, banner05;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root is kept in the view field because initialize looks up every child through it.
		view = inflater.inflate(R.layout.alarm_clock, null);
		sharedPreferences = getActivity().getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);// 获得SharedPreferences实例
		user_id = sharedPreferences.getInt("user_id", 0);
		editor = sharedPreferences.edit();

		// Must come first: the scroller, listeners and banner setup below all use the fields
		// initialize fills in.
		initialize();
		ViewPagerScroller viewPagerScroller = new ViewPagerScroller(
				getActivity());
		viewPagerScroller.initViewPagerScroll(viewPager);

		// 添加刷新方法
		listView_alarmClock
				.setRefreshListener(new MyListViewPullDownAndUp.RefreshListener() {

					@Override
					public void pullUpRefresh(View view) {
						// The pool thread reads page when it builds the request, so the counter
						// has to move before httpPost is called.
						page++;
						httpPost();
						Log.i("page", page + "");
					}

					@Override
					public void pullDownRefresh(View view) {
						// The list empties at once; the page-1 answer (message 1 with arg1 1)
						// clears it again before adding, so a late earlier answer is not kept.
						clockList.clear();
						myListViewAdapter_AlarmClock.notifyDataSetChanged();
						page = 1;
						httpPost();
					}
				});

		// The banner pages must exist before the scroll thread starts asking the handler to
		// advance them.
		banner_ViewPager();

		// Only one auto-scroll thread is started per fragment instance. It runs until onDestroy.
		if (changeViewPager == null) {
			changeViewPager = new Thread(changeViewPager_runnable);// 创建一个线程
			changeViewPager.start();
		}
		// Creates the adapter, which onResume uses right after this method returns.
		listView_alarmClock();
		Log.i("alarmclock", "oncreat");

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("alarmclock", "onResume");
		// Runs on every return to the fragment, for example after the add or edit screen closes,
		// so the list is rebuilt from page 1.
		page = 1;
		clockList.clear();
		clockListCache.clear();
		myListViewAdapter_AlarmClock.notifyDataSetChanged();
		httpPost();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the auto-scroll thread with the fragment.
		if (changeViewPager != null) {
			changeViewPager.interrupt();
		}
	}

	private void listView_alarmClock() {

		// The adapter is given clockList itself, so it must keep being changed in place; replacing
		// the field with a new list would leave the adapter showing the old one.
		myListViewAdapter_AlarmClock = new MyListViewAdapter_AlarmClock(
				getActivity(), clockList, user_id);
		listView_alarmClock.setAdapter(myListViewAdapter_AlarmClock);

		listView_alarmClock.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						AddAlarmClock_Activity.class);
				Bundle bundle = new Bundle();
				// Row positions run one ahead of clockList: position 1 opens clockList.get(0). The
				// edit screen gets the alarm as a Parcelable under "editClock"; the add button
				// opens the same activity without it.
				bundle.putParcelable("editClock", clockList.get(position - 1));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		listView_alarmClock
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The dialog only starts the delete; the row disappears later, when
						// message 3 arrives.
						new AlertDialog.Builder(getActivity())
								.setTitle("是否删除闹钟？")
								// 设置标题
								.setPositiveButton(
										"删除", // 设置删除按钮及监听事件
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 调用网络请求
												httpPost_remove(position - 1);
											}
										}
								)
								.setNegativeButton("取消", null).show(); // 显示AlertDialog对话框
						// Consumed, so the row's click does not also open the edit screen.
						return true;
					}
				});

		addClock_alarmClock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						AddAlarmClock_Activity.class));
			}
		});
	}

	/**
	 * Builds the pages as copy of banner 3, banners 1 to 3, copy of banner 1. Each image is loaded
	 * with the cache name stored under "bannerN" and the url under "bannerNimgUrl"; both are null
	 * until a server load has saved them.
	 */
	private void banner_ViewPager() {

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

		// 第一个界面
		View view01 = layoutInflater.inflate(R.layout.alarmclock_child01, null);
		banner01 = (ImageView) view01.findViewById(R.id.banner01);
		int bannerID = 1;
		CrashApplication.imageManager.loadBigBitmap(
				sharedPreferences.getString("banner" + bannerID, null),
				banner01, sharedPreferences.getString("banner" + bannerID
						+ "imgUrl", null), 0, 0);

		// 第二个界面
		View view02 = layoutInflater.inflate(R.layout.alarmclock_child02, null);
		banner02 = (ImageView) view02.findViewById(R.id.banner02);
		bannerID = 2;
		CrashApplication.imageManager.loadBigBitmap(
				sharedPreferences.getString("banner" + bannerID, null),
				banner02, sharedPreferences.getString("banner" + bannerID
						+ "imgUrl", null), 0, 0);

		// 第三个界面
		View view03 = layoutInflater.inflate(R.layout.alarmclock_child03, null);
		banner03 = (ImageView) view03.findViewById(R.id.banner03);
		bannerID = 3;
		CrashApplication.imageManager.loadBigBitmap(
				sharedPreferences.getString("banner" + bannerID, null),
				banner03, sharedPreferences.getString("banner" + bannerID
						+ "imgUrl", null), 0, 0);

		// 第四个界面
		View view04 = layoutInflater.inflate(R.layout.alarmclock_child01, null);
		banner04 = (ImageView) view04.findViewById(R.id.banner01);
		bannerID = 1;
		CrashApplication.imageManager.loadBigBitmap(
				sharedPreferences.getString("banner" + bannerID, null),
				banner04, sharedPreferences.getString("banner" + bannerID
						+ "imgUrl", null), 0, 0);

		// 第五个界面
		View view05 = layoutInflater.inflate(R.layout.alarmclock_child03, null);
		banner05 = (ImageView) view05.findViewById(R.id.banner03);
		bannerID = 3;
		CrashApplication.imageManager.loadBigBitmap(
				sharedPreferences.getString("banner" + bannerID, null),
				banner05, sharedPreferences.getString("banner" + bannerID
						+ "imgUrl", null), 0, 0);

		// view05 goes first so that index 0 holds banner 3 and indexes 1 to 3 hold banners 1 to 3
		// in order.
		viewLists.add(view05);
		viewLists.add(view01);
		viewLists.add(view02);
		viewLists.add(view03);
		viewLists.add(view04);

		// 设置adapter
		viewPager.setAdapter(new MyViewPagerAdapter(viewLists));
		// Starts on the real first banner, so swiping back from it lands on the copy at index 0.
		viewPager.setCurrentItem(1);// 设置viewPager显示第一个页面为焦点对象

		viewPager
				.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

						final int current = viewPager.getCurrentItem();
						// Pages 1 to 3 light their own dot. Page 4 is the copy of banner 1 and page
						// 0 is the copy of banner 3, so they light dots 1 and 3 and then jump.
						switch (current) {
						case 1:
							closeIndicatorState();
							indicator_AlarmClockViewPager01
									.setImageResource(R.drawable.small_circle_solid);
							break;
						case 2:
							closeIndicatorState();
							indicator_AlarmClockViewPager02
									.setImageResource(R.drawable.small_circle_solid);
							break;
						case 3:
							closeIndicatorState();
							indicator_AlarmClockViewPager03
									.setImageResource(R.drawable.small_circle_solid);
							break;
						case 4:
							closeIndicatorState();
							indicator_AlarmClockViewPager01
									.setImageResource(R.drawable.small_circle_solid);
							// One second later the pager jumps without animation to index 1, which
							// shows the same banner, so the strip seems to loop forward.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									viewPager.setCurrentItem(1, false);
								}
							}, 1000); // 设置延时1000ms
							break;
						case 0:
							closeIndicatorState();
							indicator_AlarmClockViewPager03
									.setImageResource(R.drawable.small_circle_solid);
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									// With five pages this is index 3, the real banner 3 that the
									// copy at index 0 stands in for.
									viewPager
											.setCurrentItem(
													viewLists.size() - 2,
													false);
								}
							}, 1000); // 设置延时1000ms

							break;
						}
					}
				});

		// Any touch puts the countdown to 5, so the next automatic advance waits about five
		// seconds after the last touch; returning false leaves the swipe to the pager.
		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					startTime = 5;
					break;
				default:
					break;
				}

				return false;
			}
		});
	}

	// 从缓存中加载banner图片
	private void setImage(ImageView imageView, int bannerID) {
		// The cache name comes from "bannerN", or "" when none is stored; a null bitmap leaves the
		// view's current image in place.
		Bitmap bitmap = CrashApplication.imageManager.loadBitmap(
				sharedPreferences.getString("banner" + bannerID, ""), 0, 0);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	// 封装一个网络请求方法
	private void httpPost() {

		threadPool.execute(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {

				// This local hides the field: each load fills its own list on a pool thread, and
				// message 1 hands it to the main thread, which merges it into clockList.
				final ArrayList<Clock> clockListCache = new ArrayList<Clock>();

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(serverPath);
				// Form fields of the signed request: api_secret is the MD5 of the JSON input text
				// followed by Data.api_secret.
				List<NameValuePair> data = new ArrayList<NameValuePair>();

				try {
					JSONObject jsonObject_post = new JSONObject();

					jsonObject_post.put("id", user_id);
					jsonObject_post.put("page", page);

					data.add(new BasicNameValuePair("api_target",
							Data.api_target));
					data.add(new BasicNameValuePair("api_client",
							Data.api_client));
					data.add(new BasicNameValuePair("api_secret", MD5Util.MD5(
							jsonObject_post + Data.api_secret + "")));
					data.add(new BasicNameValuePair("api_input", jsonObject_post
							.toString()));
					data.add(new BasicNameValuePair("api_timespan", "1111"));
					UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
							data, "utf-8");
					post.setEntity(urlEncodedFormEntity);
					HttpResponse response = client.execute(post);
					Log.i("getClock",
							String.valueOf(response.getStatusLine()
									.getStatusCode()));
					// Any status other than 200 ends the load with message 2.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting = EntityUtils.toString(response
								.getEntity());
						JSONObject jsonObject_result = new JSONObject(
								jsonSrting);

						// Only code "1" counts as success. getString throws when "errorMsg" is
						// missing, so such a reply also reaches the catch and sends 2.
						String code = jsonObject_result.getString("code");
						jsonObject_result.getString("errorMsg");
						if (code.equals("1")) {

							JSONObject jsonObject_resultData = jsonObject_result
									.getJSONObject("resultData");
							// ---------------banner相关
							String bannerVersion = jsonObject_resultData
									.getString("bannerVersion");
							String old_bannerVersion = sharedPreferences
									.getString("bannerVersion", null);
							JSONArray banners = jsonObject_resultData
									.getJSONArray("banners");
							for (int i = 0; i < banners.length(); i++) {
								JSONObject obj = banners.getJSONObject(i);
								int imgId = obj.getInt("id");
								String imgUrl = obj.getString("imageUrl");
								if (old_bannerVersion == null
										|| !bannerVersion
												.equals(old_bannerVersion)) {
									refreshBannerImage(imgId, imgUrl);
								} else {
									Log.i("old_bannerVersion",
											old_bannerVersion);
									String bannerID = sharedPreferences
											.getString("banner" + imgId, null);
									String bannerUrl = sharedPreferences
											.getString("banner" + imgId
													+ "imgUrl", null);
									if (bannerID == null || bannerUrl == null) {
										refreshBannerImage(imgId, imgUrl);
									}
								}
							}
							// refreshBannerImage only puts its entries, so this commit also writes
							// the names and urls it stored.
							editor.putString("bannerVersion", bannerVersion);
							editor.commit();

							// ---------------闹钟列表
							JSONArray alarms = jsonObject_resultData
									.getJSONArray("alarms");

							for (int i = 0; i < alarms.length(); i++) {

								JSONObject obj = alarms.getJSONObject(i);
								Clock clock = new Clock();
								clock.setId(obj.getInt("id"));

								// 将repeats转换为“周几”
								String[] week_List = new String[] { "周一",
										"周二", "周三", "周四", "周五", "周六", "周日" };
								List<String> repeatList_interval = new ArrayList<String>();
								String repeats = obj.getString("repeats");
								// repeats is a comma list of day numbers 1 to 7, with 1 as 周一.
								// Blank entries are skipped. A number outside 1 to 7 throws, and
								// the catch below reports the page as not loaded (2).
								String[] repeats_List = repeats.split(",");
								for (int j = 0; j < repeats_List.length; j++) {

									if (repeats_List[j].trim() != null
											&& !repeats_List[j].trim().equals(
													"")) {
										repeatList_interval.add(week_List[Integer
												.parseInt(repeats_List[j]
														.trim()) - 1]);
									}
								}

								// For example repeats "1,3" gives the list text "[周一, 周三]", and
								// the substring drops the brackets to leave "周一, 周三". Seven
								// entries become 每天 and none become 仅响一次.
								if (repeatList_interval.size() == 7) {
									clock.setRepeats("每天");
								} else if (repeatList_interval.size() == 0) {
									clock.setRepeats("仅响一次");
								} else {
									clock.setRepeats(repeatList_interval
											.toString().substring(
													1,
													repeatList_interval
															.toString()
															.length() - 1));
								}

								clock.setWaketime(obj.getString("waketime"));
								clock.setStatus(obj.getInt("status"));
								clock.setType(obj.getInt("type"));
								clock.setFree(obj.getInt("free"));
								clock.setFreeStatus(obj.getInt("freestatus"));
								clock.setSex(obj.getInt("callsex"));
								// Loaded alarms always get role id 0 here.
								clock.setRoleId(0);

								clockListCache.add(clock);
							}

							// An empty page with alarms already shown means paging has run out
							// (message 6). An empty page with nothing shown means the user has no
							// alarms (message 5). A non-200 status or a failure sends message 2.
							if (clockListCache.size() == 0
									&& clockList.size() != 0) {
								handler.sendEmptyMessage(6);
								return;
							}
							if (clockListCache.size() == 0
									&& clockList.size() == 0) {
								handler.sendEmptyMessage(5);
								return;
							}
							// arg1 is the page number actually sent in this request, not the page
							// field, which a later pull may already have changed.
							handler.obtainMessage(1, jsonObject_post.getInt("page"), 0, clockListCache).sendToTarget();
						} else {

							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				} finally {
					// 释放链接
					client.getConnectionManager().shutdown();
				}
			}
		});
	}

	/**
	 * Each call makes a new cache name from the id and the MD5 of the current time to the second,
	 * so a fresh download never reuses the old name. imgId picks banner[imgId - 1], so ids must be
	 * 1 to 5; anything else throws into httpPost's catch and sends message 2.
	 */
	private void refreshBannerImage(int imgId, String imgUrl) {
		// 刷新图片内容
		long time = System.currentTimeMillis();// 获取手机的时间
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd-HH:mm:ss");// 设置时间的格式
		Date date = new Date(time);// 时间转化为标准的时间格式
		String imageName = "banner" + imgId + "--"
				+ MD5Util.MD5(formatter.format(date));// 处理缓存到手机的名字
		ImageView[] banner = new ImageView[] { banner01, banner02, banner03,
				banner04, banner05 };
		Log.i("banner", "imgId:" + imgId + "---imageName:" + imageName
				+ "--banner[imgId-1]:" + banner[imgId - 1].toString());
		CrashApplication.imageManager.loadBigBitmap(imageName, banner[imgId - 1],
				imgUrl, 0, 0);
		// Ids 1 and 3 also appear on the copy pages, so those views get the same image.
		if (imgId == 1) {
			// imgId == 1，需刷新banner04
			CrashApplication.imageManager.loadBigBitmap(imageName, banner[3],
					imgUrl, 0, 0);
		}
		if (imgId == 3) {
			// imgId == 3,需刷新banner05
			CrashApplication.imageManager.loadBigBitmap(imageName, banner[4],
					imgUrl, 0, 0);
		}
		// Stored but not committed here; httpPost commits after its banner loop.
		editor.putString("banner" + imgId, imageName);
		editor.putString("banner" + imgId + "imgUrl", imgUrl);
	}

	// 删除闹钟
	private void httpPost_remove(final int position) {
		// Read here, on the main thread that changes clockList.
		final Clock clock = clockList.get(position);
		// Signed like the list request, but with fixed target, client and secret strings, and with
		// uid and aid taken from user_id and the chosen alarm.
		threadPool.execute(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				String serverPath = Data.serverIP + "/wake/alarm/removeAlarm";
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(serverPath);
				List<NameValuePair> data = new ArrayList<NameValuePair>();

				try {
					JSONObject jsonObject_post = new JSONObject();

					jsonObject_post.put("uid", user_id);
					jsonObject_post.put("aid", clock.getId());

					data.add(new BasicNameValuePair("api_target", "wake1.0"));
					data.add(new BasicNameValuePair("api_input", jsonObject_post
							.toString()));
					data.add(new BasicNameValuePair("api_timespan", "1111"));
					data.add(new BasicNameValuePair("api_client",
							"android 1.0.0"));
					data.add(new BasicNameValuePair("api_secret", MD5Util
							.MD5(jsonObject_post + "API_SECRET_PLACEHOLDER")));
					UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
							data, "utf-8");
					post.setEntity(urlEncodedFormEntity);
					HttpResponse response = client.execute(post);
					Log.i("removeClock",
							String.valueOf(response.getStatusLine()
									.getStatusCode()));
					// A non-200 status sends no message and an exception is only printed, so the
					// user hears back only on code "1" (message 3) or another code (message 4).
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting = EntityUtils.toString(response
								.getEntity());
						JSONObject jsonObject_result = new JSONObject(
								jsonSrting);

						String code = jsonObject_result.getString("code");
						jsonObject_result.getString("errorMsg");
						if (code.equals("1")) {
							// The Clock object itself travels with the message so the handler can
							// remove it from the lists on the main thread.
							handler.obtainMessage(3, clock).sendToTarget();
						} else {
							handler.sendEmptyMessage(4);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// 释放链接
					client.getConnectionManager().shutdown();
				}
			}
		});
	}

	// handler
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Codes: 0 advance banner, 1 append loaded page, 2 load failed or refused, 3 and 4
			// delete result, 5 no alarms, 6 no more pages.
			switch (msg.what) {
			case 0:
				// The next index wraps at the last page: from index 3 the target is 4, which
				// equals size - 1 and becomes 1, so automatic scrolling cycles 1, 2, 3, 1.
				handler.post(new Runnable() {

					@Override
					public void run() {
						// 设置当前位置和下一个位置
						int nextItem = viewPager.getCurrentItem() + 1;

						if (nextItem == viewLists.size() - 1) {
							nextItem = 1;
						}
						viewPager.setCurrentItem(nextItem, true);
					}
				});
				break;
			case 1:
				// Only this message appends the loaded page (obj); a first page (arg1) replaces
				// the list, so two page-1 loads that overlap do not list it twice.
				clockListCache = (ArrayList<Clock>) msg.obj;
				// obj is the page list built by the pool thread; only the main thread touches it
				// from here on.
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
				// The InComplete variants end both pull states when nothing new arrived.
				listView_alarmClock.onPullupRefreshInComplete();
				listView_alarmClock.onPulldownRefreshInComplete();
				// The toast is skipped when the fragment is no longer attached to an activity.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "无法获得闹钟数据", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 3:
				// The deleted alarm (obj) leaves both lists here, on the main thread that reads
				// them; it is in the cache only if it came with the last loaded page.
				clockList.remove(msg.obj);
				clockListCache.remove(msg.obj);
				myListViewAdapter_AlarmClock.notifyDataSetChanged();
				Toast.makeText(getActivity(), "删除闹钟成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				Toast.makeText(getActivity(), "删除闹钟失败", Toast.LENGTH_SHORT)
						.show();
				break;
			// Only sent when the first data request returns nothing and no alarms are shown; page
			// keeps its value.
			case 5:
				listView_alarmClock.onPullupRefreshInComplete();
				listView_alarmClock.onPulldownRefreshInComplete();
				Toast.makeText(getActivity(), "您尚未创建闹钟", Toast.LENGTH_SHORT)
						.show();
				break;
			case 6:
				// Only the pull-up state ends here, and page keeps the number of the empty page
				// that was asked for.
				listView_alarmClock.onPullupRefreshComplete();
				Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	// viewPager线程
	private Runnable changeViewPager_runnable = new Runnable() {

		@Override
		public void run() {

			// Ticks once per second until onDestroy interrupts it. When startTime reaches 0 it is
			// reset to 3 and message 0 advances the banner, so with no touch the banner moves about
			// every three seconds.
			while (true) {

				// When the count hits 0 the message goes out without sleeping; e.g. after a touch
				// (5) the next advance comes five ticks later.
				if (startTime == 0) {

					startTime = 3;
					handler.sendEmptyMessage(0);
					continue;
				}
				try {
					// An interrupt is seen only here, during sleep, so after onDestroy the thread
					// ends at its next sleep.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				startTime--;
			}
		}
	};

	// viewPager指示器改变状态
	private void closeIndicatorState() {

		// Clears all three dots so the caller can light exactly one.
		indicator_AlarmClockViewPager01
				.setImageResource(R.drawable.small_circle_hollow);
		indicator_AlarmClockViewPager02
				.setImageResource(R.drawable.small_circle_hollow);
		indicator_AlarmClockViewPager03
				.setImageResource(R.drawable.small_circle_hollow);

	}

	// 初始化
	private void initialize() {

		// Every view is looked up in the inflated alarm_clock root, so these ids must be in that
		// layout.
		viewPager = (ViewPager) view.findViewById(R.id.viewPager_alarmClock);
		listView_alarmClock = (MyListViewPullDownAndUp) view
				.findViewById(R.id.listView_alarmClock);
		indicator_AlarmClockViewPager01 = (ImageView) view
				.findViewById(R.id.indicator_AlarmClockViewPager01);
		indicator_AlarmClockViewPager02 = (ImageView) view
				.findViewById(R.id.indicator_AlarmClockViewPager02);
		indicator_AlarmClockViewPager03 = (ImageView) view
				.findViewById(R.id.indicator_AlarmClockViewPager03);
		addClock_alarmClock = (ImageView) view
				.findViewById(R.id.addClock_alarmClock);
	}
}
