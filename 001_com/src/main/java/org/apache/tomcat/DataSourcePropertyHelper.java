/*
 * Derives connection details from a JDBC URL or a connection Properties object. isHANADB
 * classifies the URL by prefix and throws for null, empty or unrecognised URLs, and both public
 * parsers call it first, so they share those failures. saveConnectionInfo extracts the schema and
 * publishes it with the URL as JVM system properties. getHANATLSConfig turns TLS settings into a
 * suffix that starts with "&".
 */
package org.apache.tomcat;

import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class DataSourcePropertyHelper {
	
	private final static Log logger = LogFactory.getLog(DataSourcePropertyHelper.class);
	
	
	/**
	 *  Saves the SLD schema and the JDBC URL as system properties
	 * @param jdbcUrl - actual connect info 
	 */
	public static void saveConnectionInfo(String jdbcUrl) {
		
		// For an SQL Server URL this returns the fixed explanatory message, so that text, not a
		// schema name, becomes the property value.
		String sldSchema = getDBNameFromJDBCUrl(jdbcUrl);
		
		if (logger.isDebugEnabled()) {
			logger.debug("SLD Schema detected: " + sldSchema);
		}
		
		// See DBConstants
		 System.setProperty(DBConstants.TARGET_SLD_SCHEMA, sldSchema);
		 System.setProperty(DBConstants.TARGET_JDBC_URL, jdbcUrl);
		
	}
	
	private static boolean isHANADB(String jdbcUrl) {
		
		if (jdbcUrl == null || jdbcUrl.isEmpty()) {
			throw new RuntimeException("JDBC Url can't be Null");
		}
		
		if (jdbcUrl.startsWith("jdbc:sap://")) {
			return true;
		}
		
		if (jdbcUrl.startsWith("jdbc:sqlserver://") 
				|| jdbcUrl.startsWith("jdbc:microsoft:sqlserver://")) {
			return false;
		}
		
	  throw new RuntimeException("Unknown JDBC URL: "+jdbcUrl);	
		
	}

	public static String getDBNameFromJDBCUrl(String jdbcUrl) {

		if (!isHANADB(jdbcUrl)) {
			return "No need to parse SLD schema for MSSQL Server";
		}

		final int index = jdbcUrl.lastIndexOf("currentschema=");
		
		if (index > 0) {
			
			int splitIndex = jdbcUrl.indexOf("&", index);
			
			if (splitIndex > -1) {
				return jdbcUrl.substring(index + "currentschema=".length(), splitIndex);
			} 
			
			return jdbcUrl.substring(index + "currentschema=".length());
		}
		
		// Fall back to DatabaseName=
		
		final int dbNameIndex = jdbcUrl.indexOf("DatabaseName=");
		
		if (dbNameIndex > 0) {
			
			int splitIndex = jdbcUrl.indexOf("&", dbNameIndex);
			
			if (splitIndex > -1) {
				return jdbcUrl.substring(dbNameIndex + "DatabaseName=".length(), splitIndex);
			} 
			
			return jdbcUrl.substring(dbNameIndex + "DatabaseName=".length());
		}
		
		// Something unknown
		
		throw new RuntimeException("Unknown JDBC URL: "+jdbcUrl);
	}
	
	public static String getHANATLSConfig(Properties properties) {
		
		// A Properties object without a "url" entry makes isHANADB throw.
		if (!isHANADB(properties.getProperty("url"))) {
			return ""; // TLS parameters are only parsed for HANA
		}
		
		String tlsControl = properties.getProperty(DBConstants.PROP_HANA_TLS_ENABLED);
		
		if (logger.isDebugEnabled()) {
			logger.debug("TLS configure: " + tlsControl);
		}
		
		if (tlsControl == null) {
			return "";
		}

		boolean isTLSEnabled = false;
		
		tlsControl = tlsControl.trim();
		
		// After trimming, "1", "true" or "on" (the last two in any case) enable TLS, and any other
		// value such as "0" or "yes" returns "".
		if (tlsControl.equals("1") || tlsControl.equalsIgnoreCase("true")
				|| tlsControl.equalsIgnoreCase("on")) {
			isTLSEnabled = true;
		}

		if (!isTLSEnabled) {
			return ""; // TLS Not used
		}
		
		String trustStore = properties.getProperty(DBConstants.PROP_HANA_TLS_TRUST_STORE);
		String hostNameInCertificate = properties.getProperty(DBConstants.PROP_HANA_TLS_HOSTNAME_CERT);
		
		if ( trustStore == null ) {
			// This is checked before anything is built, so enabled TLS without a trust store fails
			// rather than returning a partial suffix.
			throw new RuntimeException("Trust store is mandatory when HANA TLS is enabled");
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Certificate validation is always enabled
		sb.append("&")
			.append(DBConstants.PROP_HANA_TLS_ENCRYPT).append("=").append("true")
			.append("&").append(DBConstants.PROP_HANA_TLS_VALIDATE_CERT)
		    .append("=").append("true");

		// Optional parameter
		if (hostNameInCertificate != null) {
			sb.append("&").append(DBConstants.PROP_HANA_TLS_HOSTNAME_CERT)
		    .append("=")
		   .append(hostNameInCertificate);
		}
		
		// Mandatory parameter
		sb.append("&").append(DBConstants.PROP_HANA_TLS_TRUST_STORE)
		   .append("=")
		   .append(trustStore);
		
		// With tlsEnabled "On", trustStore "/certs/ts.jks" and no hostNameInCertificate, this
		// gives "&encrypt=true&validateCertificate=true&trustStore=/certs/ts.jks".
		String hanaTLS = sb.toString();
		
		if (logger.isDebugEnabled()) {
			logger.debug("JDBC URL part for HANA TLS: " + hanaTLS);
		}
		
		return hanaTLS;
	}

}
