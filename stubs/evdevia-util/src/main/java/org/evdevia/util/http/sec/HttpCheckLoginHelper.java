/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.sec;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * The login service's locale and time zone for a logged-in request, null otherwise.
 */
public class HttpCheckLoginHelper {
	private HttpCheckLoginHelper() { }

	public static Locale getLoginLocale(HttpLoginService loginService, HttpServletRequest request) {
		return loginService.checkLogin(request) == null ? null : loginService.getLocale(request);
	}

	public static TimeZone getLoginTimeZone(HttpLoginService loginService, HttpServletRequest request) {
		return loginService.checkLogin(request) == null ? null : loginService.getTimeZone(request);
	}
}
