/*
 * Renders Velocity templates as HTTP responses. For a GET or a form-encoded POST, processRequest
 * builds a context from a copy of the singletons plus the request, the resolved locale and time
 * zone, a Tools helper, and optional messages and services. renderResponse then maps the request
 * path to a template, rejects parent segments, and sets the content type and caching headers
 * before merging the template into the response. The thread locals that Tools bound are unbound in
 * a finally block. The engine comes from setEngine or is built by the factory given to
 * setEngineFactory.
 */
package org.evdevia.dojo.velocity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.VelocityException;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.aop.i18n.MessagesFactory;
import org.evdevia.util.http.AbstractResourceSerlvlet;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.RequestHelper;
import org.evdevia.util.http.ResponseHelper;
import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.http.sec.HttpCheckLoginHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.PageTokenService;
import org.osgi.service.http.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityServlet extends AbstractResourceSerlvlet {

	private static final long serialVersionUID = 1064988477221345796L;

	private static final Logger log = LoggerFactory.getLogger(VelocityServlet.class);

	/**
	 * Formats Expires values as HTTP dates with English day and month names. The static block
	 * fixes it to GMT.
	 */
	private static final DateFormat RFC822_DF = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	static {
		RFC822_DF.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private HttpLoginService loginService;

	private PageTokenService pageTokenService;

	private VelocityEngineFactory engineFactory; 
	private VelocityEngine engine;
	private String defaultTemplate;
	/**
	 * Used both to decode the template and as the response charset.
	 */
	private String templateEncoding = "UTF-8";
	private String messagesPath;
	private String resourcePath;
	private HttpContext httpContext;
	/**
	 * Zero or below sends no-cache headers instead of a lifetime.
	 */
	private int maxAgeSeconds;
	/**
	 * A path must match the whole pattern to be served uncached, even when maxAgeSeconds is
	 * positive.
	 */
	private Pattern nocacheRegex;
	
	/**
	 * Copied into each request's context, so it must be set before requests arrive: copying a null
	 * map throws.
	 */
	private Map<String,Object> singletons;
	
	@Override
	public String getServletInfo() {
		return "VelocityServlet[" + resourcePath + "]";
	}

	protected Context buildInitialContext(HttpServletRequest req) {
		// The copy keeps per-request entries out of the shared map. Entries added below, such as
		// req, locale or tools, hide singletons of the same name.
		Context context = new VelocityContext(new HashMap<String, Object>(singletons));
		context.put("req", req);

		// The locale comes from the logged-in user, then the locale query parameter, then the
		// request locale derived from Accept-Language.
		Locale locale = null;
		TimeZone timeZone = null;
		if (loginService != null) {
			locale = HttpCheckLoginHelper.getLoginLocale(loginService, req);
			timeZone = HttpCheckLoginHelper.getLoginTimeZone(loginService, req);
		}
		if (locale == null) {
			String loc_s = UrlHelper.getStringParameter(req.getQueryString(), "locale");
			if (loc_s != null)
				locale = LocaleHelper.localeFromXsLanguage(loc_s);
		}
		if (locale == null)
			locale = req.getLocale();

		// The time zone comes from the login, then the tz parameter, then the server default. An
		// unknown tz ID such as Nowhere gives GMT, not the default.
		if (timeZone == null) {
			String tz_s = UrlHelper.getStringParameter(req.getQueryString(), "tz");
			if (tz_s != null)
				timeZone = TimeZone.getTimeZone(tz_s);
		}
		if (timeZone == null)
			timeZone = TimeZone.getDefault();
		
		context.put("locale", locale);
		context.put("timeZone", timeZone);

		Tools tools = new Tools(locale);
		context.put("tools", tools);
		
		if (messagesPath != null) {
			// Messages load through the factory's class loader when a factory is set; otherwise
			// they use the thread's context class loader.
			ClassLoader cl = engineFactory != null ? engineFactory.getClassLoader() : Thread.currentThread().getContextClassLoader();
			Messages i18n = MessagesFactory.newMessages(locale, cl, messagesPath);
			context.put("i18n", i18n);
		}
		if (loginService != null)
			context.put("loginService", loginService);
		if (pageTokenService != null)
			context.put("pageTokenService", pageTokenService);

		// Binding is the last step, so if anything earlier throws, nothing is left bound.
		tools.bindLoginLocale();
		tools.bindLoginTimeZone(timeZone);

		return context;
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String resolvedPath = RequestHelper.getResolvedPath(req);
		// Built outside the try, which is safe only because buildInitialContext binds nothing
		// until its final steps.
		Context context = buildInitialContext(req);

		log.info("Processing request to [{}].", RequestHelper.getRequestUrl(req));
		
		try {
			renderResponse(context, resolvedPath, resp);
		}
		finally {
			// The helper is fetched again because a template may replace $tools. In that case the
			// bound keys are lost and only a warning is logged.
			Object tools_o = context.get("tools");
			if (tools_o instanceof Tools) {
				((Tools) tools_o).destroy();
			}
			else {
				log.warn("$tools has been replaced during the course of a velocity request, some thread locals may remain bound.");
			}
		}
	}

	protected void renderResponse(Context context, String resolvedPath, HttpServletResponse resp) throws IOException {
		String templatePath = resolvedPath;
		// An empty or missing path falls back to defaultTemplate, which may itself be null.
		if (templatePath == null || templatePath.isEmpty())
			templatePath = defaultTemplate;
		// Any .. segment with either slash, as in a/../b or a\..\b, is answered with 404 before
		// the name reaches the loader.
		if (templatePath != null && hasParentSegment(templatePath)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The prefix is joined with no separator added: prefix tpl/ and path index.vm give
		// tpl/index.vm, but prefix tpl gives tplindex.vm.
		String res = resourcePath == null ? templatePath : resourcePath + templatePath;
		
		// The template is loaded before anything is written to the response, so a lookup failure
		// leaves the response untouched.
		Template tmpl = engine.getTemplate(res, templateEncoding);
		Writer writer = new OutputStreamWriter(resp.getOutputStream(), templateEncoding);
		try {
			String mimeType = "text/html";
			if (httpContext != null) {
				// The MIME type is looked up from the path without the resourcePath prefix.
				// Unknown types stay text/html.
				String autoMimeType = httpContext.getMimeType(templatePath);
				if (autoMimeType != null)
					mimeType = autoMimeType;
			}
			resp.setContentType(mimeType + "; charset=" + templateEncoding);
			propagateAdditionalHeaders(resp, templatePath, mimeType);

			// Example: with maxAgeSeconds 3600 and a matching nocache pattern, the age becomes 0
			// and no-cache headers are sent. Otherwise Cache-Control is max-age=3600 and Expires
			// is now plus 3600000 ms.
			int maxAgeSecs = maxAgeSeconds;
			if (maxAgeSecs > 0 && nocacheRegex != null && nocacheRegex.matcher(templatePath).matches())
				maxAgeSecs = 0;
			
			if (maxAgeSecs <= 0)
				ResponseHelper.setNoCacheHeaders(resp);
			else {
				String expires;
				// SimpleDateFormat is not thread-safe, but the servlet serves requests concurrently
				synchronized (RFC822_DF) {
					// The 1000L keeps the product in long, so large ages cannot overflow int.
					expires = RFC822_DF.format(new Date(System.currentTimeMillis() + 1000L*maxAgeSecs));
				}
				resp.setHeader("Expires", expires);
				resp.setHeader("Cache-Control", "max-age=" + maxAgeSecs);
			}

			// Every header is set before merge writes the body, since headers cannot change once
			// output is committed.
			tmpl.merge(context, writer);
			writer.flush();
		}
		finally {
			// Close failures are only logged, so they never replace an exception thrown by merge.
			try { writer.close(); } catch (IOException e) { log.warn("Error closing servlet output stream writer for template [" + templatePath + "]", e); }
		}
	}
	
	private static boolean hasParentSegment(String path) {
		// Splits on both forward and back slashes.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment))
				return true;
		}
		return false;
	}

	protected void processMultiPartPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		throw new ServletException("Processing of multipart/form-data POST request is unimplemented.");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			processRequest(req, resp);
		}
		catch (VelocityException e) {
			// Turns a Velocity failure into a 500 with a generic message. Only the exception
			// message is logged, without the stack trace.
			log.error("VelocityServlet.doGet(): Swallowing Velocity Exception:\n[{}].", e.getMessage());
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Velocity Exception");
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// Form posts render just like GETs, multipart posts go to processMultiPartPost, and
			// any other content type is left to the base class.
			if ("application/x-www-form-urlencoded".equals(req.getContentType()))
				processRequest(req, resp);
			else if ("multipart/form-data".equals(req.getContentType()))
				processMultiPartPost(req, resp);
			else
				super.doPost(req, resp);
		}
		catch (VelocityException e) {
			log.error("VelocityServlet.doPost(): Swallowing Velocity Exception:\n[{}].", e.getMessage());
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Velocity Exception");
		}
	}
	
	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public HttpLoginService getLoginService() {
		return loginService;
	}

	public void setLoginService(HttpLoginService loginService) {
		this.loginService = loginService;
	}

	public PageTokenService getPageTokenService() {
		return pageTokenService;
	}

	public void setPageTokenService(PageTokenService pageTokenService) {
		this.pageTokenService = pageTokenService;
	}

	public VelocityEngineFactory getEngineFactory() {
		return engineFactory;
	}

	public void setEngineFactory(VelocityEngineFactory engineFactory) {
		this.engineFactory = engineFactory;
		// An engine is built only if none is set, so an earlier setEngine wins, while a later
		// setEngine replaces the built one.
		if (this.engineFactory != null && engine == null) 
			engine = this.engineFactory.newVelocityEngine();
	}
	
	
	public VelocityEngine getEngine() {
		return engine;
	}

	public void setEngine(VelocityEngine engine) {
		this.engine = engine;
	}

	public String getDefaultTemplate() {
		return defaultTemplate;
	}

	public void setDefaultTemplate(String defaultTemplate) {
		this.defaultTemplate = defaultTemplate;
	}

	public String getTemplateEncoding() {
		return templateEncoding;
	}

	public void setTemplateEncoding(String templateEncoding) {
		this.templateEncoding = templateEncoding;
	}

	public String getMessagesPath() {
		return messagesPath;
	}

	public void setMessagesPath(String messagesPath) {
		this.messagesPath = messagesPath;
	}
	
	public Map<String, Object> getSingletons() {
		return singletons;
	}

	public void setSingletons(Map<String, Object> singletons) {
		this.singletons = singletons;
	}

	public synchronized void setMaxAgeSeconds(int seconds) {
		this.maxAgeSeconds = seconds;
	}

	public synchronized int getMaxAgeSeconds() {
		return maxAgeSeconds;
	}

	public Pattern getNocacheRegex() {
		return nocacheRegex;
	}

	public void setNocacheRegex(Pattern nocacheRegex) {
		this.nocacheRegex = nocacheRegex;
	}
	
	/**
	 * The http context is used to determine the mime type for the web response.
	 */
	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpContext httpContext) {
		this.httpContext = httpContext;
	}
}
