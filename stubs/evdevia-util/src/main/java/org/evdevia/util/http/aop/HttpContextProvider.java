/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.aop;

import org.aopalliance.intercept.MethodInvocation;

/**
 * The context, checked with HttpLoginService.checkPermission, of a service call.
 */
public interface HttpContextProvider {
	String getContextUrl(MethodInvocation invocation);
}
