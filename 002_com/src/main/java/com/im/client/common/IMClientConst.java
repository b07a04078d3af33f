/*
 * Collects the client's server URLs and script function names. Most URLs join a base address from
 * the connection config to a fixed path. Static fields are computed once, when the class is first
 * loaded, from IMClient.getApp().getConnectionCfg(). So the class must not be touched before the
 * application instance exists and its config is loaded, and later config changes do not reach
 * these values. The two instance fields are computed when getInstance first constructs the object,
 * which happens after the static ones.
 */
package com.im.client.common;

import com.im.client.IMClient;

public class IMClientConst {
	
	private static IMClientConst instance ;
	
	/**
	 * Lazy creation without locking; the first call fixes the two comet URLs for the rest of the
	 * run.
	 */
	public static IMClientConst getInstance()
	{
		if( instance == null )
			instance = new IMClientConst() ;
		
		return instance ;
	}
	
	
	/**
	 * Instance fields, so they are evaluated on construction and not at class load like the static
	 * URLs below.
	 */
	public String URL_USERCOMETGET = IMClient.getApp().getConnectionCfg().getCometChatUrl() + "/user/usercometget" ;
	public String URL_PINGCOMETGET = IMClient.getApp().getConnectionCfg().getCometChatUrl() + "/user/userget" ;
	/**
	 * Static fields, evaluated once during class initialization; a null application or config at
	 * that moment makes class loading fail.
	 */
	public static String URL_HISTORYMSG = IMClient.getApp().getConnectionCfg().getChatUrl() + "/user/s_msglog.jsp";
	public static String URL_LEAVEWORD_MGT = IMClient.getApp().getConnectionCfg().getChatUrl() + "/sel/succsel.do";
	public static String URL_CUSTOMER = IMClient.getApp().getConnectionCfg().getChatUrl() + "/user/s_cuslog.jsp";
	public static String URL_STATREPORT = IMClient.getApp().getConnectionCfg().getChatUrl() + "/stats/stat_index.jsp";
	public static String URL_INSERTCODE = IMClient.getApp().getConnectionCfg().getChatUrl() + "/admin/showinlay.do";
	public static String URL_USERADMIN = IMClient.getApp().getConnectionCfg().getChatUrl() + "/admin?hide=77";
	public static String URL_REGISTER = IMClient.getApp().getConnectionCfg().getWebsiteUrl() + "/reg.asp";
	public static String URL_RESETPSW   = IMClient.getApp().getConnectionCfg().getWebsiteUrl()+"/forget.asp";
	public static String URL_SENDFILE   = IMClient.getApp().getConnectionCfg().getFileUrl()+"/file";
	public static String URL_DOWNLOADFILE   = IMClient.getApp().getConnectionCfg().getFileUrl()+"/download";
	public static String URL_USERGET   = IMClient.getApp().getConnectionCfg().getChatUrl() + "/user/userget";
	public static String URL_DLGHISTORY   = IMClient.getApp().getConnectionCfg().getChatUrl()+ "/admin/showrecord.do";
	/**
	 * Relative paths, resolved against the working directory.
	 */
	public static String URL_HISTORYMSG_WND   = "web/historymsgwnd.html";
	public static String URL_EDITOR_WND   = "web/editorwnd.html";
	public static String URL_VISITORSHIELD   = IMClient.getApp().getConnectionCfg().getChatUrl()+ "/admin/showshield.do";
	public static String URL_COMMONWORD_LIST   = IMClient.getApp().getConnectionCfg().getChatUrl()+ "/admin/words.do";
	public static String URL_COMMONFILE_LIST   = IMClient.getApp().getConnectionCfg().getChatUrl()+ "/admin/fileTree.do";
	public static String URL_CUSTOMERINFO   = IMClient.getApp().getConnectionCfg().getChatUrl()+ "/admin/showinfo.do";
	public static String URL_CHAT_USERFACE   = IMClient.getApp().getConnectionCfg().getChatUrl()+ "/user/faces.jsp";
	public static String URL_VISITORTRACE   = IMClient.getApp().getConnectionCfg().getChatUrl()+ "/user/visittrace.jsp";
	public static String URL_USERINFO   = IMClient.getApp().getConnectionCfg().getChatUrl()+ "/admin/inituserdata.do";
	public static String URL_VIEWMONITOR= IMClient.getApp().getConnectionCfg().getChatUrl()+"/admin/viewmonitor.do";
	/**
	 * Ends with a slash, unlike the other URLs, so a name appended directly forms a path under
	 * screenshot/.
	 */
	public static String URL_SCREENSHOT = IMClient.getApp().getConnectionCfg().getFileUrl()+"/screenshot/";
	public static String URL_CREATE_GROUP = IMClient.getApp().getConnectionCfg().getChatUrl() + "/admin/group/ugroupadd.do";
	/**
	 * Same page as URL_CREATE_GROUP with the istemp=true query added.
	 */
	public static String URL_CREATE_GROUP_TEMP = IMClient.getApp().getConnectionCfg().getChatUrl() + "/admin/group/ugroupadd.do?istemp=true";
	/**
	 * Ends in groupid=, so the group id is appended to form a complete request.
	 */
	public static String URL_VIEW_GROUP = IMClient.getApp().getConnectionCfg().getChatUrl() + "/admin/group/ugroupedit.do?groupid=";
	public static String URL_VIEW_GROUP_SHARE = IMClient.getApp().getConnectionCfg().getChatUrl() + "/admin/commFilegroupFile.do";
	public static String URL_ADD_BUSINESS_FRIEND = IMClient.getApp().getConnectionCfg().getChatUrl() + "/admin/bussfriend.jsp?bfid=2";
	public static String URL_ADD_GROUP = IMClient.getApp().getConnectionCfg().getChatUrl() + "/admin/bussfriend.jsp";

	
	
	/**
	 * A full call expression with parentheses, whereas the IMCLIENTJS_ values below are bare
	 * function names.
	 */
	public static String ACTION_SERVLET_JS_SAVE = "save()";
	
	public static String IMCLIENTJS_SET_MODIFIED = "setModified";
	public static String IMCLIENTJS_SET_COMMONWORD_VALUE = "onselectedCWord";
	public static String IMCLIENTJS_TAKEOVERVISITOR = "takeOverVisitor";
	public static String IMCLIENTJS_TAKEOVERVISITORREJECT = "takeOverVisitorReject";
	public static String IMCLIENTJS_ADD_BUSINESS_FRIEND_COMPLETE = "addBusinessFriendComplete";
	public static String IMCLIENTJS_ADD_BUSINESS_FRIEND_FAILED = "addBusinessFriendFailed";
	public static String IMCLIENTJS_CREATE_GROUP_COMPLETE = "createGroupComplete";
	public static String IMCLIENTJS_CREATE_GROUP_FAILED = "createGroupFailed";
	public static String IMCLIENTJS_ADD_GROUP_FAILED = "addGroupFailed";
	public static String IMCLIENTJS_ADD_GROUP_COMPLETE = "addGroupComplete";
	public static String IMCLIENTJS_CLOSE_WINDOW = "closeWindow";
	
	
}
