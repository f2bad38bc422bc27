/*
 * Base for paged list results: adds a typed ArrayList of items and four paging strings (row count,
 * page count, page index, page size) to BaseResult. Subclasses such as SafeAreaListResult fix T.
 */
package com.galvonex.qinzaina.model.base;

import java.util.ArrayList;

/**
 * 列表结果的基类
 */
public class BaseListResult<T> extends BaseResult {

	private static final long serialVersionUID = -3107443466213087452L;

	/** 数据列表 */
	private ArrayList<T> list;

	/** 分页列表的分页信息 */
	private String rowCount;	//总记录数
	/**
	 * The paging values are strings set independently of list, so nothing here checks that they
	 * agree with its size or with each other.
	 */
	private String pageCount;	//总页数
	private String pageIndex;	//当前页
	private String pageSize;	//每页行数

	public ArrayList<T> getList() {
		return list;
	}

	public void setList(ArrayList<T> list) {
		this.list = list;
	}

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
