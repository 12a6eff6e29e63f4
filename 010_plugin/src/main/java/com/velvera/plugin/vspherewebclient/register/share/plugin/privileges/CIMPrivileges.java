package com.velvera.plugin.vspherewebclient.register.share.plugin.privileges;

public enum CIMPrivileges {
    PRIV_VIEW("View"),
    PRIV_BMC_RESET("BMC Reset"),
    PRIV_CLEAR_CHASSIS_INTRUSION("Clear Chassis Intrusion"),
    PRIV_UID_CONTROL("UID Control"),
    PRIV_FAN_SPEED_CONTROL("Fan Speed Control"),
    PRIV_USER_LIST("User List");

	private static final String GROUP = "Velvera CIM Provider";
	
	private static final String DOT = ".";
	
	private String id;
	
    CIMPrivileges(final String id) {
        this.id = id;
    }

    /**
     * The full key is group, dot, id, for example "Velvera CIM Provider.BMC Reset". Ids may
     * contain spaces.
     */
    public String getKey() {
    	return new StringBuilder().append(GROUP).append(DOT).append(id).toString();
    }
    
    public static final String getGroup() {
    	return GROUP;
    }
}
