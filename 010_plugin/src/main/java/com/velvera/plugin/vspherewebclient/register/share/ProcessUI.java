/*
 * Callback contract between a process and its front end: getters supply credentials, setters
 * receive status, and getToolType decides how ProcessActions dispatches updates.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.enume.ToolType;

public interface ProcessUI {
	String getvCenterIp();
	String getUserName();
	String getPassword();
	void setRunningMessage(String message);
	void setErrorMessage(String error);
	void setProgress(double percentage);
	void showLogin();
	void notifyDone();
	ToolType getToolType();
}
