/*
 * Supplies one fixed context path for every invocation;
 * ConfigManagerHttpLoginService.checkPermission recognizes that path and applies its own allow
 * lists.
 */
package org.evdevia.dojo.configmanager.impl;

import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.util.http.aop.HttpContextProvider;

public class ConfigManagerContextProvider implements HttpContextProvider {
	public static final String CONFIGMANAGER_CONTEXT = "/dojo-config-manager/";
	
	@Override
	public String getContextUrl(MethodInvocation invocation) {
		return CONFIGMANAGER_CONTEXT;
	}
}
