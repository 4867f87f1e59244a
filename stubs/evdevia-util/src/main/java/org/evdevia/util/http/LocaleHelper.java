/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http;

import java.util.Locale;

/**
 * Converts locales to and from the xs:language form, such as de-AT.
 */
public class LocaleHelper {
	private LocaleHelper() { }

	public static String toXsLanguage(Locale locale) {
		return locale.toLanguageTag();
	}

	public static Locale localeFromXsLanguage(String language) {
		return Locale.forLanguageTag(language.replace('_', '-'));
	}
}
