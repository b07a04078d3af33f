/*
 * Wraps one JDBC connection obtained from DBServer and runs SQL through it. The constructor takes
 * the connection and driver name from DBServer, then loads the driver class. execute and the plain
 * executeUpdate create a statement for each call, commit, and close it. executeQuery keeps its
 * statement open so the returned ResultSet stays readable until the next query. Parameterized
 * updates go through getPreparedStatement, which binds typed DBParameter values in order, and
 * initUserTables uses execute to probe for three per-user tables and create any that are missing.
 */
package com.im.client.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * 数据库操作类
 * 
 */
public class DBClient {
	private String driver;
	private DBServer dbServer = null;
	private Connection conn = null;
	/**
	 * Holds the statement of the latest executeQuery call; it has at most one entry after each
	 * query.
	 */
	private ArrayList statements = new ArrayList();
	
	public DBClient(String dbprex) {
		dbServer = new DBServer(dbprex);
		conn = dbServer.getConnection();
		driver = dbServer.driver;
		loadDriver();
	}
	
	public void initUserTables(String userid){
		// userid is spliced into table names, so only letters, digits and underscores are
		// accepted; "u_12" passes, while "u-12" or an empty id returns without creating anything.
		if(!isIdentifierPart(userid)){
			System.err.println("Invalid user id for table name: " + userid);
			return;
		}
		
		try {
			try{
				// The count query is an existence probe: if it throws, the catch creates the
				// table. A failing CREATE is caught by the outer handler and printed, and the next
				// table is still attempted.
				execute(String.format("select count(1) from DLGMSG_%s ",userid));
			}catch(Exception e){
				execute(String.format("CREATE TABLE DLGMSG_%s (" +
						" msgid varchar(32)," +
						" dlgid varchar(32)," +
						" companyid int," +
						" sender varchar(32)," +
						" sendnickname varchar(30)," +
						" fromtype int," +
						" content varchar(2000)," +
						" receiver varchar(32)," +
						" recenickname varchar(30)," +
						" totype int," +
						" sendtime TIMESTAMP," +
						" remark varchar(2000)" +
						")", userid));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try {
			try{
				execute(String.format("select count(1) from DLGMSGG_%s ",userid));
			}catch(Exception e){
				execute(String.format("CREATE TABLE DLGMSGG_%s (" +
						" msgid varchar(32)," +
						" dlgid varchar(32)," +
						" companyid int," +
						" sender varchar(32)," +
						" sendnickname varchar(30)," +
						" fromtype int," +
						" content varchar(2000)," +
						" receiver varchar(32)," +
						" recenickname varchar(30)," +
						" totype int," +
						" sendtime TIMESTAMP," +
						" remark varchar(2000)" +
						")", userid));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try {
			try{
				execute(String.format("select count(1) from RECENTTALK_%s ",userid));
			}catch(Exception e){
				execute(String.format("CREATE TABLE RECENTTALK_%s (" +
						" sender varchar(2000)," +
						" sendnickname varchar(2000)," +
						"type int," +
						" sendtime TIMESTAMP," +
						"dlgid VARCHAR(32)" +
						")", userid));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Character.isLetterOrDigit accepts Unicode letters and digits, so non-ASCII letters also
	 * pass.
	 */
	private static boolean isIdentifierPart(String value){
		if(value == null || value.length() == 0){
			return false;
		}
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			if(!Character.isLetterOrDigit(c) && c != '_'){
				return false;
			}
		}
		return true;
	}
	
	private void validDBServer() throws SQLException{
		// conn stays null if DBServer gave no connection; all execute paths call this, so they
		// fail with SQLException instead of NullPointerException.
		if(conn == null){
			throw new SQLException("database is not init.");
		}
	}

	/**
	 *     <b>function:</b>   装入JDBC驱动程序
	 */
	private void loadDriver() {
		try {
			// Load failures are only logged, so construction still completes.
			Class.forName(driver).newInstance();
			System.out.println("Loaded the appropriate driver");
		}		catch (ClassNotFoundException cnfe) {
			System.err.println("\nUnable to load the JDBC driver " + driver);
			System.err.println("Please check your CLASSPATH.");
			cnfe.printStackTrace(System.err);
		} catch (InstantiationException ie) {
			System.err.println(
					"\nUnable to instantiate the JDBC driver " + driver);
			ie.printStackTrace(System.err);
		} catch (IllegalAccessException iae) {
			System.err.println(
					"\nNot allowed to access the JDBC driver " + driver);
			iae.printStackTrace(System.err);
		}
	}
	
	/**
	 * 通用Statement执行
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public boolean execute(String sql) throws SQLException {
		boolean ret = false;
		validDBServer();
		Statement s = null;
		s = conn.createStatement();
		try {
			// The commit runs only if execution succeeds; if it throws, finally still closes the
			// statement.
			ret =  s.execute(sql);
			conn.commit();
		} finally {
			s.close();
		}
		return ret;
	}
	
	/**
	 * 查询返回结果集
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		ResultSet ret = null;
		validDBServer();
		Statement s = null;
		// The last query's statement stays open for its result set until the next query.
		for (Object o : statements) {
			((Statement) o).close();
		}
		statements.clear();
		s = conn.createStatement();
		statements.add(s);    
		// Closing a statement closes its ResultSet, so the caller must finish reading this result
		// before calling executeQuery again.
		ret =  s.executeQuery(sql);
		conn.commit();
		return ret;
	}
	
	/**
	 * 执行更新
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public int executeUpdate(String sql) throws SQLException {
		int ret = -1;
		validDBServer();
		Statement s = null;
		s = conn.createStatement();
		try {
			ret =  s.executeUpdate(sql);
			conn.commit();
		} finally {
			s.close();
		}
		return ret;
	}
	
	/**
	 * 获取预编译句柄
	 * @param sql
	 * @param params
	 * @return
	 */
	private PreparedStatement getPreparedStatement(String sql,DBParameter params[]) {
		// JDBC parameter indexes start at 1 and i advances once per parameter, so the order in
		// params must match the placeholders.
		int i=1;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			if(params != null){
				for (DBParameter param:params) {
					switch(param.getType()){
					case INT:
						// INT values go through string form, so 12 or "12" both bind 12; an
						// unparsable value throws NumberFormatException and the method returns
						// null.
						ps.setInt(i++, Integer.parseInt(param.getValue()+""));
						break;
					case BOOL:
						// Boolean.parseBoolean yields true only for "true" in any case; anything
						// else binds false.
						ps.setBoolean(i++, Boolean.parseBoolean(param.getValue()+""));
						break;
					case DATIME:
						// DATIME values must be a java.util.Date; its millisecond time becomes the
						// Timestamp.
						Date date = (Date)param.getValue();
						System.out.println(date);
						Timestamp ts = new Timestamp(date.getTime());
						System.out.println(ts);
						ps.setTimestamp(i++, ts);
						break;
					default:
						// Any other type must hold a String; a ClassCastException here is not
						// caught.
						ps.setString(i++, (String)param.getValue());
						break;
					}
				}
			}
		}catch (NumberFormatException e) {
			// Bind failures return null instead of throwing.
			ps = null;
			e.printStackTrace();
		} catch (SQLException e) {
			ps = null;
			e.printStackTrace();
		}
		return ps;
	}
	/**
	 * 执行更新
	 * @param sql
	 * @param params
	 * @return
	 * @throws SQLException 
	 */
	public int executeUpdate(String sql,DBParameter params[]) throws SQLException {
		int ret = -1;
		validDBServer();

		PreparedStatement ps = getPreparedStatement(sql, params);
		// A null statement means preparation or binding failed; nothing runs and -1 is returned.
		if(ps != null) {
			try {
				ret = ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
		return ret;
	}
	
}
