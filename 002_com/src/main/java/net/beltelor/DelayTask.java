/*
 * Pairs a run time with the connection, sequence number and ack flag it applies to.
 */
package net.beltelor;

public class DelayTask{
	// connetion工作
	ConnectionUDP conn;
	int sequence;
	boolean ack;
	long runTime;
	DelayTask(long runTime,ConnectionUDP conn,int sequence,boolean ack){
		this.runTime = runTime;
		this.conn = conn;
		this.sequence = sequence;
		this.ack = ack;
	}
}
