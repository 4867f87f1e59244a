/*
 * Builds Bundle proxies whose headers hold only the X-Dojo-Package value given, if any, and whose
 * resources are file URLs under root.
 */
package org.evdevia.dojo.compressor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

/** Bundles for tests: their resources are the files below a folder, their headers the X-Dojo-Package given. */
class TestBundles {
	static Bundle bundle(final File root, String xDojoPackage) {
		final Dictionary<String, String> headers = new Hashtable<String, String>();
		if (xDojoPackage != null)
			headers.put("X-Dojo-Package", xDojoPackage);
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getHeaders":
				return headers;
			case "getResource":
				File f = new File(root, (String) args[0]);
				return f.isFile() ? f.toURI().toURL() : null;
			// Identity equality keeps two bundles with the same header distinct, which the
			// replacement test needs.
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				return null;
			}
		});
	}
}
