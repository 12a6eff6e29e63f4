/*
 * Stand-in for the Eclipse cloud tools' connection-info extension point (com.ibm.cftools.branding.ui):
 * the tools call an extension's handleNewConnection when the user opens the diagnostics view on an
 * application. Those tools can't be had here.
 */
package com.ibm.cftools.branding.ui;

public interface IConnectionInfoExtension {

	void handleNewConnection();

	void handleNewConnection(ConnectionInfoExtData data);
}
