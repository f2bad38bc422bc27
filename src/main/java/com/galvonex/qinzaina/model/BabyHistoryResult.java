/*
 * Server reply holding a track as an ordered list of LocationPoint, on top of BaseResult's result
 * code and description.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

import java.util.ArrayList;

/**
 * 宝贝历史轨迹
 */
public class BabyHistoryResult extends BaseResult {

	private static final long serialVersionUID = -9129582363725173120L;

	private ArrayList<LocationPoint> pointList;	//轨迹点

	public ArrayList<LocationPoint> getPointList() {
		return pointList;
	}

	public void setPointList(ArrayList<LocationPoint> pointList) {
		this.pointList = pointList;
	}
}
