/*
 * Callbacks that DownloadTask.fireEvent picks between by the event's type.
 */
package com.im.client.update;

public interface DownloadListener {
	/**下载失败*/
	void downloadFailed(DownloadEvent e);
	/**下载完成*/
	void downloadComplete(DownloadEvent e);
	/**下载数据事件*/
	void downloadData(DownloadEvent e);
	
}
