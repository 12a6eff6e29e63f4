/*
 * Stand-in for the diagnostics core's marshaller (com.ibm.java.diagnostics.healthcenter.impl.marshalling):
 * the one marshaller of the workbench, holding the data of the monitored JVM until it is destroyed.
 */
package com.ibm.java.diagnostics.healthcenter.impl.marshalling;

import com.ibm.java.diagnostics.common.datamodel.data.Data;
import com.ibm.java.diagnostics.healthcenter.JVMData;

public class MarshallerImpl {

	private static MarshallerImpl marshaller;

	private final JVMData data = new JVMData();

	public static synchronized MarshallerImpl getMarshaller() {
		if (marshaller == null) {
			marshaller = new MarshallerImpl();
		}
		return marshaller;
	}

	public static synchronized void destroyMarshaller() {
		marshaller = null;
	}

	/**
	 * The stand-in holds only the JVM data, so it answers that whatever part is asked for.
	 */
	public Data getData(Object part) {
		return data;
	}
}
