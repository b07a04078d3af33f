package com.im.client.update;

public class DownloadInfo {
	boolean isOK;
	/**下载百分比*/
	int progress;
	/**文件大小*/
	int fileSize;
	/**已经下载文件大小*/
	int downloadedSize;
	/**下载速度*/
	int downloadSpeed;
}
