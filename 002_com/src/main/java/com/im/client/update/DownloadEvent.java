package com.im.client.update;

public class DownloadEvent{
	public static int downloadFailed=10;
	public static int downloadData=11;
	public static int downloadComplete=12;
	/**
	 * 事件类型
	 */
	private int eventType;
	/**
	 * 文件大小
	 */
	private int resourceLength;
	/**
	 * 下载大小
	 */
	private int downloadedLength;
	/**
	 * 下载的数据大小
	 */
	private int downloadDataLength;
	
	DownloadEvent(int eventType){
		this.eventType=eventType;
	}
	/**
	 * @return the eventType
	 */
	public int getEventType() {
		return eventType;
	}
	/**
	 * @param eventType the eventType to set
	 */
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	/**
	 * @return the resourceLength
	 */
	public int getResourceLength() {
		return resourceLength;
	}
	/**
	 * @param resourceLength the resourceLength to set
	 */
	public void setResourceLength(int resourceLength) {
		this.resourceLength = resourceLength;
	}
	/**
	 * @return the downloadedLength
	 */
	public int getDownloadedLength() {
		return downloadedLength;
	}
	/**
	 * @param downloadedLength the downloadedLength to set
	 */
	public void setDownloadedLength(int downloadedLength) {
		this.downloadedLength = downloadedLength;
	}
	/**
	 * @return the downloadDataLength
	 */
	public int getDownloadDataLength() {
		return downloadDataLength;
	}
	/**
	 * @param downloadDataLength the downloadDataLength to set
	 */
	public void setDownloadDataLength(int downloadDataLength) {
		this.downloadDataLength = downloadDataLength;
	}
}
