/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.aop;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.Principal;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.LoginRequiredException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Exposes one service interface over HTTP as JSON: a POST of {"method", "params", "id"} answers
 * {"result", "id"} or {"error", "id"}. With a login service and a context provider, a call needs a
 * login (401) and the login service's permission for the call's context (403).
 */
public class ServiceExporterServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final Gson gson = new Gson();
	private Object service;
	private Class<?> serviceInterface;
	private HttpLoginService loginService;
	private HttpContextProvider contextProvider;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JsonObject call = JsonParser.parseReader(req.getReader()).getAsJsonObject();
		JsonElement id = call.get("id");
		JsonArray params = call.has("params") ? call.getAsJsonArray("params") : new JsonArray();
		Method method = findMethod(call.get("method").getAsString(), params.size());
		if (method == null) {
			answer(resp, HttpServletResponse.SC_BAD_REQUEST, "error", gson.toJsonTree("Unknown method"), id);
			return;
		}
		Type[] types = method.getGenericParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < args.length; ++i)
			args[i] = gson.fromJson(params.get(i), types[i]);
		ThreadLocalManager.bindResource(HttpAwareSupport.REQUEST_KEY, req);
		try {
			MethodInvocation invocation = new Invocation(method, args);
			if (loginService != null && contextProvider != null) {
				Principal principal = loginService.checkLogin(req);
				if (principal == null)
					throw new LoginRequiredException(loginService.getLoginUrl());
				if (!loginService.checkPermission(req, contextProvider.getContextUrl(invocation))) {
					answer(resp, HttpServletResponse.SC_FORBIDDEN, "error", gson.toJsonTree("Permission denied"), id);
					return;
				}
				ThreadLocalManager.bindResource(ThreadLocalManager.LOGIN_PRINCIPAL_KEY, principal);
			}
			Object result;
			try {
				result = invocation.proceed();
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			answer(resp, HttpServletResponse.SC_OK, "result", gson.toJsonTree(result), id);
		} catch (LoginRequiredException e) {
			JsonObject error = new JsonObject();
			error.addProperty("loginUrl", e.getLoginUrl());
			answer(resp, HttpServletResponse.SC_UNAUTHORIZED, "error", error, id);
		} catch (Throwable e) {
			log("Call of [" + method + "] failed", e);
			answer(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "error", gson.toJsonTree(String.valueOf(e)), id);
		} finally {
			ThreadLocalManager.unbindResource(ThreadLocalManager.LOGIN_PRINCIPAL_KEY);
			ThreadLocalManager.unbindResource(HttpAwareSupport.REQUEST_KEY);
		}
	}

	private Method findMethod(String name, int parameterCount) {
		for (Method m : serviceInterface.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == parameterCount)
				return m;
		}
		return null;
	}

	private void answer(HttpServletResponse resp, int status, String key, JsonElement value, JsonElement id) throws IOException {
		JsonObject answer = new JsonObject();
		answer.add(key, value);
		answer.add("id", id);
		resp.setStatus(status);
		resp.setContentType("application/json; charset=UTF-8");
		resp.getWriter().write(gson.toJson(answer));
	}

	/** The call of method with args on the service. */
	private class Invocation implements MethodInvocation {
		private final Method method;
		private final Object[] args;

		Invocation(Method method, Object[] args) {
			this.method = method;
			this.args = args;
		}

		public Method getMethod() {
			return method;
		}

		public Object[] getArguments() {
			return args;
		}

		public Object proceed() throws Throwable {
			return method.invoke(service, args);
		}

		public Object getThis() {
			return service;
		}

		public AccessibleObject getStaticPart() {
			return method;
		}
	}

	public void setService(Object service) {
		this.service = service;
	}

	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setLoginService(HttpLoginService loginService) {
		this.loginService = loginService;
	}

	public void setContextProvider(HttpContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}
}
