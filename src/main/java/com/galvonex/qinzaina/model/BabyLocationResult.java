/*
 * Reply to a locate request: the task sequence id and the resulting LocationPoint, on top of
 * BaseResult's result code and description.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * 宝贝定位结果
 */
public class BabyLocationResult extends BaseResult {

	private static final long serialVersionUID = -2435742306920785258L;

	private String seq;	//任务ID(messageSeq)
	private LocationPoint point;	//位置

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public LocationPoint getPoint() {
		return point;
	}

	public void setPoint(LocationPoint point) {
		this.point = point;
	}
}
