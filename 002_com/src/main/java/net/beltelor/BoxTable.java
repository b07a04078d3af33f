/*
 * Maps a long key to a TaskBox; this map is the class's only member.
 */
package net.beltelor;

import java.util.HashMap;

/** 一个重发任务所在的各个时刻的box */
public class BoxTable
{
	HashMap<Long, TaskBox> hm = new HashMap<Long, TaskBox>();
}
