/*
 * Opens a tunnel to a Bluemix application and returns the local port it listens on. The endpoint
 * host, credentials, org, space and application name all come from the given connection
 * properties. A client is built from them, and the tunnel is opened for the application under the
 * name "hc". Each of the four caught library exceptions becomes a BlueMixClientException that
 * carries a message for the user.
 */
package com.ibm.java.diagnostics.healthcenter.impl.bluemix;

import com.ibm.java.diagnostics.healthcenter.impl.marshalling.connection.ConnectionProperties;
import com.ibm.ws.cloudoe.management.client.BluemixSimpleClient;
import com.ibm.ws.cloudoe.management.client.ClientFactory;
import com.ibm.ws.cloudoe.management.client.exception.ApplicationManagementException;
import com.ibm.ws.cloudoe.management.client.exception.ClientProxyException;
import com.ibm.ws.cloudoe.management.client.tunnel.ClientProxy;

import org.cloudfoundry.client.lib.CloudFoundryException;

@SuppressWarnings("nls")
public class BlueMixClient {

	public static int getBlueMixPort(ConnectionProperties props) throws BlueMixClientException {
		final String EMAIL = props.getEmailAddress();
		final String PWD = props.getPassword();
		final String ORG_NAME = props.getOrg_name();
		final String SPACE_NAME = props.getSpaceName();
		final String APP = props.getBlueMixApplication();
		final String API_ENDPOINT = props.getHostName();
		String errorMessage;

		try {
			// Any failure here or in the tunnel call skips the return and falls through to the
			// catch blocks.
			BluemixSimpleClient bluemixClient = ClientFactory.createClient(API_ENDPOINT, EMAIL, PWD, ORG_NAME, SPACE_NAME, true);
			ClientProxy  hcProxy = bluemixClient.tunnelRemote(APP,0,"hc");

			return hcProxy.getLocalPort();

		} catch (IllegalArgumentException e) {
			errorMessage = e.getMessage();
		} catch (CloudFoundryException e) {
			// The Cloud Foundry error's own text is dropped in favour of a fixed localized
			// message.
			errorMessage = Messages.getString("Bluemixconnection.incorrectdetails");
		} catch (ApplicationManagementException e) {
			errorMessage = e.getMessage();
		} catch (ClientProxyException e) {
			errorMessage = e.getMessage();
		}

		// Reached only through one of the catch blocks, so errorMessage is always assigned here.
		throw new BlueMixClientException(errorMessage);
	}
}
