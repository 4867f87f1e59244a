package org.evdevia.dojo.compressor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.ResourceServlet;

/**
 * Resource servlet that binds the request's Referer header to a thread local
 * under the configured key while a GET request is being served.
 */
public class ReferrerAwareResourceServlet extends ResourceServlet {
	private static final long serialVersionUID = 8575776875781391013L;
	
	private final String refererThreadLocalKey;
	
	public ReferrerAwareResourceServlet(String refererThreadLocalKey) {
		super();
		this.refererThreadLocalKey = refererThreadLocalKey;
	}

	@Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String referer = req.getHeader("Referer");
		// Without a Referer header nothing is bound under the key for this request.
		if (referer == null)
			super.doGet(req, resp);
		else {
			ThreadLocalManager.bindResource(refererThreadLocalKey, referer);
			try {
				super.doGet(req, resp);
			} finally {
				// Unbinding in finally keeps the referer from lingering on a reused container
				// thread into a later request, even when serving throws.
				ThreadLocalManager.unbindResource(refererThreadLocalKey);
			}
		}
	}
	
	public void clearCache() {
		clearResourceInfos();
	}

}
