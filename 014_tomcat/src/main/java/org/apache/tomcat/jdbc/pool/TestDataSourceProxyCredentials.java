/*
 * Checks that the credential setters of a fresh DataSourceProxy keep the pool's username and
 * password fields in step with the "user" and "password" entries of the pool's driver properties,
 * in both directions. Each test builds its own proxy, so no state carries over between tests.
 * Together they cover clearing one credential, setting again after clearing, and a missing
 * properties object.
 */
package org.apache.tomcat.jdbc.pool;

import java.util.Properties;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Verifies that the mirrored credentials and the corresponding entries in {@code dbProperties} can be cleared.
 */
class TestDataSourceProxyCredentials {

    @Test
    void aNullPasswordClearsTheMirroredDatabaseProperty() {
        DataSourceProxy proxy = new DataSourceProxy();
        proxy.setUsername("alice");
        proxy.setPassword("s3cret");

        // The Properties object is fetched once and checked again after the clear, so this test
        // also relies on the setters editing that same object in place rather than replacing it.
        Properties dbProperties = proxy.getPoolProperties().getDbProperties();
        Assertions.assertEquals("alice", dbProperties.getProperty("user"));
        Assertions.assertEquals("s3cret", dbProperties.getProperty("password"));

        // A Properties object cannot hold a null value, so a null password has to be handled by
        // removing the key instead of storing null.
        Assertions.assertDoesNotThrow(() -> proxy.setPassword(null));

        Assertions.assertNull(proxy.getPoolProperties().getPassword());
        Assertions.assertFalse(dbProperties.containsKey("password"), "the cleared password must not stay in the properties the driver is given");
        Assertions.assertEquals("alice", dbProperties.getProperty("user"), "clearing the password must leave the user name alone");
    }

    @Test
    void aNullUserNameClearsTheMirroredDatabaseProperty() {
        DataSourceProxy proxy = new DataSourceProxy();
        proxy.setUsername("alice");
        proxy.setPassword("s3cret");

        Properties dbProperties = proxy.getPoolProperties().getDbProperties();

        Assertions.assertDoesNotThrow(() -> proxy.setUsername(null));

        Assertions.assertNull(proxy.getPoolProperties().getUsername());
        Assertions.assertFalse(dbProperties.containsKey("user"), "the cleared user name must not stay in the properties the driver is given");
        Assertions.assertEquals("s3cret", dbProperties.getProperty("password"), "clearing the user name must leave the password alone");
    }

    @Test
    void credentialsCanBeSetAgainAfterTheyWereCleared() {
        DataSourceProxy proxy = new DataSourceProxy();
        proxy.setPassword("first");
        proxy.setUsername("alice");
        // Clearing both entries and then setting new values shows that a removed key can be added
        // back with a fresh value.
        proxy.setPassword(null);
        proxy.setUsername(null);

        proxy.setPassword("second");
        proxy.setUsername("bob");

        Properties dbProperties = proxy.getPoolProperties().getDbProperties();
        Assertions.assertEquals("second", dbProperties.getProperty("password"));
        Assertions.assertEquals("bob", dbProperties.getProperty("user"));
    }

    @Test
    void settingCredentialsToleratesNullDatabaseProperties() {
        DataSourceProxy proxy = new DataSourceProxy();
        // With no driver properties at all, the setters still have to record the credentials on
        // the pool properties themselves, as the last two assertions check.
        proxy.getPoolProperties().setDbProperties(null);

        Assertions.assertDoesNotThrow(() -> proxy.setPassword("hunter2"));
        Assertions.assertDoesNotThrow(() -> proxy.setUsername(null));

        Assertions.assertEquals("hunter2", proxy.getPoolProperties().getPassword());
        Assertions.assertNull(proxy.getPoolProperties().getUsername());
    }

}
