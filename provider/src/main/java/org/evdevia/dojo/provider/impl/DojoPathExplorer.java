/*
 * Derives from an OSGi bundle's version the servlet paths and resource location for serving Dojo;
 * the getters other than getBundle return null until setBundle runs.
 */
package org.evdevia.dojo.provider.impl;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class DojoPathExplorer {
    private Bundle bundle;

    private String dojoServletPath;
    private String dojoLegacyServletPath;
    private String dojoVersion;
    private String dojoClassLoaderPath;

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;

        Version bundleVersion = this.bundle.getVersion();
        // Only major and minor count, so bundle version 1.6.2 gives "1.6" and legacy path
        // "/dojo-1.6".
        dojoVersion = bundleVersion.getMajor() + "." + bundleVersion.getMinor();

        dojoLegacyServletPath = "/dojo-" + dojoVersion;
        dojoServletPath = "/dojo";
        // Resolves to "/OSGI-INF/webapp/dojo", built from the fixed servlet path.
        dojoClassLoaderPath = "/OSGI-INF/webapp" + dojoServletPath;

    }

    public String getDojoServletPath() {
        return dojoServletPath;
    }

    public String getDojoLegacyServletPath() {
        return dojoLegacyServletPath;
    }

    public String getDojoVersion() {
        return dojoVersion;
    }

    public String getDojoClassLoaderPath() {
        return dojoClassLoaderPath;
    }
}
