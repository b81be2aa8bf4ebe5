/*
 * Sets the header's height by hand from touch events. While the list is at its top, each finger
 * move grows or shrinks the header, and the event is consumed so the list does not scroll. On
 * release the header either collapses to 0, or, if it reached mRefreshHeight, stays at that height
 * with mPullRefreshing set and onRefresh called. Only setHeaderHeight sizes the header and sets
 * its text, so every height change also updates the hint.
 */
package com.prinovio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a header row always at position 0 and a footer row after the items. Pulling the
 * list down past the header calls onRefresh, a tap on the footer calls onLoadMore; each stays busy
 * until its stop call.
 */
public class XListView extends ListView {
	// The header grows by the finger's move divided by this.
	private static final float PULL_RATIO = 1.8f;

	private TextView mHeaderView;
	private TextView mFooterView;
	private IXListViewListener mListener;
	private int mRefreshHeight;
	/**
	 * -1 means no move has been seen since the last down or release. The first move after that
	 * counts as zero distance.
	 */
	private float mLastY = -1;
	private String mRefreshTime;
	private boolean mEnablePullRefresh = true, mPullRefreshing;
	private boolean mEnablePullLoad = true, mPullLoading;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		// 60 dp in all: at density 2.0 the padding is 24 px, so a pull must open the header to 120
		// px to refresh.
		mRefreshHeight = padding * 5;

		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		// Gives the header its layout params before it is added, so getHeaderHeight always has
		// params to read.
		setHeaderHeight(0);
		// The header is not selectable, so tapping it is not an item click. It still takes list
		// position 0, so adapter positions run one ahead of the data.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setPadding(padding, padding, padding, padding);
		mFooterView.setText("查看更多");
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag stops repeated taps from calling onLoadMore again before stopLoadMore
				// is called.
				if (mEnablePullLoad && !mPullLoading) {
					mPullLoading = true;
					mFooterView.setText("正在加载…");
					if (mListener != null) {
						mListener.onLoadMore();
					}
				}
			}
		});
		addFooterView(mFooterView, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterView.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterView.setText("查看更多");
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Moving the finger back up can push the computed height below zero, so it is clamped
		// here.
		height = Math.max(height, 0);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
		// ListView measures a row of height 0 as wrap content; the TextView's own height keeps it at 0.
		mHeaderView.setHeight(height);
		if (mPullRefreshing) {
			mHeaderView.setText("正在刷新…");
		} else {
			String tip = height >= mRefreshHeight ? "松开刷新" : "下拉刷新";
			mHeaderView.setText(mRefreshTime == null ? tip : tip + "\n最近更新：" + mRefreshTime);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The distance since the previous event, measured in screen coordinates.
			float deltaY = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Acts only at the top of the list, and only if the header is already open or the
			// finger moves down. A move up with the header closed falls through and scrolls the
			// list.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// With PULL_RATIO 1.8, a 90 px finger move adds 50 px of header.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / PULL_RATIO));
				return true;
			}
			break;
		// Any other action, such as up or cancel, ends the gesture.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > 0) {
				// Past the threshold the header snaps to exactly mRefreshHeight and stays there
				// until stopRefresh.
				if (getHeaderHeight() >= mRefreshHeight) {
					mPullRefreshing = true;
					setHeaderHeight(mRefreshHeight);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// Downs, releases and moves not taken above still reach the ListView, so it scrolls and
		// clicks as usual.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
