/*
 * The key for a resend task in hash maps.
 */
package net.beltelor;

/** 重发任务的标识：连接和序号 */
public class TaskIdent
{
	ConnectionUDP conn;

	int sequence;

	TaskIdent(ConnectionUDP conn, int sequence)
	{
		this.conn = conn;
		this.sequence = sequence;
	}

	@Override
	public boolean equals(Object ob)
	{
		TaskIdent ti = (TaskIdent) ob;
		// Connections are compared by identity, which matches identityHashCode in hashCode, so
		// equal keys share a hash.
		return ti.conn == conn && ti.sequence == sequence;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(conn) * 31 + sequence;
	}
}
