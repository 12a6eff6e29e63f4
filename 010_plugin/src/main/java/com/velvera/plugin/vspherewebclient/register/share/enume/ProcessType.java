package com.velvera.plugin.vspherewebclient.register.share.enume;

/**
 * The flow a tool runs. getName is the verb used in the tool's messages.
 */
public enum ProcessType {
	REGISTER("register"), UNREGISTER("unregister");

	private String name;

	private ProcessType(String _name) {
		this.name = _name;
	}

	public String getName() {
		return this.name;
	}
}
