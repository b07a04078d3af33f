/*
 * Pairs a user's public and LAN socket addresses; the constructor sets both and the getters only
 * return them.
 */
package net.beltelor;

import java.net.InetSocketAddress;

/** 用户的出口地址和局域网地址 */
public class AddressInfo
{
	InetSocketAddress outAddress;

	InetSocketAddress lanAddress;

	public AddressInfo(InetSocketAddress outAddress, InetSocketAddress lanAddress)
	{
		this.outAddress = outAddress;
		this.lanAddress = lanAddress;
	}

	public InetSocketAddress getOutAddress()
	{
		return outAddress;
	}

	public InetSocketAddress getLanAddress()
	{
		return lanAddress;
	}
}
