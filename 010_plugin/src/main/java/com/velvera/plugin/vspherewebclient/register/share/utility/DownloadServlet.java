package com.velvera.plugin.vspherewebclient.register.share.utility;

import com.velvera.plugin.vspherewebclient.register.share.ProcessUI;
import com.velvera.plugin.vspherewebclient.register.share.enume.ToolType;

import java.io.IOException;

import javafx.application.Platform;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The download servlet of the windowed tool: it serves the zip as DownloadServletLinux does and
 * tells the UI, on the JavaFX thread for WINDOWS, that the plug-in was downloaded.
 */
public class DownloadServlet extends DownloadServletLinux {

	private static final long serialVersionUID = 1L;

	private transient ProcessUI ui;

	public DownloadServlet(ProcessUI ui) {
		this.ui = ui;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		super.doGet(req, resp);
		final String message = "The vCenter server downloaded the plug-in";
		if (ToolType.WINDOWS == ui.getToolType()) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					ui.setRunningMessage(message);
				}
			});
		} else {
			ui.setRunningMessage(message);
		}
	}
}
