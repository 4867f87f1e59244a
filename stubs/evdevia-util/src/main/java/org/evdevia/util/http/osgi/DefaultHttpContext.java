/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.osgi;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * One shared HttpContext that lets every request through and leaves MIME types to the container.
 * Servlets registered with it share one HTTP session space.
 */
public class DefaultHttpContext implements HttpContext {
	private static final DefaultHttpContext INSTANCE = new DefaultHttpContext();

	private DefaultHttpContext() { }

	public static DefaultHttpContext getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	public URL getResource(String name) {
		return null;
	}

	@Override
	public String getMimeType(String name) {
		return null;
	}
}
