/*
 * Lists the SSM plug-in's vCenter privileges. Each id is one of four categories, a dot and a
 * feature name. SSM.getPrivileges turns values() into vCenter privileges in declaration order,
 * using getGroup() as the group and getKey() as the id. For example, PRIV_INFO_OS has the key "SSM
 * Plug-in.Info.OS".
 */
package com.velvera.plugin.vspherewebclient.register.share.plugin.privileges;

public enum SSMPrivileges {
	PRIV_INFO_SYSTEM(new StringBuilder().append(getInfo()).append(getDot()).append("System").toString()),
	PRIV_INFO_ASSET(new StringBuilder().append(getInfo()).append(getDot()).append("Asset").toString()),
	PRIV_INFO_SERVICE(new StringBuilder().append(getInfo()).append(getDot()).append("Service").toString()),
	PRIV_INFO_EVENT(new StringBuilder().append(getInfo()).append(getDot()).append("Event").toString()),
	PRIV_INFO_COMPUTER_SYSTEMS(new StringBuilder().append(getInfo()).append(getDot()).append("Computer Systems").toString()),
	PRIV_INFO_OS(new StringBuilder().append(getInfo()).append(getDot()).append("OS").toString()),
	PRIV_INFO_PROCESSORS(new StringBuilder().append(getInfo()).append(getDot()).append("Processors").toString()),
	PRIV_INFO_MEMORY(new StringBuilder().append(getInfo()).append(getDot()).append("Memory").toString()),
	PRIV_INFO_DISK_DRIVES(new StringBuilder().append(getInfo()).append(getDot()).append("Disk Drives").toString()),
	PRIV_INFO_NETWORKS(new StringBuilder().append(getInfo()).append(getDot()).append("Networks").toString()),
	PRIV_INFO_BIOS(new StringBuilder().append(getInfo()).append(getDot()).append("BIOS").toString()),
	PRIV_INFO_IPMI(new StringBuilder().append(getInfo()).append(getDot()).append("IPMI").toString()),
	PRIV_INFO_BASEBOARDS(new StringBuilder().append(getInfo()).append(getDot()).append("Baseboard").toString()),
	PRIV_INFO_LICENSE(new StringBuilder().append(getInfo()).append(getDot()).append("License").toString()),
	PRIV_UPDATE_BMC(new StringBuilder().append(getUpd()).append(getDot()).append("BMC").toString()),
	PRIV_UPDATE_BIOS(new StringBuilder().append(getUpd()).append(getDot()).append("BIOS").toString()),
	/**
	 * This constant and PRIV_SCHEDULES_INFORMATION share the feature "Schedules", but their
	 * categories keep the keys apart: "SSM Plug-in.Firmware Update.Schedules" and "SSM
	 * Plug-in.Multi-Updates.Schedules".
	 */
	PRIV_UPDATE_HOST_SCHEDULES(new StringBuilder().append(getUpd()).append(getDot()).append("Schedules").toString()),
	PRIV_SCHEDULES_INFORMATION(new StringBuilder().append(getMsupd()).append(getDot()).append("Schedules").toString()),
	PRIV_SCHEDULES_CREATE(new StringBuilder().append(getMsupd()).append(getDot()).append("New Schedule").toString()),	
	PRIV_SCHEDULES_EDIT(new StringBuilder().append(getMsupd()).append(getDot()).append("Edit Schedule").toString()),		
	PRIV_SCHEDULES_DELETE(new StringBuilder().append(getMsupd()).append(getDot()).append("Delete Schedule").toString()),	
	PRIV_SETTING_RESTORE(new StringBuilder().append(getSetting()).append(getDot()).append("Restore").toString()),
	PRIV_SETTING_SYSTEM(new StringBuilder().append(getSetting()).append(getDot()).append("System Setting").toString()),
	PRIV_SETTING_REFRESH(new StringBuilder().append(getSetting()).append(getDot()).append("Refreshing Data").toString()),
	PRIV_SETTING_CLEAN_ALARM(new StringBuilder().append(getSetting()).append(getDot()).append("Cleaning Alarms").toString()),
	PRIV_SETTING_CONCURRENT_SIZE(new StringBuilder().append(getSetting()).append(getDot()).append("Concurrent Size").toString());
	
	/**
	 * First part of every key, and the group name passed with each one. It contains a space and a
	 * hyphen, which go into the keys unchanged.
	 */
	private static final String GROUP = "SSM Plug-in";
	
	private static final String DOT = ".";
	
	private static final String INFO = "Info";
	
	private static final String UPD = "Firmware Update";
	
	private static final String MSUPD = "Multi-Updates";
	
	private static final String SETTING = "Setting";
	
	/**
	 * Category, dot and feature, for example "Setting.Concurrent Size". Only the constructor sets
	 * it.
	 */
	private String id;
	
	SSMPrivileges(final String id) {
		this.id = id;
    }
	
	/**
	 * Prefixes the group and a dot, so PRIV_SETTING_RESTORE gives "SSM Plug-in.Setting.Restore". A
	 * new string is built on each call.
	 */
	public String getKey() {
    	return new StringBuilder().append(GROUP).append(DOT).append(id).toString();
    }
	
	public static final String getGroup() {
    	return GROUP;
    }
	
	/**
	 * These private getters exist so the constants above can read strings declared after them.
	 * Naming the fields directly in the constant arguments would be a forward reference Java
	 * rejects. Because the fields are compile-time constants, the getters return their values
	 * while the constants are built.
	 */
	private static final String getDot() {
    	return DOT;
    }
	
	private static final String getInfo() {
    	return INFO;
    }
	
	private static final String getUpd() {
    	return UPD;
    }
	
	private static final String getMsupd() {
    	return MSUPD;
    }
	
	private static final String getSetting() {
    	return SETTING;
    }
}
