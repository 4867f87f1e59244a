/*
 * Derives a dgrid bundle's version string, servlet paths and resource path from an OSGi bundle;
 * setBundle must run first, since every getter returns null until then.
 */
package org.evdevia.dojo.dgrid;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class DgridPathExplorer {
	private Bundle bundle;
	
	private String dgridServletPath;
	private String dgridLegacyServletPath;
	private String dgridVersion;
	private String dojoApiVersion;
	private String dgridClassLoaderPath;

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;

		Version bundleVersion = this.bundle.getVersion();
		// Drops any qualifier, so bundle version 1.2.3.beta gives "1.2.3".
		this.dgridVersion = bundleVersion.getMajor() + "." + bundleVersion.getMinor() + "." + bundleVersion.getMicro();
		// If the X-Dojo-API-Version manifest header is absent, get returns null and toString
		// throws a NullPointerException.
		this.dojoApiVersion = this.bundle.getHeaders().get("X-Dojo-API-Version").toString();
		this.dgridServletPath = "/dojo/dgrid";
		// For example, API version 1.10 yields "/dojo-1.10/dgrid".
		this.dgridLegacyServletPath = "/dojo-" + dojoApiVersion + "/dgrid";
		// Must follow the assignment of dgridServletPath, giving "/OSGI-INF/webapp/dojo/dgrid".
		this.dgridClassLoaderPath = "/OSGI-INF/webapp" + dgridServletPath;
	}

	public String getDojoApiVersion() {
		return dojoApiVersion;
	}

	public String getDgridServletPath() {
		return dgridServletPath;
	}

	public String getDgridLegacyServletPath() {
		return dgridLegacyServletPath;
	}

	public String getDgridVersion() {
		return dgridVersion;
	}

	public String getDgridClassLoaderPath() {
		return dgridClassLoaderPath;
	}

}
