package com.galvonex.qinzaina.model.base;

import java.util.ArrayList;

/**
 * 列表结果的基类
 */
public class BaseListResult<T> extends BaseResult {

	private static final long serialVersionUID = -3107443466213087452L;

	/** 数据列表 */
	private ArrayList<T> list;

	public ArrayList<T> getList() {
		return list;
	}

	public void setList(ArrayList<T> list) {
		this.list = list;
	}
}
