package com.im.client.connection;

import com.im.client.listener.FileListener;
import com.im.client.ui.misc.Capture;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body that reports upload progress on each write. It wakes threads blocked in
 * waitForUploadComplete once the file's length has been written.
 */
public class CountingMultiPartEntity extends MultipartEntity {
 private FileListener listener;
 private CountingOutputStream outputStream_;
 private OutputStream lastOutputStream_; 
 private String uuid;
 
 
 
 long transferred=0;
 File file; 	
 boolean complete=false;
 
 /**
  * File path to its waiter. This map is shared by all instances and scanned by the monitor
  * thread.
  */
 static ConcurrentHashMap<String,UploadWait> uploadFileTable=new ConcurrentHashMap<String,UploadWait>();
 static Thread monThread;
 
 /**
  * Iterates a copy so that removing timed-out entries from the live map is allowed. An entry with
  * a start time of 0 or less never times out.
  */
 static void scanCapture(){
	 HashMap<String,UploadWait> table=new HashMap<String,UploadWait>(uploadFileTable);
	 
	 Iterator<String> it=table.keySet().iterator();
	 
	 while(it.hasNext()){
		 String filePath=it.next();
	     UploadWait capture=table.get(filePath);
	     if(capture.getUploadStartTime()>0&&System.currentTimeMillis()-capture.getUploadStartTime()>capture.getSoTimeout()){
	    	 System.out.println("上传超时通知");
	 		 tryNotifyCapture(filePath);
	 		 uploadFileTable.remove(filePath);
	     }
	 }
 }
 
 Capture capture;
 /**
  * Wakes waiters from a new thread after 200 ms. The map entry is left in place.
  */
 static void tryNotifyCapture(String filePath){
 
	 final UploadWait capture=uploadFileTable.get(filePath);
	 if(capture==null)return;
	 new Thread(){
		 public void run(){
			 try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			 synchronized(capture){
		         capture.notifyAll();
			 }
		 } 
	 }.start();
 }
 
 
 public CountingMultiPartEntity(FileListener listener, File file, String uuid,final HttpMultipartMode mode,
         String boundary, final Charset charset) {
	 
    super(mode, boundary, charset);
    
    // The first construction starts the one endless thread that scans every 100 ms.
    if(monThread==null){
    monThread=new Thread(){
    	
    	public void run(){
    		
    		while(true) {
    			try {
    				Thread.sleep(100);
    				scanCapture();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    		
    	}
    };
    monThread.start();
    }
    this.listener = listener;
    this.file=file;
    this.uuid=uuid;
   
 }

 @Override
 public void writeTo(OutputStream out) throws IOException {
    // A fresh counter wraps each new output stream, so the byte count restarts for a different
    // stream.
    if (this.lastOutputStream_ == null || this.lastOutputStream_ != out){
       this.lastOutputStream_ = out;
       this.outputStream_ = new CountingOutputStream(out);
    }
    super.writeTo(this.outputStream_);
 }
 
 private class CountingOutputStream extends FilterOutputStream
 {
  private OutputStream wrappedOutputStream_;
  private long transferred=0;
 
  public CountingOutputStream(OutputStream out)
  {
   super(out);
   wrappedOutputStream_ = out;
  }
 
  public void write(byte[] b, int off, int len) throws IOException
  {
	 
   this.wrappedOutputStream_.write(b, off, len);
   transferred+=len;
   System.out.println("Http上传 "+listener+" "+file.length()+" "+transferred+" "+capture);
   
  
   if (listener != null&&!complete) 
	listener.onFileTransfer(file.getAbsolutePath(), null,uuid, file.length(), transferred);
   
   // Counts all bytes written, multipart headers included, against the file length. Once reached,
   // progress callbacks stop; waiters are woken once the whole body is written.
   if (transferred>=file.length()){
	   complete=true;
   }
   if (transferred>=getContentLength()){
	   tryNotifyCapture(file.getAbsolutePath());
   }
  }
 }


 
 /**
  * Registers the waiter and blocks until completion, timeout or interrupt; a completion that came
  * first leaves it waiting no longer than the waiter's timeout.
  */
 public static void waitForUploadComplete(String filePath, UploadWait capture){
	 
		uploadFileTable.put(filePath,capture);
		
				    synchronized (capture) {
				    	try {
				    		capture.wait(capture.getSoTimeout());
				    	} catch (InterruptedException e) {
				    		e.printStackTrace();
				    	}
			        }
}
}
