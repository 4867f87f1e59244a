/*
 * Derives the servlet path, class-loader resource path and root URL from the major and minor
 * version of an OSGi bundle; setBundle must run before the getters, which otherwise return null.
 */
package org.evdevia.dojo.svgEdit.impl;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class SvgEditPathExplorer {

    private Bundle bundle;
    private String servletPath;
    private String classLoaderPath;
    private String rootUrl;
    
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
        Version bundleVersion = this.bundle.getVersion();
        // For bundle version 1.4.2 this gives "/svg-edit-1.4", "/OSGI-INF/webapp/svg-edit-1.4" and
        // "/svg-edit-1.4/".
        String version = bundleVersion.getMajor() + "." + bundleVersion.getMinor();
        
        this.servletPath = "/svg-edit-" + version;
        this.classLoaderPath = "/OSGI-INF/webapp" + servletPath;
        this.rootUrl = servletPath + "/";
    }
    
    public String getVersion() {
        // Returns the full version string, unlike the paths, which keep only major and minor.
        return bundle.getVersion().toString();
    }
    
    public String getServletPath() {
        return servletPath;
    }
    
    public String getClassLoaderPath() {
        return classLoaderPath;
    }
    
    public String getRootUrl() {
        return rootUrl;
    }

}
