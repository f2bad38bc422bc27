/*
 * Result wrapper that adds a single BabyDevice payload to the result code and description
 * inherited from BaseResult.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

public class BabyResult extends BaseResult{
	
	private static final long serialVersionUID = 6840296606545031436L;

	private BabyDevice baby;

	public BabyDevice getBaby() {
		return baby;
	}

	public void setBaby(BabyDevice baby) {
		this.baby = baby;
	}
}
