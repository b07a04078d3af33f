/*
 * Downloads one URL by splitting its length into blocks. Each block is fetched on its own thread
 * by an HttpSimpleDownloader, which writes through addData into a shared RandomAccessFile at its
 * byte offset. Each block reports back through sComplete: when the active count reaches zero the
 * file is closed and the Updater is told, and any failed block reports downloadFail to it. A
 * separate thread averages the bytes counted by addData over three one-second slots into speed.
 */
package com.im.client.update;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**启动多线程下载*/
public class HttpMultiThreadDownloader {
	/**下载url*/
	String downloadUrl;
	DownloadInfo di;
	/**最大线程数*/
	int maxThread=5;
	Thread speedMonThread;
	
	ArrayList<HttpSimpleDownloader> downloaderList;
	/**长度分块 块大小*/
	int blockLength;
	
	/**文件大小*/
	int fileLength=0;
	/**已经下载文件长度*/
	int downloadedLength=-1;
	
	/**最近的速度*/
	int speed=0;
	/**
	 * Static, so all instances share one open file, and each constructor replaces it.
	 */
	static RandomAccessFile ran;
	boolean downloadComplete=false;
	/**活动的线程数量*/
	int activeThreadSum=0;
	boolean ok=false;
	Object ob=new Object();
	/**
	 * Sliding window of per-second byte counts, guarded by ob; addData adds to the last entry.
	 */
	ArrayList<Counter> speedArray=new ArrayList(3);
	Updater updater;
	HttpMultiThreadDownloader(Updater updater,String url, 
			String saveFilePath) {
		this.updater=updater;
		downloadUrl = url;
		di = new DownloadInfo();
		File f = new File(saveFilePath);
		File dir = f.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Any existing file is removed, so each download starts from an empty file.
		f.delete();
		try {
			f.createNewFile();
			ran = new RandomAccessFile(f, "rw");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	String getUrl() {
		return downloadUrl;
	}

	void stop() {
	   if(speedMonThread!=null){
		   speedMonThread.interrupt();
	   }
		// 停止子线程
		if (downloaderList != null) {
			for (HttpSimpleDownloader dl : downloaderList) {
				dl.stop();
			}
		}
	}

	synchronized void start() {
		URL url = null;
		try {
			url = new URL(downloadUrl);
			HttpURLConnection con;
			con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("User-Agent", "uinicall update");
			con.connect();
			fileLength = con.getContentLength();
			if(fileLength<=0){
				updater.downloadFail();
				return;
			}
			 downloaderList=new ArrayList();
			// For example, 1003 bytes gives blockLength 200 and offsets 0, 200, 400, 600 and 800,
			// with the last block taking 203 bytes to the end. Under 5 bytes, every block but the
			// last has length 0.
			blockLength = fileLength / maxThread;
			for (int i = 0; i < maxThread; i++) {
				int offset=i*blockLength;
				if(offset>fileLength){
					break;
				}
				// start and sComplete both lock this object, so blocks that finish early wait in
				// sComplete until start has counted and launched every block.
				activeThreadSum++;
				// 最后一块到文件末尾
				HttpSimpleDownloader sd=new HttpSimpleDownloader(this,offset,i==maxThread-1?fileLength-offset:blockLength);
				downloaderList.add(sd);
				sd.start();
			}
			//启动测速线程
			int cs=3;
			for(int i=0;i<cs;i++){
				speedArray.add(new Counter());
			}
			speedMonThread=new Thread(){
			public void run(){
				while(true){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// stop interrupts this thread, which ends the loop.
						break;
					}
					synchronized (ob) {
						int sum=0;
						for(Counter n:speedArray){
							sum+=n.count;
						}
						// For example, slots of 100000, 200000 and 300000 bytes give a speed of
						// 200000 per second. A new slot is then opened and the oldest dropped,
						// keeping three.
						speed=sum/3;
						speedArray.add(new Counter());
						if(speedArray.size()>3){
							speedArray.remove(0);
						}
					}
				}
				}
			};
			speedMonThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			updater.downloadFail();
		}
	}

	DownloadInfo getDownloadInfo() {
		return di;
	}
	/**
	 * Each write seeks first because blocks arrive in any order; holding this object's lock keeps
	 * each seek and its write together.
	 */
	synchronized void addData(byte[] data,int offset,int length){
			try {
				this.ran.seek(offset);
				ran.write(data, 0, length);
			} catch (IOException e) {
				e.printStackTrace();
			}
			synchronized(ob){
				downloadedLength+=length;
				if(speedArray.size()>0){
					Counter n=speedArray.get(speedArray.size()-1);
					n.count+=length;
				}
			}
		
	}
	/**
	 * A failure is reported once per failed block and does not change the active count.
	 */
	synchronized void sComplete(boolean ok){
		if(ok){
			this.activeThreadSum--;
			if(activeThreadSum==0){
				this.downloadComplete();
			}
		}else{
			updater.downloadFail();
		}
	}
	/**全部下载完成*/
	void downloadComplete(){
		downloadComplete=true;
		try {
			ran.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		updater.downloadComplete();
		
	}
	
}
