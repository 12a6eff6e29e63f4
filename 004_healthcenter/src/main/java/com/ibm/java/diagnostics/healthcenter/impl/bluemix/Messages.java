package com.ibm.java.diagnostics.healthcenter.impl.bluemix;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized messages of the Bluemix connection, from messages.properties beside this class.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.java.diagnostics.healthcenter.impl.bluemix.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
