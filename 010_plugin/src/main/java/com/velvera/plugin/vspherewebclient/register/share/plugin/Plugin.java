/*
 * Contract for a plug-in that can be registered: its identity, version, package file, banners and
 * vCenter privileges.
 */
package com.velvera.plugin.vspherewebclient.register.share.plugin;

import com.velvera.plugin.vspherewebclient.register.share.enume.PluginType;
import com.vmware.vim25.ExtensionPrivilegeInfo;

import java.util.List;

public interface Plugin {
	public PluginType getType();
	public String getKey();
	public String getMainName();
	/**
	 * May return null; CIM and Redfish do.
	 */
	public String getBuildDate();
	public String getVersion();
	public String getFileName();
	public List<ExtensionPrivilegeInfo> getPrivileges();
	public String getRegisterBanner();
	public String getUnregisterBanner();
}
