/*
 * Concurrent cache of compressed scripts backed by two maps, one keyed by main module path and one
 * keyed by the pair of main path and plugin path. Plugin lookups build a fresh Pair, so hits
 * depend on Pair's equals and hashCode. clear() empties the two maps one after the other.
 */
package org.evdevia.dojo.compressor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.evdevia.util.lang.Pair;

public class CompressedResourceCache {
	private final ConcurrentMap<String, CompressedResource> mainModules = new ConcurrentHashMap<String, CompressedResource>();
	private final ConcurrentMap<Pair<String, String>, CompressedResource> pluginModules = new ConcurrentHashMap<Pair<String, String>, CompressedResource>();
	
	public void clear() {
		mainModules.clear();
		pluginModules.clear();
	}

	public CompressedResource getMainModule(String path) {
		return mainModules.get(path);
	}

	public CompressedResource getPluginModule(String mainPath, String pluginPath) {
		return pluginModules.get(new Pair<String, String>(mainPath, pluginPath));
	}

	public void addMainModule(String path, CompressedResource cr) {
		mainModules.put(path, cr);
	}

	public void addPluginModule(String mainPath, String pluginPath, CompressedResource cr) {
		pluginModules.put(new Pair<String, String>(mainPath, pluginPath), cr);
	}
}
