/*
 * A ViewFlow switch listener that is also given its ViewFlow and scroll offsets.
 */
package com.galvonex.qinzaina.view;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	public void setViewFlow(ViewFlow view);

	public void onScrolled(int h, int v, int oldh, int oldv);

}
