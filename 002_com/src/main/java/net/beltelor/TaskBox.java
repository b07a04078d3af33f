/*
 * Groups resend tasks under one boxNum, mapping each TaskIdent to a BoxTable.
 */
package net.beltelor;

import java.util.HashMap;

/** 同一时刻到期的重发任务 */
public class TaskBox
{
	long boxNum;

	HashMap<TaskIdent, BoxTable> hm = new HashMap<TaskIdent, BoxTable>();

	TaskBox(long boxNum)
	{
		this.boxNum = boxNum;
	}
}
