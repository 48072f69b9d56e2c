/*
 * Looks up messages from one resource bundle, which is loaded once when the class initializes. A
 * missing bundle fails class initialization, and a missing key throws MissingResourceException.
 * The forms that take arguments substitute values through MessageFormat; for example, the pattern
 * "Port {0}" with the argument "main" gives "Port main".
 */
package com.miremex.internal.application.licenseserver;

import de.schlichtherle.util.ObfuscatedString;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class provides easy access to the resource bundle associated with this class.
 */

class Resources {
	
	private static final String BUNDLE_NAME =
			new ObfuscatedString(new long[] {-6104520118852923142L,-1770910405490211583L,7209499528593354928L}).toString();
    private static final ResourceBundle resources = ResourceBundle.getBundle(BUNDLE_NAME);

    public static final String getString(String key) {
        return resources.getString(key);
    }

    public static final String getString(String key, Object[] arguments) {
        return MessageFormat.format(getString(key), arguments);
    }

    public static final String getString(String key, Object argument) {
        return MessageFormat.format(getString(key), argument);
    }

    /**
     * Prevents instantiation.
     */
    protected Resources() {
    }
      
}
