package com.im.client.listener;

/**
 * IM监听器
 */
public interface IMEventListener {

    /**
     * IM事件处理过程
     * 
     * @param event
     *            IM事件
     */
    public void onEvent(IMEvent event);
}
