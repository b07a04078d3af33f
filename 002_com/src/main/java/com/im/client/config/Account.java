/*
 * Holds one saved login; clone copies another account's password and time onto this one while the
 * username, which alone decides equality, stays the same.
 */
package com.im.client.config;

/**
 * 一个登录账号：用户名、密码和最后登录时间。两个账号用户名相同即相等。
 */
public class Account {
	private String username;
	private String password;
	private long lastLoginTime;

	public Account(String username, String password, long lastLoginTime) {
		this.username = username;
		this.password = password;
		this.lastLoginTime = lastLoginTime;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	/**
	 * Takes the password and login time of the given account.
	 */
	public void clone(Account account) {
		this.password = account.getPassword();
		this.lastLoginTime = account.getLastLoginTime();
	}

	@Override
	public boolean equals(Object obj) {
		// Accounts with the same username but different passwords are equal, so contains or
		// indexOf on a list finds the stored entry for that name.
		return obj instanceof Account && ((Account) obj).getUsername().equals(username);
	}
}
