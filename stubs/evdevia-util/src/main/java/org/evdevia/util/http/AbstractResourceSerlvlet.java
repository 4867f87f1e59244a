/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http;

import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractResourceSerlvlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private List<AdditionalHeader> additionalHeaders;

	public void setAdditionalHeaders(List<AdditionalHeader> additionalHeaders) {
		this.additionalHeaders = additionalHeaders;
	}

	protected void propagateAdditionalHeaders(HttpServletResponse response, String path, String mimeType) {
		if (additionalHeaders == null)
			return;
		for (AdditionalHeader h : additionalHeaders) {
			if (h.matches(path, mimeType))
				response.setHeader(h.getName(), h.getValue());
		}
	}
}
