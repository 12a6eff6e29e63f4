/*
 * Describes the CIM provider plug-in as fixed values: extension key, display name, version,
 * package file, banner images and privileges. Every getter returns a literal except getPrivileges.
 * getPrivileges builds a new list on each call, with one entry per CIMPrivileges value in
 * declaration order.
 */
package com.velvera.plugin.vspherewebclient.register.share.plugin;

import com.velvera.plugin.vspherewebclient.register.share.enume.PluginType;
import com.velvera.plugin.vspherewebclient.register.share.plugin.privileges.CIMPrivileges;
import com.velvera.plugin.vspherewebclient.register.share.utility.ShareUtil;
import com.vmware.vim25.ExtensionPrivilegeInfo;

import java.util.ArrayList;
import java.util.List;

public class CIM implements Plugin {

	public PluginType getType() {
		return PluginType.CIM;
	}
	
	public String getKey() {
		return "com.velvera.smccimui.cimwebplugin";
	}

	public String getMainName() {
		return "Velvera CIM Provider";
	}

	/**
	 * No build date is set for this plug-in, so callers get null.
	 */
	public String getBuildDate() {
		return null;
	}

	public String getVersion() {
		return "2.2.1";
	}

	public String getFileName() {
		return "smcicimvsphereclientpluginforhtml5.zip";
	}

	public List<ExtensionPrivilegeInfo> getPrivileges() {
		List<ExtensionPrivilegeInfo> privilegesList = new ArrayList<ExtensionPrivilegeInfo>();
		
		for (CIMPrivileges priv: CIMPrivileges.values()) {
			// Each entry pairs the shared group with a full key such as "Velvera CIM Provider.BMC
			// Reset".
			privilegesList.add(ShareUtil.getvCenterPrivilege(CIMPrivileges.getGroup(), priv.getKey()));
		}
		
		return privilegesList;
	}

	public String getRegisterBanner() {
		return "banner-cim-register.png";
	}

	public String getUnregisterBanner() {
		return "banner-cim-unregister.png";
	}
}
