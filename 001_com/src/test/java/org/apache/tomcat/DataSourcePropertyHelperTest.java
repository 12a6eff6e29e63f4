/*
 * Checks the static helpers that read the schema name from a JDBC URL, publish that name and the
 * URL as system properties, and build the TLS suffix for a jdbc:sap URL from data source
 * properties.
 */
package org.apache.tomcat;

import static org.apache.tomcat.DataSourcePropertyHelper.getDBNameFromJDBCUrl;
import static org.apache.tomcat.DataSourcePropertyHelper.getHANATLSConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class DataSourcePropertyHelperTest {

    @Test
    void theSchemaComesFromTheHanaUrlAndSqlServerNeedsNone() {
        // The schema comes from currentschema or DatabaseName wherever it sits in the query; a
        // sqlserver URL gets a fixed message instead, and a URL with neither, or of another kind,
        // throws.
        assertEquals("SLDDATA", getDBNameFromJDBCUrl("jdbc:sap://hana:30015/?currentschema=SLDDATA&reconnect=true"));
        assertEquals("SLDDATA", getDBNameFromJDBCUrl("jdbc:sap://hana:30015/?reconnect=true&currentschema=SLDDATA"));
        assertEquals("SLD", getDBNameFromJDBCUrl("jdbc:sap://hana:30015/?DatabaseName=SLD&reconnect=true"));
        assertEquals("No need to parse SLD schema for MSSQL Server",
                getDBNameFromJDBCUrl("jdbc:sqlserver://mssql:1433;DatabaseName=SLD"));
        assertThrows(RuntimeException.class, () -> getDBNameFromJDBCUrl("jdbc:sap://hana:30015/"));
        assertThrows(RuntimeException.class, () -> getDBNameFromJDBCUrl("jdbc:h2:mem:sld"));
        assertThrows(RuntimeException.class, () -> getDBNameFromJDBCUrl(""));
    }

    @Test
    void saveConnectionInfoPublishesSchemaAndUrl() {
        String url = "jdbc:sap://hana:30015/?currentschema=SLDDATA";
        DataSourcePropertyHelper.saveConnectionInfo(url);
        assertEquals("SLDDATA", System.getProperty(DBConstants.TARGET_SLD_SCHEMA));
        assertEquals(url, System.getProperty(DBConstants.TARGET_JDBC_URL));
    }

    @Test
    void hanaTlsParametersAreBuiltOnlyWhenEnabled() {
        Properties p = new Properties();
        p.setProperty("url", "jdbc:sap://hana:30015/?currentschema=SLDDATA");
        assertEquals("", getHANATLSConfig(p));
        // " On " counts as enabled, so the flag is trimmed and not case-sensitive; with TLS on and
        // no trust store set, the helper throws.
        p.setProperty(DBConstants.PROP_HANA_TLS_ENABLED, " On ");
        assertThrows(RuntimeException.class, () -> getHANATLSConfig(p));
        p.setProperty(DBConstants.PROP_HANA_TLS_TRUST_STORE, "/p/ts");
        assertEquals("&encrypt=true&validateCertificate=true&trustStore=/p/ts", getHANATLSConfig(p));
        p.setProperty(DBConstants.PROP_HANA_TLS_HOSTNAME_CERT, "hana");
        // hostNameInCertificate is inserted before trustStore only when its property is set.
        assertEquals("&encrypt=true&validateCertificate=true&hostNameInCertificate=hana&trustStore=/p/ts",
                getHANATLSConfig(p));
        p.setProperty(DBConstants.PROP_HANA_TLS_ENABLED, "yes");
        // "yes" is not taken as enabled, so no suffix is built.
        assertEquals("", getHANATLSConfig(p));
        p.setProperty(DBConstants.PROP_HANA_TLS_ENABLED, "1");
        // A non-sap URL gets no TLS suffix even when the flag is set.
        p.setProperty("url", "jdbc:sqlserver://mssql:1433");
        assertEquals("", getHANATLSConfig(p));
    }
}
