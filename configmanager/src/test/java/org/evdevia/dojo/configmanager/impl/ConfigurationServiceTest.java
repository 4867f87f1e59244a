/*
 * Checks how ConfigurationService derives its login mechanism and its allowed users and groups
 * from the dictionary passed to updated. With a null dictionary, the mechanism is
 * org.evdevia.login.jaas, karaf/karaf is allowed and no groups are allowed. Each call to updated
 * recomputes the settings from the dictionary it receives, so removing keys restores the defaults.
 */
package org.evdevia.dojo.configmanager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class ConfigurationServiceTest {
	/**
	 * JUnit 4 creates a new test instance for each test method, so each test starts from a fresh
	 * service.
	 */
	private final ConfigurationService service = new ConfigurationService();

	@Test
	public void noConfigurationAllowsTheDefaultUser() throws Exception {
		service.updated(null);
		assertEquals("org.evdevia.login.jaas", service.getLoginMechanism());
		assertTrue(service.isUserAllowed("karaf/karaf"));
		assertFalse(service.hasGroupsAllowed());
	}

	@Test
	public void usersAndGroupsReplaceTheDefaultUser() throws Exception {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// Keys carry the prefix allowedUser. or allowedGroup.; the suffix after the dot differs
		// here (".1", ".admins") and only the value names the user or group.
		props.put("allowedUser.1", "karaf/bob");
		props.put("allowedGroup.admins", "admin");
		service.updated(props);
		assertTrue(service.isUserAllowed("karaf/bob"));
		// Once any user is configured, the default karaf/karaf is no longer allowed.
		assertFalse(service.isUserAllowed("karaf/karaf"));
		assertTrue(service.isGroupAllowed("admin"));
		assertFalse(service.isGroupAllowed("staff"));

		// Removing the only user key and calling updated again brings back karaf/karaf and drops
		// bob, so earlier users are not kept.
		props.remove("allowedUser.1");
		service.updated(props);
		assertTrue(service.isUserAllowed("karaf/karaf"));
		assertFalse(service.isUserAllowed("karaf/bob"));
	}

	@Test
	public void loginMechanismWithoutUsersAllowsNoUser() throws Exception {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("loginMechanism", "other");
		service.updated(props);
		assertEquals("other", service.getLoginMechanism());
		// With a login mechanism other than the default and no users, no user is allowed and the
		// allowed list is empty.
		assertFalse(service.isUserAllowed("karaf/karaf"));
		assertTrue(service.getAllowedUsers().isEmpty());
	}
}
