package com.galvonex.qinzaina.view.delslide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galvonex.qinzaina.R;

/**
 * ListView whose rows slide left by delete_action_len on a horizontal swipe, showing the delete
 * button the row layout keeps at its right edge. The adapters handle the button's click and call
 * OnDeleteListioner.onDelete themselves.
 */
public class DelSlideListView extends ListView {

	private OnDeleteListioner mOnDeleteListioner;
	private ListViewonSingleTapUpListenner mSingleTapUpListenner;
	private GestureDetector mDetector;
	private int mDeleteLen;

	private View mCurrentView; // 正在滑动或已滑开的行
	private float mDownX;
	private boolean isScroll = false; // 本次手势正在横向滑动行
	private boolean isDecided = false; // 本次手势已判定过是否滑动行
	private boolean isDeleteShown = false; // 有一行已滑开
	private boolean isSwallow = false; // 本次手势只用来收起已滑开的行

	public DelSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDeleteLen = getResources().getDimensionPixelSize(R.dimen.delete_action_len);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Only the first scroll of a gesture decides: leftwards and more across than down
				// starts sliding the row under the finger, anything else stays a list scroll.
				if (!isDecided) {
					isDecided = true;
					float dx = e1.getX() - e2.getX();
					float dy = e1.getY() - e2.getY();
					if (dx > 0 && Math.abs(dx) > Math.abs(dy)) {
						// The position comes from the down point, so the row that slides is the
						// one first touched.
						int position = pointToPosition((int) e1.getX(), (int) e1.getY());
						if (position != INVALID_POSITION && mOnDeleteListioner != null
								&& mOnDeleteListioner.isCandelete(position)) {
							// Child indexes count from the first visible row, not from the adapter
							// start.
							mCurrentView = getChildAt(position - getFirstVisiblePosition());
							isScroll = true;
						}
					}
				}
				// onTouchEvent ignores this return value and reads isScroll instead.
				return isScroll;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mSingleTapUpListenner != null) {
					mSingleTapUpListenner.onSingleTapUp();
				}
				// Returning false leaves the tap to the list, whose item click still runs from
				// super.onTouchEvent.
				return false;
			}
		});
	}

	public void setDeleteListioner(OnDeleteListioner listioner) {
		mOnDeleteListioner = listioner;
	}

	public void setSingleTapUpListenner(ListViewonSingleTapUpListenner listenner) {
		mSingleTapUpListenner = listenner;
	}

	/**
	 * While a row is open, a touch outside its delete button only slides it back (no item click,
	 * no list scroll). A touch on the button is dispatched as usual so its click runs, and the row
	 * closes when that finger lifts.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			isSwallow = false;
			// isInDeleteArea reads mCurrentView, which is set whenever isDeleteShown is true.
			if (isDeleteShown && !isInDeleteArea(ev)) {
				hideDelete();
				isSwallow = true;
			}
		}
		if (isSwallow) {
			// Every event of a swallowed gesture, up to its UP, stops here, so neither the list
			// nor its rows see it.
			return true;
		}
		// Taken before dispatch, so an UP that has just opened a row does not close it again at
		// once.
		boolean wasShown = isDeleteShown;
		boolean handled = super.dispatchTouchEvent(ev);
		if (wasShown && ev.getAction() == MotionEvent.ACTION_UP) {
			// The row closes only after dispatch, so the button's click runs with the row still
			// open. onBack is not called on this path.
			mCurrentView.scrollTo(0, 0);
			mCurrentView = null;
			isDeleteShown = false;
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			isScroll = false;
			isDecided = false;
			mDownX = ev.getX();
		}
		boolean wasScroll = isScroll;
		mDetector.onTouchEvent(ev);
		// Until a slide starts, every event, the DOWN included, goes to the list as usual.
		if (!isScroll) {
			return super.onTouchEvent(ev);
		}
		if (!wasScroll) {
			// 开始横向滑动：取消列表自己的按下和滚动
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			// Sent once, on the event that starts the slide, so the list drops its pressed state,
			// pending click and scroll. The obtained copy must be recycled.
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// The offset is measured from the down point and clamped to 0..mDeleteLen. With a
			// length of 120, a 200 px drag left gives 120 and a rightward drag gives 0.
			int scrollX = (int) (mDownX - ev.getX());
			if (scrollX < 0) {
				scrollX = 0;
			} else if (scrollX > mDeleteLen) {
				scrollX = mDeleteLen;
			}
			mCurrentView.scrollTo(scrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 滑过一半则完全打开，否则弹回
			if (mCurrentView.getScrollX() > mDeleteLen / 2) {
				mCurrentView.scrollTo(mDeleteLen, 0);
				isDeleteShown = true;
			} else {
				mCurrentView.scrollTo(0, 0);
				mCurrentView = null;
			}
			isScroll = false;
			break;
		}
		// Every event of a row slide is consumed, so the list never scrolls during it.
		return true;
	}

	private boolean isInDeleteArea(MotionEvent ev) {
		// The rightmost mDeleteLen pixels of the list, within the open row's top and bottom.
		return ev.getX() >= getWidth() - mDeleteLen && ev.getY() >= mCurrentView.getTop()
				&& ev.getY() < mCurrentView.getBottom();
	}

	private void hideDelete() {
		mCurrentView.scrollTo(0, 0);
		mCurrentView = null;
		isDeleteShown = false;
		if (mOnDeleteListioner != null) {
			mOnDeleteListioner.onBack();
		}
	}
}
