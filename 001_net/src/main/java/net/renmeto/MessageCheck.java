package net.renmeto;

/**
 * 检查数据包头信息
 */
import java.net.DatagramPacket;

public class MessageCheck {
	
   public static int checkVer(DatagramPacket dp) {
	   // Version is the short at the start of the packet data; the type follows at byte 2.
	   int Ver = (int)(ByteShortSwitch.toShort(dp.getData(), 0));  
	   return Ver;
   }
   
   public static int checkSType(DatagramPacket dp) {
	   int sType = (int)(ByteShortSwitch.toShort(dp.getData(), 0x02));  
	   return sType;
   }
   
}
