/*
 * Stand-in for the diagnostics core's data model (com.ibm.java.diagnostics.common.datamodel.data):
 * the data a marshaller holds for a monitored JVM.
 */
package com.ibm.java.diagnostics.common.datamodel.data;

public interface Data {
}
