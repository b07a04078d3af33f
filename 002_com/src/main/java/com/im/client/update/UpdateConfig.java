/*
 * Holds update settings read from a Properties object: the update URL, version number and name,
 * install file, display version and reinstall version. The constructor keeps the Properties object
 * and loads from it once.
 */
package com.im.client.update;

import java.util.Properties;

public class UpdateConfig {
	/**升级url*/
	private String updateUrl;
	/**版本号*/
	private String versionNum="0.0.0";
	/**版本名称*/
	private String versionName;
	/**install文件*/
	private String installFile;
	private Properties prop;
	/**重新安装版本号*/
	private String reinstallVersionNum="0.0.0";
	/**版本号显示*/
	private String versionNumDisplay;
	public UpdateConfig(Properties prop){
		this.prop=prop;
		load(prop);
	}
	
	public void load(Properties prop){
		updateUrl=prop.getProperty("updateUrl");
		// getProperty returns null for a missing key, so these fields become null, and the "0.0.0"
		// default of versionNum is lost.
		versionNum=prop.getProperty("versionNum");
		versionName=prop.getProperty("versionName");
		installFile=prop.getProperty("installFile");
		versionNumDisplay=prop.getProperty("versionNumDisplay");
		// Only this key keeps its "0.0.0" default when absent.
		if(prop.getProperty("reinstallVersionNum")!=null){
			reinstallVersionNum=prop.getProperty("reinstallVersionNum");
		}
	}
	public Properties getProp() {
		return prop;
	}
	public void setProp(Properties prop) {
		// Only stores the object; fields change only when load is called.
		this.prop = prop;
	}
	
	public String getVersionNumDisplay() {
		return versionNumDisplay;
	}

	public void setVersionNumDisplay(String versionNumDisplay) {
		this.versionNumDisplay = versionNumDisplay;
	}
	
	

	public String getReinstallVersionNum() {
		return reinstallVersionNum;
	}

	public void setReinstallVersionNum(String reinstallVersionNum) {
		this.reinstallVersionNum = reinstallVersionNum;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
	public String getVersionNum() {
		return versionNum;
	}
	public void setVersionNum(String versionNum) {
		this.versionNum = versionNum;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getInstallFile() {
		return installFile;
	}
	public void setInstallFile(String installFile) {
		this.installFile = installFile;
	}
	
	
}
