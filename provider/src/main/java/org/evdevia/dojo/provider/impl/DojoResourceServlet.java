/*
 * Serves resources through the inherited servlet, but when the deliverUncompressed flag is on, a
 * request for a .js file is first tried as a sibling ending in .uncompressed.js, falling back to
 * the requested file if that sibling cannot be opened. The flag comes from the init parameter,
 * read in init after the superclass has initialised, or from the setter.
 */
package org.evdevia.dojo.provider.impl;

import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.evdevia.util.http.ResourceServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DojoResourceServlet extends ResourceServlet {
	private static final long serialVersionUID = -5598176661918517670L;

	private static final Logger log = LoggerFactory.getLogger(DojoResourceServlet.class);

	private boolean deliverUncompressed;
	
	@Override
	protected InputStream getResourceAsStream(String resPath) {
		/* Exchange compressed version of js files by uncompressed.js */
		if (deliverUncompressed && resPath.endsWith(".js")) {
			// For example, "dojo/dojo.js" becomes "dojo/dojo.js.uncompressed.js".
			String up = resPath + ".uncompressed.js";
			InputStream is = super.getResourceAsStream(up);
			if (is != null) {
				if (log.isDebugEnabled())
					log.debug("Delivering uncompressed resource [{}].", up);
				
				return is;
			}
			else {
				if (log.isWarnEnabled())
					log.warn("Uncompressed resource [{}] not found, delivering compressed version.", up);
			}
		}
		// Reached when the flag is off, the path does not end in .js, or the uncompressed sibling
		// returned null.
		return super.getResourceAsStream(resPath);
	}
	
	@Override
	public void init() throws ServletException {
		super.init();
		ServletConfig cfg = getServletConfig();
		String p = cfg.getInitParameter("deliverUncompressed");
		// A missing parameter leaves the flag unchanged, while any value other than "true",
		// ignoring case, sets it to false.
		if (p != null) {
			setDeliverUncompressed(Boolean.parseBoolean(p));
		}
	}

	public boolean isDeliverUncompressed() {
		return deliverUncompressed;
	}

	public void setDeliverUncompressed(boolean deliverUncompressed) {
		this.deliverUncompressed = deliverUncompressed;
	}
}
