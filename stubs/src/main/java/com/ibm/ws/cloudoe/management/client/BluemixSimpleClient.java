/*
 * Stand-in for the cloud management client (com.ibm.ws.cloudoe.management.client): a client logged in
 * to one space. Its tunnels listen on 127.0.0.1; the applications' far ends can't be had here.
 */
package com.ibm.ws.cloudoe.management.client;

import java.io.IOException;
import java.util.List;

import com.ibm.ws.cloudoe.management.client.exception.ApplicationManagementException;
import com.ibm.ws.cloudoe.management.client.exception.ClientProxyException;
import com.ibm.ws.cloudoe.management.client.tunnel.ClientProxy;

public class BluemixSimpleClient {

	private final String space;
	private final List<String> applications;

	BluemixSimpleClient(String space, List<String> applications) {
		this.space = space;
		this.applications = applications;
	}

	/**
	 * Opens a tunnel to the named endpoint of an application of the space, listening on localPort
	 * (0: any free port).
	 */
	public ClientProxy tunnelRemote(String application, int localPort, String endpoint)
			throws ApplicationManagementException, ClientProxyException {
		if (!applications.contains(application)) {
			throw new ApplicationManagementException("No application " + application + " in space " + space);
		}
		try {
			return new ClientProxy(localPort);
		} catch (IOException e) {
			throw new ClientProxyException("Cannot open the tunnel to " + application + '/' + endpoint, e);
		}
	}
}
