/*
 * Schedules retransmissions on a virtual clock, vTime, which its own thread advances by one per 1
 * ms sleep. boxTable maps a tick to the tasks due at that tick, and taskBoxMap maps each task to
 * the ticks it is filed under. The two maps are kept mirrored so that a reply removes every
 * pending resend at once. addTask, removeTask and the per-tick scan all lock this object.
 */
package net.beltelor;

import java.util.HashMap;
import java.util.Iterator;

import net.beltelor.message.ReSendMessage;

/*
 * 以本地虚拟时间vTime(毫秒)为刻度，按时刻分箱管理重发任务
 */
// 发出时添加任务，收到回复时删除
public class ReSendManage implements Runnable
{
	ConnectionUDP conn;

	HashMap<Long, TaskBox> boxTable;

	HashMap<TaskIdent, BoxTable> taskBoxMap;

	boolean haveTask = false;

	Object signalOb = new Object();

	Thread mainThread;

	/**
	 * Counts loop iterations rather than wall-clock time, so it falls behind real time whenever a
	 * sleep runs long.
	 */
	long vTime = 0;

	public ReSendManage()
	{
		this.boxTable = new HashMap<Long, TaskBox>(1024);
		this.taskBoxMap = new HashMap<TaskIdent, BoxTable>(1024);
		this.mainThread = new Thread(this);
		mainThread.start();
	}

	// 发出时调用
	synchronized void addTask(ConnectionUDP conn, int sequence)
	{
		ReSendMessage rsm = new ReSendMessage(conn, sequence);
		rsm.setDstAddress(conn.dstIp);
		rsm.setDstPort(conn.dstPort);
		TaskIdent ti = new TaskIdent(conn, sequence);
		// A second addTask for the same connection and sequence reuses the existing BoxTable and
		// adds the new ticks to it.
		if (!this.taskBoxMap.containsKey(ti))
		{
			BoxTable bt = new BoxTable();
			this.taskBoxMap.put(ti, bt);
		}
		BoxTable bt = taskBoxMap.get(ti);
		// 对于形成的bt收入box
		for (int i = 0; i < RUDPConfig.reSendTryTimes; i++)
		{
			// With the defaults at vTime 100, i=0 gives tick 150 and i=1 to 4 give 1100, 1600,
			// 2100 and 2600, so the gap before the second try is 950 ticks.
			long boxNum = 0;
			if (i == 0)
			{
				boxNum = vTime + RUDPConfig.reSendMessageDelay2;
			}
			else
			{
				boxNum = vTime + (i + 1) * RUDPConfig.reSendMessageDelay1;
			}
			// 加入box或者新建一个box
			if (!this.boxTable.containsKey(boxNum))
			{
				TaskBox tb = new TaskBox(boxNum);
				boxTable.put(boxNum, tb);
			}
			TaskBox tb = boxTable.get(boxNum);
			tb.hm.put(ti, bt);
			bt.hm.put(boxNum, tb);
		}
	}

	boolean containsTask(ConnectionUDP conn, int sequence)
	{
		TaskIdent ti = new TaskIdent(conn, sequence);
		return taskBoxMap.containsKey(ti);
	}

	// 收到回复时删除它的一切
	synchronized void removeTask(ConnectionUDP conn, int sequence)
	{
		// An unknown task is a no-op; otherwise each of its ticks loses the task, and any box left
		// empty is deleted.
		TaskIdent ti = new TaskIdent(conn, sequence);
		BoxTable bt = this.taskBoxMap.get(ti);
		if (bt != null)
		{
			for (Iterator it = bt.hm.keySet().iterator(); it.hasNext();)
			{
				Long boxNum = (Long) it.next();
				TaskBox tb = bt.hm.get(boxNum);
				tb.hm.remove(ti);
				// 删除完任务后看是否要删除box
				if (tb.hm.size() == 0)
				{
					boxTable.remove(boxNum);
				}
			}
		}

		taskBoxMap.remove(ti);
	}

	@Override
	public void run()
	{
		while (true)
		{
			// Only the box for exactly the current tick is processed; addTask files every try at
			// least reSendMessageDelay2 ticks ahead.
			long boxNum = vTime;

			// 同步操作
			synchronized (this)
			{
				TaskBox tb = boxTable.get(boxNum);
				if (tb != null)
				{
					for (Iterator it = tb.hm.keySet().iterator(); it.hasNext();)
					{
						TaskIdent ti = (TaskIdent) it.next();
						ReSendMessage rsm = new ReSendMessage(ti.conn, ti.sequence);

						// Disconnected connections send nothing, but their entries are still
						// cleared below, so they drain away.
						if (ti.conn.isConnected())
						{
							rsm.setDstAddress(ti.conn.dstIp);
							rsm.setDstPort(ti.conn.dstPort);
							ti.conn.sender.sendReSendMessage(rsm);
						}
						// 删除box中的当前任务
						BoxTable mp = taskBoxMap.get(ti);
						mp.hm.remove(boxNum);
						// The task's mapping disappears once its last tick has fired.
						if (mp.hm.size() == 0)
							taskBoxMap.remove(ti);
					}
					boxTable.remove(boxNum);
				}
			}
			try
			{
				Thread.sleep(1);
				// vTime advances only after an uninterrupted sleep, so after an interrupt the same
				// tick is scanned again.
				vTime += 1;
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	// 查看ReSend表中的名单
	void viewBoxTable()
	{
		for (Iterator<Long> it = boxTable.keySet().iterator(); it.hasNext();)
		{
			long boxNum = it.next();
			TaskBox tb = boxTable.get(boxNum);
			for (Iterator it2 = tb.hm.keySet().iterator(); it2.hasNext();)
			{
				TaskIdent ident = (TaskIdent) it2.next();
			}
		}
	}
}
