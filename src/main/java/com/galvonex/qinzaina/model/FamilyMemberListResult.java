/*
 * List reply whose items are FamilyMember; all list handling comes from BaseListResult.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseListResult;

/**
 * 家庭成员列表
 */
public class FamilyMemberListResult extends BaseListResult<FamilyMember> {

	private static final long serialVersionUID = 8612120266422213914L;
}
