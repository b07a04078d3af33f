/*
 * Encodes and decodes the get-file command. getBytes writes the type and then both strings; the
 * byte-array constructor skips the 2-byte type and reads the strings back in the same order.
 */
package net.beltelor.command;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.renmeto.CommandType;

/** 向对方要文件：command_Get_File，userId（要文件的人），uuid（文件） */
public class GetFileCommand extends Command
{
	String userId;

	String uuid;

	public GetFileCommand(String userId, String uuid)
	{
		this.userId = userId;
		this.uuid = uuid;
	}

	public GetFileCommand(byte[] b)
	{
		ByteBuffer bb = ByteBuffer.wrap(b, 2, b.length - 2);
		userId = getString(bb);
		uuid = getString(bb);
	}

	public String getUserId()
	{
		return userId;
	}

	public String getUUID()
	{
		return uuid;
	}

	@Override
	public byte[] getBytes()
	{
		// The 1024-byte scratch buffer is trimmed to the bytes written, so both strings and their
		// length prefixes must fit in it.
		ByteBuffer bb = ByteBuffer.allocate(1024);
		bb.putShort(CommandType.command_Get_File);
		putString(bb, userId);
		putString(bb, uuid);
		return Arrays.copyOf(bb.array(), bb.position());
	}
}
