/*
 * Reads two header values from a datagram's backing array, the version at byte 0 and the type at
 * byte 2.
 */
package net.renmeto;

/**
 * 检查数据包头信息
 */
import java.net.DatagramPacket;

public class MessageCheck {
	
   public static int checkVer(DatagramPacket dp) {
	   return ByteShortSwitch.toShort(dp.getData(), 0);
   }
   
   public static int checkSType(DatagramPacket dp) {
	   return ByteShortSwitch.toShort(dp.getData(), 0x02);
   }
   
}
