/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http;

import javax.servlet.http.HttpServletRequest;

public class RequestHelper {
	private RequestHelper() { }

	/**
	 * The path below the servlet alias, without its leading slash; empty for the alias itself.
	 */
	public static String getResolvedPath(HttpServletRequest request) {
		String p = request.getPathInfo();
		if (p == null)
			return "";
		return p.startsWith("/") ? p.substring(1) : p;
	}

	public static String getRequestUrl(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		if (request.getQueryString() != null)
			url.append('?').append(request.getQueryString());
		return url.toString();
	}
}
