/*
 * Mutable holder for one message's id, texts, send time and type.
 */
package com.galvonex.qinzaina.model;

//消息的数据结构
public class MessageItem {

	public int id;
	public String content;
	public String message;
	public String sendTime;
    public int messageType;

}
