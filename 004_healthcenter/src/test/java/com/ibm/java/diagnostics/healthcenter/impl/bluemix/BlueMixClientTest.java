/*
 * Calls BlueMixClient.getBlueMixPort with sets of connection details that each differ in one
 * field, expecting a reachable local port for the accepted set and a BlueMixClientException for
 * every other.
 */
package com.ibm.java.diagnostics.healthcenter.impl.bluemix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.ibm.java.diagnostics.healthcenter.impl.marshalling.connection.ConnectionProperties;

/** Logs in to the stand-in cloud of stubs/ (its account: cloudoe-standin.properties). */
class BlueMixClientTest {

	private static final String API = "https://api.example.com";

	@Test
	void goodDetailsGiveThePortOfAListeningTunnel() throws Exception {
		int port = BlueMixClient.getBlueMixPort(new ConnectionProperties("sample-app", API, "dev-org", "dev",
				"developer@example.com", "passw0rd"));

		assertTrue(port > 0);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			assertTrue(socket.isConnected());
		}
	}

	@Test
	void wrongLoginDetailsGiveTheIncorrectDetailsMessage() {
		BlueMixClientException e = assertThrows(BlueMixClientException.class,
				() -> BlueMixClient.getBlueMixPort(new ConnectionProperties("sample-app", API, "dev-org", "dev",
						"developer@example.com", "wrong")));

		// A rejected password maps to the bundle's incorrectdetails text, and the prefix check
		// ensures the key resolved rather than coming back as !key!.
		assertEquals(Messages.getString("Bluemixconnection.incorrectdetails"), e.getMessage());
		assertTrue(e.getMessage().startsWith("Health Center could not log in"));
	}

	@Test
	void anUnknownSpaceOrApplicationGivesTheClientsOwnMessage() {
		BlueMixClientException space = assertThrows(BlueMixClientException.class,
				() -> BlueMixClient.getBlueMixPort(new ConnectionProperties("sample-app", API, "dev-org", "prod",
						"developer@example.com", "passw0rd")));
		BlueMixClientException app = assertThrows(BlueMixClientException.class,
				() -> BlueMixClient.getBlueMixPort(new ConnectionProperties("other-app", API, "dev-org", "dev",
						"developer@example.com", "passw0rd")));

		// Here the message must name the unknown space or application rather than give the login
		// text.
		assertTrue(space.getMessage().contains("prod"), space.getMessage());
		assertTrue(app.getMessage().contains("other-app"), app.getMessage());
	}
}
