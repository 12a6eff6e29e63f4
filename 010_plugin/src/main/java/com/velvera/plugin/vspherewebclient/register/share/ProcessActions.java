/*
 * Abstract base for a process that runs as a Callable. A subclass supplies go(), and call() runs
 * it, reports any failure and rethrows it. Status, error, progress and completion calls are
 * forwarded to a ProcessUI: they are queued with JavaFX Platform.runLater for WINDOWS and called
 * directly for LINUX. connect() fills the vimPort, extensionManager and serviceContent fields,
 * which subclasses and disconnect() depend on, so it must run first.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.enume.ToolType;
import com.velvera.plugin.vspherewebclient.register.share.utility.Connect2vCenter;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public abstract class ProcessActions implements Callable<Boolean>, PluginInfo{
	
	/**
	 * String.valueOf turns an unset TEMP into "null", giving a path such as
	 * "null/keystore/keystore.jks".
	 */
	protected static final String KEYSTORE_FILE_PATH = 
			new StringBuilder(String.valueOf(System.getenv("TEMP")))
			.append(File.separator)
			.append("keystore")
			.append(File.separator)
			.append("keystore.jks").toString();
	
	protected ProcessUI ui;
	
    /**
     * These stay null until connect() succeeds.
     */
    protected VimPortType vimPort = null;
    protected ManagedObjectReference extensionManager = null;
    protected ServiceContent serviceContent = null;
    protected String vCenterIp = null;
    
    protected ProcessActions(ProcessUI ui){
    	this.ui = ui;
    }
    
	protected abstract void go() throws Exception;
	
	/**
	 * For WINDOWS, the update runs later on the JavaFX application thread rather than the calling
	 * thread; the parameter is final so the anonymous Runnable can capture it. The three methods
	 * below use the same dispatch.
	 */
	protected void setRunningMessage(final String message){
		switch(ui.getToolType()){
		case WINDOWS:
	    	Platform.runLater(new Runnable() {
	             @Override
	             public void run() {
	            	 ui.setRunningMessage(message);
	             }
	    	});
			break;
		case LINUX:
			ui.setRunningMessage(message);
			break;
		}
	}
	
	protected void setErrorMessage(final String error){
		switch(ui.getToolType()){
		case WINDOWS:
	    	Platform.runLater(new Runnable() {
	             @Override
	             public void run() {
	            	 ui.setErrorMessage(error);
	             }
	    	});
			break;
		case LINUX:
			ui.setErrorMessage(error);
			break;
		}
		
	}
	
	protected void setProgressorPercentage(final double percentage){
		switch(ui.getToolType()){
		case WINDOWS:
	    	Platform.runLater(new Runnable() {
	             @Override
	             public void run() {
	            	 ui.setProgress(percentage);
	             }
	    	});
			break;
		case LINUX:
			ui.setProgress(percentage);
			break;
		}
		
	}
	
	protected void notifyDone(){
		switch(ui.getToolType()){
		case WINDOWS:
	    	Platform.runLater(new Runnable() {
	             @Override
	             public void run() {
	            	 ui.notifyDone();
	             }
	    	});
			break;
		case LINUX:
			ui.notifyDone();
			break;
		}
		
	}
	
	/**
	 * Connect2vCenter runs as a FutureTask on its own thread and returns a failure as an Exception
	 * value rather than throwing it. A non-null value is rethrown, a wait longer than three
	 * minutes becomes errMessage, and other exceptions from get(), such as ExecutionException,
	 * propagate unchanged.
	 */
	protected void connect(double progressPercentage) throws Exception{
		this.setProgressorPercentage(progressPercentage);
		String errMessage = "Failed to connect the vCenter server";
		
	    vCenterIp = ui.getvCenterIp();
	    String userName = ui.getUserName();
	    String password = ui.getPassword();
	    
	    try{
		    this.setRunningMessage(new StringBuilder("Trying to connect to the ").append(ui.getvCenterIp()).toString());
		    
			Connect2vCenter conv = new Connect2vCenter(vCenterIp, userName, password);
			FutureTask<Exception> task = new FutureTask<Exception>(conv);
			new Thread(task).start();
			this.setRunningMessage(new StringBuilder("Waiting for response from ").append(vCenterIp).toString());
			Exception err = task.get(3, TimeUnit.MINUTES);
			if(err!=null){
				throw err;
			}			
			vimPort = conv.getVimPort();
			extensionManager = conv.getExtensionManager();
			serviceContent = conv.getServiceContent();
			
			// A connection that reported no error but produced no port is still treated as failed.
			if(vimPort==null){
				throw new Exception(errMessage);
			}else{
				this.setRunningMessage(new StringBuilder("Successfully connected to the ").append(vCenterIp).toString());
			}
			
	    }catch(TimeoutException e){
	    	throw new Exception(errMessage);
	    }
	}
	
	/**
	 * Disconnect VC
	 * @param progressPercentage
	 * @throws Exception
	 */
	protected void disconnect(double progressPercentage) throws Exception{
		// Any failure, including a NullPointerException when connect() has not set vimPort, is
		// replaced by a fixed message.
		this.setProgressorPercentage(progressPercentage);
		this.setRunningMessage("Disconnecting from the vCenter server");
		try{
			vimPort.logout(serviceContent.getSessionManager());
			this.setRunningMessage("Disconnected from the vCenter server");
		}catch(Exception e){
			throw new Exception("Failed to disconnect vCenter server!");
		}
	}

	@Override
	public Boolean call() throws Exception {
		try{
			go();
		}catch(Exception e){
			String err = e.getMessage();
			if(StringUtils.isBlank(err)){
				err = new StringBuilder("Failed to ").append(PROCESS_TYPE.getName()).append(" the plug-in").toString();
			}
			setErrorMessage(err);
			e.printStackTrace();
			throw e;
		}
		return true;
	}
	
	/**
	 * FileUtils.deleteQuietly throws nothing when the file is absent or cannot be deleted.
	 */
	protected void deleteKeyStore(){
        //Clear keystore file
        File keyStoreFile = new File(KEYSTORE_FILE_PATH);
        
        //Delete file if it exists in the disk
    	FileUtils.deleteQuietly(keyStoreFile);
	}
	
}
