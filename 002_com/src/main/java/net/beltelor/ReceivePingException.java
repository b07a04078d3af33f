/*
 * A checked exception that carries only a message text and adds no fields.
 */
package net.beltelor;

/** 等待Ping回复超时 */
public class ReceivePingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReceivePingException(String message)
	{
		super(message);
	}
}
