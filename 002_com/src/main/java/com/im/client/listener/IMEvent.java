/*
 * Defines an event that pairs an int command code with a source object, together with the table of
 * command codes. The codes fall into ranges: 0 to 3 are internal connection and config states, 100
 * to 125 cover login, init, visitor and user presence, 200 to 214 cover text, file, audio and
 * video messages, 400 to 431 cover system, group, dialog invitation, echo and visitor info, 500 is
 * the session id error, 600 to 603 are group messages and 700 is a business friend request.
 * Listeners switch on getCmd and cast getSource to whatever payload the sender attached.
 */
package com.im.client.listener;

import java.util.EventObject;

/**
 * IM事件封装类
 */
public class IMEvent extends EventObject {

    // 协议命令
    public static final int EVN_LOGIN_SUCCESS = 100;// 成功登陆
	/**
	 * Every code in this table is distinct, which switch statements need in order to use them as
	 * case labels. A new code must not reuse an existing value, or those switches stop compiling.
	 */
	public static final int EVN_LOGIN_FAILURE = 101;// 没有成功登陆，本地检查
    public static final int EVN_LOGOUT_SUCCESS = 102;// 注销成功
    public static final int EVN_LOGOUT_FAILURE = 103;// 注销失败
	/**
	 * The session id error uses 500, which sits outside the 100-range login codes even though it
	 * is declared among them.
	 */
	public static final int EVN_SESSION_ID_ERROR = 500;// SessionID错误
    public static final int EVN_INIT_SUCCESS = 104;// 系统初始化成功
    public static final int EVN_INIT_FAILURE = 105;// 系统初始化失败
	public static final int EVN_VISITOR_ONLINE = 106;// 访客上线
	public static final int EVN_VISITOR_INVITING = 107;// 访客正在邀请
    public static final int EVN_VISITOR_QUEUING = 108;// 访客等候
    public static final int EVN_VISITOR_ACCEPTED = 109;// 访客接受接待
    public static final int EVN_VISITOR_OFFLINE = 110;// 访客下线
    public static final int EVN_VISITOR_REFUSE = 111;// 拒绝访客接待
	public static final int EVN_VISITOR_CURL_CHANGE = 112;// 访客所在页面改变
	public static final int EVN_VISITOR_SHIELD_ON = 113;// 访客屏蔽开启
	public static final int EVN_VISITOR_SHIELD_OFF = 114;// 访客屏蔽关闭
	public static final int EVN_VISITOR_CHANGE_INFORMATION = 115;// 访客改变资料
    public static final int EVN_USER_ONLINE = 121;// 用户上线
	public static final int EVN_USER_AWAY = 122;// 用户离开
	public static final int EVN_USER_BUSY = 123;// 用户忙碌
	public static final int EVN_USER_HIDE = 124;// 用户隐身
    public static final int EVN_USER_OFFLINE = 125;// 用户下线

    public static final int EVN_PLAIN_MSG = 200;// 接收到文本消息
	public static final int EVN_FILE_REQ_MSG = 201;// 文件请求消息
	public static final int EVN_FILE_ACPT_MSG = 202;// 同意文件传送
	public static final int EVN_FILE_REFUSE_MSG = 203;// 拒绝文件传送
	public static final int EVN_FILE_CANCEL_MSG = 204;// 取消文件传送
	public static final int EVN_FILE_PROGRESS_MSG = 205;// 文件传送进度
	public static final int EVN_AUDIO_ACCEPT = 206;// 同意音频请求
	public static final int EVN_AUDIO_REFUSE = 207;// 拒绝音频请求
	public static final int EVN_AUDIO_CLOSE = 208;// 关闭音频请求
	public static final int EVN_VIDEO_ACCEPT = 209;// 同意视频请求
	public static final int EVN_VIDEO_REFUSE = 210;// 拒绝视频请求
	public static final int EVN_VIDEO_CLOSE = 211;// 关闭视频请求
	public static final int EVN_AV_UNKNOWN = 212;// 未知异常
	public static final int EVN_AUDIO_REQ = 213;// 音频请求消息
	public static final int EVN_VIDEO_REQ = 214;// 视频请求消息
	public static final int EVN_SYS_MSG = 400;// 系统消息
	public static final int EVN_GROUP_MSG = 401;// 组消息
	
	// 邀请访客会话
	public static final int EVN_PASSDLG_REQ = 410;// 邀请访客会话
	public static final int EVN_PASSDLG_ACCEPT = 411;// 接受邀请访客会话
    public static final int EVN_PASSDLG_REFUSE = 412;// 拒绝邀请访客会话

    public static final int EVN_ECHO_MESSAGE = 420;// 协助提问
	public static final int EVN_INFO_VISITOR = 431;// 访客信息
	
	// 内部使用
	public static final int EVN_NOT_LOGIN = 0;// 未登录
	public static final int EVN_HTTP_CONN_DISCONNECTED = 1;// HTTP链接断了
	public static final int EVN_HTTP_CONN_CONNECTED = 2;// HTTP链接连上了
	public static final int EVN_SYS_CONFIG = 3;// 服务器配置信息
	
	public static final int EVN_USER_GROUP_MSG = 600;// 接收到场群群文本消息
	public static final int EVN_USER_GROUP_LIST_MSG = 601;// 群组列表消息
	public static final int EVN_GROUP_TEXT_MSG = 602;// 接收到群组文本消息
	public static final int EVN_USER_GROUP_INFO_MSG = 603;// 群组详细信息消息
	
	public static final int EVN_BUSSINESS_FRIEND_MSG = 700;// 接收到商务好友请求消息

    /**
     * The initial 0 is always replaced by the constructor's type argument, so it matters only to
     * code that reads the field during construction.
     */
    private int cmd = 0;

    /**
     * IM事件
     * @param type
     *            事件类型
     * @param source
     *            事件源
     */
    public IMEvent(int type, Object source) {
        // EventObject rejects a null source with IllegalArgumentException, so every event must be
        // given a non-null payload.
        super(source);
        this.cmd = type;
    }

    public int getCmd() {
        return cmd;
    }

    /**
     * Any int is accepted and not checked against the constants. Re-tagging an event changes how
     * every later listener's switch routes it.
     */
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }
}
