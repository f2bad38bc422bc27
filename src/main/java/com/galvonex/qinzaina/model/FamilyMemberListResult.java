package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseListResult;

/**
 * 家庭成员列表
 */
public class FamilyMemberListResult extends BaseListResult<FamilyMember> {

	private static final long serialVersionUID = 8612120266422213914L;

	private String rowCount;	//总记录数
	private String pageCount;	//总页数
	private String pageIndex;	//当前页
	private String pageSize;	//每页行数

	public String getRowCount() {
		return rowCount;
	}

	public void setRowCount(String rowCount) {
		this.rowCount = rowCount;
	}

	public String getPageCount() {
		return pageCount;
	}

	public void setPageCount(String pageCount) {
		this.pageCount = pageCount;
	}

	public String getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(String pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
}
