/*
 * Serializable result of a login check. It carries the principal's name, an application version
 * string and whether the user may use the configuration manager. Fields stay null or false until
 * the setters are called.
 */
package org.evdevia.dojo.configmanager.api;

import java.io.Serializable;

public class ConfigManagerSessionInfo implements Serializable {
	private static final long serialVersionUID = -7308950548788029073L;
	private String userName;
	private String applicationVersion;
	private boolean userAllowed;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public boolean isUserAllowed() {
		return userAllowed;
	}

	public void setUserAllowed(boolean userAllowed) {
		this.userAllowed = userAllowed;
	}
}
