/*
 * Static helpers for plugin registration: building a vCenter privilege descriptor, mapping a
 * plugin type to a plugin object, checking that a given vCenter IP belongs to this machine, and
 * replacing a file with a classpath resource. The methods share no state and can be called in any
 * order.
 */
package com.velvera.plugin.vspherewebclient.register.share.utility;

import com.velvera.plugin.vspherewebclient.register.share.enume.PluginType;
import com.velvera.plugin.vspherewebclient.register.share.plugin.CIM;
import com.velvera.plugin.vspherewebclient.register.share.plugin.Plugin;
import com.velvera.plugin.vspherewebclient.register.share.plugin.Redfish;
import com.velvera.plugin.vspherewebclient.register.share.plugin.SSM;
import com.vmware.vim25.ExtensionPrivilegeInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class ShareUtil {

	public static ExtensionPrivilegeInfo getvCenterPrivilege(String grp, String id) {
		ExtensionPrivilegeInfo pri = new ExtensionPrivilegeInfo();
		pri.setPrivGroupName(grp);
		pri.setPrivID(id);
		return pri;
	}

	/**
	 * Returns a new instance for SSM, CIM or REDFISH; any other value, including null, yields
	 * null, so callers must check the result.
	 */
	public static Plugin getPlugin(PluginType pluginType) {
		if (PluginType.SSM == pluginType) {
			return new SSM();
		}else if (PluginType.CIM == pluginType) {
			return new CIM();
		}else if (PluginType.REDFISH == pluginType) {
			return new Redfish();
		}else {
			return null;
		}
	}
	/**
	 * Returns null when vCenterIp equals one of this host's IPv4 addresses, otherwise an error
	 * message; any exception is caught and its message returned instead.
	 */
	public static String validateLocalRunning(String vCenterIp ) {
		String err=null;
		try {
			String LOCALIP_PATTERN = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
			// The set drops an address reported by more than one interface.
			Set<String> ips = new HashSet<String>();

			Enumeration<NetworkInterface> net = NetworkInterface.getNetworkInterfaces();

			if (net == null)
				return "No network interfaces.";
			while (net.hasMoreElements()) {
				NetworkInterface iface = net.nextElement();
				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				String localIp;
				while (addresses.hasMoreElements()) {
					localIp = addresses.nextElement().getHostAddress();

					// keep only IPv4 addresses
					Pattern pattern = Pattern.compile(LOCALIP_PATTERN);
					if (!pattern.matcher(localIp).matches()) {
						continue;
					}
					ips.add(localIp);
				}
			}

			List<String> localIps = new ArrayList<String>();
			localIps.addAll(ips);
			// Having no IPv4 address at all gets its own message, distinct from a mismatch.
			if (localIps.size() == 0) {
				err="Failed to read the local IP";
				return err;
			}
			boolean ipmatch=false;
			for (String localIp : localIps) {
				// This is exact string equality, so vCenterIp must be written as a dotted IPv4
				// address, not a host name.
				if(vCenterIp.equals(localIp)) {
					ipmatch=true;
					break;
				}
			}
			if(!ipmatch) {
				err="The unregistration tool must run on the vCenter server.";
			}
			return err;
		}catch(Exception e) {
			err=e.getMessage();
		}
		return err;
	}

	public static void copyFile(String srcPath,String filePath) throws IOException {
		File file = new File(filePath);
		// Deleting first makes the copy fully replace any existing target.
		if(file.exists()) {
			FileUtils.forceDelete(file);
		}

		// srcPath resolves relative to this class's package unless it starts with a slash.
		InputStream fileInputStream = ShareUtil.class.getResource(srcPath).openStream();
		FileUtils.copyInputStreamToFile(fileInputStream, file);
	}
	
}
