package com.galvonex.qinzaina.view.delslide;

/**
 * Told about a plain tap on a DelSlideListView (not a swipe).
 */
public interface ListViewonSingleTapUpListenner {

	/**
	 * Runs before the list handles its own click for the same tap. It does not run for touches
	 * that only close an open row.
	 */
	public void onSingleTapUp();
}
