/*
 * Derives put-selector's version string and its serving and resource paths from an OSGi bundle.
 * setBundle computes every derived value at once, so the other getters return null until it has
 * been called.
 */
package org.evdevia.dojo.putSelector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class PutSelectorPathExplorer {
	private Bundle bundle;
	private String putSelectorServletPath;
	private String putSelectorLegacyServletPath;
	private String putSelectorVersion;
	private String dojoApiVersion;
	private String putSelectorClassLoaderPath;
	
    public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
		
		final Version bundleVersion = this.bundle.getVersion();
		// Drops the qualifier, so bundle version 1.2.3.SNAPSHOT becomes "1.2.3".
		this.putSelectorVersion = bundleVersion.getMajor() + "." + bundleVersion.getMinor() + "." + bundleVersion.getMicro();
		
		// The bundle must declare this header, or get returns null and toString throws.
		this.dojoApiVersion = this.bundle.getHeaders().get("X-Dojo-API-Version").toString();
    	this.putSelectorServletPath = "/dojo/put-selector";
		// A header value of "1.8" yields "/dojo-1.8/put-selector".
		this.putSelectorLegacyServletPath = "/dojo-" + dojoApiVersion + "/put-selector";
		// Evaluates to "/OSGI-INF/webapp/dojo/put-selector".
		this.putSelectorClassLoaderPath = "/OSGI-INF/webapp" + this.putSelectorServletPath;
	}

	public String getDojoApiVersion() {
		return dojoApiVersion;
	}

	public String getPutSelectorServletPath() {
		return putSelectorServletPath;
	}

	public String getPutSelectorLegacyServletPath() {
		return putSelectorLegacyServletPath;
	}

	public String getPutSelectorVersion() {
		return putSelectorVersion;
	}
	
	public String getPutSelectorClassLoaderPath() {
		return putSelectorClassLoaderPath;
	}
}
