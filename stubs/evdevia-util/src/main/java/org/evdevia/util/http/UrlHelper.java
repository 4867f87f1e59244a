/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlHelper {
	private UrlHelper() { }

	public static String appendQueryParameterToUrl(String url, String name, String value) {
		return url + (url.indexOf('?') < 0 ? '?' : '&') + encode(name) + "=" + encode(value);
	}

	/**
	 * The decoded value of the first parameter called name in the query string, null when absent.
	 */
	public static String getStringParameter(String queryString, String name) {
		if (queryString == null)
			return null;
		for (String param : queryString.split("&")) {
			int eq = param.indexOf('=');
			String key = eq < 0 ? param : param.substring(0, eq);
			if (name.equals(decode(key)))
				return eq < 0 ? "" : decode(param.substring(eq + 1));
		}
		return null;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
