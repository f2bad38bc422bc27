package com.galvonex.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Transparent overlay on the map on which the user draws a fence with one finger stroke. When the
 * finger lifts the stroke is closed and its screen points go to OnFinishDraw.
 */
public class DrawFenceView extends View {

	public interface OnFinishDraw {
		public void finishDraw(ArrayList<DrawPath.PathAction> data);
	}

	private OnFinishDraw mOnFinishDraw;
	private DrawPath mDrawPath;
	private Paint mPaint = new Paint();

	public DrawFenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(5);
		mPaint.setColor(0xaa00ff00);
	}

	public void setOnFinishDraw(OnFinishDraw onFinishDraw) {
		mOnFinishDraw = onFinishDraw;
	}

	/**
	 * 清除已画的路径
	 */
	public void clear() {
		// With no path, onDraw draws nothing, so the overlay shows empty.
		mDrawPath = null;
		invalidate();
	}

	/**
	 * Always returns true so the view keeps the gesture; returning false on DOWN would stop MOVE
	 * and UP from arriving. MOVE and UP extend the path begun by the last DOWN.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 每次按下重新开始画
			mDrawPath = new DrawPath();
			mDrawPath.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mDrawPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// The lift point is added before close(), so the list handed on ends at the last
			// finger position.
			mDrawPath.lineTo(x, y);
			mDrawPath.close();
			if (mOnFinishDraw != null) {
				mOnFinishDraw.finishDraw(mDrawPath.getActions());
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDrawPath != null) {
			mDrawPath.draw(canvas, mPaint);
		}
	}
}
