/*
 * SQL templates for one user's message and recent-talk tables. In each template the first %s takes
 * the per-user table suffix; any further %s are placed inside quoted literals, so values given to
 * them need their quotes escaped.
 */
package com.im.client.db;

public class DBConstant {

	/**
	 * Row-count queries for the three per-user tables.
	 */
	public static final String SQL_TBL_DLGMESSAGE_COUNT = "select count(1) from DLGMSG_%s ";
	public static final String SQL_TBL_DLGMESSAGEGROUP_COUNT = "select count(1) from DLGMSGG_%s ";
	public static final String SQL_TBL_RECENTTALK_COUNT = "select count(1) from RECENTTALK_%s ";

	/**
	 * The one-to-one and group tables share the same twelve columns, so one set of insert
	 * parameters works for either table.
	 */
	public static final String SQL_TBL_DLGMESSAGE = "CREATE TABLE DLGMSG_%s ( msgid varchar(32), dlgid varchar(32), companyid int, sender varchar(32), sendnickname varchar(30), fromtype int, content varchar(2000), receiver varchar(32), recenickname varchar(30), totype int, sendtime TIMESTAMP, remark varchar(2000))";
	public static final String SQL_TBL_DLGMESSAGEGROUP = "CREATE TABLE DLGMSGG_%s ( msgid varchar(32), dlgid varchar(32), companyid int, sender varchar(32), sendnickname varchar(30), fromtype int, content varchar(2000), receiver varchar(32), recenickname varchar(30), totype int, sendtime TIMESTAMP, remark varchar(2000))";

	/**
	 * The same text as the insert strings that the saving code writes inline.
	 */
	public static final String SQL_INS_DLGMESSAGE = "insert into DLGMSG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)";
	public static final String SQL_INS_DLGMESSAGEGROUP = "insert into DLGMSGG_%s(msgid,dlgid,companyid,sender,sendnickname,fromtype,content,receiver,recenickname,totype,sendtime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?)";

	public static final String SQL_SEL_DLGMESSAGEHISTORY = "select * from DLGMSG_%s ";
	public static final String SQL_SEL_DLGMESSAGEGROUPHISTORY = "select * from DLGMSGG_%s ";
	
	/**
	 * Three placeholders: the table suffix, then the chat user id twice, once for receiver and
	 * once for sender.
	 */
	public static final String SQL_SEL_DLGMESSAGEHISTORY_CHATWITH = "select * from DLGMSG_%s  where receiver='%s' or sender='%s' order by sendtime asc";
	public static final String SQL_SEL_DLGMESSAGEGROUPHISTORY_CHATWITH = "select * from DLGMSGG_%s  where dlgid='%s' order by sendtime asc";
	

	/**
	 * The sender and nickname columns are far wider than the matching columns in the message
	 * tables.
	 */
	public static final String SQL_TBL_RECENTTALK = "CREATE TABLE RECENTTALK_%s ( sender varchar(2000), sendnickname varchar(2000),type int, sendtime TIMESTAMP,dlgid VARCHAR(32))";
	/**
	 * distinct removes only rows that are identical in every column.
	 */
	public static final String SQL_SEL_RECENTTALK = "select distinct * from RECENTTALK_%s order by sendtime desc";
	public static final String SQL_UPD_RECENTTALK = "update RECENTTALK_%s set sendnickname=?,type=?,sendtime=?,dlgid=? where sender='%s'";
	public static final String SQL_UPD_RECENTTALKGROUP = "update RECENTTALK_%s set sendnickname=?,type=?,sendtime=?,dlgid=? where dlgid='%s'";
	public static final String SQL_INS_RECENTTALK = "insert into RECENTTALK_%s(sender,sendnickname,type,sendtime,dlgid)values (?,?,?,?,?)";
}
