/*
 * Derives the servlet paths, class-loader path and version strings for serving xStyle from an OSGi
 * bundle. setBundle computes every value at once, so each getter returns null until it has been
 * called.
 */
package org.evdevia.dojo.xStyle;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class XStylePathExplorer {

	private Bundle bundle;
	private String xStyleServletPath;
	private String xStyleLegacyServletPath;
	private String xStyleVersion;
	private String dojoApiVersion;
	private String xStyleClassLoaderPath;
	
	public Bundle getBundle() {
		return bundle;
	}
	
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
		final Version bundleVersion = this.bundle.getVersion();
		// Drops the qualifier, so bundle version 1.2.3.qualifier gives "1.2.3".
		xStyleVersion = bundleVersion.getMajor() + "." + bundleVersion.getMinor() + "." + bundleVersion.getMicro();
		// If the manifest lacks this header, toString throws NullPointerException after bundle and
		// xStyleVersion are already set.
		dojoApiVersion = bundle.getHeaders().get("X-Dojo-API-Version").toString();
		xStyleServletPath = "/dojo/xstyle";
		xStyleLegacyServletPath = "/dojo-" + dojoApiVersion + "/xstyle";
		// Must follow the servlet path assignment and yields "/OSGI-INF/webapp/dojo/xstyle".
		xStyleClassLoaderPath = "/OSGI-INF/webapp" + xStyleServletPath;
	}

	public String getDojoApiVersion() {
		return dojoApiVersion;
	}

	public String getXStyleLegacyServletPath() {
		return xStyleLegacyServletPath;
	}

	public String getXStyleServletPath() {
		return xStyleServletPath;
	}
	
	public String getXStyleVersion() {
		return xStyleVersion;
	}

	public String getXStyleClassLoaderPath() {
		return xStyleClassLoaderPath;
	}
}
