/*
 * Pairs a recipient id and message content with the local clock time at creation, which a caller
 * compares with the current time to tell how long the message has waited unconfirmed.
 */
package com.im.client.connection;

/**
 * 发给用户、尚未确认到达的消息，超时后重发。
 */
public class ToUserMessage {
	private String userId;
	private String content;
	/**
	 * Set once when the object is built and never changed, in local milliseconds rather than
	 * IMUtils' server-adjusted clock.
	 */
	private long sendTime = System.currentTimeMillis();

	public ToUserMessage(String userId, String content) {
		this.userId = userId;
		this.content = content;
	}

	public String getUserId() {
		return userId;
	}

	public String getContent() {
		return content;
	}

	public long getSendTime() {
		return sendTime;
	}
}
