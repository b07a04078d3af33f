/*
 * Identifies a server-side connection by destination address and port, for use as a hash key.
 * Equality compares both, but the cached hash is built only from the address text.
 */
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

    ConnectionIdent(InetAddress dstIp,int dstPort){
        this.dstIp=dstIp;
        this.dstPort=dstPort;
        hashCode = new StringBuilder().append(dstIp.toString()).append(dstIp).toString()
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
