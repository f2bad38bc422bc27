package com.galvonex.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * One finger stroke: the Path drawn on screen and the same points as PathAction, in screen
 * pixels, in the order they were drawn.
 */
public class DrawPath {

	public static class PathAction {
		private float x;
		private float y;

		public PathAction(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}

	/**
	 * mPath and mActions get the same points in the same calls; keep them in step when adding
	 * drawing methods.
	 */
	private Path mPath = new Path();
	private ArrayList<PathAction> mActions = new ArrayList<PathAction>();

	public void moveTo(float x, float y) {
		mPath.moveTo(x, y);
		mActions.add(new PathAction(x, y));
	}

	public void lineTo(float x, float y) {
		mPath.lineTo(x, y);
		mActions.add(new PathAction(x, y));
	}

	/**
	 * 闭合路径，画成围栏的样子
	 */
	public void close() {
		// Only the drawn Path is closed; mActions gets no closing point.
		mPath.close();
	}

	public void draw(Canvas canvas, Paint paint) {
		canvas.drawPath(mPath, paint);
	}

	public ArrayList<PathAction> getActions() {
		return mActions;
	}
}
