/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.aop;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

/**
 * Resources bound to the current thread by key, one map per thread.
 */
public class ThreadLocalManager {
	public static final String LOGIN_PRINCIPAL_KEY = "org.evdevia.login::Principal";

	private static final ThreadLocal<Map<String, Object>> RESOURCES = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	private ThreadLocalManager() { }

	public static void bindResource(String key, Object resource) {
		RESOURCES.get().put(key, resource);
	}

	public static Object unbindResource(String key) {
		return RESOURCES.get().remove(key);
	}

	public static Object getBoundResource(String key) {
		return RESOURCES.get().get(key);
	}

	public static Principal getLoginPrincipal() {
		return (Principal) getBoundResource(LOGIN_PRINCIPAL_KEY);
	}
}
