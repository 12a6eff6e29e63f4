/*
 * Registers the plug-in as a vCenter extension from the command line. go() connects with the
 * arguments given to the constructor and then runs the same steps in the same order as Register,
 * writing status lines to standard output instead of a UI. After refusing to continue if any
 * extension with KEY exists, it writes the bundled keystore to disk, picks a free port and starts
 * a local download server there. It then chooses a local IPv4 address from the network interfaces,
 * copies the plug-in file and registers an extension, with the PRIVILEGES list, whose URL points
 * at that server. Once connected, the session is closed whether or not the steps succeed.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.utility.DownloadServletLinux;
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
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class RegisterLinux extends ProcessActionsLinux {

	public RegisterLinux(String[] args){
		super(args);
	}
	
	@Override
	protected void go() throws Exception {
		
		// connect receives the command-line args; it is outside the try, so disconnect runs only
		// after a successful connect.
		connect(args);
		
		try {
			checkExistingPlugin();
			
			File keyStore = copyKeyStore();
			
			Integer port = getAvailablePort();
			
			// DownloadServletLinux takes no UI, unlike the servlet in the UI-driven flow.
			startTomcat(port,keyStore, new DownloadServletLinux());
			
			String localIp = readLocalIp();
			
			copyPluginFile();
			
			register(localIp, port);
		} finally {
			disconnect(0.8);
		}
		
		// Reached only if nothing above threw; it just prints the login hint.
		loginWeb();

	}
	
	private void checkExistingPlugin() throws Exception{
		
		System.out.println(new StringBuilder("Checking if any ").append(MAIN_NAME).append(" plug-in exists..").toString());
		
		Extension ext = null;
		try {
			ext = vimPort.findExtension(extensionManager, KEY);
		} catch (RuntimeFaultFaultMsg e) {
			throw e;
		}
		
		// Versions are compared as numbers with the dots removed: "2.0" against VERSION "2.0"
		// gives 20 and 20, which is the already-registered error. An installed "1.5" (15) against
		// "2.0" asks for 1.5 to be removed first, so any existing extension ends the run.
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
		System.out.println("Preparing keystore file");
		
		deleteKeyStore();
		
		File keyStoreFile = new File(KEYSTORE_FILE_PATH);
		
		InputStream keyIn = null;
		try {
			// Copied out as a file because StartLocalServer takes a File, not a stream.
			keyIn = RegisterLinux.class.getResource("/resources/keystore/keystore.jks").openStream();
			FileUtils.copyInputStreamToFile(keyIn, keyStoreFile);
			System.out.println("Keystore file prepared");
		} catch (IOException e) {
			throw e;
		}finally{
			// Closed whether the copy worked or not.
			if( keyIn != null){
				try{ keyIn.close();}
				catch( IOException e){ throw e; }
			}
		}
		
		return keyStoreFile;
	}
	
	private Integer getAvailablePort() throws Exception{
		System.out.println("Detecting local available port");
		
		Integer port = null;
		
		// 8181 is tried first, then the unprivileged ports 1024 to 65535 except 8181. If none is
		// free, an exception is thrown.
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
		
		if( port == null){
			throw new Exception("No available port found on the local environment.");
		}
		
		System.out.println(new StringBuilder("Local available port found: ").append(port).toString());

		return port;
	}
	
	/**
	 * Any connect exception, whether refused or timed out after 10 seconds, is taken to mean
	 * nothing listens, so the port is reported free.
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
	
	private String readLocalIp() throws Exception{
		System.out.println("Reading the local IP");
		Enumeration<NetworkInterface> net = NetworkInterface.getNetworkInterfaces();
		// Only dotted four-part numeric text matches, so IPv6 addresses, which contain colons, are
		// skipped.
		String reg="\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
		String localhost = "127.0.0.1";
		String ip = null;
		if( net == null ) return ip;
		while (net.hasMoreElements()){
			NetworkInterface iface = net.nextElement();
			
			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				String localIp = addresses.nextElement().getHostAddress();
				Pattern pattern = Pattern.compile(reg);
				if( pattern.matcher(localIp).matches()
						&& ( ! localhost.equals(localIp) )
						&& InetAddress.getByName(localIp).isReachable(10000)){
					ip = localIp;
					// first usable address of this interface; go on with the next interface
					break;
				}
			}  
		}
		return ip;
	}
	
	/**
	 * Starts the server on its own thread and waits for the start, so a startup exception stops
	 * the run before anything is registered.
	 */
	private void startTomcat(int port, File keyStore, HttpServlet servlet) throws Exception{
		System.out.println(new StringBuilder("Start the local server (on port ").append(port).append(")").toString());
	
		FutureTask<Boolean> taskStartLocalServer = new FutureTask<Boolean>(new StartLocalServer(port, keyStore, servlet));
		new Thread(taskStartLocalServer).start();
		// Blocks until the server start returns; a failure inside it surfaces here as an
		// ExecutionException.
		taskStartLocalServer.get();
	}
	
	private void copyPluginFile() throws Exception{
		System.out.println("Copy the plug-in file");
		
		ShareUtil.copyFile(RESOURCE_PATH, FILE_PATH);
	}
	
	/**
	 * Builds one Extension with a single client entry and a single server entry that share the URL
	 * and type, attaches PRIVILEGES and registers it in one call.
	 */
	private void register(String localIp, int port) throws Exception{
		System.out.println("Preparing data for registering");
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
		// The heartbeat is the current time in GMT, converted to the XML calendar type of the
		// vim25 field.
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
    
		// The privileges are attached to the extension itself, so they are registered together
		// with it.
		nExt.getPrivilegeList().addAll(PRIVILEGES);

		System.out.println("Start to register");
		
		vimPort.registerExtension(extensionManager, nExt);
		
	}
	
	/**
	 * No UI exists in this mode, so logging in is left to the user.
	 */
	private void loginWeb() throws Exception{
		System.out.println("Now please login to vSphere Web Client");
	}

}
