/*
 * The base for tunnel commands. checkCommandType reads the leading short so the caller can pick a
 * subclass, and putString and getString give all subclasses one string encoding.
 */
package net.beltelor.command;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.renmeto.ByteShortSwitch;

/**
 * 隧道中传送的命令：short 命令字（CommandType）在0，其后为各命令的参数，大端；字符串为 short 字节数 + UTF-8。
 */
public abstract class Command
{
	public static int checkCommandType(byte[] b)
	{
		return ByteShortSwitch.toShort(b, 0);
	}

	public abstract byte[] getBytes();

	static void putString(ByteBuffer bb, String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// The length is cast to short, so a string's UTF-8 form must stay under 32768 bytes.
		bb.putShort((short) b.length).put(b);
	}

	static String getString(ByteBuffer bb)
	{
		byte[] b = new byte[bb.getShort()];
		bb.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
