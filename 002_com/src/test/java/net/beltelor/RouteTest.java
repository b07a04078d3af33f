package net.beltelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

import net.beltelor.command.Command;
import net.beltelor.command.GetFileCommand;
import net.beltelor.command.GetFileCommand2;
import net.beltelor.serverrdp.TunnelProcessor;
import net.renmeto.CommandType;

import org.junit.Test;

/** 两个 Route 在本机建立连接，按 UDPPacketWorker.getFile 和 IMTunnelProcessor 的方式取文件 */
public class RouteTest
{
	/** 文件的发送方，与 IMTunnelProcessor 相同 */
	static class FileTunnelProcessor implements TunnelProcessor
	{
		byte[] file;

		volatile String request;

		volatile TunnelUDP tun;

		public void process(final TunnelUDP tun)
		{
			this.tun = tun;
			new Thread()
			{
				public void run()
				{
					try
					{
						byte[] commandByte = tun.getTunnelInputStream().readCommand();
						if (Command.checkCommandType(commandByte) == CommandType.command_Get_File)
						{
							GetFileCommand sfc = new GetFileCommand(commandByte);
							request = sfc.getUserId() + " " + sfc.getUUID();
							TunnelOutputStream tos = tun.getTunnelOutputStream();
							tos.writeCommand(new GetFileCommand2(true, file.length));
							ByteArrayInputStream fis = new ByteArrayInputStream(file);
							byte[] data = new byte[100 * 1024];
							int length;
							while ((length = fis.read(data)) > -1)
								tos.write(data, 0, length);
						}
						tun.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/** 取回 size 字节的文件，核对内容和两端隧道的关闭 */
	void fetchFile(int size) throws Exception
	{
		FileTunnelProcessor sender = new FileTunnelProcessor();
		sender.file = new byte[size];
		new Random().nextBytes(sender.file);
		Route receiverRoute = new Route(new FileTunnelProcessor(), 0);
		Route senderRoute = new Route(sender, 0);

		ConnectionUDP conn = receiverRoute
				.getConnection(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), senderRoute.ds.getLocalPort()));
		TunnelUDP tun = conn.creatTunnel(false);
		TunnelInputStream tis = tun.getTunnelInputStream();
		tun.getTunnelOutputStream().writeCommand(new GetFileCommand("u1", "uuid-1"));
		GetFileCommand2 sfc2 = new GetFileCommand2(tis.readCommand());
		assertTrue(sfc2.isOK());
		assertEquals(size, sfc2.getLength());

		ByteArrayOutputStream fos = new ByteArrayOutputStream();
		byte[] data = new byte[100 * 1024];
		int length;
		while ((length = tis.read(data, 0, data.length)) > -1)
			fos.write(data, 0, length);
		tun.close();

		assertEquals("u1 uuid-1", sender.request);
		assertArrayEquals(sender.file, fos.toByteArray());
		assertFalse(tun.open);
		assertFalse(conn.tunnelTable.containsKey(tun.tunnelId));
		assertFalse(sender.tun.open);
	}

	@Test(timeout = 20000)
	public void fetchesFileThroughTunnel() throws Exception
	{
		fetchFile(300 * 1024);
	}

	@Test(timeout = 20000)
	public void reSendsLostPacketsInOrder() throws Exception
	{
		RUDPConfig.testDrop = true;
		RUDPConfig.drop = 0.05f;
		try
		{
			fetchFile(30 * 1024);
		}
		finally
		{
			RUDPConfig.testDrop = false;
		}
	}
}
