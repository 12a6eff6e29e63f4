/*
 * Packages a local server start as a Callable so a FutureTask can run it on another thread. call()
 * returns true once start returns, and a thrown exception reaches whoever waits on the task.
 */
package com.velvera.plugin.vspherewebclient.register.share;

import com.velvera.plugin.vspherewebclient.register.share.utility.TomcatManager;

import java.io.File;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;

public class StartLocalServer implements Callable<Boolean> {

	private int port ;
	private File keyStore;
	private HttpServlet servlet;
	public StartLocalServer(int port, File keyStore, HttpServlet servlet){
		this.port = port;
		this.keyStore = keyStore;
		this.servlet = servlet;
	}
	
	@Override
	public Boolean call() throws Exception {
		TomcatManager.getInstance().start(port, keyStore, servlet);
		return true;
	}

}
