/*
 * Runs one client connection on the shared connect-processor thread pool. The constructor
 * registers this processor with the connection and submits it. `run` connects first if needed,
 * then accepts tunnels one after another and hands each to the route's tunnel processor.
 */
package net.beltelor.serverrdp;

import net.beltelor.ConnectException;
import net.beltelor.ConnectionUDP;
import net.beltelor.Route;
import net.beltelor.TunnelUDP;

/**
 * @Classname ConnectionProcessor
 * @Description 代表客户端的链接
 */
public class ConnectionProcessor implements Runnable {

    ConnectionUDP conn;

    Thread t ;
    public ConnectionProcessor(ConnectionUDP conn){
        this.conn=conn;
        conn.setConnectionProcessor(this);
        //ConnectionProcessor 执行任务
        Route.connectProcessorThreadPool.execute(this);
    }
    @Override
    public void run() {
        try {
            //尚未连接时先建立连接
            if(!conn.isConnected()){
                conn.connect();
            }
            //循环接收隧道，直到抛出异常
            while (true) {
                TunnelUDP tun = conn.accept();
                //交给隧道处理器处理
                conn.getRoute().getTunnelProcessor().process(tun);
            }
        } catch (ConnectException e) {
            //连接异常时结束处理
        } catch (Exception e) {
            //其他异常时记录并关闭连接，结束处理
            e.printStackTrace();
            // A ConnectException ends processing without this close. Any other failure closes the
            // connection here.
            conn.close();
        }
    }
}
