/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.aop;

import javax.servlet.http.HttpServletRequest;

import org.evdevia.util.aop.ThreadLocalManager;

/**
 * Base of services that read the HTTP request bound to the current thread by the servlet that
 * calls them.
 */
public abstract class HttpAwareSupport {
	public static final String REQUEST_KEY = "org.evdevia.util.http::HttpRequest";

	protected HttpServletRequest getThreadLocalRequest() {
		return (HttpServletRequest) ThreadLocalManager.getBoundResource(REQUEST_KEY);
	}
}
