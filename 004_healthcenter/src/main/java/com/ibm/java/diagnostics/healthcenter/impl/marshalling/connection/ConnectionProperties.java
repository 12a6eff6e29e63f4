package com.ibm.java.diagnostics.healthcenter.impl.marshalling.connection;

/**
 * The details of a connection to an application running on Bluemix: the login details, the
 * application, and the local port of the tunnel to it once that is open.
 */
public class ConnectionProperties {

	private final String blueMixApplication;
	private final String hostName;
	private final String org_name;
	private final String spaceName;
	private final String emailAddress;
	private final String password;
	private int blueMixPort;

	/**
	 * @param hostName the Bluemix API endpoint (server URL)
	 */
	public ConnectionProperties(String blueMixApplication, String hostName, String org_name,
			String spaceName, String emailAddress, String password) {
		this.blueMixApplication = blueMixApplication;
		this.hostName = hostName;
		this.org_name = org_name;
		this.spaceName = spaceName;
		this.emailAddress = emailAddress;
		this.password = password;
	}

	public String getBlueMixApplication() {
		return blueMixApplication;
	}

	public String getHostName() {
		return hostName;
	}

	public String getOrg_name() {
		return org_name;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPassword() {
		return password;
	}

	public int getBlueMixPort() {
		return blueMixPort;
	}

	public void setBlueMixPort(int blueMixPort) {
		this.blueMixPort = blueMixPort;
	}
}
