/*
 * Holds a sequence number together with the ReSendMessage to send and its run time, which are read
 * back through getMessage and getRunTime.
 */
package net.beltelor;

import net.beltelor.message.ReSendMessage;

public class ReSendTask
{
	long sequence;

	ReSendMessage rsm;

	long runTime = 0;

	ReSendTask(long sequence, ReSendMessage rsm, long runTime)
	{
		this.sequence = sequence;
		this.rsm = rsm;
		this.runTime = runTime;
	}

	public ReSendMessage getMessage()
	{
		return rsm;
	}

	public long getRunTime()
	{
		return runTime;
	}
}
