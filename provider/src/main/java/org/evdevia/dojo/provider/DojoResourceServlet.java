/*
 * Serves resources through the base ResourceServlet and can swap a requested .js or .css path for
 * its uncompressed sibling when the deliverUncompressed init parameter is true. If that sibling is
 * not found, it logs a warning and serves the requested path instead.
 */
package org.evdevia.dojo.provider;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.evdevia.util.http.ResourceServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DojoResourceServlet extends ResourceServlet {
	private static final long serialVersionUID = -5598176661918517670L;

	private static final Logger log = LoggerFactory.getLogger(DojoResourceServlet.class);

	/**
	 * Defaults to false, so only the requested paths are served unless init or the setter turns
	 * this on.
	 */
	private boolean deliverUncompressed;

	/**
	 * Return the resource URL for the given resource path, with the first
	 * look up attempt being for the "uncompressed" version also, if the
	 * configuration setting dicated to do so via the <code>deliverUncompressed</code> parameter.
	 */
	@Override
	protected URL getResourceAsURL(String resPath) throws IOException {
		if (deliverUncompressed) {
			String up = null;

			// For example, "app.js" becomes "app.js.uncompressed.js". Any other extension leaves
			// up null and skips the extra lookup.
			if (resPath.endsWith(".js")) {
				up = resPath + ".uncompressed.js";
			} else if (resPath.endsWith(".css")) {
				up = resPath + ".uncompressed.css";
			}
			if (up != null) {
				URL url = super.getResourceAsURL(up);

				if (url != null) {
					if (log.isDebugEnabled())
						log.debug("Delivering uncompressed resource [{}].", up);
					return url;
				}
				// A null URL from the base lookup is treated as not found, so control falls
				// through to the requested path.
				if (log.isWarnEnabled())
					log.warn("Uncompressed resource [{}] not found, delivering compressed version.", up);
			}
		}
		return super.getResourceAsURL(resPath);
	}

	@Override
	public void init() throws ServletException {
		super.init();

		ServletConfig cfg = getServletConfig();

		String p = cfg.getInitParameter("deliverUncompressed");
		// An absent parameter keeps the current value. parseBoolean gives true only for "true" in
		// any letter case, and every other value gives false.
		if (p != null)
			setDeliverUncompressed(Boolean.parseBoolean(p));
	}

	public boolean isDeliverUncompressed() {
		return deliverUncompressed;
	}

	public void setDeliverUncompressed(boolean deliverUncompressed) {
		this.deliverUncompressed = deliverUncompressed;
	}
}
