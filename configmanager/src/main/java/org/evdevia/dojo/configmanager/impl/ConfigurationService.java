/*
 * Holds the configuration manager's own settings as an OSGi ManagedService: the login mechanism
 * name, the allowed user and group names, and an optional fileinstall directory. updated()
 * rebuilds the mechanism and both sets from each new configuration, and the synchronized getters
 * give readers a consistent view. setBundle reads framework properties once and sets configDir
 * only for a writable directory. A null configDir turns off file persistence in
 * ConfigManagerServiceImpl.
 */
package org.evdevia.dojo.configmanager.impl;

import java.io.File;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationService implements ManagedService {
	private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);
	private static final String DEFAULT_LOGIN_MECHANISM = "org.evdevia.login.jaas";
	private static final String DEFAULT_ALLOWED_USER = "karaf/karaf";
	private String loginMechanism = DEFAULT_LOGIN_MECHANISM;
	private final Set<String> allowedUsers = new HashSet<String>();
	private final Set<String> allowedGroups;
	private File configDir;
	
	/**
	 * The default user is seeded so that it is allowed before the first updated() call arrives.
	 */
	public ConfigurationService() {
		allowedUsers.add(DEFAULT_ALLOWED_USER);
		allowedGroups = new HashSet<String>();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public synchronized void updated(Dictionary properties) throws ConfigurationException {
		// Null properties mean no configuration exists, which resets everything to the defaults.
		Object s = properties == null ? null : properties.get("loginMechanism");
		boolean loginMechanismSpecified = false;
		if (s != null) {
			loginMechanismSpecified = true;
			loginMechanism = s.toString();
			if (log.isDebugEnabled())
				log.debug("Setting authentication domain to [{}].", loginMechanism);
		} else {
			loginMechanism = DEFAULT_LOGIN_MECHANISM;
			if (log.isDebugEnabled())
				log.debug("Setting authentication domain to default [{}].", loginMechanism);
		}
		
		// Both sets are rebuilt from scratch, so removing an entry from the configuration revokes
		// it.
		allowedUsers.clear();
		allowedGroups.clear();
		if (properties != null) {
			@SuppressWarnings("unchecked")
			Enumeration<Object> it = properties.keys();
			while (it.hasMoreElements()) {
				Object key = it.nextElement();
				// The property value, not the key suffix, is the name. For example,
				// "allowedUser.1=admin" allows "admin".
				if (key.toString().startsWith("allowedUser.")) {
					String user = properties.get(key).toString();
					if (log.isDebugEnabled())
						log.debug("Adding [{}] to the list of allowed users.", user);
					allowedUsers.add(user);
				} else if (key.toString().startsWith("allowedGroup.")) {
					String group = properties.get(key).toString();
					if (log.isDebugEnabled())
						log.debug("Adding [{}] to the list of allowed groups.", group);
					allowedGroups.add(group);
				}
			}
		}
		// The default user returns only when no users are listed and no mechanism is given. Naming
		// a mechanism without users leaves access to groups alone.
		if (allowedUsers.size() == 0 && ! loginMechanismSpecified) {
			if (log.isDebugEnabled())
				log.debug("Adding default user [{}].", DEFAULT_ALLOWED_USER);
			allowedUsers.add(DEFAULT_ALLOWED_USER);
		}
	}

	public synchronized String getLoginMechanism() {
		return loginMechanism;
	}

	/**
	 * Returns a copy, which later updates leave unchanged.
	 */
	public synchronized Set<String> getAllowedUsers() {
		return new HashSet<String>(allowedUsers);
	}
	
	public synchronized boolean isUserAllowed(String user) {
		return allowedUsers.contains(user);
	}
	
	public synchronized boolean isGroupAllowed(String group) {
		return allowedGroups.contains(group);
	}

	public synchronized boolean hasGroupsAllowed() {
		return allowedGroups.size() > 0;
	}

	/**
	 * Not synchronized; it is set once from setBundle. Null means new configurations are not
	 * written to files.
	 */
	public File getConfigDir() {
		return configDir;
	}

	public void setBundle(Bundle bundle) {
		// Only the exact string "true" enables saving; any other value or a missing property
		// disables it.
		boolean enableConfigSave = "true".equals(bundle.getBundleContext().getProperty("felix.fileinstall.enableConfigSave"));
		if (enableConfigSave) {
			String configPath = bundle.getBundleContext().getProperty("felix.fileinstall.dir");
			if (configPath == null)
				log.warn("${felix.fileinstall.enableConfigSave} is true, but no ${felix.fileinstall.dir} not configured, will not persist new configurations.");
			else {
				File configDir = new File(configPath);
				if (! configDir.isDirectory())
					log.warn("${felix.fileinstall.enableConfigSave} is true, but ${felix.fileinstall.dir} [{}] is not a directory, will not persist new configurations.", configPath);
				else if (! configDir.canWrite())
					log.warn("${felix.fileinstall.enableConfigSave} is true, but ${felix.fileinstall.dir} [{}] is not writeable, will not persist new configurations.", configPath);
				else {
					log.warn("${felix.fileinstall.enableConfigSave} is true and ${felix.fileinstall.dir} [{}] is a writeable directory, will persist new configurations to this folder.", configPath);
					// Reached only when the path exists, is a directory and is writable.
					this.configDir = configDir;
				}
			}
		} else {
			log.info("${felix.fileinstall.enableConfigSave} is not true, will not persist new configurations.");
		}
	}
}
