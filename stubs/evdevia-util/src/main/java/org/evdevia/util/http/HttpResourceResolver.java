/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http;

import java.io.IOException;

/**
 * Resolves the resource at a path; null when there is none.
 */
public interface HttpResourceResolver {
	HttpResource resolveResource(String path, int bufferSize) throws IOException;
}
