/*
 * Serializable chat message between the app and a watch: text or voice content, send time, sender
 * name and direction, plus family index, voice delivery flag and watch id. The int fields default
 * to 0 when never set, which makes a new message text, sent and undelivered.
 */
package com.galvonex.qinzaina.model;

import java.io.Serializable;

/**
 * 聊天消息
 */
public class IMMessage implements Serializable {

	private static final long serialVersionUID = 1334626153771330948L;

	private String id;
	private String content;	//内容
	private String time;	//发送时间
	private String name;	//发送人
	private int direction;	//1: 接收  其他: 发出
	private int type;	//0: 文字  其他: 语音
	private int familyIndex;
	private String voiceTip;
	private int voiceFlag;	//0: 语音未送达
	private String deviceId;
	/**
	 * Separate from type; its values are not defined here.
	 */
	private int messageType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * direction 1 means received; 0 or any other value means sent.
	 */
	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * type 0 is text; any other value, such as 1, is voice.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFamilyIndex() {
		return familyIndex;
	}

	public void setFamilyIndex(int familyIndex) {
		this.familyIndex = familyIndex;
	}

	public String getVoiceTip() {
		return voiceTip;
	}

	public void setVoiceTip(String voiceTip) {
		this.voiceTip = voiceTip;
	}

	/**
	 * voiceFlag 0 marks a voice message that has not been delivered.
	 */
	public int getVoiceFlag() {
		return voiceFlag;
	}

	public void setVoiceFlag(int voiceFlag) {
		this.voiceFlag = voiceFlag;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
}
