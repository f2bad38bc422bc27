/*
 * Paged reply: one page of items in list plus rowCount, the total record count, with result code
 * and description from BaseResult.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

import java.util.List;

/**
 * 分页数据集
 */
public class DataSet<T> extends BaseResult {

	private static final long serialVersionUID = 8426071952880153344L;

	/** 数据列表 */
	private List<T> list;
	/** 总记录数 */
	private int rowCount;

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	/**
	 * Zero when the reply never set it.
	 */
	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/** 结果码, 同 getResult() */
	public String getResultCode() {
		return getResult();
	}

	/** 结果描述, 同 getDescription() */
	public String getDesc() {
		return getDescription();
	}
}
