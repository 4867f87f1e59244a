/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A resolved resource whose bytes a servlet copies to the response.
 */
public interface HttpResource {
	InputStream getInputStream() throws IOException;
}
