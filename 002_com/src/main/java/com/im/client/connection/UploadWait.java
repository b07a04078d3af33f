/*
 * Holds an upload start time, which defaults to the moment of creation, and a timeout that
 * defaults to 8000; both can be changed.
 */
package com.im.client.connection;

public class UploadWait {

	long uploadStartTime = System.currentTimeMillis();
	int soTimeout = 8000;
	
	long getUploadStartTime() {
		return uploadStartTime;
	}

	public void setUploadStartTime(long uploadStartTime) {
		this.uploadStartTime = uploadStartTime;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

}
