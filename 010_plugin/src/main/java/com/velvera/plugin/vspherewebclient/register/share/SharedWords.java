/*
 * Holds the fixed text shown by the registration and unregistration tools. Interface fields are
 * implicitly static constants, and through PluginInfo this interface also supplies MAIN_NAME and
 * PROCESS_TYPE to whatever implements it.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.enume.ProcessType;

public interface SharedWords extends PluginInfo{

	/**
	 * String.valueOf turns a null MAIN_NAME into the text "null", where new StringBuilder(null)
	 * would throw.
	 */
	public static final String TOOL_TITLE = new StringBuilder(String.valueOf(MAIN_NAME)).append(" Plug-in for VMware vCenter Registration Tool").toString();
	
	public static final String UNREGISTER_TOOL_TITLE = new StringBuilder(String.valueOf(MAIN_NAME)).append(" Plug-in for VMware vCenter Unregistration Tool").toString();
	
	public static final String TITLE  = "Welcome to the registration tool for the";

	public static final String TITLE2 = "Velvera Management Plug-in for VMware vCenter";
	
	public static final String DESC1  = "This tool is for:";

	public static final String BLANK  = "";
	
	/**
	 * The verb in each sentence comes from the matching ProcessType's getName().
	 */
	public static final String DESC2_REGISTER  = new StringBuilder("With this tool you can ").append(ProcessType.REGISTER.getName()).append(" the management plug-in to the vCenter Server.").toString();
	public static final String DESC2_UNREGISTER  = new StringBuilder("With this tool you can ").append(ProcessType.UNREGISTER.getName()).append(" the management plug-in from the vCenter Server.").toString();
	/**
	 * Fixed when the interface is initialised: REGISTER gives DESC2_REGISTER, and any other
	 * PROCESS_TYPE gives DESC2_UNREGISTER.
	 */
	public static final String DESC2 = ( ProcessType.REGISTER == PROCESS_TYPE ? DESC2_REGISTER : DESC2_UNREGISTER);
	
	public static final String INFO_REQUIRED    = "To register the management plug-in to the vCenter Server, enter vCenter Server Info below:";
	public static final String INFO_REQUIRED_UNREGISTER    = "To unregister the management plug-in to the vCenter Server, enter vCenter Server Info below:";
	
	public static final String LABEL_VERSION    = "Version ";
	public static final String LABEL_VCENTERIP  = "IP or Hostname";
	public static final String LABEL_USERNAME   = "User Name";
	public static final String LABEL_PASSWORD   = "Password";
	
	public static final String RESTART_VCENTER  = "Please restart the vCenter server to completely clean cached data.";
}
