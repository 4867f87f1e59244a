/*
 * Reads one OSGi bundle's manifest and version and derives from them the Dojo API version, servlet
 * paths and a resource path, which the getters then return. Call setBundle first, since every
 * getter returns null until then.
 */
package org.evdevia.dojo.clazzes;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class DojoVersionExplorer {

	private Bundle bundle;
	private String dojoVersion;
	private String dojoServletPath;
	private String dojoLegacyServletPath;
	private String dojoClazzesVersion;
	private String dojoClassLoaderPath;

	public void setBundle(final Bundle bundle) {
		this.bundle = bundle;
		// A missing X-Dojo-API-Version header makes get return null, so toString throws
		// NullPointerException.
		this.dojoVersion = this.bundle.getHeaders().get("X-Dojo-API-Version").toString();
		this.dojoServletPath = "/dojo/clazzes";
		// For example, header value 1.6 gives "/dojo-1.6/clazzes".
		this.dojoLegacyServletPath = "/dojo-" + this.dojoVersion + "/clazzes";
		final Version bundleVersion = this.bundle.getVersion();
		// Drops the qualifier, so bundle version 2.3.1.SNAPSHOT yields "2.3.1".
		this.dojoClazzesVersion = bundleVersion.getMajor() + "." + bundleVersion.getMinor() + "."
			+ bundleVersion.getMicro();
		// Always "/OSGI-INF/webapp/dojo/clazzes", built from the fixed servlet path.
		this.dojoClassLoaderPath = "/OSGI-INF/webapp" + this.dojoServletPath;
	}

	public String getDojoVersion() {
		return this.dojoVersion;
	}

	public String getDojoServletPath() {
		return this.dojoServletPath;
	}

	public String getDojoLegacyServletPath() {
		return this.dojoLegacyServletPath;
	}

	public Bundle getBundle() {
		return this.bundle;
	}

	public String getDojoClazzesVersion() {
		return this.dojoClazzesVersion;
	}

	public String getDojoClassLoaderPath() {
		return this.dojoClassLoaderPath;
	}
}
