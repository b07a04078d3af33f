/*
 * Carries one value for a prepared statement along with its type; the value is held as a plain
 * Object, so nothing here checks that it matches the type.
 */
package com.im.client.db;

/**
 * 预编译语句的一个参数：类型和值 (DATIME 的值为 java.util.Date)。
 */
public class DBParameter {
	public enum DBParamType {
		STR, INT, BOOL, DATIME
	}

	private DBParamType type;
	private Object value;

	public DBParameter(DBParamType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public DBParamType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
