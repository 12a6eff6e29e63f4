/*
 * Constants shared by the register and unregister tools. The plugin selected by PLUGIN_TYPE is
 * resolved once, through ShareUtil, when the interface is initialized, and most names, versions
 * and privileges are read from it. PROCESS_TYPE chooses between the register and unregister
 * variants of the banner, help page and flow image. File locations pair a "/resources/..." path
 * with a copy path under the directory given by the TEMP environment variable.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.enume.PluginType;
import com.velvera.plugin.vspherewebclient.register.share.enume.ProcessType;
import com.velvera.plugin.vspherewebclient.register.share.plugin.Plugin;
import com.velvera.plugin.vspherewebclient.register.share.utility.ShareUtil;
import com.vmware.vim25.ExtensionPrivilegeInfo;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public interface PluginInfo{
	static final ProcessType PROCESS_TYPE = ProcessType.UNREGISTER;
	static final PluginType PLUGIN_TYPE = PluginType.REDFISH;
	/**
	 * System.getenv returns null when TEMP is unset, and the concatenations below then begin with
	 * the text "null".
	 */
	static final String SYS_TEMP_FOLDER = System.getenv("TEMP");
	
	/**
	 * Interface fields are initialized in textual order, so this must stay above every constant
	 * that reads from plugin.
	 */
	static final Plugin plugin = ShareUtil.getPlugin(PLUGIN_TYPE);
	
	static final String KEY 			= plugin.getKey();
	static final String MAIN_NAME		= plugin.getMainName();
	static final String BUILD_DATE 		= plugin.getBuildDate();
	static final String VERSION			= plugin.getVersion();
	/**
	 * For example, VERSION "1.0" and BUILD_DATE "100" give "1.0.100"; a blank build date gives
	 * just "1.0".
	 */
	static final String REGISTER_VERSION= VERSION+(StringUtils.isBlank(BUILD_DATE)?"":"."+BUILD_DATE);
	static final String FILE_NAME		= plugin.getFileName();
	/**
	 * With PROCESS_TYPE set to UNREGISTER, this and the other REGISTER-conditional constants take
	 * their unregister values.
	 */
	static final String BANNER_NAME		= ProcessType.REGISTER==PROCESS_TYPE?plugin.getRegisterBanner():plugin.getUnregisterBanner();
	static final List<ExtensionPrivilegeInfo> PRIVILEGES = plugin.getPrivileges();
	
	static final String COMPANY 		= "Velvera";
	static final String NAME 			= MAIN_NAME;
	
	static final String CONTEXT_PATH 	= "/smcplugin";	
	
	static final String FILE_PATH		= SYS_TEMP_FOLDER+File.separator+FILE_NAME;
	static final String SERVLET_NAME 	= "SMCPluginDownload";
	/**
	 * Evaluates to "/smcplugindownload".
	 */
	static final String SERVLET_PATH 	= "/"+SERVLET_NAME.toLowerCase();
	static final String RESOURCE_PATH	= "/resources/plugin/"+FILE_NAME;
	
	static final String REGISTER_TYPE   ="vsphere-client-serenity";
	
	static final String HELP_RESOUCE_FOLDER = "/resources/help/";
	static final String HELP_FILE_NAME 	= ProcessType.REGISTER==PROCESS_TYPE?"smc-register-help.html":"smc-unregister-help.html";
	/**
	 * With UNREGISTER this is "/resources/help/smc-unregister-help.html"; HELP_FILE_PATH below
	 * names the copy in the TEMP folder.
	 */
	static final String HELP_RESOURCE_FILE_PATH = HELP_RESOUCE_FOLDER+HELP_FILE_NAME;
	static final String HELP_FILE_PATH  = SYS_TEMP_FOLDER+File.separator+HELP_FILE_NAME;
	
	static final String HELP_BANNER = ProcessType.REGISTER==PROCESS_TYPE?"smc-register-help-banner.png":"smc-unregister-help-banner.png";
	static final String HELP_RESOURCE_BANNER_PATH = HELP_RESOUCE_FOLDER+HELP_BANNER;
	static final String HELP_BANNER_PATH = SYS_TEMP_FOLDER+File.separator+HELP_BANNER;
	
	//Screen show
	static final String HELP_REGISTER_FLOW = ProcessType.REGISTER==PROCESS_TYPE?"smc-registration-flow.png":"smc-unregistration-flow.png";
	static final String HELP_RESOURCE_REGISTER_FLOW_PATH = HELP_RESOUCE_FOLDER+HELP_REGISTER_FLOW;
	static final String HELP_REGISTER_FLOW_PATH = SYS_TEMP_FOLDER+File.separator+HELP_REGISTER_FLOW;
	
}
