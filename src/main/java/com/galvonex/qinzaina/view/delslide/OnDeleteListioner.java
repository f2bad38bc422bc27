package com.galvonex.qinzaina.view.delslide;

/**
 * Callbacks of a DelSlideListView row. Positions are list positions, not data ids.
 */
public interface OnDeleteListioner {

	/**
	 * 该行是否可以滑出删除按钮
	 */
	public boolean isCandelete(int position);

	/**
	 * The row's delete button was clicked; called by the adapters.
	 */
	public void onDelete(int position);

	/**
	 * An open row slid back without deleting.
	 */
	public void onBack();
}
