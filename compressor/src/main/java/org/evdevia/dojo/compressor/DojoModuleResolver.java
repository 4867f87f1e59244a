/*
 * Keeps a registry of Dojo packages, each tied to a bundle and indexed both by package name and by
 * URL, and maps module names or URLs onto resources in those bundles. Name lookups prefer a
 * two-segment package prefix over a one-segment one, while URL lookups strip trailing path
 * segments until a registered URL matches. Both maps and the configuration are guarded by the
 * instance lock, but resources are opened outside it. The same registry also classifies a URL as a
 * main, plugin or ordinary module and finds a page's main module from its Referer.
 */
package org.evdevia.dojo.compressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DojoModuleResolver {

	private static final Logger log = LoggerFactory.getLogger(DojoModuleResolver.class);

	private final Map<String, DojoBundlePackage> dojoPackages = new HashMap<String, DojoBundlePackage>();
	private final Map<String, DojoBundlePackage> dojoPackagesByUrl = new HashMap<String, DojoBundlePackage>();
	private CompressorConfiguration configuration;

	/**
	 * Re-registering a name from the same bundle returns false and leaves the URL map untouched; a
	 * package from another bundle replaces the name entry and also takes the URL entry.
	 */
	public synchronized boolean addDojoPackage(final DojoBundlePackage bundlePackage) {
		log.info("Registering package [{}] from bundle [{}].", bundlePackage.getName(), bundlePackage.getBundle());
		final DojoBundlePackage old = dojoPackages.put(bundlePackage.getName(), bundlePackage);
		if (old != null) {
			if (old.getBundle() == bundlePackage.getBundle())
				return false;
			log.warn("Replaced package [{}] from bundle [{}] with package from bundle [{}].", bundlePackage.getName(),
					old.getBundle(), bundlePackage.getBundle());
		}
		dojoPackagesByUrl.put(bundlePackage.getUrl(), bundlePackage);
		return true;
	}

	/**
	 * Returns false, leaving the URL entry in place, when another bundle has since replaced the
	 * package at that URL; entries that another bundle holds stay.
	 */
	public synchronized boolean removeDojoPackage(final DojoBundlePackage bundlePackage) {
		log.info("Deregistering package [{}] from bundle [{}].", bundlePackage.getName(), bundlePackage.getBundle());
		// The entry is removed first and put back when another bundle owns it, so only the owning
		// bundle's registration disappears.
		final DojoBundlePackage old = dojoPackages.remove(bundlePackage.getName());
		if (old == null) {
			log.warn("Cannot find package [{}] from bundle [{}] to be deregistered.", bundlePackage.getName(),
					bundlePackage.getBundle());
		} else if (old.getBundle() != bundlePackage.getBundle()) {
			dojoPackages.put(bundlePackage.getName(), old);
		}
		final DojoBundlePackage oldByUrl = dojoPackagesByUrl.remove(bundlePackage.getUrl());
		if (oldByUrl == null || oldByUrl.getBundle() == bundlePackage.getBundle())
			return true;
		dojoPackagesByUrl.put(bundlePackage.getUrl(), oldByUrl);
		return false;
	}

	public synchronized void clear() {
		dojoPackages.clear();
		dojoPackagesByUrl.clear();
	}

	public synchronized CompressorConfiguration getConfiguration() {
		return configuration;
	}

	public synchronized void setConfiguration(final CompressorConfiguration configuration) {
		this.configuration = configuration;
	}

	private synchronized DojoBundlePackage findPackageByUrl(final String path) {
		DojoBundlePackage ret = dojoPackagesByUrl.get(path);
		// Example: "/pkg/a/b.js" tries the full path, then "/pkg/a", then "/pkg". The loop stops
		// at index 0, so the empty prefix is never looked up.
		for (int spos = path.length() - 1; ret == null && (spos = path.lastIndexOf('/', spos)) > 0; --spos) {
			ret = dojoPackagesByUrl.get(path.substring(0, spos));
		}
		return ret;
	}

	private InputStream resolveUrlInner(final String path, final String ext, final boolean tryUncompressed)
			throws IOException {
		// locate the first slash
		int spos = path.indexOf('/');
		// A module name without a slash throws instead of returning null.
		if (spos < 0)
			throw new IllegalArgumentException("DOJO module path [" + path + "] does not contain a slash.");
		DojoBundlePackage dpkg;
		final String res;

		// A leading slash marks a URL, which is looked up under OSGI-INF/webapp in the owning
		// bundle.
		if (spos == 0) {
			// we have an explicit URL
			dpkg = findPackageByUrl(path);
			if (dpkg == null) {
				log.warn("DOJO module URL [" + path + "] does not match a registered package.");
				return null;
			}
			res = "OSGI-INF/webapp" + path;
		} else {
			// we have a named file or package
			final String pkg = path.substring(0, spos);
			// what package?
			synchronized (this) {
				// For "a/b/c", package "a/b" is tried before "a"; if "a/b" matches, the rest
				// starts at "/c", giving location + "/c" + ext, otherwise location + "/b/c" + ext.
				int spos2 = path.indexOf('/', spos + 1);
				if (spos2 >= 0) {
					dpkg = dojoPackages.get(path.substring(0, spos2));
					if (dpkg != null) {
						spos = spos2;
					}
				} else {
					dpkg = null;
				}
				if (dpkg == null) {
					dpkg = dojoPackages.get(pkg);
				}
			}
			if (dpkg == null) {
				log.warn("DOJO module path [" + path + "] contains unknown package name [" + pkg + "].");
				return null;
			}
			res = ext == null ? dpkg.getLocation() + path.substring(spos) : dpkg.getLocation() + path.substring(spos)
					+ ext;
		}
		URL url = null;
		// For "x/y" with ext ".js", "x/y.js.uncompressed.js" (as a Dojo build names it) is tried
		// first, then "x/y.js".
		if (tryUncompressed) {
			// The ".uncompressed" marker goes before the extension, or at the end when ext is
			// null.
			final String ures = ext == null ? res + ".uncompressed" : res + ".uncompressed" + ext;
			url = dpkg.getBundle().getResource(ures);
		}
		if (url == null)
			url = dpkg.getBundle().getResource(res);
		if (url == null) {
			log.warn("Cannot find resource [" + res + "] in DOJO package [" + dpkg.getName() + "].");
			return null;
		}
		// The caller owns the returned stream and must close it.
		return url.openStream();
	}

	public InputStream resolveUrlInputStream(final String path, final boolean tryUncompressed) throws IOException {
		return resolveUrlInner(path, null, tryUncompressed);
	}

	public InputStream resolveModuleInputStream(final String path, final boolean tryUncompressed) throws IOException {
		return resolveUrlInner(path, ".js", tryUncompressed);
	}

	public Reader resolveUrl(final String path, final boolean tryUncompressed) throws IOException {
		final InputStream is = resolveUrlInner(path, null, tryUncompressed);
		if (is == null)
			return null;
		// Resources are always decoded as UTF-8.
		return new InputStreamReader(is, "UTF-8");
	}

	public Reader resolveModule(final String path, final boolean tryUncompressed) throws IOException {
		final InputStream is = resolveUrlInner(path, ".js", tryUncompressed);
		if (is == null)
			return null;
		return new InputStreamReader(is, "UTF-8");
	}

	/**
	 * For a Referer whose path is "/app/index.html", the directory "/app" must exactly match a
	 * registered package URL, because no parent walk is done here. A page at the root, or a null,
	 * pathless or unparsable Referer, gives null.
	 */
	public String getMainModuleFromReferrer(final String referrer) {
		if (referrer == null)
			return null;

		try {
			final URI uri = new URI(referrer);
			final String path = uri.getPath();
			if (path == null)
				return null;
			final int spos = path.lastIndexOf('/');
			if (spos <= 0)
				return null;
			final String modPath = path.substring(0, spos);
			final DojoBundlePackage dpkg;
			synchronized (this) {
				dpkg = dojoPackagesByUrl.get(modPath);
			}
			if (dpkg == null)
				return null;
			return dpkg.getMainModule();
		} catch (final URISyntaxException e) {
			log.warn("Invalid refererr URI [" + referrer + "] given.");
			return null;
		}
	}

	/**
	 * Returns null for a URL outside every registered package; otherwise it returns MAIN on an
	 * exact match with the package's main module, PLUGIN if the package lists the URL as a plugin,
	 * and ORDINARY for anything else.
	 */
	public ModuleType getTypeOfUrl(final String path) throws IOException {
		final DojoBundlePackage dpkg = findPackageByUrl(path);
		if (dpkg == null) {
			log.warn("DOJO module URL [" + path + "] contains unregistered resource [" + path + "].");
			return null;
		}
		if (path.equals(dpkg.getMainModule()))
			return ModuleType.MAIN;
		if (dpkg.isPluginModule(path))
			return ModuleType.PLUGIN;
		return ModuleType.ORDINARY;
	}

}
