package net.beltelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import net.beltelor.serverrdp.TunnelProcessor;

import org.junit.Test;

/** 两个 Route 在本机建立连接，丢包时按序重发（客户端的取文件见 ClientJobsTest） */
public class RouteTest
{
	@Test(timeout = 20000)
	public void reSendsLostPacketsInOrder() throws Exception
	{
		RUDPConfig.testDrop = true;
		RUDPConfig.drop = 0.05f;
		try
		{
			byte[] sent = new byte[30 * 1024];
			new Random().nextBytes(sent);
			final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
			Route reader = new Route(new TunnelProcessor()
			{
				public void process(final TunnelUDP tun)
				{
					new Thread()
					{
						public void run()
						{
							try
							{
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								byte[] data = new byte[100 * 1024];
								int length;
								while ((length = tun.getTunnelInputStream().read(data, 0, data.length)) > -1)
									out.write(data, 0, length);
								received.add(out.toByteArray());
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}.start();
				}
			}, 0);

			TunnelUDP tun = new Route(null, 0)
					.getConnection(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), reader.ds.getLocalPort()))
					.createTunnel(false);
			tun.getTunnelOutputStream().write(sent, 0, sent.length);
			tun.close();
			assertArrayEquals(sent, received.take());
		}
		finally
		{
			RUDPConfig.testDrop = false;
		}
	}

	@Test(timeout = 20000)
	public void aNodeConnectedToItsPeerTakesNoNewAttempt() throws Exception
	{
		Route peer = new Route(null, 0);
		Node node = new Node();
		node.setRoute(new Route(null, 0));
		node.setOutAddress(InetAddress.getByName("127.0.0.1"), peer.ds.getLocalPort());
		assertTrue(node.connectAvail());
		node.connectUDP();
		assertTrue(node.isConnected());
		assertFalse(node.connectAvail());
	}

	@Test(timeout = 20000)
	public void aTunnelTheProcessorFailsOnClosesTheConnection() throws Exception
	{
		Route peer = new Route(new TunnelProcessor()
		{
			public void process(TunnelUDP tun)
			{
				throw new IllegalStateException("no processor for this tunnel");
			}
		}, 0);
		ConnectionUDP conn = new Route(null, 0)
				.getConnection(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), peer.ds.getLocalPort()));
		conn.createTunnel(false).getTunnelOutputStream().write(new byte[] { 1 }, 0, 1);
		while (conn.isConnected())
			Thread.sleep(50);
	}

	@Test
	public void identsOfOnePeerAreOneKeyWithOrWithoutItsHostName() throws Exception
	{
		byte[] ip = { 10, 0, 0, 7 };
		HashMap<DS2Ident, String> table = new HashMap<DS2Ident, String>();
		table.put(new DS2Ident(InetAddress.getByAddress("peer.example", ip), 5000), "peer");
		assertEquals("peer", table.get(new DS2Ident(InetAddress.getByAddress(ip), 5000)));
	}
}
