/*
 * Tests XListView's pull-to-refresh header and load-more footer on a two-row ArrayAdapter,
 * counting the listener's calls. A long pull calls onRefresh once, and later pulls are ignored
 * until stopRefresh. The header keeps its room while a refresh runs and gives it up when the
 * refresh stops. The footer works the same way with onLoadMore and stopLoadMore. Turning either
 * feature off stops its callback, and turning load-more off also hides the footer.
 */
package com.prinovio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
	private XListView list;
	/**
	 * Counts of onRefresh and onLoadMore calls since create().
	 */
	private int refreshes, loads;

	@Before
	public void create() {
		list = new XListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
				new String[] {"a", "b"}));
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}

			@Override
			public void onLoadMore() {
				loads++;
			}
		});
	}

	/**
	 * A pull starts at y = 0 and moves in 20 px steps up to distance before lifting. For example,
	 * 60 sends moves at 0, 20, 40 and 60.
	 */
	private void pull(float distance) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		for (float y = 0; y <= distance; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, distance, 0));
	}

	// The room the header takes as the list lays it out; none when the list leaves it out.
	private int headerHeight() {
		// Measuring and laying out at a fixed 480 x 800 makes the children reflect the header's
		// current height before it is read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getFirstVisiblePosition() == 0 ? list.getChildAt(0).getHeight() : 0;
	}

	/**
	 * The footer is the adapter's last view, which the XListView adds after the two rows.
	 */
	private View footer() {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(adapter.getCount() - 1, null, list);
	}

	@Test
	public void aLongPullRefreshesOnceUntilStoppedAndNotWhenRefreshIsOff() {
		assertEquals(0, headerHeight());
		// A 60 px pull is too short to refresh. The first 400 px pull refreshes, and the second is
		// ignored because a refresh is still running; meanwhile the header stays open.
		pull(60);
		assertEquals(0, refreshes);
		pull(400);
		pull(400);
		assertEquals(1, refreshes);
		assertTrue(headerHeight() > 0);
		// stopRefresh closes the header and lets the next long pull refresh again, bringing the
		// count to 2.
		list.stopRefresh();
		assertEquals(0, headerHeight());
		pull(400);
		assertEquals(2, refreshes);

		list.stopRefresh();
		// With pull refresh off, a long pull neither calls onRefresh nor opens the header.
		list.setPullRefreshEnable(false);
		pull(400);
		assertEquals(2, refreshes);
		assertEquals(0, headerHeight());
	}

	@Test
	public void theFooterLoadsMoreOnceUntilStoppedAndNotWhenLoadMoreIsOff() {
		// The second click comes while the first load is still running, so only one onLoadMore is
		// counted until stopLoadMore.
		footer().performClick();
		footer().performClick();
		assertEquals(1, loads);
		list.stopLoadMore();
		footer().performClick();
		assertEquals(2, loads);

		list.stopLoadMore();
		// With load-more off, the footer is hidden and a click on it calls nothing.
		list.setPullLoadEnable(false);
		assertEquals(View.GONE, footer().getVisibility());
		footer().performClick();
		assertEquals(2, loads);
	}
}
