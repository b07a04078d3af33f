package net.beltelor.serverrdp;

import net.beltelor.TunnelUDP;

/**
 * @Classname TunnelProcessor
 * @Description 隧道处理逻辑
 */
public interface TunnelProcessor {

    /**
     * 处理一个已接收的隧道
     * @param tun
     */
    public void process(TunnelUDP tun);

}
