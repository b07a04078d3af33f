package com.im.client.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 本地嵌入式 Derby 数据库，每个 dbprex 一个库，位于 derby.system.home (IMClient 设为 userdata/) 下，
 * 没有时创建。
 */
public class DBServer {
	String driver = "org.apache.derby.jdbc.EmbeddedDriver";
	private String dbprex;

	public DBServer(String dbprex) {
		this.dbprex = dbprex;
	}

	/**
	 * Null when the database cannot be opened.
	 */
	public Connection getConnection() {
		try {
			return DriverManager.getConnection("jdbc:derby:" + dbprex + ";create=true");
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
