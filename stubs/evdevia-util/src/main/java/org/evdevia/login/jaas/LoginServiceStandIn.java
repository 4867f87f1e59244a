/*
 * Plain stand-in for the sign-in service org.evdevia.login.jaas, which is not rebuilt here. Users,
 * passwords and groups come from the configuration of PID org.evdevia.login.jaas, as
 * user.NAME=PASSWORD,GROUP,... with an optional realm (default karaf); a POST of user and password
 * to the login URL keeps the principal REALM/NAME in the HTTP session.
 */
package org.evdevia.login.jaas;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.evdevia.util.http.sec.HttpLoginService;
import org.osgi.service.cm.ManagedService;

public class LoginServiceStandIn extends HttpServlet implements HttpLoginService, ManagedService {
	private static final long serialVersionUID = 1L;
	public static final String LOGIN_URL = "/login";
	private static final String SESSION_KEY = LoginServiceStandIn.class.getName();

	/** User name to password followed by the user's groups. */
	private volatile Map<String, List<String>> users = new HashMap<String, List<String>>();
	private volatile String realm = "karaf";

	@SuppressWarnings("rawtypes")
	@Override
	public void updated(Dictionary properties) {
		Map<String, List<String>> u = new HashMap<String, List<String>>();
		String r = "karaf";
		if (properties != null) {
			for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement().toString();
				if (key.startsWith("user."))
					u.put(key.substring(5), Arrays.asList(properties.get(key).toString().split("\\s*,\\s*")));
			}
			if (properties.get("realm") != null)
				r = properties.get("realm").toString();
		}
		users = u;
		realm = r;
	}

	/** POST user and password: 200 and the principal kept in the session, or 401. */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String user = req.getParameter("user");
		List<String> entry = user == null ? null : users.get(user);
		if (entry == null || !entry.get(0).equals(req.getParameter("password"))) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user or password");
			return;
		}
		List<NamedPrincipal> groups = new ArrayList<NamedPrincipal>();
		for (String group : entry.subList(1, entry.size()))
			groups.add(new NamedPrincipal(group));
		HttpSession session = req.getSession(true);
		session.setAttribute(SESSION_KEY, new NamedPrincipal(realm + "/" + user));
		session.setAttribute(SESSION_KEY + ".groups", groups);
		resp.setContentType("text/plain");
		resp.getWriter().println("Logged in as " + realm + "/" + user);
	}

	@Override
	public Principal checkLogin(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (Principal) session.getAttribute(SESSION_KEY);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends Principal> checkLoginGroups(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (List<NamedPrincipal>) session.getAttribute(SESSION_KEY + ".groups");
	}

	@Override
	public boolean checkPermission(HttpServletRequest request, String context) {
		return checkLogin(request) != null;
	}

	@Override
	public Locale getLocale(HttpServletRequest request) {
		return request.getLocale();
	}

	@Override
	public TimeZone getTimeZone(HttpServletRequest request) {
		return TimeZone.getDefault();
	}

	@Override
	public String getLoginUrl() {
		return LOGIN_URL;
	}

	@Override
	public void logout(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null)
			session.invalidate();
	}

	static class NamedPrincipal implements Principal, Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;

		NamedPrincipal(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
