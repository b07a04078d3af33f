/*
 * Encodes and decodes the reply to a file request: a command-type short, an ok byte (1 for yes)
 * and the long count of file bytes that follow.
 */
package net.beltelor.command;

import java.nio.ByteBuffer;

import net.renmeto.CommandType;

/** GetFileCommand 的回复：command_Get_File，byte ok（1 可以），long length（随后发送的文件字节数） */
public class GetFileCommand2 extends Command
{
	boolean ok;

	long length;

	public GetFileCommand2(boolean ok, long length)
	{
		this.ok = ok;
		this.length = length;
	}

	public GetFileCommand2(byte[] b)
	{
		// The wrapped buffer starts after the two-byte command type, so the ok byte and then the
		// length are read in the order getBytes writes them.
		ByteBuffer bb = ByteBuffer.wrap(b, 2, b.length - 2);
		ok = bb.get() == 1;
		length = bb.getLong();
	}

	public boolean isOK()
	{
		return ok;
	}

	public long getLength()
	{
		return length;
	}

	@Override
	public byte[] getBytes()
	{
		// Eleven bytes are needed: 2 for the command type, 1 for ok and 8 for the length.
		return ByteBuffer.allocate(11).putShort(CommandType.command_Get_File).put((byte) (ok ? 1 : 0))
				.putLong(length).array();
	}
}
