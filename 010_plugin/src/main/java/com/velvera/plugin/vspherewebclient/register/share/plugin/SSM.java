/*
 * Describes the SSM plug-in as fixed values: extension key, display name, build date, version,
 * package file, banner images and privileges. getPrivileges builds a new list on each call, with
 * one entry per SSMPrivileges value in declaration order. Of the three plug-ins shown, this is the
 * only one with a non-null build date.
 */
package com.velvera.plugin.vspherewebclient.register.share.plugin;

import com.velvera.plugin.vspherewebclient.register.share.enume.PluginType;
import com.velvera.plugin.vspherewebclient.register.share.plugin.privileges.SSMPrivileges;
import com.velvera.plugin.vspherewebclient.register.share.utility.ShareUtil;
import com.vmware.vim25.ExtensionPrivilegeInfo;

import java.util.ArrayList;
import java.util.List;

public class SSM implements Plugin {

	public PluginType getType() {
		return PluginType.SSM;
	}
	
	public String getKey() {
		return "com.velvera.vwcplugin";
	}

	public String getMainName() {
		return "Velvera Server Manager";
	}

	public String getBuildDate() {
		return "170412";
	}

	public String getVersion() {
		return "2.2.1";
	}

	public String getFileName() {
		return "ssmplugin.zip";
	}

	public List<ExtensionPrivilegeInfo> getPrivileges() {
		List<ExtensionPrivilegeInfo> privilegesList = new ArrayList<ExtensionPrivilegeInfo>();
		
		for (SSMPrivileges priv: SSMPrivileges.values()) {
			// The group is "SSM Plug-in" and keys look like "SSM Plug-in.Info.OS".
			privilegesList.add(ShareUtil.getvCenterPrivilege(SSMPrivileges.getGroup(), priv.getKey()));
		}
		
		return privilegesList;
	}

	public String getRegisterBanner() {
		return "banner-ssm-register.png";
	}

	public String getUnregisterBanner() {
		return "banner-ssm-unregister.png";
	}
}
