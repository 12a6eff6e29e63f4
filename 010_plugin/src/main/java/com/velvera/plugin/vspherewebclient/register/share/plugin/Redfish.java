/*
 * Describes the Redfish plug-in as fixed values: extension key, display name, version, package
 * file, banner images and privileges. Every getter returns a literal except getPrivileges.
 * getPrivileges builds a new list on each call, with one entry per RedfishPrivileges value in
 * declaration order.
 */
package com.velvera.plugin.vspherewebclient.register.share.plugin;

import com.velvera.plugin.vspherewebclient.register.share.enume.PluginType;
import com.velvera.plugin.vspherewebclient.register.share.plugin.privileges.RedfishPrivileges;
import com.velvera.plugin.vspherewebclient.register.share.utility.ShareUtil;
import com.vmware.vim25.ExtensionPrivilegeInfo;

import java.util.ArrayList;
import java.util.List;

public class Redfish implements Plugin {

	public PluginType getType() {
		return PluginType.REDFISH;
	}
	
	public String getKey() {
		return "smci-redfish-vsphere-client-plugin-for-html5";
	}

	public String getMainName() {
		return "Velvera Management";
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
		return "smciredfishvsphereclientpluginforhtml5.zip";
	}

	public List<ExtensionPrivilegeInfo> getPrivileges() {
		List<ExtensionPrivilegeInfo> privilegesList = new ArrayList<ExtensionPrivilegeInfo>();
		
		for (RedfishPrivileges priv: RedfishPrivileges.values()) {
			// The group is "SMCRedfish3" and keys look like "SMCRedfish3.CHASSIS.Power".
			privilegesList.add(ShareUtil.getvCenterPrivilege(RedfishPrivileges.getGroup(), priv.getKey()));
		}
		
		return privilegesList;
	}

	public String getRegisterBanner() {
		return "banner-redfish-register.png";
	}

	public String getUnregisterBanner() {
		return "banner-redfish-unregister.png";
	}
}
