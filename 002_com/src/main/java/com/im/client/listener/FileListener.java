package com.im.client.listener;

/**
 * 文件传输监听器
 */
public interface FileListener {

    /**
     * 接收文件
     */
    public void onFileSave(String uuid);
    
    /**
     * 接收文件
     */
    public void onFileSaveAs(String to,String uuid,String dlgid);

    /**
     * 拒绝文件
     */
    public void onFileReject(String to,String uuid);
    
    /**
     * 取消文件
     */
    public void onFileCancel(String to,String uuid);

    /**
     * 文件传输进度
     */
    public void onFileTransfer(String fileName,String saveFileName,String uuid,long length,long transferred);
}
