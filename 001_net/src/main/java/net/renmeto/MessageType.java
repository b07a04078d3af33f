/*
 * Numeric codes for UDP message kinds, grouped by tens digit with numbered steps inside a family,
 * such as ConnectMessage1 to 3 at 131 to 133. All values are distinct and fit in a short, so a new
 * code must pick an unused number.
 */
package net.renmeto;

//UDP消息类型（包头第2字节起的short）
public class MessageType {

	public static final short sType_getOutAddressMessage = 101;
	public static final short sType_getOutAddressMessage2 = 102;

	public static final short sType_Assist_RegMessage = 111;
	public static final short sType_Assist_RegMessage2 = 112;
	public static final short sType_Assist_LiveMessage = 113;
	public static final short sType_Assist_LiveMessage2 = 114;
	public static final short sType_Assist_OtherOutAddressMessage = 115;
	public static final short sType_Assist_OtherOutAddressMessage2 = 116;

	/**
	 * The reverse family has three ping steps, 121 to 123, and a TCP connect step at 124.
	 */
	public static final short sType_ReversePingMessage1 = 121;
	public static final short sType_ReversePingMessage2 = 122;
	public static final short sType_ReversePingMessage3 = 123;
	public static final short sType_ReverseConnTCPMessage1 = 124;

	public static final short sType_ConnectMessage1 = 131;
	public static final short sType_ConnectMessage2 = 132;
	public static final short sType_ConnectMessage3 = 133;

	public static final short sType_PingMessage = 141;
	public static final short sType_PingMessage2 = 142;

	/**
	 * 151 to 155 share one family: data, ack list, resend, live and close.
	 */
	public static final short sType_DataMessage = 151;
	public static final short sType_AckListMessage = 152;
	public static final short sType_ReSendMessage = 153;
	public static final short sType_LiveMessage = 154;
	public static final short sType_CloseMessage = 155;
}
