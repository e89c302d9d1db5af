/*
 * Shows two lists of users in a ViewPager, with a custom switch and swiping kept in step so either
 * one changes the page. Both pages are inflated in onCreate, and onCreateView then runs init,
 * which attaches the pager adapter, the two list adapters and the listeners. One refresh listener
 * serves both lists and picks downRefresh or upRefresh by the pulled view's id. Those methods wait
 * 2 seconds on a worker thread, then post back through handler to redraw the list and end its
 * refresh state. The call button picks a random entry of mList and opens OnlineActivity with it.
 */
package com.galvevia.alarmclock.community;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.CommonAdapter;
import com.galvevia.alarmclock.adapter.MyViewPagerAdapter;
import com.galvevia.alarmclock.adapter.SpecialAdapter;
import com.galvevia.alarmclock.bean.MyListViewPullDownAndUp;
import com.galvevia.alarmclock.bean.MySwitch;
import com.galvevia.alarmclock.bean.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Community extends Fragment {

	private List<User> mList;
	/**
	 * Page order matters: index 0 is the common page and index 1 the special page, which is how
	 * the switch and onPageSelected map to pages.
	 */
	private List<View> mViewList = new ArrayList<View>();
	private ViewPager mViewpager;
	private MySwitch mSwitch;
	private View commonView,specialView;
	private CommonAdapter commonAdapter;
	private SpecialAdapter specialAdapter;
	private MyListViewPullDownAndUp commonListView,specialListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pages are built here, before onCreateView, so that init can hand mViewList to the
		// pager adapter and wire both list views; with a null parent they stay unattached until
		// the pager adds them.
		commonView=LayoutInflater.from(getActivity()).inflate(R.layout.user_type, null);
		specialView=LayoutInflater.from(getActivity()).inflate(R.layout.user_type_special, null);
		commonListView=(MyListViewPullDownAndUp) commonView.findViewById(R.id.common_refreshable_view);
		specialListView=(MyListViewPullDownAndUp) specialView.findViewById(R.id.special_refreshable_view);
		mViewList.add(commonView);
		mViewList.add(specialView);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends any pull-down or pull-up state still showing on either list, because a refresh
		// thread may not yet have posted its completion when the view goes away.
		commonListView.onPulldownRefreshComplete();
		commonListView.onPullupRefreshComplete();
		specialListView.onPulldownRefreshComplete();
		specialListView.onPullupRefreshComplete();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_community,null);
		init(view);
		return view;
	}

	private void init(View view) {
		mSwitch=(MySwitch) view.findViewById(R.id.sv_test);
		mViewpager=(ViewPager) view.findViewById(R.id.type_change);
		MyViewPagerAdapter viewPagerAdater=new MyViewPagerAdapter(mViewList);
		mViewpager.setAdapter(viewPagerAdater);
		initCommonView(commonView);
		initSpecialView(specialView);
		mSwitch.setTextTrue("普通");
		mSwitch.setTextFalse("定制");
		// Checked selects page 0 and unchecked page 1; onPageSelected below does the reverse with
		// changeChecked, so a swipe also moves the switch.
		mSwitch.setOnCheckedChangeListener(new MySwitch.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(boolean isChecked) {
				if(isChecked){
					mViewpager.setCurrentItem(0);
				}else{
					mViewpager.setCurrentItem(1);
				}

			}
		});

		mViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if(position==0){
					mViewList.get(0);
					mSwitch.changeChecked(true);
				}else{
					mViewList.get(1);
					mSwitch.changeChecked(false);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {	
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	private void initSpecialView(View view) {
		// Both adapters are built over the same mList reference, so the two pages draw from one
		// list.
		specialAdapter=new SpecialAdapter(getActivity(), mList);
		specialListView.setAdapter(specialAdapter);
		specialListView.setRefreshListener(refreshListener);
	}
	private void initCommonView(View view) {
		Button btCall=(Button) view.findViewById(R.id.bt_call);
		commonAdapter=new CommonAdapter(getActivity(), mList);
		commonListView.setAdapter(commonAdapter);
		commonListView.setRefreshListener(refreshListener);
		btCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//没有可拨打的用户时不跳转
				if(mList == null || mList.isEmpty()){
					return;
				}
				Bundle mBundle = new Bundle();
				// nextInt(size) returns 0 to size-1; for 3 users it picks index 0, 1 or 2. The
				// guard above matters because nextInt throws on 0.
				int randomIndex = new Random().nextInt(mList.size());
				User user = mList.get(randomIndex);
				// OnlineActivity has to read the user as a Serializable extra under the key
				// "user".
				mBundle.putSerializable("user", user);
				Intent intent = new Intent();
				intent.putExtras(mBundle);
				intent.setClass(getActivity(), OnlineActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; refresh threads post through
	 * it so that adapter, list and Toast calls run there.
	 */
	Handler handler=new Handler();
	/**
	 * Tells the two lists apart by the id of the pulled view, so each list must keep the id it has
	 * in its layout.
	 */
	MyListViewPullDownAndUp.RefreshListener refreshListener=new MyListViewPullDownAndUp.RefreshListener() {
		@Override
		public void pullDownRefresh(View view) {
			switch (view.getId()) {
			case R.id.common_refreshable_view:
				downRefresh(commonListView,commonAdapter);
				break;
			case R.id.special_refreshable_view:
				downRefresh(specialListView,specialAdapter);
			default:
				break;
			}

		}

		@Override
		public void pullUpRefresh(View view) {
			switch (view.getId()) {
			case R.id.common_refreshable_view:
				upRefresh(commonListView,commonAdapter);
				break;
			case R.id.special_refreshable_view:
				upRefresh(specialListView,specialAdapter);
				break;
			default:
				break;
			}		
		}
	};

	/**
	 * Waits 2000 ms on a new thread, then on the handler's thread redraws from whatever the
	 * adapter now holds and clears the pull-down header state.
	 */
	protected void downRefresh(final MyListViewPullDownAndUp listView,final BaseAdapter adapter) {
		// 模拟网络延迟
		new Thread(new Runnable() {
			@Override
			public void run() {
				SystemClock.sleep(2000);
				handler.post(new Runnable() {					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						listView.onPulldownRefreshComplete();
						Toast.makeText(listView.getContext().getApplicationContext(),
								"下拉数据添加完成", Toast.LENGTH_LONG).show();
						// Logs the last visible row and the adapter's row count.
						System.out.println(listView.getLastVisiblePosition()+ "======="+ adapter.getCount());
					}
				});			
			}
		}).start();
	}

	/**
	 * Same 2-second delay as downRefresh, but ends the pull-up footer state instead.
	 */
	protected void upRefresh(final MyListViewPullDownAndUp listView,final BaseAdapter adapter) {
		// 模拟网络延迟
		new Thread(new Runnable() {
			@Override
			public void run() {
				SystemClock.sleep(2000);
				handler.post(new Runnable() {					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						listView.onPullupRefreshComplete();
						Toast.makeText(listView.getContext().getApplicationContext(),
								"上拉数据加载完成", Toast.LENGTH_LONG).show();
						System.out.println(listView.getLastVisiblePosition()+ "======="+ adapter.getCount());
					}
				});
			}
		}).start();
	}
}
