/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.sec;

public class LoginRequiredException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String loginUrl;

	public LoginRequiredException(String loginUrl) {
		super("Login required at [" + loginUrl + "]");
		this.loginUrl = loginUrl;
	}

	public String getLoginUrl() {
		return loginUrl;
	}
}
