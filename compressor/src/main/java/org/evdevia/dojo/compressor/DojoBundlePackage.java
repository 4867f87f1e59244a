/*
 * Describes one Dojo package served from an OSGi bundle: its name, location, URL, main module,
 * plugin modules and whether a resource servlet is exported. All fields are final and set once in
 * the constructor; the plugin set is kept as passed.
 */
package org.evdevia.dojo.compressor;

import java.util.Set;

import org.osgi.framework.Bundle;

public class DojoBundlePackage {
	private final Bundle bundle;
	private final String name;
	private final String location;
	private final String url;
	private final String mainModule;
	private final Set<String> pluginModules;
	private final boolean exportResourceServlet;
	
	public DojoBundlePackage(Bundle bundle, String name, String location, String url, String mainModule, Set<String> pluginModules, boolean exportResourceServlet) {
		super();
		this.bundle = bundle;
		this.name = name;
		this.location = location;
		this.url = url;
		this.mainModule = mainModule;
		this.pluginModules = pluginModules;
		this.exportResourceServlet = exportResourceServlet;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getUrl() {
		return url;
	}

	public String getMainModule() {
		return mainModule;
	}

	public Set<String> getPluginModules() {
		return pluginModules;
	}
	
	/**
	 * A package without a plugin set reports false for every module.
	 */
	public boolean isPluginModule(String module) {
		if (pluginModules == null)
			return false;
		return pluginModules.contains(module);
	}
	
	/**
	 * A name containing a slash, such as a/b, marks a nested package.
	 */
	public boolean isSubPackage() {
		return name.indexOf('/') >= 0;
	}

	public boolean isExportResourceServlet() {
		return exportResourceServlet;
	}
}
