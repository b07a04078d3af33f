package com.im.client.listener;

import java.util.HashMap;

/**
 * Http数据监听器
 */
public interface PacketListener {

    /**
     * 处理接收到的Http数据
     * 
     * @param packet
     * 数据包
     */
    public void onPacket(HashMap packet);
}
