/*
 * Loads saved accounts from java.util.prefs under the user root and keeps them in a list ordered
 * newest login first. It also holds the current username, password, remember-password, auto-login
 * and status values. The constructor calls load, which decrypts each stored password with
 * ClientCfg.DEFAULT_KEY and makes the first account current. save writes the list and flags back,
 * storing encrypted passwords only when remember-password is on, then calls ProxyInfo.save.
 * addAccount updates or prepends an account and makes it current, and setPassword also keeps a SHA
 * hex digest in encryptedPassword.
 */
package com.im.client.config;

import com.im.client.proxy.ProxyInfo;
import com.im.codec.EncryptUtils;
import com.im.util.DigestUtil;

import java.util.LinkedList;
import java.util.prefs.Preferences;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
  * 配置：用户账号密码，是否自动输入密码，是否自动登录，登录状态，代理设置。
 *
 */
public class LoginInfo {
	private static final  Logger logger=LogManager.getLogger(LoginInfo.class);
	/**
	 * After load this is sorted by lastLoginTime, newest first, and index 0 becomes the current
	 * account. addAccount puts new entries at the front and leaves matched entries where they are.
	 */
	private LinkedList<Account> accounts=new LinkedList<Account>();
	//用户密码
	private String username;
	private String password;
	//验证码
	private String checkcode;
	//加密密码
	private String encryptedPassword;
	
	//是否自动输入密码
	private boolean rememberPassword;
	//是否自动登录
	private boolean autoLogin;
	//登录状态
	private int status;
	
	
	

	private ProxyInfo proxyInfo;
	
	/**
	 * Preferences are read during construction, so a new instance reflects what save last wrote;
	 * proxyInfo is then set to a new ProxyInfo.
	 */
	public LoginInfo(){
		load();
		proxyInfo=new ProxyInfo();
		
		
	}
	
	
	
	/**
	 * Insertion step that keeps the list newest first: the account goes before the first entry
	 * with an older time. Example: inserting 20 into [30,10] puts it at index 1, giving
	 * [30,20,10]. Inserting 30 into [30] appends it, so ties keep load order.
	 */
	private void sortAccountByLoginTime(Account account){
		boolean add=false;
		
		for(int i=0;i<accounts.size();i++){
			Account acc=accounts.get(i);
			
			if(acc.getLastLoginTime()<account.getLastLoginTime()){
				accounts.add(i, account);
				add=true;
				break;
			}
		}
		if(!add){
			accounts.add(account);
		}
		
	}
	
	private void load(){
		//1.load user config data.
		Preferences loginPref=Preferences.userRoot().node("uinicall/login/accounts");
		// Each child node name under the accounts node is taken as a username.
		try{
			String []usernames=loginPref.childrenNames();
			if(usernames!=null){
				for(int i=0;i<usernames.length;i++){
					Preferences accountPref=Preferences.userRoot().node("uinicall/login/accounts/"+usernames[i]);
					String psw=accountPref.get("password", "");
					// A missing or empty password stays empty. If decryption fails, the error is
					// logged and the stored ciphertext is kept as the password.
					if(!psw.isEmpty()){
						try {
							psw=EncryptUtils.decrypt(psw, ClientCfg.DEFAULT_KEY);
						} catch (Exception e) {
							logger.error("",e);
						}
					}
					// A missing time reads as 0, so such accounts sort after any account with a
					// recorded login.
					long lastLoginTime=accountPref.getLong("lastlogintime", 0);
					Account acc=new Account(usernames[i],psw,lastLoginTime);
					sortAccountByLoginTime(acc);
					
				}
			}
		}catch(Exception e){
			// An exception here, such as a BackingStoreException from childrenNames, stops the
			// loop but keeps the accounts already added.
			logger.error("",e);
		}
		
		//2.load user pref data.
		if(accounts.size()>0){
			setUsername(accounts.get(0).getUsername());
			setPassword(accounts.get(0).getPassword());
			
		}else{
			// Empty strings rather than null keep setPassword from failing when no accounts are
			// saved.
			setUsername("");
			setPassword("");
		}
		Preferences cfgPref=Preferences.userRoot().node("uinicall/pref");
		setRememberPassword(cfgPref.getBoolean("rememberpassword", false));
		setAutoLogin(cfgPref.getBoolean("autologin", false));
		setStatus(cfgPref.getInt("status", 0));

	}
	
	public void save(){
		for(int i=0;i<accounts.size();i++){
			Account acc=accounts.get(i);

			// Every account in the list is written to its own node, whether or not it changed.
			Preferences accountPref=Preferences.userRoot().node("uinicall/login/accounts/"+acc.getUsername());
			if(isRememberPassword()){
				try {
					accountPref.put("password", EncryptUtils.encrypt(acc.getPassword(), ClientCfg.DEFAULT_KEY));
				} catch (Exception e) {
					logger.error("",e);
				}
			}else{
				
				try {
					// With remember-password off, the stored password is removed for every
					// account, so the next load reads empty passwords.
					accountPref.remove("password");
				} catch (Exception e) {
					logger.error("",e);
				}
			}
			
			accountPref.putLong("lastlogintime", acc.getLastLoginTime());
		}
		
		Preferences cfgPref=Preferences.userRoot().node("uinicall/pref");
		cfgPref.putBoolean("rememberpassword", isRememberPassword());
		cfgPref.putBoolean("autologin", isAutoLogin());
		cfgPref.putInt("status", status);
		// proxyInfo is null only after setProxyInfo(null).
		if(proxyInfo!=null){
			proxyInfo.save();
		}
	}
	
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	/**
	 * A null password throws at isEmpty(). An empty one leaves encryptedPassword as it was.
	 */
	public void setPassword(String password) {
		this.password = password;
		if(!password.isEmpty()){
			encryptedPassword=DigestUtil.shaHex(this.password);
		}
	}
	public String getCheckcode() {
		return checkcode;
	}
	public void setCheckcode(String checkcode) {
		this.checkcode = checkcode;
	}

	public ProxyInfo getProxyInfo() {
		return proxyInfo;
	}
	public void setProxyInfo(ProxyInfo proxyInfo) {
		this.proxyInfo = proxyInfo;
	}
	public String getEncryptedPassword() {
		return encryptedPassword;
	}
	public boolean isRememberPassword() {
		return rememberPassword;
	}
	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}
	public boolean isAutoLogin() {
		return autoLogin;
	}
	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public String[] getUsernames() {
		// Returns null, not an empty array, when no accounts exist; otherwise names are in list
		// order, newest first.
		if(accounts.size()<1){
			return null;
		}
		String[] usernames=new String[accounts.size()];
		for(int i=0;i<accounts.size();i++){
			usernames[i]=accounts.get(i).getUsername();
		}
		
		return usernames;
	}
	
	public String getPasswordByAccount(String username){
		for(int i=0;i<accounts.size();i++){
			Account acc=accounts.get(i);
			if(acc.getUsername().equals(username)){
				return acc.getPassword();
			}
		}

		// "" is returned both for an unknown username and for a known account whose password was
		// not saved.
		return "";
	}
	
	/**
	 * A match is decided by Account.equals and updated in place via clone; otherwise the new
	 * account goes to the front. Either way it becomes current, and the result is true only when a
	 * new entry was added.
	 */
	public boolean addAccount(String username,String password){
		Account account=new Account(username,password,System.currentTimeMillis());
		boolean found=false;
		for(int i=0;i<accounts.size();i++){
			Account acc=accounts.get(i);
			if(acc.equals(account)){
				acc.clone(account);
				found=true;
				break;
			}
		}
		
		if(!found){
			accounts.add(0,account);
		}
		//设置当前用户名
		this.setUsername(username);
		this.setPassword(password);
		
		return !found;
	}
	

	

}
