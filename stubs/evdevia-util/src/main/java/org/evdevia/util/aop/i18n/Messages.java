/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.aop.i18n;

import java.util.ResourceBundle;

/**
 * Localized messages of one resource bundle; a template reads $i18n.key or $i18n.get("key").
 */
public class Messages {
	private final ResourceBundle bundle;

	public Messages(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String get(String key) {
		return bundle.getString(key);
	}
}
