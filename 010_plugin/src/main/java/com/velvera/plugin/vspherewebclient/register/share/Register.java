/*
 * Registers the plug-in as a vCenter extension through a fixed sequence run by go(), and each step
 * moves the progress bar and status text of the ProcessUI given to the constructor. After
 * connecting, the run stops if any extension with KEY is already registered. It then writes the
 * bundled keystore to disk, picks a free local port and starts a local download server there on a
 * separate thread. Next it finds the local address that leads to vCenter, copies the plug-in file
 * and registers an extension whose URL points back at that server. Once connected, the session is
 * closed whether or not the steps succeed, and the login prompt appears only after success.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.enume.ToolType;
import com.velvera.plugin.vspherewebclient.register.share.utility.DownloadServlet;
import com.velvera.plugin.vspherewebclient.register.share.utility.ShareUtil;
import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import javax.servlet.http.HttpServlet;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class Register extends ProcessActions {

	public Register(ProcessUI ui) {
		super(ui);
	}

	@Override
	protected void go() throws Exception {
		// connect is outside the try, so disconnect only runs once the connection has succeeded.
		connect(0.1);
		
		try {
			checkExistingPlugin();
			
			File keyStore = copyKeyStore();
			
			Integer port = getAvailablePort();
			
			// The port found free above and the keystore file just written are handed to the
			// server; register() later publishes a URL on this same port.
			startTomcat(port,keyStore, new DownloadServlet(ui));
			
			// Read after the server is up and before register(), which puts this address into the
			// published URL.
			String localIp = readLocalIp();
			
			copyPluginFile();
			
			register(localIp, port);
		} finally {
			// Runs after success or failure alike; an exception from the steps still propagates
			// once the session is closed.
			disconnect(0.8);
		}
		
		// Reached only when every step succeeded, because an exception skips past the finally
		// block to the caller.
		loginWeb();
	}

	
	private void checkExistingPlugin() throws Exception{
		setProgressorPercentage(0.2);
		setRunningMessage(new StringBuilder("Checking if any ").append(MAIN_NAME).append(" plug-in exists..").toString());
		
		Extension ext = null;
		try {
			// findExtension returns null when nothing is registered under KEY, and a
			// RuntimeFaultFaultMsg is passed on unchanged.
			ext = vimPort.findExtension(extensionManager, KEY);
		} catch (RuntimeFaultFaultMsg e) {
			throw e;
		}
		
		// Any existing extension stops the run, and the version only picks the message. Versions
		// are compared as numbers after removing the dots: installed "1.0.1" gives 101 and VERSION
		// "1.1.0" gives 110, so the user is told to remove 1.0.1 first; equal numbers give the
		// already-registered message.
		if(ext != null){
			String err = null;
			long currentVer = Long.parseLong(StringUtils.remove(ext.getVersion(), "."));
			long pluginVer  = Long.parseLong(StringUtils.remove(VERSION, "."));
			if( currentVer == pluginVer ){
				err = new StringBuilder("The plug-in with version ").append(VERSION).append(" was already registered.").toString();
			}else{
				err = new StringBuilder("Please remove the plug-in of version ").append(ext.getVersion()).append(" first.").toString();
			}
			if( StringUtils.isNotBlank(err)) throw new Exception(err);
		}
	}
	
	
	private File copyKeyStore() throws Exception{
		setProgressorPercentage(0.3);
		setRunningMessage("Preparing keystore file");
		
		deleteKeyStore();
		
		File keyStoreFile = new File(KEYSTORE_FILE_PATH);
		
		InputStream keyIn = null;
		try {
			// The keystore is a classpath resource and is written out as a real file because
			// StartLocalServer takes a File.
			keyIn = Register.class.getResource("/resources/keystore/keystore.jks").openStream();
			FileUtils.copyInputStreamToFile(keyIn, keyStoreFile);
			setRunningMessage("Keystore file prepared");
		} catch (IOException e) {
			throw e;
		}finally{
			// The stream is closed whether or not the copy succeeded.
			if( keyIn != null){
				try{ keyIn.close();}
				catch( IOException e){ throw e; }
			}
		}
		
		return keyStoreFile;
	}
	
	private Integer getAvailablePort() throws Exception{
		setProgressorPercentage(0.35);
		setRunningMessage("Detecting local available port");
		
		Integer port = null;
		
		// 8181 is tried first. If it is taken, ports 1024 to 65535 are scanned, skipping 8181, and
		// the first free one is used. If none is free, an exception is thrown.
		int defaultPort = 8181;
		if( ! checkPortAvailable(defaultPort) ){
			for(int _port = 1024; _port <= 65535; _port++ ){
				if( _port == defaultPort ){
				}else{
					if( checkPortAvailable(_port) ){
						port = _port;
						break;
					}	
				}
			}
		}else{
			port = defaultPort;
		}
		
		// port stays null only when 8181 and every scanned port were taken.
		if( port == null){
			throw new Exception("No available port found on the local environment.");
		}
		
		setRunningMessage(new StringBuilder("Local available port found: ").append(port).toString());

		return port;
	}
	
	/**
	 * A port counts as free when a TCP connect to localhost fails for any reason, including the
	 * 10-second timeout. A successful connect means something is listening, so the port is
	 * reported as taken.
	 */
	private boolean checkPortAvailable(int port){
		try{   
			Socket socket = new Socket();  
			socket.connect(new InetSocketAddress("localhost", port), 10000);
			socket.close();
			return false;
		}  
		catch (Exception ex)  
		{   
			return true;   
		}  
	}
	
	/**
	 * Returns the up interface that owns an address whose text equals interf exactly, such as a
	 * dotted IPv4 string. Returns null when nothing matches, when the interface list is null, or
	 * when the lookup throws SocketException; interfaces that are down are skipped.
	 */
	public static NetworkInterface searchInterface(String interf){
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			if(nets == null){return null;}
			for (NetworkInterface netint : Collections.list(nets)){
				if(netint.isUp()){
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					for (InetAddress inetAddress : Collections.list(inetAddresses)) {
						if(inetAddress.getHostAddress().equals(interf)){
							return netint;
						}
					}
				}
			}
		} catch (SocketException e) {
		}  
		return null;
	}
	
	private String readLocalIp() throws Exception{
		setProgressorPercentage(0.5);
		setRunningMessage("Reading the local IP");
		
		// Opening a TCP connection to vCenter on port 443 makes the OS pick the local interface
		// that routes there. That interface's address is the one vCenter can use to reach the
		// local server.
		Socket s = new Socket(vCenterIp, 443);
		String ip = null;
		try {
			if( s != null ) ip = s.getLocalAddress().getHostAddress();
		} finally {
			s.close();
		}
		return ip; 
	}
	
	/**
	 * The server starts on its own thread and this method waits for the start, so a startup
	 * exception reaches go() before anything is registered.
	 */
	private void startTomcat(int port, File keyStore, HttpServlet servlet) throws Exception{
		setProgressorPercentage(0.4);
		setRunningMessage(new StringBuilder("Start the local server (on port ").append(port).append(")").toString());
	
		FutureTask<Boolean> taskStartLocalServer = new FutureTask<Boolean>(new StartLocalServer(port, keyStore, servlet));
		new Thread(taskStartLocalServer).start();
		// get() blocks until call() returns and rethrows a startup failure wrapped in
		// ExecutionException.
		taskStartLocalServer.get();
	}
	
	private void copyPluginFile() throws Exception{
		setProgressorPercentage(0.6);
		setRunningMessage("Copy the plug-in file");
		
		ShareUtil.copyFile(RESOURCE_PATH, FILE_PATH);
	}
	
	/**
	 * Builds one Extension with a single client entry and a single server entry that share the
	 * same URL and type, then sends it to the extension manager.
	 */
	private void register(String localIp, int port) throws Exception{
		setProgressorPercentage(0.65);
		setRunningMessage("Preparing data for registering");
		
		Extension nExt = new Extension();
		
		nExt.setCompany("Velvera");
		nExt.setKey(KEY);
		nExt.setSubjectName(NAME);
		ExtensionClientInfo extClientInfo = new ExtensionClientInfo();
		extClientInfo.setVersion(REGISTER_VERSION);
		Description description = new Description();
		description.setLabel(NAME);
		description.setSummary(NAME);
		extClientInfo.setDescription(description );
		// company = vendor
		extClientInfo.setCompany("Velvera");
		
		
		//vsphere-client-serenity
		extClientInfo.setType( "vsphere-client-serenity" );
		String url = new StringBuilder("https://").append(localIp).append(":").append(port).append("/smcplugin").append("/smcplugindownload").toString();
		System.out.println(url);
		extClientInfo.setUrl(url);
				
		nExt.getClient().add(extClientInfo);
				
		nExt.setDescription(description);
		nExt.setVersion(REGISTER_VERSION);
		// The heartbeat time is the current moment in GMT, converted to the XML calendar type that
		// the vim25 Extension field takes.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		DatatypeFactory dtFactory = DatatypeFactory.newInstance();  
		XMLGregorianCalendar xmlCalendar = dtFactory.newXMLGregorianCalendar(cal);  
		nExt.setLastHeartbeatTime(xmlCalendar);

		ExtensionServerInfo server = new ExtensionServerInfo();
		server.setCompany("Velvera");
		server.getAdminEmail().add("");

		Description serverDesc = new Description();
		serverDesc.setLabel("SMCPluginDownload");
		serverDesc.setSummary(REGISTER_VERSION);
		server.setDescription(serverDesc );
		server.setServerThumbprint("82:91:FD:34:45:C3:78:3A:02:4E:C1:74:3B:18:BF:DE:95:F8:08:99");
		server.setType("vsphere-client-serenity");
		server.setUrl(url);

		    
		nExt.getServer().add(server);

		setProgressorPercentage(0.7);
		setRunningMessage("Start to register");
		
		// Only this call changes vCenter; any fault from it propagates to go(), whose finally
		// still disconnects.
		vimPort.registerExtension(extensionManager, nExt);
	}
	
	/**
	 * Runs after the session is closed, so it only updates the UI.
	 */
	private void loginWeb() throws Exception{
		setRunningMessage("Now please login to vSphere Web Client");
		
		// On WINDOWS showLogin touches JavaFX UI, so it is queued onto the JavaFX application thread.
		if (ToolType.WINDOWS == ui.getToolType()) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					ui.showLogin();
				}
			});
		} else {
			ui.showLogin();
		}
	}
}
