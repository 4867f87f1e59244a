/*
 * A per-request helper for templates. It offers formatting and date parsing in either the request
 * locale or fixed English, string-to-number conversion, clock access and thread-local binding.
 * Each key bound through bindThreadLocalResource is recorded. destroy then unbinds the recorded
 * keys in reverse order and forgets them.
 */
package org.evdevia.dojo.velocity;

import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.UrlHelper;

public class Tools {
	
	private final Locale locale;
	
	/**
	 * Created on the first bind. Until then getThreadLocalKeys returns null, not an empty list.
	 */
	private List<String> threadLocalKeys;
	
	public Tools(Locale locale) {
		this.locale = locale;
	}
	
	public String fmtl(String fmt, Object ...args) {
		return String.format(locale, fmt, args);
	}

	/**
	 * English keeps output the same for every user. For example, %.1f of 1234.5 gives 1234.5 here,
	 * while fmtl under a German locale gives 1234,5.
	 */
	public String fmtc(String fmt, Object ...args) {
		return String.format(Locale.ENGLISH, fmt, args);
	}
	
	public String appendLocaleToUrl(String url) {
		return UrlHelper.appendQueryParameterToUrl(url, "locale", LocaleHelper.toXsLanguage(locale));
	}

	public Integer parseInt(String s) {
		return Integer.valueOf(s);
	}
	
	public Long parseLong(String s) {
		return Long.valueOf(s);
	}
	
	public Double parseDouble(String s) {
		return Double.valueOf(s);
	}
	
	public Boolean parseBoolean(String s) {
		return Boolean.valueOf(s);
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	public Date currentDate() {
		return new Date();
	}

	public Date millisToDate(long millis) {
		return new Date(millis);
	}
	
	/**
	 * Month and day names in the value must match the request locale's language; otherwise
	 * ParseException is thrown.
	 */
	public Date parseDateL(String pattern, String value) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat(pattern, locale);
		return df.parse(value);
	}

	public Date parseDateC(String pattern, String value) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
		return df.parse(value);
	}
	
	public void bindThreadLocalResource(String key, Object resource) {
		ThreadLocalManager.bindResource(key, resource);
		if (threadLocalKeys == null)
			threadLocalKeys = new ArrayList<String>();
		// Duplicate keys are kept, so a key bound twice is unbound twice by destroy.
		threadLocalKeys.add(key);
	}
	
	public void bindLoginLocale() {
		bindThreadLocalResource("org.evdevia.login::Locale", locale);
	}
	
	public void bindLoginTimeZone(TimeZone tz) {
		bindThreadLocalResource("org.evdevia.login::TimeZone", tz);
	}
	
	public void bindLoginPrincipal(Principal principal) {
		bindThreadLocalResource("org.evdevia.login::Principal", principal);
	}
	
	public List<String> getThreadLocalKeys() {
		if (threadLocalKeys == null)
			return null;
		return Collections.unmodifiableList(threadLocalKeys);
	}
	
	public void destroy() {
		if (null != threadLocalKeys) {
			// Counts down from size, so keys are unbound in reverse order of binding. Clearing the
			// list afterwards makes a second destroy a no-op.
			int i = threadLocalKeys.size();
			while (--i >= 0)
				ThreadLocalManager.unbindResource(threadLocalKeys.get(i));
			threadLocalKeys = null;
		}
	}
}
