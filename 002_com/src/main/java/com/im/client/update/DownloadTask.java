/*
 * Downloads one URL over HTTP into a randomly named temporary file, then copies it to the target
 * path and deletes the temporary copy. Listeners registered with addDownloadListener get one data
 * event per chunk read, then one complete or failed event, all dispatched by fireEvent on the
 * thread running startDownload. startDownload blocks until the transfer ends, and it rethrows any
 * failure after notifying listeners.
 */
package com.im.client.update;

import com.im.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * 下载任务
 */
public class DownloadTask {
	/**
	 * 名字
	 */
	private String downloadName;
	/**
	 * 下载的原始路径
	 */
	private String downloadUrl;
	/**
	 * 需要保存的文件路径
	 */
	private String saveFilePath;
	private boolean  download=true;
	/**
	 * 已经下载大小
	 */
	private int downloadedLength;
	/**
	 * 文件大小
	 */
	private int resourceLength;
	private List<DownloadListener>listeners=new Vector();
	/**临时目录*/
	private String tempDir="C:/windows/temp/";
	private String tempFilePath;
	
	DownloadTask(String downloadName,String downloadUrl,String saveFilePath){
		this.downloadName=downloadName;
		this.downloadUrl=downloadUrl;
		this.saveFilePath=saveFilePath;
		Random ran = new Random();
		// nextInt can be negative, so a name may be tempDir followed by a value such as "-42".
		tempFilePath=tempDir + ran.nextInt();
	}
	
	public void addDownloadListener(DownloadListener listener){
		this.listeners.add(listener);
	}
	/**
	 * Each listener gets exactly one callback per event, chosen by event type; an event of any
	 * other type reaches no listener.
	 */
	public void fireEvent(DownloadEvent e){
		for(DownloadListener listener:listeners){
			if(e.getEventType()== DownloadEvent.downloadData){
				listener.downloadData(e);
			}else if(e.getEventType()== DownloadEvent.downloadComplete){
				listener.downloadComplete(e);
			}else if(e.getEventType()== DownloadEvent.downloadFailed){
				listener.downloadFailed(e);
			}
		}
		
	}
	public void startDownload() throws Exception{
		URL url;
		HttpURLConnection httpConnection=null;
		FileOutputStream fos=null;
		try {
			url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setUseCaches(false);
			httpConnection.setRequestProperty("User-Agent", "uinicall update");
			// HttpURLConnection returns -1 when the response carries no length, so resourceLength
			// may be -1.
			resourceLength = httpConnection.getContentLength();
			
			File file = new File(saveFilePath);
			File dir = file.getParentFile();
			// Only the final file's parent directory is created; the temporary directory must
			// already exist, or opening the stream below throws.
			if(dir!=null && !dir.exists()){
				dir.mkdirs();
			}
			fos = new FileOutputStream(tempFilePath);
			InputStream is = httpConnection.getInputStream();
			httpConnection.setConnectTimeout(5000);
			byte[] data = new byte[1024*100];
			int len = 0;
			// The single & evaluates the read before the flag; the loop ends when read returns -1
			// or download is false.
			while ((len = is.read(data)) > 0 & download) {
				// downloadedLength is cumulative and is not reset at the start of this method, so
				// a second call keeps counting from the first call's total.
				downloadedLength+=len;
				fos.write(data, 0, len);
				// Each event carries the running total and this chunk's size. For example, chunks
				// of 102400 then 3000 bytes give totals 102400 and 105400. resourceLength is not
				// set on the event.
				DownloadEvent e=new DownloadEvent(DownloadEvent.downloadData);
				e.setDownloadedLength(downloadedLength);
				e.setDownloadDataLength(len);
				fireEvent(e);
			}
			// Closed before copying so every written byte is in the temporary file; the finally
			// block closes it again, which has no effect on a closed stream.
			fos.close();
			
			System.out.println("保存成功  " + tempFilePath + " " + saveFilePath
					+ " # " + file);
			FileUtil.copyFile(new File(tempFilePath), file);
			new File(tempFilePath).delete();
			// The complete event carries only its type.
			fireEvent(new DownloadEvent(DownloadEvent.downloadComplete));
			
		} catch (Exception e) {
			
			System.out.println("异常  " + downloadUrl);
			// Listeners hear of the failure before the exception propagates to the caller.
			fireEvent(new DownloadEvent(DownloadEvent.downloadFailed));
			throw e;
			
		}finally{
			// Runs on both paths; errors while releasing are printed, not thrown, so they do not
			// replace the original exception.
			if(httpConnection!=null){
				try{
					httpConnection.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void addDownloadListener(){
		
	}
	/**
	 * @return the downloadName
	 */
	public String getDownloadName() {
		return downloadName;
	}
	/**
	 * @param downloadName the downloadName to set
	 */
	public void setDownloadName(String downloadName) {
		this.downloadName = downloadName;
	}
	/**
	 * @return the downloadUrl
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}
	/**
	 * @param downloadUrl the downloadUrl to set
	 */
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	/**
	 * @return the saveFile
	 */
	public String getSaveFile() {
		return saveFilePath;
	}
	/**
	 * @param saveFile the saveFile to set
	 */
	public void setSaveFile(String saveFile) {
		this.saveFilePath = saveFile;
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
	
}
