/*
 * Wraps a registration reply; the base constructor does all the parsing, since nothing follows the
 * header.
 */
package net.assist.message;

import java.net.DatagramPacket;

import net.beltelor.message.Message;

/** RegMessage 的回复，只有包头（sType_Assist_RegMessage2） */
public class RegMessage2 extends Message
{
	public RegMessage2(DatagramPacket dp)
	{
		super(dp);
	}
}
