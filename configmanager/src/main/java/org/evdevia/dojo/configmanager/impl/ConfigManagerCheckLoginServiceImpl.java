/*
 * Implements the login check on the current HTTP request by delegating to an injected
 * HttpLoginService. A missing principal becomes a LoginRequiredException that carries the login
 * URL. Otherwise the name, bundle version and permission flag go into a ConfigManagerSessionInfo.
 * Logout is passed straight to the login service. Both setters must have run before any call.
 */
package org.evdevia.dojo.configmanager.impl;

import java.security.Principal;

import org.evdevia.dojo.configmanager.api.ConfigManagerCheckLoginService;
import org.evdevia.dojo.configmanager.api.ConfigManagerSessionInfo;
import org.evdevia.util.http.aop.HttpAwareSupport;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.LoginRequiredException;
import org.osgi.framework.Bundle;

public class ConfigManagerCheckLoginServiceImpl extends HttpAwareSupport implements ConfigManagerCheckLoginService {
	private Bundle bundle;
	private HttpLoginService httpLoginService;

	@Override
	public ConfigManagerSessionInfo checkLogin() {
		// The request comes from getThreadLocalRequest, so this only works inside a call where
		// HttpAwareSupport has bound one.
		Principal p = httpLoginService.checkLogin(getThreadLocalRequest());
		if (p == null)
			throw new LoginRequiredException(httpLoginService.getLoginUrl());

		final ConfigManagerSessionInfo ret = new ConfigManagerSessionInfo();
		ret.setUserName(p.getName());
		// For example, symbolic name "cm" and version 1.0.0 give "cm-1.0.0".
		ret.setApplicationVersion(bundle.getSymbolicName() + "-" + bundle.getVersion());
		// Passing CONFIGMANAGER_CONTEXT makes ConfigManagerHttpLoginService check the configured
		// allowed users and groups instead of asking its delegate.
		ret.setUserAllowed(httpLoginService.checkPermission(getThreadLocalRequest(), ConfigManagerContextProvider.CONFIGMANAGER_CONTEXT));
		return ret;
	}
	
	@Override
	public void logout() {
		httpLoginService.logout(getThreadLocalRequest());
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public void setHttpLoginService(HttpLoginService httpLoginService) {
		this.httpLoginService = httpLoginService;
	}
}
