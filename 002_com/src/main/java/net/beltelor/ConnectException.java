/*
 * A checked exception that carries only a message, thrown by reads and writes in this package.
 */
package net.beltelor;

/** RUDP连接或隧道不可用 */
public class ConnectException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConnectException(String message)
	{
		super(message);
	}
}
