package com.ibm.java.diagnostics.healthcenter.integration.connectionHandler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.ui.ConnectionInfoExtData;
import com.ibm.java.diagnostics.healthcenter.JVMData;
import com.ibm.java.diagnostics.healthcenter.connection.ConnectionData;
import com.ibm.java.diagnostics.healthcenter.impl.marshalling.MarshallerImpl;

/**
 * Runs the Job that the Eclipse tools start, against the stand-ins of stubs/. The workbench step at
 * its end (perspective or message box) needs a running workbench: with a display it is only queued,
 * without one its Display call fails after the connection is made, so the Job's status is not checked.
 */
class ConnectionHandlerTest {

	@Test
	void theJobConnectsToTheTunnelThatBlueMixClientOpened() throws Exception {
		assertNull(connectionData());

		new ConnectionHandler().handleNewConnection(new ConnectionInfoExtData("sample-app",
				"https://api.example.com", "dev-org", "dev", "developer@example.com", "passw0rd"));
		for (Job job : Job.getJobManager().find(null)) {
			job.join();
		}

		// only a connect to 127.0.0.1 on the tunnel's port records a connection
		ConnectionData connData = connectionData();
		assertNotNull(connData);
		connData.destroyConnection();
	}

	private static ConnectionData connectionData() {
		return ((JVMData) MarshallerImpl.getMarshaller().getData(null)).getConnectionData();
	}
}
