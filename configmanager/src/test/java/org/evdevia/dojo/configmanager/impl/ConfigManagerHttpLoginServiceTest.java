/*
 * Tests the login service that grants the config manager context from allowedUser and allowedGroup
 * entries in the configuration service. getDelegate is overridden to return the delegate field, so
 * each assertion can swap in a proxy for a different user. Other contexts are expected to follow
 * the delegate's own answer.
 */
package org.evdevia.dojo.configmanager.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Arrays;
import java.util.Hashtable;

import org.evdevia.util.http.sec.HttpLoginService;
import org.junit.Test;

public class ConfigManagerHttpLoginServiceTest {
	private static final String CONTEXT = ConfigManagerContextProvider.CONFIGMANAGER_CONTEXT;
	private HttpLoginService delegate;
	private final ConfigurationService configurationService = new ConfigurationService();
	private final ConfigManagerHttpLoginService service = new ConfigManagerHttpLoginService() {
		@Override
		protected HttpLoginService getDelegate() {
			return delegate;
		}
	};

	/** A delegate whose user has the groups given, and which permits only the context "other". */
	private static HttpLoginService delegate(final String user, final String... groups) {
		return (HttpLoginService) Proxy.newProxyInstance(HttpLoginService.class.getClassLoader(), new Class<?>[] { HttpLoginService.class },
			(proxy, method, args) -> {
				switch (method.getName()) {
				case "checkLogin":
					// A null user makes checkLogin return null.
					return user == null ? null : principal(user);
				case "checkLoginGroups":
					Principal[] p = new Principal[groups.length];
					for (int i = 0; i < p.length; ++i)
						p[i] = principal(groups[i]);
					return Arrays.asList(p);
				case "checkPermission":
					// args[1] is the context, the second argument of checkPermission.
					return "other".equals(args[1]);
				default:
					return null;
				}
			});
	}

	private static Principal principal(final String name) {
		// Principal's only abstract method is getName, so a lambda can implement it.
		return () -> name;
	}

	@Test
	public void allowedUsersAndGroupsDecideForTheConfigManager() throws Exception {
		service.setConfigurationService(configurationService);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("allowedUser.1", "karaf/karaf");
		props.put("allowedGroup.1", "staff");
		// The configuration allows user karaf/karaf and members of group staff.
		configurationService.updated(props);

		delegate = delegate("karaf/karaf");
		// The delegate itself denies this context, so every pass here comes from the
		// configuration.
		assertTrue(service.checkPermission(null, CONTEXT));
		delegate = delegate("karaf/bob", "users", "staff");
		// karaf/bob is not listed as a user but passes through group staff.
		assertTrue(service.checkPermission(null, CONTEXT));
		delegate = delegate("karaf/eve", "users");
		// Membership of a group that is not allowed does not grant access.
		assertFalse(service.checkPermission(null, CONTEXT));
		delegate = delegate(null);
		assertFalse(service.checkPermission(null, CONTEXT));
	}

	@Test
	public void otherContextsAreTheDelegatesAndNoDelegateDenies() {
		service.setConfigurationService(configurationService);
		delegate = delegate("karaf/eve");
		// Other contexts follow the delegate, which allows other and denies another, even with an
		// empty configuration.
		assertTrue(service.checkPermission(null, "other"));
		assertFalse(service.checkPermission(null, "another"));
		delegate = null;
		// Without a delegate, the config manager context is denied.
		assertFalse(service.checkPermission(null, CONTEXT));
	}
}
