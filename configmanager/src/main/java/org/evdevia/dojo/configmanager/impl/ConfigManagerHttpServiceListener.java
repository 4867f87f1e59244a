/*
 * Gates HTTP servlet registration on a configuration flag. When enableServlets is true, bind and
 * unbind go to HttpServiceRegistrationListener. Otherwise the superclass is skipped and a message
 * is logged. The flag defaults to false, so setEnableServlets(true) must run before the HTTP
 * service is bound for the servlets to be registered.
 */
package org.evdevia.dojo.configmanager.impl;

import javax.servlet.ServletException;

import org.evdevia.util.http.osgi.HttpServiceRegistrationListener;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManagerHttpServiceListener extends HttpServiceRegistrationListener {
	private static final Logger log = LoggerFactory.getLogger(ConfigManagerHttpServiceListener.class);
	private boolean enableServlets;

	@Override
	public void httpServiceBound(HttpService httpService) throws ServletException, NamespaceException {
		if (enableServlets)
			super.httpServiceBound(httpService);
		else
			log.info("dojo-config-manager servlets have been disabled by configuration setting [enableServlets].");
	}

	@Override
	public void httpServiceUnbound(HttpService httpService) {
		if (enableServlets)
			super.httpServiceUnbound(httpService);
		else if (log.isDebugEnabled())
			log.info("dojo-config-manager servlets have been disabled by configuration setting [enableServlets].");
	}

	public void setEnableServlets(boolean enableServlets) {
		this.enableServlets = enableServlets;
	}

}
