/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.sec;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Login state of HTTP requests.
 */
public interface HttpLoginService {
	/** The principal logged in with the request's session, null when none. */
	Principal checkLogin(HttpServletRequest request);

	Locale getLocale(HttpServletRequest request);

	TimeZone getTimeZone(HttpServletRequest request);

	List<? extends Principal> checkLoginGroups(HttpServletRequest request);

	boolean checkPermission(HttpServletRequest request, String context);

	String getLoginUrl();

	void logout(HttpServletRequest request);
}
