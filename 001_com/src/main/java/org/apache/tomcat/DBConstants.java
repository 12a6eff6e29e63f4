/*
 * Names the system-property keys under which the JDBC URL and SLD schema are published. It also
 * names the HANA property keys that getHANATLSConfig reads from Properties and writes as URL
 * parameters.
 */
package org.apache.tomcat;

public class DBConstants {
	// These are emitted as system properties (see DataSourcePropertyHelper.saveConnectionInfo())
	public final static String TARGET_JDBC_URL = "com.sap.b1.sld.jdbcUrl";
	public final static String TARGET_SLD_SCHEMA = "com_sap_b1_sld_schema";

	public final static String PROP_HANA_TLS_ENABLED = "tlsEnabled";
	public final static String PROP_HANA_TLS_VALIDATE_CERT = "validateCertificate";
	public final static String PROP_HANA_TLS_ENCRYPT = "encrypt";
	public final static String PROP_HANA_TLS_TRUST_STORE = "trustStore";
	public final static String PROP_HANA_TLS_HOSTNAME_CERT = "hostNameInCertificate";

}
