/*
 * Requires messages to expose a version, a subtype and a ready-built DatagramPacket.
 */
package net.beltelor;

import java.net.DatagramPacket;

public interface MessageInterface{
		public int getVer();
		public int getSType();
		public DatagramPacket getDatagramPacket();
}
