package com.im.client.logic.file;

import com.im.client.common.IMClientConst;
import com.im.client.listener.FileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Downloads a file by POSTing its name and uuid to the download URL, then streams the response
 * body to a local path.
 */
public class DownloadHelper{
	
	/**
	 * A reply other than 200 and any HTTP or I/O failure are rethrown, and the part written is
	 * deleted. A listener, if given, receives the running byte count after every chunk read.
	 */
	public void download(String originFile,String saveFilePath,String fileName,String uuid,final FileListener listener) {
        HttpClient client = new HttpClient();
        client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        PostMethod post = new PostMethod(IMClientConst.URL_DOWNLOADFILE);
        NameValuePair[] data = {
                new NameValuePair("file", fileName),
                new NameValuePair("uuid", uuid)
        };
        post.setRequestBody(data);
        System.out.println("下载  "+saveFilePath+" "+fileName+" "+uuid);
        FileOutputStream out = null;
        boolean done = false;
        try {
            int status = client.executeMethod(post);
            if (status != HttpStatus.SC_OK) {
                throw new HttpException("下载失败 " + status);
            }
            System.out.println("下载路径  "+IMClientConst.URL_DOWNLOADFILE
            		+"?"+"file" +"="+fileName+"&uuid="+uuid);
            // Get the size of the file
            Header lengthHead = post.getResponseHeader("Content-Length");
               // Content-Length, or -1 when the reply has none, is passed to the listener as the
               // expected total, so progress can be shown as transferred against fileLength.
               long fileLength =lengthHead == null ? -1 : Long.parseLong(lengthHead.getValue());
            System.out.println("文件长度... "+fileLength);
            // Write the response body to the file
            InputStream in = post.getResponseBodyAsStream();
            // Reads in chunks of up to 102,400 bytes. A 1,048,576-byte body therefore gives at
            // least 11 listener callbacks.
            byte []buf = new byte[1024*100];
            // An existing file at saveFilePath is truncated and overwritten.
            out = new FileOutputStream(saveFilePath);
            long transferred=0;
            int readLength;
            while((readLength = in.read(buf)) != -1){
                out.write(buf,0,readLength);
                transferred+=readLength;
                if (listener != null) {
                    listener.onFileTransfer(originFile, saveFilePath, uuid,fileLength,transferred);
                }
            }
            in.close();
            out.flush();
            out.close();
            done = true;
            System.out.println("下载完成");
        } catch (HttpException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            post.releaseConnection();
            if (!done && out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                new File(saveFilePath).delete();
            }
        }
    }
	
	/**
	 * Same download without progress reporting; the loop skips the null listener.
	 */
	public void download(String originFile,String file,String fileName,String uuid) {
        this.download(originFile,file, fileName, uuid,null);
	}

    public static void main(String[] args) {
    }
}
