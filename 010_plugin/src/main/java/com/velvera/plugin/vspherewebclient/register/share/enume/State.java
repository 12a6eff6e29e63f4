/*
 * Pairs each tool state with a fixed message for the user.
 */
package com.velvera.plugin.vspherewebclient.register.share.enume;

public enum State {

	INITIALIZING("Initializing the tool"), RUNNING("The process is running"), INSTALLED(
			"You have successfully installed the plug-in."), UNINSTALLED("You have successfully uninstalled the plug-in."), ERROR(
			"Errors happened!");

	private String desc;
	
	private State(String _desc) {
		this.desc = _desc;
	}
	
	/**
	 * The message is set once by the private constructor and does not change.
	 */
	public String getDescription() {
		return this.desc;
	}
}
