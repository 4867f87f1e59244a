/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http.sec;

public interface PageTokenService {
}
