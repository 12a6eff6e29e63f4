/*
 * Records OnPremise as the JVM-wide com_sap_b1_sld_type system property.
 */
package com.sap.businessone.sld;

public final class SLDTypeIdentifier {
	public static void setSLDType() {
		System.setProperty("com_sap_b1_sld_type", "OnPremise");
	}
}
