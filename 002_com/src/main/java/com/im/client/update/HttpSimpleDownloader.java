/*
 * Fetches one block of the URL on its own thread, requesting bytes from its offset onward and
 * passing each chunk to HttpMultiThreadDownloader.addData at the advancing offset. It stops after
 * at least length bytes, then reports success or failure through sComplete in its finally block.
 */
package com.im.client.update;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpSimpleDownloader {
	HttpMultiThreadDownloader mtd;
	int offset;
	/**下载长度*/
	int length;
	int downloadedLength=0;
	Thread mainThread;
	boolean ok=false;
	boolean download=true;
	InputStream is;
	HttpURLConnection httpConnection;
	HttpSimpleDownloader(HttpMultiThreadDownloader mtd,int offset,int length){
		this.mtd=mtd;
		this.offset=offset;
		this.length=length;
	}
	void stop(){
		download=false;
		// Disconnect runs on its own thread, so stop returns at once; if the connection is not yet
		// open, the call on null throws and is ignored.
		new Thread(){
			public void run(){
				try {
					httpConnection.disconnect();
				} catch (Exception e) {
				}
			}
		}.start();
		
	}
	void start(){
		mainThread=new Thread(){
		public void run(){
		    try {
				URL url=new URL(mtd.getUrl());
				httpConnection= (HttpURLConnection) url.openConnection();
				httpConnection.setUseCaches(false);
				httpConnection.setRequestProperty("User-Agent", "uinicall update");
				// The range is open-ended, so the last read may pass the block end; those bytes
				// land at their true offsets, which the next block also writes.
				httpConnection.setRequestProperty("RANGE", "bytes="+offset+"-");
				is=httpConnection.getInputStream();
				httpConnection.setConnectTimeout(5000);
				byte[] data=new byte[1024*100];
				int len=0;
				while(true){
					// 读取完成,或中断
					if(!((len=is.read(data))>0&download)){
						// Returning here leaves ok false, so a stream that ends early, or a stop,
						// is reported as failure.
						return;
					}
					//写入文件
					mtd.addData(data, offset, len);
					offset+=len;
					downloadedLength+=len;
					//判断是否完成
					if(downloadedLength>=length){
						break;
					}
				}
				System.out.println("分块下载完成 "+offset+" "+length);
				// 下载完成
				ok=true;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					httpConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 完成
				mtd.sComplete(ok);
			}
		}
	};
	mainThread.start();
	
	}
	
}
