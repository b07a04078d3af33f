/*
 * Both constructors end in ClientCfg(String), which builds a fresh LoginInfo and ConnectionCfg and
 * then copies each personal setting out of one Preferences node into a field. The fields change
 * only through the setters until save writes them to the node of the user it is given and then
 * calls LoginInfo.save. The key strings in the constructor and in save must match for a setting to
 * survive a restart.
 */
package com.im.client.config;

import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * 客户端配置：登录信息、连接设置、界面文字，以及按用户保存在 java.util.prefs 中的个人设置
 * (与 LoginInfo 的设置放在一起)。没有保存过的设置取默认值。
 */
public class ClientCfg {
	/**
	 * Base64 DES key for the stored account passwords (LoginInfo).
	 */
	public static final String DEFAULT_KEY = "aW1jbGllbnRrZXk=";

	/**
	 * Replaced by setLoginInfo; save writes whichever instance is set when it runs.
	 */
	private LoginInfo loginInfo;
	/**
	 * Built once with the file defaults; server values are applied to this same object through
	 * getCnfg.
	 */
	private ConnectionCfg cnfg;

	/**
	 * Kept as free text, "" when never saved; this class does not parse them.
	 */
	private String formpos;
	private String formsize;
	private boolean keepFront;
	private boolean hideWhenClosed;
	private boolean autoHide;
	private boolean autoRun;
	private boolean closeAllSound;
	private String pickMsgHotkey;
	private String onlineSoundFile;
	private String offlineSoundFile;
	private String messageSoundFile;
	private String audioSoundFile;
	private String fontName;
	private int fontSize;
	private int fontStyle;
	/**
	 * Null when no colour is saved or the stored text does not split into three parts.
	 */
	private RGB fontRGB;
	private int sendkey;
	private String themeStyle;
	private boolean autoPopupWnd;

	/**
	 * Before login: the settings of the last account that logged in.
	 */
	public ClientCfg() {
		// Null lets the other constructor take the user name from the LoginInfo it has just
		// loaded.
		this(null);
	}

	public ClientCfg(String user) {
		// LoginInfo has to exist before the node is chosen, because its username picks the node
		// when user is null.
		loginInfo = new LoginInfo();
		cnfg = new ConnectionCfg();
		Preferences pref = getPref(user == null ? loginInfo.getUsername() : user);
		formpos = pref.get("formpos", "");
		formsize = pref.get("formsize", "");
		keepFront = pref.getBoolean("keepfront", false);
		hideWhenClosed = pref.getBoolean("hidewhenclosed", false);
		autoHide = pref.getBoolean("autohide", false);
		autoRun = pref.getBoolean("autorun", false);
		closeAllSound = pref.getBoolean("closeallsound", false);
		// Hotkey stays text such as the default "CTRL + ALT + M"; it is not checked here.
		pickMsgHotkey = pref.get("pickmsghotkey", "CTRL + ALT + M");
		onlineSoundFile = pref.get("onlinesoundfile", "");
		offlineSoundFile = pref.get("offlinesoundfile", "");
		messageSoundFile = pref.get("messagesoundfile", "");
		audioSoundFile = pref.get("audiosoundfile", "");
		fontName = pref.get("fontname", "宋体");
		fontSize = pref.getInt("fontsize", 9);
		fontStyle = pref.getInt("fontstyle", SWT.NORMAL);
		// Stored as "red,green,blue", for example "255,0,0"; the empty default splits into a
		// single part, so fontRGB stays null. A part that is not a number makes parseInt throw out
		// of the constructor.
		String[] rgb = pref.get("fontrgb", "").split(",");
		if (rgb.length == 3) {
			fontRGB = new RGB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
		}
		sendkey = pref.getInt("sendkey", 0);
		themeStyle = pref.get("themestyle", "office2007");
		autoPopupWnd = pref.getBoolean("autopupupwnd", false);
	}

	/**
	 * One node per user beside LoginInfo's; the shared node when no user is given.
	 */
	private static Preferences getPref(String user) {
		// Null and "" both select the shared node, for example before any account has logged in.
		if (user == null || user.isEmpty()) {
			return Preferences.userRoot().node("uinicall/pref");
		}
		// The user name becomes part of the node path, so each account has its own settings.
		return Preferences.userRoot().node("uinicall/pref/" + user);
	}

	/**
	 * Saves these settings under the user, and the login info.
	 */
	public void save(String user) {
		// The node comes from the argument, not from the user these settings were loaded for, so
		// they can be stored under another account.
		Preferences pref = getPref(user);
		// Preferences.put throws on a null value, hence "" for unset strings; the constructor
		// reads "" back as the same empty setting.
		pref.put("formpos", formpos == null ? "" : formpos);
		pref.put("formsize", formsize == null ? "" : formsize);
		pref.putBoolean("keepfront", keepFront);
		pref.putBoolean("hidewhenclosed", hideWhenClosed);
		pref.putBoolean("autohide", autoHide);
		pref.putBoolean("autorun", autoRun);
		pref.putBoolean("closeallsound", closeAllSound);
		pref.put("pickmsghotkey", pickMsgHotkey == null ? "" : pickMsgHotkey);
		pref.put("onlinesoundfile", onlineSoundFile == null ? "" : onlineSoundFile);
		pref.put("offlinesoundfile", offlineSoundFile == null ? "" : offlineSoundFile);
		pref.put("messagesoundfile", messageSoundFile == null ? "" : messageSoundFile);
		pref.put("audiosoundfile", audioSoundFile == null ? "" : audioSoundFile);
		pref.put("fontname", fontName == null ? "" : fontName);
		pref.putInt("fontsize", fontSize);
		pref.putInt("fontstyle", fontStyle);
		// Written as red,green,blue so that the constructor's split on commas reads it back.
		pref.put("fontrgb", fontRGB == null ? "" : fontRGB.red + "," + fontRGB.green + "," + fontRGB.blue);
		pref.putInt("sendkey", sendkey);
		// Login info is saved on every call, whatever user is passed.
		loginInfo.save();
	}

	public ConnectionCfg getCnfg() {
		return cnfg;
	}

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	/**
	 * 界面文字 (client.properties)
	 */
	public ResourceBundle getResBundle() {
		// ResourceBundle caches loaded bundles, so repeated calls are cheap; with no client bundle
		// on the class path getBundle throws MissingResourceException.
		return ResourceBundle.getBundle("client");
	}

	/**
	 * glossy, office2007 or vista
	 */
	public String getThemeStyle() {
		return themeStyle;
	}

	public boolean isAutoPopupWnd() {
		return autoPopupWnd;
	}

	public String getFormpos() {
		return formpos;
	}

	public void setFormpos(String formpos) {
		this.formpos = formpos;
	}

	public String getFormsize() {
		return formsize;
	}

	public void setFormsize(String formsize) {
		this.formsize = formsize;
	}

	public boolean isKeepFront() {
		return keepFront;
	}

	public void setKeepFront(boolean keepFront) {
		this.keepFront = keepFront;
	}

	public boolean isHideWhenClosed() {
		return hideWhenClosed;
	}

	public void setHideWhenClosed(boolean hideWhenClosed) {
		this.hideWhenClosed = hideWhenClosed;
	}

	public boolean isAutoHide() {
		return autoHide;
	}

	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
	}

	public boolean isAutoRun() {
		return autoRun;
	}

	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	public boolean isCloseAllSound() {
		return closeAllSound;
	}

	public void setCloseAllSound(boolean closeAllSound) {
		this.closeAllSound = closeAllSound;
	}

	public String getPickMsgHotkey() {
		return pickMsgHotkey;
	}

	public void setPickMsgHotkey(String pickMsgHotkey) {
		this.pickMsgHotkey = pickMsgHotkey;
	}

	public String getOnlineSoundFile() {
		return onlineSoundFile;
	}

	public void setOnlineSoundFile(String onlineSoundFile) {
		this.onlineSoundFile = onlineSoundFile;
	}

	public String getOfflineSoundFile() {
		return offlineSoundFile;
	}

	public void setOfflineSoundFile(String offlineSoundFile) {
		this.offlineSoundFile = offlineSoundFile;
	}

	public String getMessageSoundFile() {
		return messageSoundFile;
	}

	public void setMessageSoundFile(String messageSoundFile) {
		this.messageSoundFile = messageSoundFile;
	}

	public String getAudioSoundFile() {
		return audioSoundFile;
	}

	public void setAudioSoundFile(String audioSoundFile) {
		this.audioSoundFile = audioSoundFile;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	public RGB getFontRGB() {
		return fontRGB;
	}

	public void setFontRGB(RGB fontRGB) {
		this.fontRGB = fontRGB;
	}

	public int getSendkey() {
		return sendkey;
	}

	public void setSendkey(int sendkey) {
		this.sendkey = sendkey;
	}
}
