package com.im.client.logic;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.connection.HttpPacketWorker;
import com.im.client.connection.UDPPacketWorker;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.protocol.HttpPacketParser;
import com.im.client.protocol.HttpPacketWraper;
import com.im.client.protocol.UDPPacketWraper;
import com.im.client.protocol.packet.file.FilePacket;
import com.im.client.ui.manager.DataManagerHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

import net.sf.json.JSONObject;

/**
 * IMClient Logic
 */
public class IMClientLogic implements IMEventListener {
	// sendFileUDP table
	private HashMap<String,String> sendFileUDPTable = new HashMap<String,String>();
	
	// Http消息打包、解析、发送
	private static HttpPacketWorker httpWorker = null;
	/**
	 * httpWorker is static and shared by every instance. Each constructor replaces it, so this
	 * getter returns the worker of the most recently built instance.
	 */
	public static HttpPacketWorker getHttpPacketWorker(){
		return httpWorker;
	}
	
	// UDP消息封装、发送
	private UDPPacketWorker udpWorker = null;
	public UDPPacketWorker getUDPPacketWorker(){
		return udpWorker;
	}
	
	// Http消息解析
	private HttpPacketParser httpPacketParser = null;
	public HttpPacketParser getHttpPacketParser(){
		return httpPacketParser;
	}

    /**
     * 构造函数
     */
    public IMClientLogic() {
    	
    	// Http消息解析
    	this.httpPacketParser = new HttpPacketParser();
    	
    	// Http消息打包、解析、发送
    	this.httpWorker = new HttpPacketWorker();
    	// Http消息工作对象增加包事件监听
    	this.httpWorker.addPacketListener(this.httpPacketParser);
    	// Http消息解析器增加IM事件监听
    	this.httpPacketParser.addEventListener(this.httpWorker);
    	
    	// UDP消息封装、发送
    	this.udpWorker = new UDPPacketWorker();
    	// UDP消息工作对象增加IM事件监听
    	this.udpWorker.addEventListener(this.httpWorker);
    	// Http消息解析器增加IM事件监听
        this.httpPacketParser.addEventListener(this);
    }

    /**
     * 初始化Logic引擎
     */
    public void init() throws Exception{
    	// The isInited guard makes repeated init() calls start the worker setup only once.
    	if(!this.httpWorker.isInited()){
    		this.httpWorker.init();
    	}
    }
    /**
     * 启动Logic引擎
     */
    public void startup() {
        this.httpWorker.startup();
    }
    /**
     * 关闭资源
     */
    public void close() {
    	this.httpWorker.close();
    }
    /**
     * 退出
     */
    public void packetWorkerlogout() {
    	this.httpWorker.logout();
    }
    /**
     * 验证登录状态
     */
    public boolean isLogined(){
    	return this.httpWorker.isLogined();
    }
    /**
     * 验证是否在线
     */
    public boolean isConnected(){
    	return this.httpWorker.isConnected();
    }
    /**
     * 登录
     */
    public void login() {
        // Lets login() run without an earlier init()/startup(). If init() already ran, this branch
        // is skipped and startup() is not called here.
        if(!this.getHttpPacketWorker().isInited()){//未初始化时，先初始化并启动线程
        	this.getHttpPacketWorker().init();
        	this.getHttpPacketWorker().startup();
        }
        this.getHttpPacketWorker().initProxy();
        HashMap packet = HttpPacketWraper.loginPacket();
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 用户状态改变
     */
    public void sendStatusChange(int status) {
       HashMap packet = HttpPacketWraper.userStatatusChangePacket(status);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 用户状态改变
     */
    public void sendStatusChangeUDP(int status) {  
       JSONObject packet = UDPPacketWraper.userStatusChangePacket(status);
       this.getUDPPacketWorker().sendPacket(packet);
    }
    /**
     * 用户签名改变
     */
    public void sendSignChange(String sign) {
       HashMap packet = HttpPacketWraper.userSignChangePacket(sign);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 退出 场群
     */
    public void ExitUserGroup(String to,int groupId) {
       // The first argument selects the group operation. This class uses 2, 3, 4, 5, 13 and 14,
       // one per method.
       HashMap packet = HttpPacketWraper.userGroupPacket(13,to,groupId);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 删除 场群
     */
    public void DeleteUserGroup(String to,int groupId) {
       HashMap packet = HttpPacketWraper.userGroupPacket(14,to,groupId);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 群内邀请 
     */
    public void acceptUserGroupInvite(String to,int groupId) {
       HashMap packet = HttpPacketWraper.userGroupPacket(2,to,groupId);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    public void refuseUserGroupInvite(String to,int groupId) {
       HashMap packet = HttpPacketWraper.userGroupPacket(4,to,groupId);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     *  群请求
     */
    public void acceptUserGroupRequest(String to,int groupId) {
       HashMap packet = HttpPacketWraper.userGroupPacket(3,to,groupId);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    public void refuseUserGroupRequest(String to,int groupId) {
       HashMap packet = HttpPacketWraper.userGroupPacket(5,to,groupId);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     *  商务好友请求
     */
    public void acceptBusinessFriendRequest(String to) {
       // The first argument selects the business-friend operation: 2 accept, 3 refuse, 4 delete.
       HashMap packet = HttpPacketWraper.businessFriendPacket(2,to);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    public void refuseBusinessFriendRequest(String to) {
       HashMap packet = HttpPacketWraper.businessFriendPacket(3,to);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     *  删除商务好友
     */
    public void deleteBusinessFriend(String to) {
       HashMap packet = HttpPacketWraper.businessFriendPacket(4,to);
       this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 注销
     */
    public void logout() {
        // The HTTP logout packet is handed to the worker before the UDP worker is told to log out.
        // The UDP logout runs regardless of the HTTP outcome.
        HashMap packet = HttpPacketWraper.logoutPacket();
        this.getHttpPacketWorker().sendPacket(packet);
        
        //通知udpWorker注销
        this.udpWorker.logout();
    }
    /**
     * 获取初始化信息
     */
    public void getInitInfo() {
        HashMap packet = HttpPacketWraper.initPacket();
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 获取访客数据信息
     */
    public void getVisitorDataInfo(String visitid) {
		// A null or empty id sends nothing.
		if((visitid == null) || (visitid.isEmpty())){
			return;
		}
		
		// 本地没有该访客时才向服务器请求
		if (DataManagerHelper.getDataManagerHelper().getVisitor(visitid) == null) {
			HashMap packet = HttpPacketWraper.visitorDataPacket(visitid);
			this.getHttpPacketWorker().sendPacket(packet);
		}
    }
    /**
     * 邀请访客
     */
    public void inviteVisitor(String vid, String vvid) {
    	HashMap packet = HttpPacketWraper.inviteVisitorPacket(vid, vvid);
    	this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 发送用户消息
     * @param userid 接收人
     * @return 无
     * 说明：不调用UDP接口的内容
     */
    public void sendUserMessage(String userid, String content,int messageId_UDP) {
		// Writes the full message text to standard output.
		System.out.println("HTTP发送消息到 " + userid + "\n" + content);
        HashMap packet = HttpPacketWraper.toUserMessagePacket(userid, content,messageId_UDP);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 发送系统消息
     * @param userid 接收人
     * @return 无
     * 说明：不调用UDP接口的内容
     */
    public void sendSysMessage(String userid, String content) {
		System.out.println("HTTP发送系统消息到 " + userid + "\n" + content);
        HashMap packet = HttpPacketWraper.toSysMessagePacket(userid, content);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 获取群组列表
     */
    public void sendGetUserGroupList() {
        this.getHttpPacketWorker().sendPacket(HttpPacketWraper.getUserGroupListPacket());
    }
    /**
     * 发送消息(UDP)
     * @param userid 接收人
     * @return 无
     */
    public void sendUserMessageUDP(String userid, String content,int messageId_UDP) {
       this.getUDPPacketWorker().sendUserMessage(userid, content,messageId_UDP);
    }
	/**
	 * 发送消息，包括用户群发、场群群发
	 * 方法名称：sendGroupMessage
	 */
	public void sendGroupMessage(String vid, LinkedList<String> users, String dialogid, String content) {
		try {
			HashMap packet = null;
			// Any exception here, including from the login lookup, is caught below. The stack
			// trace is printed and no packet is sent.
			String currentuser = IMClient.getApp().getClientCfg().getLoginInfo().getUsername();
			// The caller's list is modified: the current user is appended if missing, and the
			// caller sees the change.
			if(!users.contains(currentuser)){
				users.add(currentuser);//群组用户列表中，可能不含本用户，增加自己
			}
			// Strips the brackets from the list text, so [a, b, me] becomes "a, b, me" with ", "
			// separators. Brackets inside a user name are removed too.
			String us = users.toString().replace("[", "").replace("]", "");
			
	        // Only the group paths encode content. sendUserMessage and sendVisitorMessage pass it
	        // unchanged.
	        content = IMUtils.htmlEncode(content);//HTML编码消息内容
	        // users.get(0) is the first listed user, which is the current user only when the list
	        // was empty on entry.
	        packet = HttpPacketWraper.toGroupChatMessagePacket(vid, users.get(0), us, dialogid, content);
	        this.getHttpPacketWorker().sendPacket(packet);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * 发送群组消息
     * @param groupId 接收群组id
     * @param groupName 接收群组名称
     * @param content 内容
     * @return 无
     */
    public void sendUserGroupMessage(int groupId, String groupName, String content) {
		try {
			HashMap packet = null;
	        content = IMUtils.htmlEncode(content);//HTML编码消息内容
	        packet = HttpPacketWraper.toUserGroupChatMessagePacket(groupId, groupName, content);
	        this.getHttpPacketWorker().sendPacket(packet);
		}
		catch (Exception e) {
			// Failures are printed, not rethrown, so the caller cannot tell the message was not
			// sent.
			e.printStackTrace();
		}
    }

    /**
     * 发送访客消息（供坐席端）
     */
    public void sendVisitorMessage(String vid, String dlgid, String content) {
        HashMap packet = HttpPacketWraper.toVisitorMessagePacket(vid, dlgid, content);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 发送立即回显邀请
     */
    public void sendEchoMessage(String vid, String dlgid, boolean on) {
        HashMap packet = HttpPacketWraper.echoMessagePacket(vid, dlgid, on);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 发送文件请求(Http)
     */
    public String sendFile(String receiver, int receiverType, String dlgid,
    		String fileName, int opercode, double progress) {
    	// A fresh id per request. The upload packet goes out through the application's logic
    	// instance before the file request packet, and both carry this same uuid.
    	String uuid = UUID.randomUUID().toString();
    	// 发送文件上传包
    	IMClient.getApp().getClientLogic().sendFile(fileName,
    			uuid,dlgid,receiver);
		System.out.println("Http IMConstant.CMD_FILE Send " + uuid);
        HashMap packet = HttpPacketWraper.filePacket(receiver, receiverType, dlgid, fileName,
        		opercode, progress,uuid);
        this.getHttpPacketWorker().sendPacket(packet);
        return uuid;
    }
    /**
     * 发送文件请求(UDP)
     * 
     */
    public String sendFileUDP(String receiver, int receiverType, 
    		String dlgid, String fileName, int opercode, double progress) {
    	// Each call gets a new uuid. Use the overload that takes a uuid to reuse one.
    	String uuid = UUID.randomUUID().toString();
    	sendFileUDP(uuid,receiver, receiverType, dlgid, fileName, opercode, progress);
    	return uuid;
    }
    /**
     * 发送文件请求(UDP)
     * 
     */
    public void sendFileUDP(String uuid, String receiver, int receiverType, 
    		String dlgid, String fileName, int opercode, double progress) {
    	// The uuid is recorded before the packet goes out. Reusing a uuid overwrites its file
    	// name, and this class never removes entries.
    	this.sendFileUDPTable.put(uuid, fileName);
        //使用UDP进行传输
        JSONObject message = UDPPacketWraper.filePacket(receiver, receiverType, dlgid, fileName, 
        		opercode, progress,uuid);
        this.getUDPPacketWorker().sendPacket(message);
    }
    /**
     * 等待Http上传文件
     */
    public void waitForHttpUploadComplete(String uuid) throws Exception {
    	this.getUDPPacketWorker().waitForHttpUploadComplete(uuid);
    }
	/**
	 * 根据通信方式，获取UDP通信方式的文件列表
	 * 方法名称：getSendFileUDP
	 */
	public String getSendFileUDP(String uuid) {
		// Returns null for a uuid that sendFileUDP never recorded.
		return(this.sendFileUDPTable.get(uuid));
	}
    /**
     * 分步对文件传送进行操作
     * 
     */
    public void sendFileCommand(String receiver, int receiverType, 
    		String dlgid,String fileName,int opercode,double progress,
    		String uuid,String command){
        HashMap packet = FilePacket.getFilePacketByCommand(receiver, receiverType, dlgid, fileName, 
        		opercode, progress, uuid, command);
		this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 分步对文件传送进行操作
     * 
     */
    public void sendFileCommandUDP(String receiver, int receiverType, 
    		String dlgid,String fileName,int opercode,double progress,
    		String uuid,String command){
        JSONObject packet = UDPPacketWraper.getFilePacketByCommand(receiver, receiverType, dlgid, fileName, 
        		opercode, progress, uuid, command);
        this.getUDPPacketWorker().sendPacket(packet);
    }
    /**
     * 文件上传
     */
    public void sendFile(String file, String uuid, String dialogId, String to) {
        HashMap packet = HttpPacketWraper.uploadPacket(file, uuid, dialogId, to);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 文件上传
     */
    public void sendFileUDP(String receiver, String file, String uuid) {
        HashMap packet = HttpPacketWraper.uploadPacketForUDP(receiver, file, uuid);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 文件下载
     */
    public void download(String file, String uuid) {
        HashMap packet = HttpPacketWraper.downloadPacket(file, uuid);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     *  发送音频请求
     */
    public void sendAudio(String receiver, int receiverType, String dlgid, int opercode) {
        HashMap packet = HttpPacketWraper.audioPacket(receiver, receiverType, dlgid, opercode);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     *  发送视频请求
     */
    public void sendVedio(String receiver, int receiverType, String dlgid, int opercode) {
        HashMap packet = HttpPacketWraper.vedioPacket(receiver,receiverType, dlgid, opercode);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 邀请坐席
     */
    public void sendPassDialog(String receiver, String dlgid, String vvid, int code, String desc) {
        HashMap packet = HttpPacketWraper.passDialogPacket(receiver, dlgid, vvid, code, desc);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 邀请坐席
     */
    public void sendPassDialog2(String receiver, String dlgid, String vvid, int code, String desc) {
        HashMap packet = HttpPacketWraper.passDialogPacket2(receiver,dlgid, vvid, code, desc);
        this.getHttpPacketWorker().sendPacket(packet);
    }
    /**
     * 中止会话
     */
    public void sendUserEndVDialog(String vid) {
        HashMap packet = HttpPacketWraper.userEndVDialogPacket(vid);
        this.getHttpPacketWorker().sendPacket(packet);
    }

    @Override
    public void onEvent(IMEvent event) {
        
        // The source is cast for every event before the switch, so a source of another type throws
        // ClassCastException even for codes that are ignored.
        JSONObject packet = (JSONObject) event.getSource();

        switch (event.getCmd()) {
        // UDP is initialized only once HTTP login succeeds. All other codes do nothing here.
        case IMEvent.EVN_LOGIN_SUCCESS:    
          //登录成功后初始化UDP
            this.udpWorker.init();     
            break;
        case IMEvent.EVN_LOGOUT_SUCCESS:
            break;
        case IMEvent.EVN_LOGIN_FAILURE:
            break;
        }
    }
    /**
     * 更新访客已接待
     */
    public void updateVisitorReceived(String vid) {
        HashMap packet = HttpPacketWraper.reveiveVisitorPacket(vid);
        this.getHttpPacketWorker().sendPacket(packet);
    }
}
