package com.galvonex.qinzaina.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontal flow of pages. Only its page switch listener is used, by FlowIndicator.
 */
public class ViewFlow extends HorizontalScrollView {

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Nothing in this class calls onSwitched. Only the listener type is taken from here.
	 */
	public static interface ViewSwitchListener {
		/**
		 * The page at position is now the one shown.
		 */
		void onSwitched(View view, int position);
	}
}
