/*
 * Global, mutable static settings read across the package: window sizes, resend counts and delays
 * in milliseconds, liveness and timeout intervals, and switches for simulated packet loss.
 */
package net.beltelor;

import java.net.InetAddress;

public class RUDPConfig
{
	public static int ver = 0;

	public static InetAddress outIp;

	public static int outPortUDP;

	public static int RoutePort = 0;

	public static int iniWin = 2;

	public static int maxWin = 20;

	public static int maxWinPre = 20;

	public static int reFillTryTimes = 5;

	// 同个消息最大重发次数
	public static int reSendTryTimes = 5;

	public static int reFillMessageDelay2 = 1000;

	public static int reFillMessageDelay1 = 500;

	// 第一次重发的延时
	public static int reSendMessageDelay2 = 50;

	// 之后重发的延时间隔
	public static int reSendMessageDelay1 = 500;

	// 每秒探查连接一次
	public static int alDetectinterval = 1;

	// 30秒连接没交流，需要重新请求连接
	public static int rdpActiveTimeOut = 30000;

	// 每5秒发送一次判活探查
	public static int sendLiveIntervalNomal = 5000;

	public static int sendLiveIntervalBusy = 2000;

	/**
	 * Computed once at class load as 3 × 5000 = 15000 ms; changing sendLiveIntervalNomal later
	 * does not update it.
	 */
	public static int liveTimeOut =3 * sendLiveIntervalNomal;

	public static int receivePingTimeOut = 5000;

	public static int connectTimeOut = 5000;

	public static int pingTimeOut = 5000;

	// 测试设置
	// 信道损耗,发包与收包时
	public static boolean testSpeed = false;

	public static boolean testDrop = false;

	public static float drop = 0.1f;

	// 节点重连间隔
	public static int reConnectDelay = 2000;
}
