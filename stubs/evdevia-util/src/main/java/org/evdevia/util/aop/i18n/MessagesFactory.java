/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.aop.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessagesFactory {
	private MessagesFactory() { }

	/**
	 * Reads the resource bundle at path (for example i18n/messages) for the locale through the class loader.
	 */
	public static Messages newMessages(Locale locale, ClassLoader classLoader, String path) {
		return new Messages(ResourceBundle.getBundle(path, locale, classLoader));
	}
}
