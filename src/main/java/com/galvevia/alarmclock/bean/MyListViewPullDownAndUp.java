/*
 * Pull gestures are handled in onTouchEvent. A downward drag at the top moves the header's top
 * padding and steps state from DONE through PULL_TO_REFRESH or RELEASE_TO_REFRESH, then to
 * REFRESHING on release. An upward drag at the bottom sets isLoading and calls pullUpRefresh at
 * once. REFRESHING and isLoading each block new gestures until the matching complete method runs.
 */
package com.galvevia.alarmclock.bean;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that refreshes when pulled down at its top and loads more when pulled up at its
 * bottom. It always holds one header row (the pull-down header), so list positions are one more
 * than the adapter's; the load-more footer sits after the last row. The owner ends each refresh
 * with onPulldownRefreshComplete/onPullupRefreshComplete (or the InComplete forms when nothing was
 * loaded).
 */
public class MyListViewPullDownAndUp extends ListView {

	public interface RefreshListener {
		void pullDownRefresh(View view);

		void pullUpRefresh(View view);
	}

	private static final int RATIO = 2;	// 手指移动距离与头部下拉距离之比
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private RefreshListener refreshListener;
	private LinearLayout headerView;
	private TextView headerText;
	private TextView footerText;
	private int headerHeight;
	private int state = DONE;
	private boolean isLoading = false;
	private boolean isPulling = false;
	private float startY;
	private int touchSlop;

	public MyListViewPullDownAndUp(Context context) {
		super(context);
		init(context);
	}

	public MyListViewPullDownAndUp(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyListViewPullDownAndUp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 50 dp converted to pixels and used for both the header and footer rows: a density of 3
		// gives 150.
		headerHeight = (int) (50 * getResources().getDisplayMetrics().density);
		// 头部：上内边距为负的头部高度时隐藏，下拉时随手指露出
		headerView = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setText("下拉刷新");
		headerView.addView(headerText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		headerView.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(headerView, null, false);
		// 底部：只在加载更多时显示
		LinearLayout footerView = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setText("正在加载...");
		footerText.setVisibility(View.GONE);
		footerView.addView(footerText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		addFooterView(footerView, null, false);
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 下拉刷新结束，收起头部
	 */
	public void onPulldownRefreshComplete() {
		// Until this runs, state stays REFRESHING, which blocks both another pull-down and any
		// pull-up.
		state = DONE;
		headerText.setText("下拉刷新");
		headerView.setPadding(0, -headerHeight, 0, 0);
	}

	/**
	 * 下拉刷新结束（没有加载数据），收起头部
	 */
	public void onPulldownRefreshInComplete() {
		onPulldownRefreshComplete();
	}

	/**
	 * 上拉加载结束，隐藏底部
	 */
	public void onPullupRefreshComplete() {
		// Until this runs, isLoading blocks both another pull-up and any pull-down.
		isLoading = false;
		footerText.setVisibility(View.GONE);
	}

	/**
	 * 上拉加载结束（没有加载数据），隐藏底部
	 */
	public void onPullupRefreshInComplete() {
		onPullupRefreshComplete();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The start point is also recorded here because a row that handles ACTION_DOWN keeps that
		// event from reaching this view's onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
			isPulling = false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				isPulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - startY;
				// Once a pull has started, it keeps this branch for the rest of the gesture, even
				// if the finger moves back up.
				if (isPulling || (state != REFRESHING && !isLoading && dy > touchSlop && isAtTop())) {
					if (!isPulling) {
						isPulling = true;
						// 取消列表自身的按下状态，下拉时不会触发点击或长按
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(cancel);
						cancel.recycle();
					}
					// Finger distance is halved. With a 150 px header, a 200 px drag gives padding
					// -50 (pull to refresh) and a 300 px drag gives 0 (release to refresh). The
					// max keeps the header from shrinking below hidden.
					int paddingTop = (int) (dy / RATIO) - headerHeight;
					headerView.setPadding(0, Math.max(paddingTop, -headerHeight), 0, 0);
					if (paddingTop >= 0) {
						state = RELEASE_TO_REFRESH;
						headerText.setText("松开刷新");
					} else {
						state = PULL_TO_REFRESH;
						headerText.setText("下拉刷新");
					}
					// Consumed so the list does not scroll while the header is being pulled.
					return true;
				}
				if (!isAtTop()) {
					// 从列表中间滑到顶部时，下拉距离从到达顶部处算起
					startY = ev.getY();
				}
				// Pull-up fires during the move, not on release, and only from the idle state;
				// without a listener it completes at once so isLoading does not stay set.
				if (dy < -touchSlop && state == DONE && !isLoading && isAtBottom()) {
					isLoading = true;
					footerText.setVisibility(View.VISIBLE);
					if (refreshListener != null) {
						refreshListener.pullUpRefresh(this);
					} else {
						onPullupRefreshComplete();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isPulling) {
					isPulling = false;
					// Only a real ACTION_UP past the threshold starts a refresh; a cancel or a
					// short pull collapses the header.
					if (state == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP
							&& refreshListener != null) {
						state = REFRESHING;
						headerText.setText("正在刷新...");
						// Zero top padding keeps the whole header shown while refreshing.
						headerView.setPadding(0, 0, 0, 0);
						refreshListener.pullDownRefresh(this);
					} else {
						onPulldownRefreshComplete();
					}
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Position 0 is the header row, so this is true when the header's top edge is at or below the
	 * top padding.
	 */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	/**
	 * 列表有数据行，且最后一行已完整显示
	 */
	private boolean isAtBottom() {
		int count = getCount();
		// getCount includes the header and footer, so with no data rows (count 2, one of each)
		// this returns false.
		if (count <= getHeaderViewsCount() + getFooterViewsCount() || getChildCount() == 0) {
			return false;
		}
		// Position count - 1 is the footer, so this tests that the footer's bottom edge lies
		// inside the padded height.
		return getLastVisiblePosition() == count - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
	}
}
