/*
 * String values for a file transfer's file_command field: send, reject, cancel, done and failed.
 */
package com.im.client.logic.file;

public class FileCommand{
	//发送
	public final static String SEND="send";
	// 拒绝发送
	public final static String REJECT="reject";
	// 取消发送
	public final static String CANCEL="cancel";
	// 发送完成
	public final static String DONE="done";
	// 发送失败
	public final static String FAILED="failed";
}
