// Stand-in for the XListView pull-to-refresh list (com.ceyu.common.pulltorefresh): a ListView whose first
// row is a refresh header that grows when the list is pulled down from its top; letting go past
// REFRESH_HEIGHT calls onRefresh, and (when enabled) pulling up at the end calls onLoadMore.
package com.ceyu.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** Pixels the header must be pulled open before a release refreshes (also its height while refreshing). */
	private static final int REFRESH_HEIGHT = 60;

	private final TextView header;
	private IXListViewListener listener;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;
	private float lastY = -1;
	private float pulledUp;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉刷新");
		header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// ListView measures a row whose height is 0 at its natural height; a LinearLayout keeps the header at 0.
		LinearLayout row = new LinearLayout(context);
		row.addView(header);
		addHeaderView(row, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Only sets a flag in this stub; the library's XListView also shows or hides its load-more
	 * footer, which this stub never adds, so here load-more comes only from pulling up past the
	 * end.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
	}

	/** This list never has a load-more footer, so this only sets the adapter. */
	public void setAdapterWithoutFooter(ListAdapter adapter) {
		setAdapter(adapter);
	}

	/**
	 * The header snaps shut at once here, while the library's XListView scrolls it closed with an
	 * animation.
	 */
	public void stopRefresh() {
		refreshing = false;
		header.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulledUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// A DOWN taken by a row arrives here as a MOVE only.
			float dy = lastY == -1 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int height = header.getLayoutParams().height;
			if (!refreshing && getFirstVisiblePosition() == 0 && (dy > 0 || height > 0)) {
				height = Math.max(0, height + (int) dy);
				header.setText(height > REFRESH_HEIGHT ? "松开刷新" : "下拉刷新");
				setHeaderHeight(height);
				return true;
			}
			if (dy < 0 && getLastVisiblePosition() == getCount() - 1) {
				pulledUp -= dy;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			boolean pulled = !refreshing && header.getLayoutParams().height > 0;
			if (pulled) {
				if (header.getLayoutParams().height > REFRESH_HEIGHT) {
					refreshing = true;
					header.setText("正在刷新");
					setHeaderHeight(REFRESH_HEIGHT);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			} else if (pullLoadEnable && !loading && pulledUp > REFRESH_HEIGHT) {
				loading = true;
				if (listener != null) {
					listener.onLoadMore();
				}
			}
			pulledUp = 0;
			if (pulled) {
				// The list did not see the pull, so it must not take the release as a tap on a row.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.height = height;
		header.setLayoutParams(params);
	}
}
