package com.galvonex.qinzaina.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Container for a text that moves along with something else (e.g. above a SeekBar thumb). It
 * does not place its children: the owner positions them with child.layout(...).
 */
public class TextMoveLayout extends ViewGroup {

	public TextMoveLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty, so a relayout never moves the children. They keep the bounds the owner last gave
	 * them.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
