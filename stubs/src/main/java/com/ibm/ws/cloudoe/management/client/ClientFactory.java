/*
 * Stand-in for the cloud management client (com.ibm.ws.cloudoe.management.client), which logs in to
 * a Cloud Foundry API endpoint. No cloud can be reached here: the stand-in cloud's one account, its
 * organization, space and applications are read from cloudoe-standin.properties (stubs/src/main/resources).
 */
package com.ibm.ws.cloudoe.management.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

import org.cloudfoundry.client.lib.CloudFoundryException;
import org.springframework.http.HttpStatus;

public class ClientFactory {

	private static final String ACCOUNT = "/cloudoe-standin.properties";

	/**
	 * Logs in and targets the organization and space: wrong login details give a
	 * CloudFoundryException (401), an unknown organization or space an IllegalArgumentException.
	 */
	public static BluemixSimpleClient createClient(String apiEndpoint, String email, String password,
			String org, String space, boolean trustSelfSignedCerts) {
		Properties account = new Properties();
		try (InputStream in = ClientFactory.class.getResourceAsStream(ACCOUNT)) {
			account.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (!account.getProperty("email").equals(email) || !account.getProperty("password").equals(password)) {
			throw new CloudFoundryException(HttpStatus.UNAUTHORIZED, "Unauthorized", "Bad credentials");
		}
		if (!account.getProperty("org").equals(org) || !account.getProperty("space").equals(space)) {
			throw new IllegalArgumentException("No organization " + org + " with space " + space + " at " + apiEndpoint);
		}
		return new BluemixSimpleClient(space, Arrays.asList(account.getProperty("apps").split(",")));
	}
}
