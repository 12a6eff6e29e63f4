/*
 * Stand-in for the Eclipse cloud tools' connection data (com.ibm.cftools.branding.ui): the details
 * of the application the user chose, handed to IConnectionInfoExtension.handleNewConnection.
 */
package com.ibm.cftools.branding.ui;

public class ConnectionInfoExtData {

	private final String applicationName;
	private final String serverUrl;
	private final String org;
	private final String space;
	private final String email;
	private final String password;

	public ConnectionInfoExtData(String applicationName, String serverUrl, String org, String space,
			String email, String password) {
		this.applicationName = applicationName;
		this.serverUrl = serverUrl;
		this.org = org;
		this.space = space;
		this.email = email;
		this.password = password;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getOrg() {
		return org;
	}

	public String getSpace() {
		return space;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}
}
