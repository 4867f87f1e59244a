package org.evdevia.dojo.configmanager.api;

/**
 * Session check and logout for the config manager UI. Both act on the HTTP session of the current
 * request.
 */
public interface ConfigManagerCheckLoginService {
	/**
	 * Simple service to ping the current session status and fetch some application status information. 
	 * If the session is not logged in this function will throw a
	 * {@link org.evdevia.util.http.sec.LoginRequiredException}, containing the login URL.
	 * 
	 * @return Application status information.
	 */
	public ConfigManagerSessionInfo checkLogin();
	
	/**
	 * Log out the user in the current http session.
	 */
	public void logout();
}
