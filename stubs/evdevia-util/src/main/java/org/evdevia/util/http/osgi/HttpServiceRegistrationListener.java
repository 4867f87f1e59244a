/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.osgi;

import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint reference listener of the HttpService: registers its servlets (alias to servlet) when
 * the service is bound and unregisters them when it is unbound. Without an httpContext the
 * HttpService uses the registering bundle's default context.
 */
public class HttpServiceRegistrationListener {
	private static final Logger log = LoggerFactory.getLogger(HttpServiceRegistrationListener.class);

	private Map<String, Servlet> servlets;
	private HttpContext httpContext;

	public void httpServiceBound(HttpService httpService) throws ServletException, NamespaceException {
		for (Map.Entry<String, Servlet> e : servlets.entrySet()) {
			log.info("Registering servlet [{}].", e.getKey());
			httpService.registerServlet(e.getKey(), e.getValue(), null, httpContext);
		}
	}

	public void httpServiceUnbound(HttpService httpService) {
		for (String alias : servlets.keySet()) {
			try {
				httpService.unregister(alias);
				log.info("Unregistered servlet [{}].", alias);
			} catch (RuntimeException e) {
				log.warn("Cannot unregister servlet [" + alias + "]", e);
			}
		}
	}

	public void setServlets(Map<String, Servlet> servlets) {
		this.servlets = servlets;
	}

	public void setHttpContext(HttpContext httpContext) {
		this.httpContext = httpContext;
	}
}
