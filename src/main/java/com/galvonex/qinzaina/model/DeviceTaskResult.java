/*
 * Reply to a command sent to a watch, adding the task id to BaseResult's result code and
 * description.
 */
package com.galvonex.qinzaina.model;

import com.galvonex.qinzaina.model.base.BaseResult;

/**
 * 设备任务结果
 */
public class DeviceTaskResult extends BaseResult {

	private static final long serialVersionUID = -5043335891215439745L;

	private String taskID;	//任务ID(messageSeq)

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}
}
