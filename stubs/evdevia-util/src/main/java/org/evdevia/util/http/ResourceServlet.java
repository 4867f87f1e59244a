/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves resourcePath plus the request's path info, through the delegate resolver when one is
 * set and through getResourceAsStream otherwise.
 */
public class ResourceServlet extends AbstractResourceSerlvlet {
	private static final long serialVersionUID = 1L;
	private static final int BUFFER_SIZE = 8192;

	private String resourcePath = "";
	private HttpResourceResolver delegateResolver;
	private int maxAgeSeconds;
	private Set<String> excludeMimeTypes;
	/** Last-Modified of each path served, in milliseconds rounded to seconds. */
	private final Map<String, Long> resourceInfos = new ConcurrentHashMap<String, Long>();

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public void setDelegateResolver(HttpResourceResolver delegateResolver) {
		this.delegateResolver = delegateResolver;
	}

	public void setMaxAgeSeconds(int maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}

	public void setExcludeMimeTypes(Set<String> excludeMimeTypes) {
		this.excludeMimeTypes = excludeMimeTypes;
	}

	/**
	 * The servlet context's resource; under the OSGi HTTP service, the registering bundle's.
	 */
	protected URL getResourceAsURL(String path) throws IOException {
		return getServletContext().getResource(path);
	}

	protected InputStream getResourceAsStream(String path) {
		try {
			URL url = getResourceAsURL(path);
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			log("Cannot open resource [" + path + "]", e);
			return null;
		}
	}

	protected void clearResourceInfos() {
		resourceInfos.clear();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = resourcePath + (req.getPathInfo() == null ? "" : req.getPathInfo());
		Long lastModified = resourceInfos.get(path);
		long ifModifiedSince = req.getDateHeader("If-Modified-Since");
		if (lastModified != null && ifModifiedSince >= lastModified) {
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		InputStream in;
		if (delegateResolver != null) {
			HttpResource resource = delegateResolver.resolveResource(path, BUFFER_SIZE);
			in = resource == null ? null : resource.getInputStream();
		} else
			in = getResourceAsStream(path);
		if (in == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			if (lastModified == null) {
				lastModified = System.currentTimeMillis() / 1000 * 1000;
				resourceInfos.put(path, lastModified);
			}
			String mimeType = getServletContext().getMimeType(path);
			if (mimeType != null)
				resp.setContentType(mimeType);
			resp.setDateHeader("Last-Modified", lastModified);
			if (maxAgeSeconds > 0)
				resp.setHeader("Cache-Control", "max-age=" + maxAgeSeconds);
			else
				ResponseHelper.setNoCacheHeaders(resp);
			propagateAdditionalHeaders(resp, path, mimeType);
			String acceptEncoding = req.getHeader("Accept-Encoding");
			boolean gzip = acceptEncoding != null && acceptEncoding.contains("gzip")
				&& (mimeType == null || excludeMimeTypes == null || !excludeMimeTypes.contains(mimeType));
			OutputStream out = resp.getOutputStream();
			if (gzip) {
				resp.setHeader("Content-Encoding", "gzip");
				out = new GZIPOutputStream(out, BUFFER_SIZE);
			}
			byte[] buf = new byte[BUFFER_SIZE];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.close();
		} finally {
			in.close();
		}
	}
}
