/*
 * Lists the Redfish plug-in's vCenter privileges. Each id is a category alone or a category, a dot
 * and a feature name. Redfish.getPrivileges walks values() in declaration order and registers each
 * one under getGroup() with the id from getKey(). getName gives a lowercase, dash-joined form of
 * the same id.
 */
package com.velvera.plugin.vspherewebclient.register.share.plugin.privileges;

public enum RedfishPrivileges {
	/**
	 * Single-part id: the key is "SMCRedfish3.LOGIN" and the name is "login".
	 */
	PRIV_LOGIN(getLogin()),
	PRIV_SENSOR(getSensor()),
	/**
	 * Two-part ids join category, dot and feature, so this key is "SMCRedfish3.CHASSIS.Info" and
	 * its name is "chassis-info". The same pattern holds down to PRIV_SYSTEMS_PROCESSOR.
	 */
	PRIV_CHASSIS_INFO(new StringBuilder().append(getChassis()).append(getDot()).append("Info").toString()),
	PRIV_CHASSIS_POWER(new StringBuilder().append(getChassis()).append(getDot()).append("Power").toString()),
	PRIV_MANAGER_INFO(new StringBuilder().append(getManager()).append(getDot()).append("Info").toString()),
	PRIV_MANAGER_CONSOLE(new StringBuilder().append(getManager()).append(getDot()).append("Console").toString()),
	PRIV_MANAGER_SERIAL(new StringBuilder().append(getManager()).append(getDot()).append("Serial").toString()),
	PRIV_MANAGER_PROTOCOLS(new StringBuilder().append(getManager()).append(getDot()).append("Protocols").toString()),
	PRIV_MANAGER_ETHERNET(new StringBuilder().append(getManager()).append(getDot()).append("Ethernet").toString()),
	PRIV_MANAGER_RESETBMC(new StringBuilder().append(getManager()).append(getDot()).append("Reset BMC").toString()),
	PRIV_LOG_ATTRS(new StringBuilder().append(getLog()).append(getDot()).append("Attributes").toString()),
	PRIV_LOG_LOGS(new StringBuilder().append(getLog()).append(getDot()).append("Logs").toString()),
	PRIV_LOG_REFRESHLOG(new StringBuilder().append(getLog()).append(getDot()).append("Refresh Logs").toString()),
	PRIV_LOG_CLEARLOG(new StringBuilder().append(getLog()).append(getDot()).append("Clear Logs").toString()),
	PRIV_CONFIG_AD(new StringBuilder().append(getConfig()).append(getDot()).append("Active Directory").toString()),
	PRIV_CONFIG_FANMODE(new StringBuilder().append(getConfig()).append(getDot()).append("Fan Mode").toString()),
	PRIV_CONFIG_IPAC(new StringBuilder().append(getConfig()).append(getDot()).append("IP Access Control").toString()),
	PRIV_CONFIG_LDAP(new StringBuilder().append(getConfig()).append(getDot()).append("LDAP").toString()),
	PRIV_CONFIG_MOUSEMODE(new StringBuilder().append(getConfig()).append(getDot()).append("Mouse Mode").toString()),
	PRIV_CONFIG_NTP(new StringBuilder().append(getConfig()).append(getDot()).append("NTP").toString()),
	PRIV_CONFIG_RADIUS(new StringBuilder().append(getConfig()).append(getDot()).append("RADIUS").toString()),
	PRIV_CONFIG_SMCRAKP(new StringBuilder().append(getConfig()).append(getDot()).append("SMCRAKP").toString()),
	PRIV_CONFIG_SMTP(new StringBuilder().append(getConfig()).append(getDot()).append("SMTP").toString()),
	PRIV_CONFIG_SNMP(new StringBuilder().append(getConfig()).append(getDot()).append("SNMP").toString()),
	PRIV_CONFIG_SNOOPING(new StringBuilder().append(getConfig()).append(getDot()).append("Snooping").toString()),
	PRIV_CONFIG_SYSTEMLOG(new StringBuilder().append(getConfig()).append(getDot()).append("System Log").toString()),
	PRIV_SYSTEMS_DETAIL(new StringBuilder().append(getSystems()).append(getDot()).append("Detail").toString()),
	PRIV_SYSTEMS_MEMORY(new StringBuilder().append(getSystems()).append(getDot()).append("Memory").toString()),
	PRIV_SYSTEMS_PROCESSOR(new StringBuilder().append(getSystems()).append(getDot()).append("Processor").toString()),
	/**
	 * Like PRIV_LOGIN and PRIV_SENSOR, this id is the category alone, with no dot.
	 */
	PRIV_USER(getUser());
	
	/**
	 * Prefix of every key, and the group name Redfish.getPrivileges passes with each one. Changing
	 * it changes every registered privilege id.
	 */
	private static final String GROUP = "SMCRedfish3";
	
	private static final String DOT = ".";
	
	private static final String DASH = "-";
	
	public static final String PARAM_SEPERATOR_MOUSE = "@";
	
	public static final String PARAM_SEPERATOR_SEMICOLON = ";";
	
	private static final String LOGIN = "LOGIN";
	
	private static final String SENSOR = "SENSOR";
	
	private static final String CHASSIS = "CHASSIS";
	
	private static final String MANAGER = "MANGER";
	
	private static final String LOG = "LOG";
	
	private static final String CONFIG = "CONFIGURATION";
	
	private static final String SYSTEMS = "SYSTEMS";
	
	private static final String USER = "USER";
	
	/**
	 * Either a bare category or category, dot and feature. Only the constructor sets it.
	 */
	private String id;
	
	RedfishPrivileges(final String id) {
		this.id = id;
    }
	
	/**
	 * A new string is built on each call, so PRIV_LOG_LOGS gives "SMCRedfish3.LOG.Logs".
	 */
	public String getKey() {
    	return new StringBuilder().append(GROUP).append(DOT).append(id).toString();
    }
	
	/**
	 * replaceAll takes a regular expression, so the dot is escaped to match only a literal period.
	 * Spaces are kept, so "LOG.Refresh Logs" becomes "log-refresh logs". The group is not
	 * included.
	 */
	public String getName() {
		return	id.replaceAll("\\" + DOT, DASH).toLowerCase();
	}
	
	public static String getGroup() {
		return GROUP;
	}
    
	/**
	 * The constants above reach these strings through static methods because the fields are
	 * declared after the constants, and Java rejects naming them there directly. The fields are
	 * compile-time constants, so their values are already in place while the constants are built.
	 */
	final static String getDot() {
    	return DOT;
    }
	
	final static String getLogin() {
    	return LOGIN;
    }
    
	final static String getSensor() {
    	return SENSOR;
    }
    
	final static String getChassis() {
    	return CHASSIS;
    }
    
	final static String getManager() {
    	return MANAGER;
    }
    
	final static String getLog() {
    	return LOG;
    }
    
	final static String getConfig() {
    	return CONFIG;
    }
    
	final static String getSystems() {
    	return SYSTEMS;
    }
    
	final static String getUser() {
    	return USER;
    }
}
