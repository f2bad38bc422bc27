package com.galvonex.qinzaina.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galvonex.qinzaina.R;

/**
 * ListView that asks for more data when the user scrolls to its last row and lets go. The
 * "loading more" footer shows until the owner calls setLoading(false).
 */
public class PullLoadListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		public void onLoad();
	}

	private OnLoadListener mOnLoadListener;
	private View mFooterView;
	private boolean isLoading = false;
	private int mLastVisibleItem;
	private int mTotalItemCount;

	public PullLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated with no parent, so the footer's root layout params are not applied. It stays
		// hidden until a load starts.
		mFooterView = LayoutInflater.from(context).inflate(R.layout.layout_list_loading_more, null);
		mFooterView.setVisibility(View.GONE);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;
	}

	/**
	 * Adds the loading footer once; later calls do nothing while it is still there.
	 */
	public void addFooterView() {
		if (getFooterViewsCount() == 0) {
			// The footer is added as not selectable and without data. Any footer already present,
			// even a different one, also stops this add.
			addFooterView(mFooterView, null, false);
		}
	}

	/**
	 * false ends a load: the footer hides and the next scroll to the end may load again.
	 */
	public void setLoading(boolean loading) {
		isLoading = loading;
		mFooterView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This is one past the last visible index. It equals totalItemCount only when the last
		// row, footer included, is on screen. For example, 10 + 8 = 18 of 18 rows.
		mLastVisibleItem = firstVisibleItem + visibleItemCount;
		mTotalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动且已到最后一行时加载更多
		if (scrollState == SCROLL_STATE_IDLE && mLastVisibleItem == mTotalItemCount && !isLoading) {
			// Set before onLoad runs, so later idle events ask for nothing until the owner calls
			// setLoading(false).
			setLoading(true);
			if (mOnLoadListener != null) {
				mOnLoadListener.onLoad();
			}
		}
	}
}
