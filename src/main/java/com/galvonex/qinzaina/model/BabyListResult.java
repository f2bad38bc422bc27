/*
 * List reply whose items are BabyDevice; all list handling comes from BaseListResult.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseListResult;

/**
 * 宝贝(设备)列表
 */
public class BabyListResult extends BaseListResult<BabyDevice> {

	private static final long serialVersionUID = 6262491640245491066L;
}
