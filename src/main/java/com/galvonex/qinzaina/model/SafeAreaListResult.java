/*
 * Binds BaseListResult to SafeArea, so getList returns safe areas alongside the paging strings.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseListResult;

/**
 * 安全区域列表
 */
public class SafeAreaListResult extends BaseListResult<SafeArea> {

	private static final long serialVersionUID = 7607768300603913077L;
}
