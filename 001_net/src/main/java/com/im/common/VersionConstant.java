/*
 * Assigns integer ids to edition features and quota limits, running from 1 to 34. There is no
 * state and there are no methods; the ids are constants for other code to compare against.
 */
package com.im.common;

/**
 * All fields are public static final int compile-time constants, so users carry the values in
 * their own compiled code.
 */
public class VersionConstant {

	public final static int CustomerServiceOnlinePeak = 1;

	public final static int FrontSeats = 2;

	public final static int ThesametimeVisits = 3;

	public final static int EverydayAccommodation = 4;

	public final static int EverydayAdvisorycapacity = 5;

	/**
	 * The numbering jumps from 5 to 7 here, and no constant in this class has the value 6.
	 */
	public final static int ForeseeInformation = 7;	// 预见信息权限
	public final static int VoiceVideoChatWithVisitors = 8;
	public final static int MultiplayerChat = 9;
	public final static int TransferChat = 10;
	public final static int LeavingteamforTransfer = 11;
	public final static int FileTransfer = 12;
	public final static int CommonwordsQuantity = 13;
	public final static int CommonFilesQuantity = 14;
	public final static int knowledgeBaseQuantity=15;
	public final static int SystemcodeSetQuantity=16;
	public final static int CustomizeIcon=17;
	public final static int CustomizeInviteBox=18;
	public final static int CustomizeAdvertisingR=19;
	public final static int CustomizeAdvertisingD=20;
	public final static int CustomizeBusinesscard = 21;
	public final static int Screenshots = 22;
	public final static int OldcustomersDedicatedLine = 23;
	public final static int VisitQueue = 24;
	public final static int AutomaticallyAssigned = 25;
	public final static int SubordinateM = 26;
	public final static int DepartmentsM = 27;
	public final static int ShieldVisitors = 28;
	public final static int CustomerInformationM = 29;
	public final static int CustomerOrderM = 30;
	/**
	 * Ids 31 to 34 are separate permissions from VoiceVideoChatWithVisitors (8).
	 */
	public final static int VoiceVideoChatWithColleagues = 31;			//内部员工音频视频聊天列表
	public final static int VoiceVideoChatWithPartners = 32;			//商务好友音频视频列表
	public final static int MeetingRoom = 33;							//会议室权限
	public final static int VoiceVideoChatWithGroupmembers = 34;					//内部员工组成员的视频音频权限
}
