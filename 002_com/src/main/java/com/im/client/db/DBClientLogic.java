/*
 * Records chat messages and recent conversations in tables named per user, and reads history back
 * for display. A login-success event hashes the username into a table suffix, opens a DBClient
 * with it and creates that user's tables. Later message events and the public save methods insert
 * rows into DLGMSG_ (one-to-one) or DLGMSGG_ (group) tables under that suffix. Received and sent
 * messages are both turned into the same twelve ordered parameters that fit the insert column
 * list. History reads return open ResultSets, which the paging methods walk to cut out one page
 * and count every row.
 */
package com.im.client.db;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.ui.manager.DataManager;
import com.im.codec.EncryptUtils;
import com.im.util.JsonUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.sf.json.JSONObject;

import org.apache.http.NameValuePair;

/**
 * A singleton listener whose only state is the two fields set at login, so every caller shares one
 * database client and one table suffix.
 */
public class DBClientLogic implements IMEventListener {

	private static DBClientLogic _instance = null;

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static DBClientLogic getInstance() {
		if (_instance == null) {
			_instance = new DBClientLogic();
		}
		return _instance;
	}

	private DBClientLogic() {

	}

	/**
	 * Null until the first login-success event; each later login replaces it with a new client.
	 */
	private DBClient dbClient = null;
	/**
	 * Suffix added to every table name. The event-driven saves return early while it is null, but
	 * the sent-message, file, history and recent-talk methods do not check it, so they depend on a
	 * login having come first.
	 */
	private String userdbprex = null;

	/**
	 * MD5 gives the same suffix for the same account on every login, so earlier history stays
	 * readable.
	 */
	private String getUserDBPrex(String userid) {
		return EncryptUtils.md5(userid);
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// Doubling each quote lets a value sit inside the '...' literals that String.format
		// builds, as in the history query and the recent-talk update; for example O'Neil becomes
		// O''Neil.
		return value.replace("'", "''");
	}

	@Override
	public void onEvent(IMEvent event) {
		int cmd = event.getCmd();
		switch (cmd) {
		//创建用户数据库
		case IMEvent.EVN_LOGIN_SUCCESS:
			// The order matters: the suffix must exist before the client is created, and the
			// tables must exist before any insert runs.
			userdbprex = getUserDBPrex(IMClient.getApp()
					.getLoginInfo().getUsername());
			dbClient = new DBClient(userdbprex);
			dbClient.initUserTables(userdbprex);
			break;
		case IMEvent.EVN_PLAIN_MSG:
			savePlainMessage(event);//接收消息记录
			break;
		case IMEvent.EVN_GROUP_MSG:
			saveGroupMessage(event);//接收多人消息记录
			break;
		case IMEvent.EVN_GROUP_TEXT_MSG:
			saveGroupTextMessage(event);//接收群消息记录
			break;
		default:
			break;
		}
	}

	//获取接收到消息的信息  
	private DBParameter[] getRecvMsgDBParameters(JSONObject json) {
		// msgid, to, totype, content, sendtime, from and fromtype are read with getters without
		// any presence check, so every message needs them; only d is optional and defaults to
		// empty.
		JSONObject p = JSONObject.fromObject(json, JsonUtil.jsonConfig);
		String msgid = p.getString("msgid");
		String dlgid = "";
		if (p.containsKey("d")) {
			dlgid = p.getString("d");
		}

		// The company id comes from the client's own data, not from the message.
		int companyid = DataManager.getDataManager().getCompanyId();
		String to = p.getString("to");
		String toname = "";
		int totype = p.getInt("totype");
		String content = p.getString("content");
		String sendtime = p.getString("sendtime");
		String from = p.getString("from");
		String fromname = "";
		int fromtype = p.getInt("fromtype");

		// Fromtype 0 is a visitor and is stored under the visitor id, not the raw "from". If the
		// visitor is unknown, no parameters are built. For fromtype 1 the user's internal name is
		// used. Any other type, and a sender or receiver that is no known user (a group or dialog
		// id), keeps an empty name.
		if (fromtype == 0) {
			JSONObject v = DataManager.getDataManager().getVisitorData(from);
			if (v == null || !v.containsKey("visitorid")) {
				return null;
			}
			from = v.getString("visitorid");
			fromname = v.getString("nickname");
		} else if (fromtype == 1) {
			JSONObject u = DataManager.getDataManager().getUserData(from);
			if (u != null) {
				fromname = u.getString("internalname");
			}
		}
		// The receiver's name is looked up whatever totype is; a receiver that matches no user,
		// such as a group id, keeps an empty name.
		JSONObject u = DataManager.getDataManager().getUserData(to);
		if (u != null) {
			toname = u.getString("internalname");
		}

		// The order must follow the insert column list exactly: msgid, dlgid, companyid, sender,
		// sendnickname, fromtype, content, receiver, recenickname, totype, sendtime, remark. A
		// swap would put values into the wrong columns.
		Vector<DBParameter> params = new Vector<DBParameter>();
		DBParameter param = new DBParameter(DBParameter.DBParamType.STR, msgid);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, dlgid);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.INT, companyid);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, from);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, fromname);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.INT, fromtype);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, content);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, to);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, toname);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.INT, totype);
		params.add(param);

		// Received messages keep the send time carried in the message; sent messages instead take
		// the client clock.
		param = new DBParameter(DBParameter.DBParamType.DATIME,
				JsonUtil.getJsonDate(sendtime));
		params.add(param);

		// The remark column keeps the whole copied message as JSON text.
		param = new DBParameter(DBParameter.DBParamType.STR, p.toString());
		params.add(param);

		return params.toArray(new DBParameter[0]);
	}

	private void savePlainMessage(IMEvent event) {
		// Events that arrive before login, or before the suffix is set, are dropped without saving
		// anything.
		if (!IMClient.getApp().getClientLogic().isLogined()) {
			return;
		}
		if (userdbprex == null) {
			return;
		}
		String sql = String
				.format("insert into DLGMSG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						userdbprex);
		try {
			// The event source must be the received message as a JSONObject.
			dbClient.executeUpdate(sql,
					getRecvMsgDBParameters((JSONObject) event.getSource()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void saveGroupMessage(IMEvent event) {
		if (!IMClient.getApp().getClientLogic().isLogined()) {
			return;
		}
		if (userdbprex == null) {
			return;
		}
		String sql = String
				.format("insert into DLGMSGG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						userdbprex);
		try {
			dbClient.executeUpdate(sql,
					getRecvMsgDBParameters((JSONObject) event.getSource()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes to the same DLGMSGG_ table as saveGroupMessage, so the two kinds of group message end
	 * up in one table.
	 */
	private void saveGroupTextMessage(IMEvent event) {
		if (!IMClient.getApp().getClientLogic().isLogined()) {
			return;
		}
		if (userdbprex == null) {
			return;
		}
		String sql = String
				.format("insert into DLGMSGG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						userdbprex);
		try {
			dbClient.executeUpdate(sql,
					getRecvMsgDBParameters((JSONObject) event.getSource()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	//获取发出消息的信息 
	private DBParameter[] getSendedMsgDBParameters(HashMap msg) {
		HashMap p = msg;
		String msgid = (String)p.get("msgid");
		String dlgid = "";
		if (p.containsKey("d")) {
			// Concatenating with "" turns a value of any type into text.
			dlgid = p.get("d")+"";
		}

		int companyid = DataManager.getDataManager().getCompanyId();
		String to = (String)p.get("to");
		String toname = "";
		// Appending "" before parsing lets totype arrive as a String or an Integer, since "1" and
		// 1 both give 1. A missing key gives "null", and parseInt then throws
		// NumberFormatException.
		int totype =Integer.parseInt(p.get("totype")+"");
		String content = (String)p.get("content");
		String sendtime = (String)p.get("sendtime");
		String from = (String)p.get("from");
		String fromname = "";
		int fromtype = Integer.parseInt(p.get("fromtype")+"");

		// For a visitor receiver, the visitor is looked up by the dialog id, not by "to", and the
		// receiver is replaced by the visitor id; an unknown visitor keeps "to" and an empty name.
		if (totype == 0) {
			JSONObject v = DataManager.getDataManager().getVisitorData(dlgid);
			if(v!=null){
				to = v.getString("visitorid");
				toname = v.getString("nickname");
			}
		} else if (totype == 1) {
			JSONObject u = DataManager.getDataManager().getUserData(to);
			if(u!=null){
				toname = u.getString("internalname");
			}else{
				// A receiver that matches no user falls back to the toname the caller put in the
				// map.
				toname = (String)msg.get("toname");
			}
		}
		JSONObject u = DataManager.getDataManager().getUserData(from);
		// The sender must be a known user, because the lookup result is used with no null check.
		fromname = u.getString("internalname");

		Vector<DBParameter> params = new Vector<DBParameter>();
		DBParameter param = new DBParameter(DBParameter.DBParamType.STR, msgid);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, dlgid);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.INT, companyid);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, from);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, fromname);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.INT, fromtype);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, content);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, to);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, toname);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.INT, totype);
		params.add(param);

		// The stored send time is the client clock at save time, so a sendtime entry in the map is
		// not used.
		param = new DBParameter(DBParameter.DBParamType.DATIME, new Date(IMUtils.getTime()));
		params.add(param);

		// Here the remark is HashMap.toString() text, in {key=value, ...} form, not JSON as on the
		// receive path.
		param = new DBParameter(DBParameter.DBParamType.STR, p.toString());
		params.add(param);

		return params.toArray(new DBParameter[0]);
	}

	/**
	 * These three sent-message saves have no login check, so their callers must run them only
	 * after login.
	 */
	private void saveSendedPlainMessage(HashMap msg) {
		String sql = String
				.format("insert into DLGMSG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						userdbprex);
		try {
			dbClient.executeUpdate(sql, getSendedMsgDBParameters(msg));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void saveSendedGroupMessage(HashMap msg) {
		String sql = String
				.format("insert into DLGMSGG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						userdbprex);
		try {
			dbClient.executeUpdate(sql, getSendedMsgDBParameters(msg));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void saveSendedGroupTextMessage(HashMap msg) {
		String sql = String
				.format("insert into DLGMSGG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						userdbprex);
		try {
			dbClient.executeUpdate(sql, getSendedMsgDBParameters(msg));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存发送文件
	 * @param file 文件
	 * @param to 发送到那个用户
	 */
	public void saveSendFileMessage(String file,String to){
		System.out.println("发送文件记录 "+file);
		String sql = String.format("insert into DLGMSG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
				userdbprex);
		HashMap msg = new HashMap();
		// The file record gets a fresh id and no d entry, so its dlgid is stored empty.
		msg.put("msgid", IMClient.getGUID());
		msg.put("from", IMClient.getApp().getLoginInfo().getUsername());
		// fromtype and totype are given as strings because getSendedMsgDBParameters parses them
		// through text.
		msg.put("fromtype", "1");
		msg.put("to", to);
		// An empty toname is used only when the receiver matches no known user.
		msg.put("toname", "");
		msg.put("totype", "1");
		msg.put("content", file);
		try {
			dbClient.executeUpdate(sql, getSendedMsgDBParameters(msg));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存收到文件
	 * @param file 文件
	 * @param from 来自哪个用户
	 */
	public void saveReceiveFileMessage(String file,String from){

	}

	public void saveSendedMessage(Object msg) {
		System.out.println(msg);
		// The argument must be a List of NameValuePair, the form fields of the outgoing request.
		List<NameValuePair> nvps = (List<NameValuePair>) msg;
		HashMap map = new HashMap();
		String name = "";
		String value = "";
		for (NameValuePair nvp : nvps) {
			name = nvp.getName();
			value = nvp.getValue();
			if (name.equals("cmd")) {
				// Any cmd other than SEND_MSG stops the save at once. A list with no cmd field
				// still gets through if it has a msgtype.
				if (!value.equals("SEND_MSG")) {
					return;
				}
			}
			// When a name appears twice, the later value wins.
			map.put(nvp.getName(), nvp.getValue());
		}
		if(!map.containsKey("msgtype")){
			return;
		}
		String msgtype = (String) map.get("msgtype");
		if (msgtype != null) {
			// For example, fields cmd=SEND_MSG and msgtype=GROUP_MSG lead to
			// saveSendedGroupMessage. Any msgtype not listed here is ignored without saving.
			if (msgtype.equals("MSG")) { // PlainMessage
				saveSendedPlainMessage(map); 
			} else if (msgtype.equals("GROUP_MSG")) { // GroupMessage
				saveSendedGroupMessage(map); 
			} else if (msgtype.equals("GROUP_TEXT_MSG")) {
				saveSendedGroupTextMessage(map);
			}
		}
	}
	
	/*
	 * 在udp协议场景下保存用户发出的消息
	 */
	public void saveUDPSendedMessage(JSONObject json) {
		JSONObject msg = json.getJSONObject("data");
		if (msg == null) {
			return;
		}
		
		// The one-to-one table is the default, used when msgtype matches neither branch below.
		String sql = String.format(
				"insert into DLGMSG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
				userdbprex);
		String cmd =msg.getString("cmd");
		// A cmd other than SEND_MSG saves nothing.
		if(cmd.equals("SEND_MSG")){
			String msgtype = msg.getString("msgtype");
			if(msgtype.equals("MSG")){
				sql = String.format(
						"insert into DLGMSG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						userdbprex);
			}else if (msgtype.equals("GROUP_MSG") || msgtype.equals("GROUP_TEXT_MSG")){
				sql= String.format(
						"insert into DLGMSGG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						userdbprex);
			}
			try {
				// This uses the received-message builder, so the send time comes from the message
				// and a visitor sender is mapped to its visitor id, which differs from
				// saveSendedMessage.
				dbClient.executeUpdate(sql, getRecvMsgDBParameters(msg));
			} catch (SQLException e) {
			e.printStackTrace();
			}
		}
	}
	
	public ResultSet getMessageHistory(String chatuserid) {
		ResultSet rs = null;
		// The chat user id fills both the receiver and the sender slot, so rows where that user is
		// on either side come back, oldest first.
		String sql = String.format(DBConstant.SQL_SEL_DLGMESSAGEHISTORY_CHATWITH+"", userdbprex,escapeSql(chatuserid),escapeSql(chatuserid));
		try {
			rs =  dbClient.executeQuery(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Null on a query error; otherwise the ResultSet is returned open for the caller to read.
		return rs;
	}

	public ResultSet getMessageGroupHistory(String dlgid) {
		ResultSet rs = null;
		String sql = String.format(DBConstant.SQL_SEL_DLGMESSAGEGROUPHISTORY_CHATWITH+"", userdbprex,escapeSql(dlgid));
		try {
			rs =  dbClient.executeQuery(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}

	/**
	 * pageindex counts from 1, and a value of 0 or less returns null. Rows before the page are
	 * skipped, up to perpagecount rows are read, and the rest are counted, so totalcount is the
	 * full row count. Example: 25 rows, 10 per page, page 3 skips 20 rows, reads 5, and totalcount
	 * is 25.
	 */
	public PagingData<DialogMessage> getMessageHistoryPaging(String chatuserid, int perpagecount, int pageindex) {
		PagingData<DialogMessage> pagingdata = null;
		ResultSet rs = getMessageHistory(chatuserid);
		int totalcount = 0;
		if (rs != null) {
			try {
				List<DialogMessage> lst = new ArrayList<DialogMessage>();
				if (pageindex > 0) {
					pageindex--;
					// Skipped rows are counted as well, so the total includes the rows before the
					// page.
					for (int i = 0; i < perpagecount * pageindex; i++) {
						if (rs.next()) {
							totalcount++;
						}

					}
					for (int j = 0; j < perpagecount; j++) {
						if (rs.next()) {
							DialogMessage dmsg = new DialogMessage();
							dmsg.setMsgid(rs.getString("msgid"));
							dmsg.setDlgid(rs.getString("dlgid"));
							dmsg.setReceiver(rs.getString("recenickname"));
							dmsg.setSendnickname(rs.getString("sendnickname"));
							dmsg.setSender(rs.getString("sender"));
							dmsg.setContent(rs.getString("content"));
							dmsg.setSendtime(rs.getTimestamp("sendtime"));
							lst.add(dmsg);
							totalcount++;
						}
					}
					// Reading through to the end finishes the total row count.
					while (rs.next()) {
						totalcount++;
					}
					System.out.println("getMessageHistoryPaging totalcount:"
							+ totalcount);
					// The page index given here has already been lowered by one, so it counts from
					// 0.
					pagingdata = new PagingData<DialogMessage>(lst, totalcount,
							perpagecount, pageindex);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
		return pagingdata;
	}

	/**
	 * The same paging steps as getMessageHistoryPaging, run over the group table for a single
	 * dialog id.
	 */
	public PagingData<DialogMessage> getMessageGroupHistoryPaging(String dlgid, int perpagecount, int pageindex) {
		PagingData<DialogMessage> pagingdata = null;
		ResultSet rs = getMessageGroupHistory(dlgid);
		int totalcount = 0;
		if (rs != null) {
			try {
				List<DialogMessage> lst = new ArrayList<DialogMessage>();
				if (pageindex > 0) {
					pageindex--;
					for (int i = 0; i < perpagecount * pageindex; i++) {
						if (rs.next()) {
							totalcount++;
						}

					}
					for (int j = 0; j < perpagecount; j++) {
						if (rs.next()) {
							DialogMessage dmsg = new DialogMessage();
							dmsg.setMsgid(rs.getString("msgid"));
							dmsg.setDlgid(rs.getString("dlgid"));
							dmsg.setReceiver(rs.getString("recenickname"));
							dmsg.setSendnickname(rs.getString("sendnickname"));
							dmsg.setSender(rs.getString("sender"));
							dmsg.setContent(rs.getString("content"));
							dmsg.setSendtime(rs.getTimestamp("sendtime"));
							lst.add(dmsg);
							totalcount++;
						}
					}
					while (rs.next()) {
						totalcount++;
					}
					System.out.println("getMessageGroupHistoryPaging totalcount:"
							+ totalcount);
					pagingdata = new PagingData<DialogMessage>(lst, totalcount,
							perpagecount, pageindex);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
		return pagingdata;
	}

	private void addRecentTalkList(String users,String desc,int type,String dlgid){
		String sql = String.format("insert into RECENTTALK_%s(sender,sendnickname,type,sendtime,dlgid)values (?,?,?,?,?)", userdbprex);
		Vector<DBParameter> params = new Vector<DBParameter>();
		DBParameter param = new DBParameter(DBParameter.DBParamType.STR,
				users);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, desc);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.INT, type);
		params.add(param);

		// Each new entry is stamped with the current client time.
		param = new DBParameter(DBParameter.DBParamType.DATIME, new Date(IMUtils.getTime()));
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.STR, dlgid);
		params.add(param);

		DBParameter[] ps = params.toArray(new DBParameter[0]);
		try {
			dbClient.executeUpdate(sql, ps);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private int updateRecentTalkList(String users,String desc,int type,String dlgid){
		int ret = 0;
		// With no dlgid the row is matched by sender; the sender text is escaped because it is
		// built into the SQL literal.
		String sql = String.format("update RECENTTALK_%s set sendnickname=?,type=?,sendtime=?,dlgid=? where sender='%s'", userdbprex,escapeSql(users));
		if(dlgid!=null&&!dlgid.isEmpty()){
			// A non-empty dlgid matches the row by dialog id instead, so one group entry is kept
			// per dialog whoever the sender is.
			sql = String.format("update RECENTTALK_%s set sendnickname=?,type=?,sendtime=?,dlgid=? where dlgid='%s'", userdbprex,escapeSql(dlgid));
		}
		Vector<DBParameter> params = new Vector<DBParameter>();
		DBParameter param = new DBParameter(DBParameter.DBParamType.STR, desc);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.INT, type);
		params.add(param);

		param = new DBParameter(DBParameter.DBParamType.DATIME, new Date(IMUtils.getTime()));
		params.add(param);

		// The dlgid column is written back with the same value that chose the row.
		param = new DBParameter(DBParameter.DBParamType.STR, dlgid);
		params.add(param);
		DBParameter[] ps = params.toArray(new DBParameter[0]);
		try {
			ret = dbClient.executeUpdate(sql, ps);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The number of rows changed, or 0 when the update fails.
		return ret;
	}

	public void addRecentTalkColleague(String users,String desc){
		// Update first and insert only when no row matched, so each conversation keeps one entry.
		// Type 0 passes an empty dlgid, so the match is by sender.
		if(updateRecentTalkList(users, desc, 0, "")<=0){
			addRecentTalkList(users, desc, 0, "");
		}
	}
	public void addRecentTalkColleagueGroup(String users,String desc,String dlgid){
		// Type 1; if dlgid is empty, the update falls back to matching by sender.
		if(updateRecentTalkList(users, desc, 1, dlgid)<=0){
			addRecentTalkList(users, desc, 1, dlgid);
		}
	}
	public void addRecentTalkColleagueUserGroup(String users,String desc,String dlgid){
		int type = 2;
		if(updateRecentTalkList(users, desc, type, dlgid)<=0){
			addRecentTalkList(users, desc, type, dlgid);
		}
	}

	public ResultSet getRecentTalkList(){
		ResultSet rs = null;
		// Rows come back newest first, so the latest conversation is listed first.
		String sql = String.format(DBConstant.SQL_SEL_RECENTTALK+"", userdbprex);
		try {
			rs =  dbClient.executeQuery(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rs;
	}
}
