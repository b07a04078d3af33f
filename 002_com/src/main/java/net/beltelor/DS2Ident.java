package net.beltelor;

import java.net.InetAddress;

// 以目标地址和端口标识一个连接
public class DS2Ident{
	public InetAddress dstIp;
	public int dstPort=0;
	int hashCode = 0;
	public DS2Ident(InetAddress dstIp,int dstPort){
		this.dstIp = dstIp;
		this.dstPort = dstPort;
		// The hash is computed once from the numeric address text and the port, without any host
		// name, so it agrees with equals, which compares both.
		this.hashCode=(dstIp.getHostAddress()+Integer.toString(dstPort)).hashCode();
	}
	@Override
	public boolean equals(Object ob){
		DS2Ident di = (DS2Ident)ob;
		if(di.dstIp.equals(this.dstIp)&di.dstPort == this.dstPort)
			return true;
		else
			return false;
	}
	@Override
	public int hashCode(){
		return hashCode;
	}
}
