/*
 * Looks up user-facing text in a resource bundle loaded once when the class is initialized. It
 * fills MessageFormat placeholders such as {0} from the given arguments.
 */
package com.miremex.internal.application.licenseserver;

import de.schlichtherle.util.ObfuscatedString;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class Messages
{
    private static final String bundleName = new ObfuscatedString(
            new long[] { -6104520118852923142L, -1770910405490211583L, 7209499528593354928L }).toString();

    /**
     * A missing bundle makes class initialization fail. getString throws MissingResourceException
     * when a key is absent.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);

    public static final String getMessage(String key)
    {
        return bundle.getString(key);
    }

    public static final String formatMessage(String key, Object[] args)
    {
        return MessageFormat.format(getMessage(key), args);
    }

    public static final String formatMessage(String key, Object arg)
    {
        return formatMessage(key, new Object[] { arg });
    }

    protected Messages()
    {

    }
}
