/*
 * Writes to one tunnel by passing bytes to its connection's send; writeCommand sends a command's
 * serialized bytes in a single write call.
 */
package net.beltelor;

import net.beltelor.command.Command;

/** 写隧道：命令单独成块 */
public class TunnelOutputStream
{
	TunnelUDP tun;

	TunnelOutputStream(TunnelUDP tun)
	{
		this.tun = tun;
	}

	public void writeCommand(Command command) throws ConnectException
	{
		byte[] b = command.getBytes();
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws ConnectException
	{
		tun.conn.send(tun, b, off, len);
	}
}
