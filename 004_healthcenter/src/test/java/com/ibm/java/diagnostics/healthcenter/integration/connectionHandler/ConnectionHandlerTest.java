package com.ibm.java.diagnostics.healthcenter.integration.connectionHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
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

	@Test
	void wrongOrNoLoginDetailsCancelTheJobWithoutConnecting() throws Exception {
		List<IStatus> results = new CopyOnWriteArrayList<>();
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				results.add(event.getResult());
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			new ConnectionHandler().handleNewConnection(new ConnectionInfoExtData("sample-app",
					"https://api.example.com", "dev-org", "dev", "developer@example.com", "wrong"));
			new ConnectionHandler().handleNewConnection();
			for (Job job : Job.getJobManager().find(null)) {
				job.join();
			}
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}

		// the error message box is queued for the workbench, which needs a display (Xvfb)
		assertEquals(2, results.size());
		assertEquals(IStatus.CANCEL, results.get(0).getSeverity());
		assertEquals(IStatus.CANCEL, results.get(1).getSeverity());
		assertNull(connectionData());
	}

	private static ConnectionData connectionData() {
		return ((JVMData) MarshallerImpl.getMarshaller().getData(null)).getConnectionData();
	}
}
