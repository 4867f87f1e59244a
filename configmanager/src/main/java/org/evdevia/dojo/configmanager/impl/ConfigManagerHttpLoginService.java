/*
 * Forwards every HttpLoginService call to a delegate that ServiceMap resolves by the login
 * mechanism name from ConfigurationService. The lookup is repeated on each call, so a changed
 * mechanism takes effect at once. Without a delegate each method falls back to a neutral result: a
 * null principal, groups or login URL, the request locale, the default time zone, a false
 * permission, or a logout that does nothing. For the configuration manager's own context,
 * permission is decided locally from the allowed users and groups; other contexts go to the
 * delegate.
 */
package org.evdevia.dojo.configmanager.impl;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.osgi.ServiceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManagerHttpLoginService implements HttpLoginService {
	private static final Logger log = LoggerFactory.getLogger(ConfigManagerHttpLoginService.class);
	private ServiceMap serviceMap;
	private ConfigurationService configurationService;
	
	/**
	 * Returns null when no service is registered under the configured mechanism name; every caller
	 * checks for that.
	 */
	protected HttpLoginService getDelegate() {
		return (HttpLoginService)serviceMap.getService(configurationService.getLoginMechanism());
	}

	@Override
	public Principal checkLogin(HttpServletRequest request) {
		final HttpLoginService delegate = getDelegate();
		if (delegate == null)
			return null;
		return delegate.checkLogin(request);
	}

	@Override
	public Locale getLocale(HttpServletRequest request) {
		final HttpLoginService delegate = getDelegate();
		if (delegate != null) {
			// Any Throwable from the delegate is logged and falls through to the request's own
			// locale, so locale lookup never fails the request.
			try {
				return delegate.getLocale(request);
			} catch (Throwable e) {
				log.warn("Error fetching login locale from delegate login service", e);
			}
		}
		return request.getLocale();

	}

	@Override
	public TimeZone getTimeZone(HttpServletRequest request) {
		final HttpLoginService delegate = getDelegate();
		if (delegate != null) {
			try {
				return delegate.getTimeZone(request);
			} catch (Throwable e) {
				log.warn("Error fetching login time zone from delegate login service", e);
			}
		}
		return TimeZone.getDefault();
	}

	@Override
	public List<? extends Principal> checkLoginGroups(HttpServletRequest request) {
		final HttpLoginService delegate = getDelegate();
		if (delegate != null)
			return delegate.checkLoginGroups(request);
		return null;
	}

	@Override
	public boolean checkPermission(HttpServletRequest request, String context) {
		final HttpLoginService delegate = getDelegate();
		if (delegate == null)
			return false;
		
		// Only this context uses the local allow lists, which keeps other applications' permission
		// rules in the delegate.
		if (ConfigManagerContextProvider.CONFIGMANAGER_CONTEXT.equals(context)) {
			final Principal ret = delegate.checkLogin(request);
			if (ret == null)
				return false;
		
			// The user name is checked first, so an allowed user passes without the group lookup.
			if (configurationService.isUserAllowed(ret.getName()))
				return true;
			
			// Groups are fetched only when at least one allowed group is configured, which avoids
			// the call otherwise. Any one matching group grants access.
			if (configurationService.hasGroupsAllowed()) {
				List<? extends Principal> groups = delegate.checkLoginGroups(request);
				if (groups != null) {
					for (Principal group: groups) {
						if (configurationService.isGroupAllowed(group.getName()))
							return true;
					}
				}
			}
			
			return false;
		}
		
		// For any other context, the delegate's own rules decide.
		return delegate.checkPermission(request, context);
	}

	@Override
	public String getLoginUrl() {
		final HttpLoginService delegate = getDelegate();
		if (delegate == null)
			return null;
		return delegate.getLoginUrl();
	}

	@Override
	public void logout(HttpServletRequest request) {
		final HttpLoginService delegate = getDelegate();
		if (delegate == null)
			return;
		delegate.logout(request);
	}

	public ServiceMap getServiceMap() {
		return serviceMap;
	}

	public void setServiceMap(ServiceMap serviceMap) {
		this.serviceMap = serviceMap;
	}

	public ConfigurationService getConfigurationService() {
		return configurationService;
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

}
