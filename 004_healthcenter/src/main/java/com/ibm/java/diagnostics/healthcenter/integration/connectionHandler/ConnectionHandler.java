/*
 * Connects Health Center to a Bluemix application when the tooling asks for a new connection.
 * handleNewConnection stores the connection details in the properties field and schedules a job.
 * The job first drops any existing marshaller connection. It then obtains a tunnel port from
 * BlueMixClient, writes it into the properties and starts a ConnectionThread that runs
 * makeConnection. While the job polls that thread, the thread reports failure through the volatile
 * connectionFailed flag. Every dialog and the perspective switch are posted to the display thread
 * with asyncExec, because the job runs off the UI thread.
 */
package com.ibm.java.diagnostics.healthcenter.integration.connectionHandler;

import com.ibm.cftools.branding.ui.ConnectionInfoExtData;
import com.ibm.cftools.branding.ui.IConnectionInfoExtension;
import com.ibm.java.diagnostics.healthcenter.JVMData;
import com.ibm.java.diagnostics.healthcenter.connection.ConnectionData;
import com.ibm.java.diagnostics.healthcenter.connection.ConnectionDataBuilder;
import com.ibm.java.diagnostics.healthcenter.connection.HealthCenterConnectionException;
import com.ibm.java.diagnostics.healthcenter.impl.bluemix.BlueMixClient;
import com.ibm.java.diagnostics.healthcenter.impl.bluemix.BlueMixClientException;
import com.ibm.java.diagnostics.healthcenter.impl.marshalling.MarshallerImpl;
import com.ibm.java.diagnostics.healthcenter.impl.marshalling.connection.ConnectionDataFactoryImpl;
import com.ibm.java.diagnostics.healthcenter.impl.marshalling.connection.ConnectionProperties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

@SuppressWarnings("nls")
public class ConnectionHandler implements IConnectionInfoExtension {

	/**
	 * In seconds, since each poll sleeps 1000 ms, so the job waits at most about 40 seconds.
	 */
	private static final int TIMEOUT = 40;
	private static final String CONNECTION_THREAD_NAME = "hc-connection_thread";
	private ConnectionProperties properties;
	/**
	 * Written by ConnectionThread and read by the job thread, so it is volatile to make the write
	 * visible.
	 */
	private volatile boolean connectionFailed;

	@Override
	public void handleNewConnection() {
		handleNewConnection(null);
	}

	@Override
	public void handleNewConnection(ConnectionInfoExtData data) {

		// Without connection details (the no-argument call) the job still runs and reports that the
		// tunnel could not be made.
		properties = data == null ? new ConnectionProperties(null, null, null, null, null, null)
				: new ConnectionProperties(data.getApplicationName(),
				data.getServerUrl(), data.getOrg(), data.getSpace(),
				data.getEmail(), data.getPassword());
		final Job job = new Job(
				"Health Center: Connection to application in progress") { //$NON-NLS-1$

			// Built along with the job, so it holds the properties set just before; a Thread can
			// be started only once.
			ConnectionThread connThread = new ConnectionThread(
					CONNECTION_THREAD_NAME, properties);

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				// If the marshaller already holds connection data, that connection is destroyed
				// and the marshaller discarded, so the later getMarshaller call in makeConnection
				// works on a fresh one.
				JVMData jvmData = (JVMData) MarshallerImpl.getMarshaller().getData(null);
				ConnectionData connData = jvmData.getConnectionData();
				if (connData != null) {
					connData.destroyConnection();
					MarshallerImpl.destroyMarshaller();
				}
				int blueMixPort=0;
				try {
					// The port must be in the properties before the thread starts, because
					// makeConnection builds its connection from them.
					blueMixPort = BlueMixClient.getBlueMixPort(properties);
					properties.setBlueMixPort(blueMixPort);
				} catch (BlueMixClientException e1) {
					e1.printStackTrace();
					showError("Health Center - Connection failed",
							"Health Center could not create a tunnel to the Bluemix application.\n\n" + e1.getMessage());
					// Without a tunnel the thread is never started.
					return Status.CANCEL_STATUS;
				}

				// Reset before the start so that only this attempt can set it.
				connectionFailed = false;
				connThread.start();
				// Poll once a second, for up to TIMEOUT seconds, until the connection thread leaves RUNNABLE
				int i = 0;
				try {
					while (i < TIMEOUT) {
						Thread.sleep(1000);
						// A thread that is blocked or waiting also leaves RUNNABLE, so the loop
						// can end before the connection finishes.
						if (connThread.getState() != Thread.State.RUNNABLE) {
							break;
						}
						i++;
					}
				} catch (InterruptedException e) {
					// An interrupt only ends the polling early; the state checks below still
					// decide the outcome.
					e.printStackTrace();
				}

				// Still RUNNABLE after the wait counts as a timeout; cancel() affects the job
				// only, and the thread keeps running.
				if (connThread.getState() == Thread.State.RUNNABLE) {
					cancel();
					Display display = Display.getDefault();
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							Shell shell = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell();
							MessageBox dialogue = new MessageBox(shell);
							dialogue.setMessage(
									"Health Center's attempt to connect to the Bluemix application has timed out.\n\n"
											+ "Try restarting the workbench and selecting 'Open Health Center...' on the chosen application again");
							dialogue.setText("Health Center - Timed out");
							dialogue.open();
						}
					});
					return Status.CANCEL_STATUS;
				} else if (connectionFailed) {
					showError("Health Center - Connection failed",
							"Health Center could not connect to the Bluemix application.");
					return Status.CANCEL_STATUS;
				} else {
					// The connection succeeded, so the status perspective is shown in the active
					// window.
					Display display = Display.getDefault();
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							IWorkbench workbench = PlatformUI.getWorkbench();
							IWorkbenchWindow window = workbench
									.getActiveWorkbenchWindow();
							try {
								workbench
										.showPerspective(
												"com.ibm.java.diagnostics.healthcenter.gui.perspective.status",
												window);
							} catch (WorkbenchException e) {
								e.printStackTrace();
							}
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		// Marks the job as started by the user, so Eclipse shows its progress to the user.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Runs on ConnectionThread; only a HealthCenterConnectionException sets connectionFailed.
	 */
	private void makeConnection(ConnectionProperties properties) {
		try {
			ConnectionDataFactoryImpl factory = new ConnectionDataFactoryImpl();
			ConnectionDataBuilder connectionData = factory
					.createConnectionData(properties);
			connectionData.connect(MarshallerImpl.getMarshaller());

		} catch (HealthCenterConnectionException e) {
			connectionFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is posted without waiting, so the job returns its status before the user closes
	 * it.
	 */
	private void showError(final String text, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				MessageBox dialogue = new MessageBox(shell);
				dialogue.setMessage(message);
				dialogue.setText(text);
				dialogue.open();
			}
		});
	}

	private class ConnectionThread extends Thread {

		ConnectionProperties properties;

		public ConnectionThread(String threadName,
				ConnectionProperties properties) {
			super(threadName);
			this.properties = properties;
		}

		@Override
		public void run() {
			makeConnection(properties);
		}
	}
}
