/*
 * Defines the names shared across the messaging protocol. KEY_ strings name message fields, and
 * CMD_ strings name operations. The int CODE_, STATUS_, SENDER_, ERROR_ and DLG_TYPE_ values
 * select sub-actions, states, senders, results and dialog kinds. There is no state and nothing is
 * computed. Several strings and ints repeat across groups, so a value means something only
 * together with the key or command it appears with.
 */
package com.im.common;

/**
 * Only public static final fields with constant initializers, and no methods or instance members.
 * Each field is a compile-time constant, so classes that use one carry its value in their own
 * compiled code, and changing a value here means rebuilding those classes as well.
 */
public class IMConstant {

	/**
	 * 客户id,用于服务器识别客户
	 */
	public final static String KEY_COMPANYID = "c";
	/**
	 * 客户端风格编号
	 */
	public final static String KEY_STYLEID = "f";
	/**
	 * visitorcode 用于识别客户端，不同客户端分配不同的visitorcode
	 */
	public final static String KEY_VID = "v";
	/**
	 * 访客id，用于识别HUB中的访客，访客cookie中保存vid
	 */
	public final static String KEY_VISITID = "vid";
	/**
	 * 来源连接
	 */
	public final static String KEY_FURL = "furl";
	/**
	 * 来源标题
	 */
	public final static String KEY_FTITLE = "ftitle";
	/**
	 * 当前连接
	 */
	public final static String KEY_CURL = "curl";
	/**
	 * 当前连接标题
	 */
	public final static String KEY_CTITLE = "ctitle";
	/**
	 * 客服编号，当用于客服和客服之间聊天时，保存是要连接客服的id
	 */
	public final static String KEY_USERID = "s";
	/**
	 * 要访问的客服所在部门编号
	 */
	public final static String KEY_DEPTID = "deptid";

	public final static String KEY_POSITION = "position";
	/**
	 * 要访问的组id，用于访客和组的会话
	 */
	public final static String KEY_GROUPID = "g";
	/**
	 * 指定会话id，用于好友对话，群聊，搜索前取服务端聊天记录，访客和客服聊天记录
	 */
	public final static String KEY_DLGID = "d";
	/**
	 * 浏览器信息
	 */
	public final static String KEY_BROWSER = "browser";
	/**
	 * 操作系统信息
	 */
	public final static String KEY_SYSTEM = "system";
	/**
	 * 屏幕分辩率
	 */
	public final static String KEY_SCREEN = "screen";
	/**
	 * 搜索的关键字，仅当客户端搜索发出时用，带到call命令
	 */
	public final static String KEY_KEYWORD = "keyword";
	/**
	 * ip
	 */
	public final static String KEY_IP = "ip";
	/**
	 * ip所在地
	 */
	public final static String KEY_IPPOS = "ippos";
	/**
	 * client session id
	 */
	public final static String KEY_SESSIONID = "sessionid";
	/**
	 * 命令格式
	 */
	public final static String KEY_CMD = "cmd";

	/**
	 * Same literal as LW_STATUS, so the two constants are equal strings and code cannot tell them
	 * apart by value.
	 */
	public final static String KEY_STATUS = "status";
	/**
	 * 预见行为
	 */
	public final static String KEY_NEXTACTION = "nextaction";
	/**
	 * 访问时间
	 */
	public final static String KEY_VISITTIME = "visittime";

	public final static String KEY_FIRSTVISITTIME = "firstvisittime";

	public final static String KEY_LASTVISITTIME = "lastvisittime";

	public final static String KEY_VISITTIMES = "visittimes";

	public final static String KEY_TALKTIMES = "talktimes";

	public final static String KEY_NICKNAME = "nickname";

	/**
	 * The wire key is "errdesc", not the field name, so always refer to the constant. In the same
	 * way, KEY_VID is "v" while KEY_VISITID is "vid", which makes them easy to swap by mistake.
	 */
	public final static String KEY_ERRORDESC = "errdesc";
	/**
	 * 消息id
	 */
	public final static String KEY_MSGID = "msgid";

	/**
	 * Its literal differs from KEY_MSGID, so the two ids travel as separate entries and neither
	 * replaces the other.
	 */
	public final static String KEY_MSGID_UDP = "msgid_udp";

	public final static String KEY_TO = "to";

	public final static String KEY_TOTYPE = "totype";

	public final static String KEY_FROM = "from";

	public final static String KEY_FROMTYPE = "fromtype";

	public final static String KEY_MSGTYPE = "msgtype";
	/**
	 * 消息内容
	 */
	public final static String KEY_CONTENT = "content";

	public final static String KEY_SENDTIME = "sendtime";

	public final static String KEY_TIME = "time";

	public final static String KEY_DATA = "data";
	
	/**
	 * The group keys carry the prefix "g" ("gvisitors", "gusers"), while KEY_GROUPID is the single
	 * letter "g". The strings never collide because each must match in full.
	 */
	public final static String KEY_GROUP_VISITORS = "gvisitors";
	
	public final static String KEY_GROUP_USERS = "gusers";
	
	public final static String KEY_MSGDATA = "msgdata";
	
	public final static String KEY_INNER_DLGID = "innerdlgid";
	
	public final static String KEY_VISITORDATA = "visitordata";
	
	public final static String KEY_FROM_NAME = "fromname";
	
	public final static String KEY_GROUP_NAME = "groupname";
	
    public final static String KEY_ADDITIONAL_MSG = "additional_msg";

    public final static String UUID = "uuid";

    public final static String KEY_STARTTIME = "starttime";

    public final static String KEY_ENDTIME = "endtime";

    public final static String KEY_CALLTIME = "calltime";

    public final static String KEY_TOPIC = "topic";

    public final static String KEY_GRADE = "grade";

    public final static String KEY_GRADE_CONTENT = "gradecontent";

    public final static String KEY_EVAL = "eval";

    public final static String KEY_EVAL_MEMO = "evalmemo";

    public final static String KEY_PASSWORD = "password";

    public final static String KEY_VER = "ver";

    public final static String KEY_UPDATEURL = "updateurl";

    public final static String KEY_AUDIOVIDEOTYPE = "avtype";

    public final static String KEY_SESSION_USER = "user";
    
    public final static String KEY_SESSION_VISITOR = "guest";
    
    public final static String KEY_SESSION_OPERADMIN = "operadmin";
    
    public final static String KEY_SESSION_AGENTADMIN = "agentadmin";
    
    public final static String KEY_SESSION_LOGINED = "logined";

    

	/**
	 * 请求连接
	 */
	public final static String CMD_LOGIN = "LOGIN";
	/**
	 * 断开连接
	 */
	public final static String CMD_LOGOUT = "LOGOUT";
	/**
	 * 发送消息
	 */
	public final static String CMD_SEND_MSG = "SEND_MSG";
	/**
	 * 消息发送完成确认
	 */
	public final static String CMD_SEND_MSG_ACK = "SEND_MSG_ACK";
	
	/**
	 * Differs from the value of the lowercase SEND_FILE constant only in letter case. String
	 * equality and switch on strings are case-sensitive, so "SEND_FILE" and "send_file" never
	 * match each other.
	 */
	public final static String CMD_SEND_FILE = "SEND_FILE";
	/**
	 * 请求服务器推送消息
	 */
	public final static String CMD_GET_MSG = "GET_MSG";
	/**
	 * 消息已收到
	 */
	public final static String CMD_ACK = "ACK_MSG";
	/**
	 * 访客向客服发起会话
	 */
	public final static String CMD_CALL = "CALL";
	/**
	 * 向服务端发ping探测连接是否正常
	 */
	public final static String CMD_PING = "PING";
	/**
	 * 服务端发ping消息响应
	 */
	public final static String CMD_PING_ACK = "PING_ACK";

	/**
	 * 客服对访客的call约请求的回复
	 */
	public final static String CMD_CALL_STATUS = "CALL_STATUS";
	/**
	 * 结束会话
	 */
	public final static String CMD_END_DLG = "END_DLG";
	/**
	 * 客服对访客的call约请求的回复
	 */
	public final static String CMD_RESP_CALL = "RESP_CALL";

	public final static String CMD_CHECK_USER = "CHECK_USER";

	public final static String CMD_SHOW_LIST = "SHOW_LIST";

	public final static String CMD_GET_STATUS = "GET_STATUS";

    /**
     * From CMD_INFO through CMD_RECEIVE_VISITOR, the wire value keeps the "CMD_" prefix of the
     * field name, unlike CMD_LOGIN = "LOGIN". The full string, prefix included, is what any
     * comparison sees.
     */
    public final static String CMD_INFO = "CMD_INFO";

    public final static String CMD_GET_LEAVEWORD = "CMD_GET_LEAVEWORD";
    
    public final static String CMD_INIT_CALLMSG = "CMD_INIT_CALLMSG";
    
    public final static String CMD_GET_VOIPMSG = "CMD_GET_VOIPMSG";
    
    public final static String CMD_INIT_DEBIT = "CMD_INIT_DEBIT";

    public final static String CMD_RECEIVE_VISITOR = "CMD_RECEIVE_VISITOR";

    /**
     * Here the prefix is dropped again: the value is "GET_USER_GROUP_INFO", not
     * "CMD_GET_USER_GROUP_INFO".
     */
    public final static String CMD_GET_USER_GROUP_INFO = "GET_USER_GROUP_INFO";

    public final static String CMD_GET_USER_GROUP_LIST = "GET_USER_GROUP_LIST";
	
	/*
	 * 服务器方作为Action参数回提的消息类型
	 */
	public final static String ACT_NULL = "act_null";
	
	/**
	 * ACT_ values are lowercase and prefixed with "act_", so none of them equals any uppercase
	 * CMD_ string.
	 */
	public final static String ACT_GETMSG = "act_getmsg";
	
	/*
	 * 语音留言和语音回复
	 */
	
	public final static String VOIP_MSG = "voipMsg";
	
	/**
	 * Several VOIP_ keys reuse literals from other groups. "name" equals LW_NAME, "code" equals
	 * KEY_CODE, and "calltime" equals KEY_CALLTIME, so each pair is the same string.
	 */
	public final static String VOIP_NAME = "name";
	
	public final static String VOIP_CODE = "code";
	
	public final static String VOIP_WAY = "way";
	
	public final static String VOIP_CALLER = "caller";
	
	public final static String VOIP_CALLED = "called";
	
	public final static String VOIP_CALLTIME = "calltime";
	
	public final static String VOIP_TIMELEN = "timelen";
	
	public final static String VOIP_FEE = "fee";
	
	public final static String VOIP_OTHER = "other";
	
	/*
	 * 离线留言
	 */
	
	public final static String LW_NAME = "name";
	
	public final static String LW_COMPANYNAME = "companyname";
	
	/**
	 * LW_STATUS, LW_TOPIC and LW_CONTENT hold the same strings as KEY_STATUS, KEY_TOPIC and
	 * KEY_CONTENT. Leave-word data and ordinary message fields therefore use identical key names.
	 */
	public final static String LW_STATUS = "status";
	
	public final static String LW_PHONE = "phone";
	
	public final static String LW_EMAIL = "email";
	
	public final static String LW_TOPIC = "topic";
	
	public final static String LW_CONTENT = "content";
	
	/**
	 * 屏蔽消息
	 */
	public final static String CMD_SHIELD_MSG = "SHIELD_MSG";
	/**
	 * 是否开启会话记录
	 */
	public final static String CMD_ECHO_MSG = "ECHO_MSG";
	/**
	 * 单客服对单客服或单访客信息
	 */
	public final static String CMD_MSG = "MSG";
	/**
	 * 组客服广播消息
	 */
	public final static String CMD_GROUP_MSG = "GROUP_MSG";

    /**
     * txt msg
     */
    public final static String CMD_GROUP_TEXT_MSG = "GROUP_TEXT_MSG";
	/**
	 * 文件消息 
	 */
	public final static String CMD_FILE = "MSG_FILE";
	/**
	 * 语音消息
	 */
	public final static String CMD_AUDIO = "MSG_AUDIO";
	/**
	 * 视频消息
	 */
	public final static String CMD_VEDIO = "MSG_VEDIO";
	/**
	 * 全局系统消息
	 */
	public final static String CMD_SYSTEM_MSG = "MSG_SYSTEM";

    /**
     * 消息系统参数
     */
    public final static String CMD_SYSTEM_CFG = "msgsyscfg";


    
	/**
	 * Unlike CMD_SYSTEM_CFG just above it, whose value is the lowercase "msgsyscfg", this and the
	 * other MSG_ commands are uppercase.
	 */
	public final static String CMD_MSG_PUBLIC = "MSG_PUBLIC";
	/**
	 * 公告消息
	 */
	public final static String CMD_BROADCAST = "MSG_BROADCAST";

    /**
     * 访客拒绝邀请
     */
    public final static String CMD_VISITOR_REFUSE = "MSG_VISITOR_REFUSE";

    /**
     * 用户发送给服务器的命令，代表访客切换页面
     */
    public final static String CMD_VISITOR_CHANGE_PAGE = "V_CHGPAGE";

    /**
     * 用户发送给服务器的命令，代表访客修改信息
     */
    public final static String CMD_VISITOR_CHANGE_INFORMATION = "V_CHGINFO";

    /**
     * 用户发送给服务器的命令，代表访客登录
     */
    public final static String CMD_VISITOR_PRESENCE = "V_PRESENCE";

    /**
     * 用户发送给服务器的命令，代表用户登录
     */
    public final static String CMD_USER_PRESENCE = "U_PRESENCE";

    /**
     * 用户发送给服务器的命令
     */
    public final static String CMD_USER_SIGN = "U_SIGN";

	/**
	 * 邀请会话
	 */
	public final static String CMD_INVITE_VISITOR = "MSG_INVITE";
	/**
	 * 登陆初始化信息
	 */
	public final static String CMD_INIT = "INIT";
	/**
	 * 对话穿透命令
	 */
	public final static String CMD_PASS_DLG = "MSG_PASS_DLG";

	/**
	 * 商务好友
	 */
	public final static String CMD_BUSSINESS_FRIEND = "BUSSINESS_FRIEND";
	/**
	 * 商务好友，邀请
	 */
	public final static int CODE_BUSSINESS_FRIEND_INVITE = 1;
	/**
	 * 商务好友，接受邀请，同意对方的加好友请求
	 */
	public final static int CODE_BUSSINESS_FRIEND_ACCEPT = 2;
	/**
	 * 商务好友，拒绝，拒绝对方加好友
	 */
	public final static int CODE_BUSSINESS_FRIEND_REFUSE = 3;
	/**
	 * 商务好友，删除
	 */
	public final static int CODE_BUSSINESS_FRIEND_DELETE = 4;


	/**
	 * 用户组了，群，讨论组
	 */
	public final static String CMD_USER_GROUP = "USER_GROUP";
	/**
	 * 组了，邀请某人加入组
	 */
	public final static int CODE_USER_GROUP_INVITE = 1;
	/**
	 * 组了，接受邀请，同意对方的邀请后广播给对方
	 */
	public final static int CODE_USER_GROUP_INVITE_ACCEPT = 2;
	/**
	 * 组了，接受申请，同意对方的申请后广播给对方
	 */
	public final static int CODE_USER_GROUP_REQUEST_ACCEPT = 3;
	/**
	 * 组了，拒绝邀请，拒绝对方的邀请
	 */
	public final static int CODE_USER_GROUP_INVITE_REFUSE = 4;
	/**
	 * 组了，拒绝申请，拒绝对方的申请
	 */
	public final static int CODE_USER_GROUP_REQUEST_REFUSE = 5;
	
	
	/**
	 * 组了，申请加入组
	 */
	public final static int CODE_USER_GROUP_REQUEST = 11;


	/**
	 * 组了，踢出组
	 */
	public final static int CODE_USER_GROUP_KICK = 12;

	/**
	 * 组了，退出组
	 */
	public final static int CODE_USER_GROUP_EXIT = 13;
	/**
	 * 退出并删除组
	 */
	public final static int CODE_USER_GROUP_DELETE = 14;


	
	/**
	 * 组了，申请对方同意成功,服务器返回给用户用
	 */
	public final static int CODE_USER_GROUP_REQUEST_OK = 11;


	/**
	 * 组了，退出成功
	 */
	public final static int CODE_USER_GROUP_EXIT_OK = 13;
	/**
	 * 组了，退出并删除成功
	 */
	public final static int CODE_USER_GROUP_DELETE_OK = 14;
	
	//****************************公告消息

	public final static int CODE_BROADCAST_MSGDATA_TEXT = 1; //文本消息

	public final static int CODE_BROADCAST_MSGDATA_URL = 2; //连接消息

	/**
	 * The CODE_BROADCAST_ values 1, 2, 4 and 8 are distinct powers of two, each its own bit, so
	 * they can be joined with | and tested with &. For example, TEXT | POPUP = 1 | 8 = 9, and 9 &
	 * WINDOW = 9 & 4 = 0.
	 */
	public final static int CODE_BROADCAST_ACTION_WINDOW = 4; //打开队列窗口

	public final static int CODE_BROADCAST_ACTION_POPUP = 8; //打开队列下拉窗口

	public final static int CODE_FILE_REQ = 0;   //文件发送请求

	public final static int CODE_FILE_ACCEPT = 1;  //接收文件请求

	public final static int CODE_FILE_REFUSE = 2; //拒绝文件请求

	public final static int CODE_FILE_CANCEL = 3; //取消发送文件请求

	/**
	 * The file-transfer codes run 0 to 5, and the HTTP upload codes jump to 10 and 11, leaving 6
	 * to 9 unassigned. These values form a plain sequence, not bits, so they must be compared with
	 * == rather than combined.
	 */
	public final static int CODE_FILE_PROGRESS = 4;  

	public final static int CODE_FILE_DONE = 5; 

    /**
     * ON is 1 and OFF is 0 for both echo and shield, so the same int means the same on/off state
     * under either command.
     */
    public final static int CODE_ECHOMSG_ON = 1; 

    public final static int CODE_ECHOMSG_OFF = 0; 

    public final static int CODE_SHIELD_ON = 1; 

    public final static int CODE_SHIELD_OFF = 0; 

    /**
     * The end-of-dialog reasons start at 1, so 0 matches none of them.
     */
    public final static int CODE_ENDDLG_OFFLINE = 1; 

    public final static int CODE_ENDDLG_FORBIDDEN = 2; 

    public final static int CODE_ENDDLG_VISITORCLOSE = 3; 

	public final static int CODE_FILE_REQ_HTTP_UPLOAD = 10 ; //通过http上传的文件请求

	public final static int CODE_FILE_HTTP_UPLOAD_COMPLETE = 11; //http上传的文件完成

    public final static String KEY_FILENAME = "filename"; 

    public final static String KEY_PROGRESS = "progress"; 

    public final static String FILE = "file"; 

    public final static String FILE_COMMAND = "file_command"; 

	/**
	 * Only the request codes say which medium is meant: 0 for audio, 1 for video. Accept, refuse
	 * and close (2 to 4) are shared by both.
	 */
	public final static int CODE_AUDIO_REQ = 0 ; //音频聊天请求

	public final static int CODE_VIDEO_REQ = 1 ; //视频聊天请求

	public final static int CODE_AV_ACCEPT = 2; //接收音视频请求

	public final static int CODE_AV_REFUSE = 3; //拒绝音视频请求

    public final static int CODE_AV_CLOSE = 4; //关闭音视频请求

    /**
     * The dialog pass-through codes 0 to 3 overlap the file and audio/video codes. The same int
     * has a different meaning under each command.
     */
    public final static int CODE_PASSDIALOG_REQ = 0;    //会话穿透命令 请求穿透

    public final static int CODE_PASSDIALOG_ACCEPT = 1; // 接受js的会话穿透请求

    public final static int CODE_PASSDIALOG_REFUSE = 2; //拒绝js的会话穿透请求

    public final static int CODE_PASSDIALOG_FORCE = 3; // 强制穿透

    public final static String CMD_CONN_DISCONNECTED = "DISCONNECTED"; 

    public final static String CMD_CONN_CONNECTED = "CONNECTED"; 

    /**
     * The visitor states run 0 to 4, from browsing through invited, queued and in dialog to
     * offline.
     */
    public final static int STATUS_VISITOR_BROWSE = 0; //浏览状态

    public final static int STATUS_VISITOR_INVITE = 1; //被客服邀请状态

    public final static int STATUS_VISITOR_WAITING = 2; //排队状态

    public final static int STATUS_VISITOR_DIALOG = 3; //建立会话状态

    public final static int STATUS_VISITOR_OFFLINE = 4; // 离开状态

    /**
     * The user states also run 0 to 4, and both sets end with OFFLINE = 4. A bare status int such
     * as 2 is BUSY for a user but WAITING for a visitor, so its set follows from which kind of
     * party it describes.
     */
    public final static int STATUS_USER_ONLINE = 0; 
    public final static int STATUS_USER_AWAY = 1; 
    public final static int STATUS_USER_BUSY = 2; 
    public final static int STATUS_USER_HIDE = 3; 
    public final static int STATUS_USER_OFFLINE = 4; 
    

    /**
     * 表示已经被接受
     */
    public final static int STATUS_DIALOG_ACCEPTED = 0; 

    /**
     * 表示该对话正在等在接受
     */
    public final static int STATUS_DIALOG_WAITING = 1; 
    

    /**
     * 消息发送者为用户客户端
     */
    public final static int SENDER_VISITOR = 0; 

    /**
     * 消息发送者为客服客户端
     */
    public final static int SENDER_USER = 1; 

    /**
     * 消息发送者为机器人
     */
    public final static int SENDER_ROBOT = 2; 

    /**
     * 消息发送者为系统
     */
    public final static int SENDER_SYSTEM = 3; 

    /**
     * 系统消息发送者名字
     */
    public final static String SENDER_SYSTEM_NAME = "SYS";

    /**
     * The general result codes run 0 to 7, with ERROR_SUCCESS = 0. Dialog-request refusals start
     * at 100, and account or version errors at 200. Dividing by 100 gives the group: 202 / 100 = 2
     * for ERROR_VER_UPDATE, and 101 / 100 = 1 for ERROR_USER_AWAY.
     */
    public final static int ERROR_SUCCESS = 0; 

    public final static int ERROR_EXCEPTION = 1; 

    public final static int ERROR_PARAMS = 2; 

    public final static int ERROR_NOT_LOGINED = 3; 

    public final static int ERROR_SESSION_ID = 4; 

    public final static int ERROR_REPLY_PACKET = 5; 

    public final static int ERROR_FULL_SERVERS = 6; 

    public final static int ERROR_NOT_SERVER = 7; 


    

    //会话请求错误码
    public final static int ERROR_USER_BUSY = 100; 

    /**
     * ERROR_USER_BUSY, ERROR_USER_AWAY and ERROR_USER_OFFLINE are 100, 101 and 102. They are
     * unrelated to the STATUS_USER_ values BUSY = 2, AWAY = 1 and OFFLINE = 4, so one cannot be
     * converted to the other by offset.
     */
    public final static int ERROR_USER_AWAY = 101; 

    public final static int ERROR_USER_OFFLINE = 102; 

    /**
     * 账号或密码错误
     */
    public final static int ERROR_ACCOUNT_OR_PASSWORD = 200; 

    /**
     * 版本过低
     */
    public final static int ERROR_VER_TOO_LOW = 201; 

    /**
     * 更新
     */
    public final static int ERROR_VER_UPDATE = 202; 

    /**
     * 被停用
     */
    public final static int ERROR_ACCOUNT_FORBIT = 203; 

    /**
     * 已过期
     */
    public final static int ERROR_ACCOUNT_EXPIRED = 204; 

    /**
     * It sits in the 200 range next to the account errors, although it has no account-related
     * name.
     */
    public final static int ERROR_VISITOR_ACCEPTED = 205; 

    /**
     * 客户端当前联网状态错误
     */
    public final static int ERROR_NETWORK = 206; 

    public final static String KEY_URL = "url"; 

    public final static String KEY_CODE = "code"; 

    /**
     * Lowercase counterpart of the value of CMD_SEND_FILE; see the case-sensitivity note there.
     */
    public final static String SEND_FILE = "send_file"; 

    /**
     * 会话种类
     */
    public final static String KEY_DLGTYPE = "dlgtype";

    /**
     * 访客与客服的会话
     */
    public final static int DLG_TYPE_V_TO_S = 0; 
    /**
     * 客服与客服的会话
     */
    public final static int DLG_TYPE_S_TO_S = 1; 

    /**
     * 客服与组的会话
     */
    public final static int DLG_TYPE_GROUP_S = 2; 

    /**
     * 访客与组的会话
     */
    public final static int DLG_TYPE_GROUP_V = 3; 


    /**
     * 普通用户与群的会话
     */
    public final static int DLG_TYPE_USER_GROUP = 4;

	public final static String SCREEN = ".screen"; 
	/*
	 * 消息系统参数
	 */

    public final static String KEY_SYSCFG_DATA = "syscfgdata";

    /**
     * Every system-parameter key except KEY_SYSCFG_DATA starts with "ksc". None of them equals a
     * plain KEY_ string.
     */
    public final static String KEY_SYSCFG_FILEURL = "kscfileurl";

    public final static String KEY_SYSCFG_CHATURL = "kscchaturl";

    public final static String KEY_SYSCFG_CHATPORT = "kscchatport";

    public final static String KEY_SYSCFG_UPDATESTATINTERVAL = "kscupdstati";
    
    public final static String KEY_SYSCFG_READINTERVAL = "kscreadi";
    
    public final static String KEY_SYSCFG_SENDINTERVAL = "kscsendi";
    
    public final static String KEY_SYSCFG_PINGINTERVAL = "kscpingi";
    
    public final static String KEY_SYSCFG_ENABLECOMET = "kscecomet";

    /**
     * The UDP server, port and assist-port keys are three separate entries; a port value is read
     * under its own key, not taken from the server entry.
     */
    public final static String KEY_SYSCFG_UDPSERVER = "kscus";

    public final static String KEY_SYSCFG_UDPPORT = "kscuport";

    public final static String KEY_SYSCFG_UDPASSISTPORT = "kscuasport";

    /**
     * comet chat url
     */
    public final static String KEY_SYSCFG_CHATCOMETURL = "ksccmtchat";
	
}
