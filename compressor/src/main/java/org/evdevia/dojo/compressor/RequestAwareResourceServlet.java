package org.evdevia.dojo.compressor;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.ResourceServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This extends the classic {@link ResourceServlet} and registers the current
 * {@link HttpServletRequest} as {@link ThreadLocal} resource using the
 * {@link ThreadLocalManager#bindResource(String, Object) indexing scheme
 * provided by the ThreadLocalManager} for the duration of a GET request.
 * Optionally, uncompressed variants of JavaScript and CSS resources are
 * delivered when available.
 */
public class RequestAwareResourceServlet extends ResourceServlet {
    private static final long serialVersionUID = 8575776875781391013L;
    private static final Logger log = LoggerFactory.getLogger(RequestAwareResourceServlet.class);

    /**
     * Key under which the current request is bound for the duration of a GET. It must match the
     * key the resolver reads.
     */
    private final String requestThreadLocalKey;
    private final boolean deliverUncompressed;
    
    public RequestAwareResourceServlet(String requestThreadLocalKey, boolean deliverUncompressed) {
        super();
        this.requestThreadLocalKey = requestThreadLocalKey;
        this.deliverUncompressed = deliverUncompressed;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Binds the request so resource resolution can reach it. Unbinding in finally keeps a
        // reused thread from carrying a stale request.
        ThreadLocalManager.bindResource(this.requestThreadLocalKey, req);
        try {
            super.doGet(req, resp);
        }
        finally {
            ThreadLocalManager.unbindResource(this.requestThreadLocalKey);
        }
    }

	@Override
	protected URL getResourceAsURL(String resPath) throws IOException {
		// Example: "dojo.js" is first looked up as "dojo.js.uncompressed.js". If that is missing,
		// a warning is logged and the compressed file is served.
		if (this.deliverUncompressed) {
			String up = null;
			if (resPath.endsWith(".js")) {
				up = resPath + ".uncompressed.js";
			}
			else if (resPath.endsWith(".css")) {
				up = resPath + ".uncompressed.css";
			}
			
			if (up != null) {
				URL url = super.getResourceAsURL(up);
				if (url != null) {
					if (log.isDebugEnabled()) {
						log.debug("Delivering uncompressed resource [{}].", up);
					}
					return url;
				}
				if (log.isWarnEnabled()) {
					log.warn("Uncompressed resource [{}] not found, delivering compressed version.", up);
				}
			}
		}
		
        return super.getResourceAsURL(resPath);
	}
	
	/**
	 * Drops the cached resource information so later requests look resources up again.
	 */
	public void clearCache() {
	    this.clearResourceInfos();
	}
}
