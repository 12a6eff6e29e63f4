/*
 * Removes the plug-in's extension from vCenter step by step, updating the ProcessUI's progress and
 * status text. go() first passes the entered vCenter address to ShareUtil.validateLocalRunning and
 * stops on any non-blank message. Once connected, it requires an extension under KEY to exist,
 * deletes cached folders whose names start with KEY and unregisters KEY. The session is closed
 * whether or not those steps succeed, and notifyDone runs only after success.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.utility.ShareUtil;
import com.vmware.vim25.Extension;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class Unregister extends ProcessActions {

	public Unregister(ProcessUI ui) {
		super(ui);
	}
	
	@Override
	public void go() throws Exception{
		// Runs before connect, so a rejected address never opens a session.
		validateIp();
		
		connect(0.2);
		
		try {
			checkExistingPlugin();
			
			deleteOldFiles();
			
			unregister();
		} finally {
			disconnect(0.9);
		}
		
		// Skipped when any step threw, since the exception passes the finally block to the caller.
		notifyDone();
	}
	
	private void validateIp() throws Exception{
		setProgressorPercentage(0.1);
		setRunningMessage("Validating the local IP");
		String err = ShareUtil.validateLocalRunning(ui.getvCenterIp());
		if( StringUtils.isNotBlank(err) ){
			throw new Exception(err);
		}
	}

	private void checkExistingPlugin() throws Exception{
		setProgressorPercentage(0.4);
		setRunningMessage(new StringBuilder("Checking if any ").append(MAIN_NAME).append(" plug-in exists..").toString());
		
		String err = null;
		// A missing extension and a RuntimeFaultFaultMsg both become a plain Exception carrying
		// the message, so the files are not touched and nothing is unregistered.
		try {
			Extension ext = vimPort.findExtension(extensionManager, KEY);
			if(ext == null){
				err = new StringBuilder("The plug-in with  ").append(VERSION).append(" wasn't registered on vCenter.").toString();
			}
		} catch (RuntimeFaultFaultMsg e) {
			err = e.getMessage();
		}
		
		if(StringUtils.isNotBlank(err)){
			throw new Exception(err);
		}
	}
	
	private void deleteOldFiles() throws Exception{
		setProgressorPercentage(0.6);
		setRunningMessage("Deleting the cached plug-in folder");
		
		String cachedFolderPath = null;
		// The cache path is chosen by the OS of the machine running this tool, and the folder is
		// looked up on that machine.
		if(SystemUtils.IS_OS_WINDOWS){
			cachedFolderPath = "C:\\ProgramData\\VMware\\vCenterServer\\cfg\\vsphere-client\\vc-packages\\vsphere-client-serenity";
		}else{
			cachedFolderPath = "/etc/vmware/vsphere-ui/vc-packages/vsphere-client-serenity";
		}
		File cachedFolder = new File(cachedFolderPath);
		// Throws only when the path does not exist.
		if( ! cachedFolder.exists() && ! cachedFolder.isDirectory() ){
			throw new Exception("The plug-in cached folder is lost.");
		}
	
		// Keeps only subdirectories whose names start with KEY; plain files are ignored.
		File[] cachedPluginFolder = cachedFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if(!file.isDirectory()) return false;
				if( file.getName().startsWith(KEY) ) return true;
				return false;
			}
		});
		
		// listFiles returns null on an I/O error, which is treated like an empty result.
		if( cachedPluginFolder  == null || cachedPluginFolder.length == 0){
			setRunningMessage("No cached plug-in folder needs to be removed");
			return;
		}
		for(File folder : cachedPluginFolder){
			// deleteQuietly removes the folder with its contents and ignores failures, so a folder
			// that cannot be deleted does not stop the unregister.
			FileUtils.deleteQuietly(folder);
		}
	}
	
	private void unregister() throws Exception {
		setProgressorPercentage(0.7);
		setRunningMessage("Start to unregister");
		// This is the only step that changes vCenter, and it runs after the local cache folders
		// are cleared.
		vimPort.unregisterExtension(extensionManager, KEY);
	}
}
