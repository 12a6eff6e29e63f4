package com.velvera.plugin.vspherewebclient.register.share.utility;

import com.velvera.plugin.vspherewebclient.register.share.PluginInfo;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Serves the plug-in zip at FILE_PATH to the vCenter server, which downloads it from the URL the
 * extension was registered with.
 */
public class DownloadServletLinux extends HttpServlet implements PluginInfo {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		File file = new File(FILE_PATH);
		resp.setContentType("application/zip");
		resp.setHeader("Content-Disposition", new StringBuilder("attachment; filename=\"").append(FILE_NAME).append("\"").toString());
		resp.setContentLengthLong(file.length());
		FileUtils.copyFile(file, resp.getOutputStream());
	}
}
