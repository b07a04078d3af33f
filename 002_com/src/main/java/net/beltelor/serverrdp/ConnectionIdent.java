package net.beltelor.serverrdp;

import java.net.InetAddress;

/**
 * @Classname ConnectionIdent
 * @Description 服务端连接ConnectionUDP 身份标识
 */
public class ConnectionIdent {
    InetAddress dstIp;

    int dstPort;

    int hashCode;

    ConnectionIdent(InetAddress dstIp2,int dstPort2){
        this.dstIp=dstIp2;
        this.dstPort=dstPort2;
        // The hash is built only from the address text, so idents that differ only by port share a
        // hash; equals still compares the port.
        hashCode = new StringBuilder().append(dstIp2.toString()).append(dstIp2).toString()
                .hashCode();

    }
    @Override
    public int hashCode() {
        return hashCode;
    };

    @Override
    public boolean equals(Object ob) {
        ConnectionIdent ci = (ConnectionIdent) ob;
        if(ob==null){return false;}
        return dstIp.equals(ci.dstIp) & dstPort==ci.dstPort;
    }

}
