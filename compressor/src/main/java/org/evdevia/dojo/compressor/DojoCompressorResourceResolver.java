/*
 * Serves Dojo resources over HTTP, returning either a module's raw stream or a compressed build of
 * a JavaScript module. Non-".js" paths, and ".js" paths when uncompressed delivery is configured
 * and the module resolves, are streamed as they are. Other ".js" paths are typed by the module
 * resolver and compressed through DojoCompressorHelper, and the results are kept in the resource
 * cache. The current HttpServletRequest is read from a thread-local under the configured key, so
 * it must be bound before resolveResource runs, or the Referer and context URL fall back to null.
 */
package org.evdevia.dojo.compressor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.HttpResource;
import org.evdevia.util.http.HttpResourceResolver;
import org.evdevia.util.http.InputStreamHttpResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DojoCompressorResourceResolver implements HttpResourceResolver {

	private static final Logger log = LoggerFactory.getLogger(DojoCompressorResourceResolver.class);

	private final String requestThreadLocalKey;
	private final DojoModuleResolver moduleResolver;
	private final CompressedResourceCache resourceCache;

	public DojoCompressorResourceResolver(String requestThreadLocalKey, DojoModuleResolver moduleResolver,
			CompressedResourceCache resourceCache) {
		this.requestThreadLocalKey = requestThreadLocalKey;
		this.moduleResolver = moduleResolver;
		this.resourceCache = resourceCache;
	}

	private CompressedResource compressModule(final String path, final Set<String> excludedModules,
			final ModuleType type) throws IOException {
		// The request is null when nothing is bound under the key; then contextUrl stays null
		// unless one is configured.
		final HttpServletRequest req = (HttpServletRequest) ThreadLocalManager.getBoundResource(requestThreadLocalKey);
		final URL configuredUrl = moduleResolver.getConfiguration().getContextUrl();
		// A configured context URL wins; otherwise one is built from the request's scheme, local
		// address and local port with path "/".
		final URL contextUrl = configuredUrl != null ? configuredUrl : req == null ? null : new URL(req.getScheme(), req.getLocalAddr(), req.getLocalPort(),
				"/");
		return DojoCompressorHelper.compressJsFile(moduleResolver, excludedModules, path, type, contextUrl);
	}

	private CompressedResource findOrCompressOrdinary(final String path, final ModuleType type) throws IOException {
		// Only non-null results are cached, so a failed compression is retried on the next
		// request.
		CompressedResource ret = resourceCache.getMainModule(path);
		if (ret == null) {
			Set<String> excludedModules = null;
			// For any type other than ORDINARY, everything dojo/dojo provides, the AMD
			// pseudo-modules and the dojo, dojox and dijit names are left out of the build;
			// ORDINARY passes null.
			if (type != ModuleType.ORDINARY) {
				final DojoProvisionAnalyser analyser = new DojoProvisionAnalyser(moduleResolver);
				analyser.analyseModule("dojo/dojo");
				excludedModules = analyser.getProvidedModules();
				excludedModules.add("module");
				excludedModules.add("require");
				excludedModules.add("exports");
				excludedModules.add("dojo");
				excludedModules.add("dojox");
				excludedModules.add("dijit");
			}

			ret = compressModule(path, excludedModules, type);
			if (ret != null)
				resourceCache.addMainModule(path, ret);
		}
		return ret;
	}

	/**
	 * Needs a non-null excludedModules, since its size is logged before compressing.
	 */
	private CompressedResource findOrCompressPlugin(final String mainPath, final String pluginPath,
			final Set<String> excludedModules) throws IOException {
		// The cache key is the pair of main and plugin path, so one plugin reached from two main
		// modules is compressed and stored twice.
		CompressedResource ret = resourceCache.getPluginModule(mainPath, pluginPath);
		if (ret == null) {
			log.info("Compressing plugin [{}] relative to main module [{}] with [{}] excluded modules.", pluginPath,
					mainPath, excludedModules.size());
			ret = compressModule(pluginPath, excludedModules, ModuleType.PLUGIN);
			if (ret != null)
				resourceCache.addPluginModule(mainPath, pluginPath, ret);
		}
		return ret;
	}

	@Override
	public HttpResource resolveResource(final String path, final int bufferSize) throws IOException {
		final boolean isJs = path.endsWith(".js");
		// uncompressed?
		InputStream is = null;
		final boolean deliverUncompressed = moduleResolver.getConfiguration().isDeliverUncompressed();
		if (isJs) {
			// With uncompressed delivery off, a ".js" path is never streamed raw and always goes
			// to compression.
			if (deliverUncompressed)
				// try module first
				is = moduleResolver.resolveModuleInputStream(path, true);
		} else {
			is = moduleResolver.resolveUrlInputStream(path, false);
		}
		if (is == null) {
			// An unresolvable non-".js" path yields null rather than being compressed.
			if (!isJs)
				return null;
			final ModuleType type = moduleResolver.getTypeOfUrl(path);
			if (type == null)
				return null;
			String mainModule = null;
			CompressedResource mainResource = null;
			// For a plugin, the Referer page's directory names the main module; the plugin is then
			// built without the modules that main module already includes.
			if (type == ModuleType.PLUGIN) {
				final HttpServletRequest req = (HttpServletRequest) ThreadLocalManager
						.getBoundResource(requestThreadLocalKey);
				final String referer = req == null ? null : req.getHeader("Referer");
				mainModule = moduleResolver.getMainModuleFromReferrer(referer);
				if (mainModule != null) {
					mainResource = findOrCompressOrdinary(mainModule, ModuleType.MAIN);
				}
			}
			CompressedResource cr;
			// Falls back to compressing the path on its own when there is no Referer, no
			// registered main module, or the main module failed to compress.
			if (mainModule == null || mainResource == null) {
				cr = findOrCompressOrdinary(path, type);
			} else {
				final Set<String> excludedModules = mainResource.getIncludedModules();
				cr = findOrCompressPlugin(mainModule, path, excludedModules);
			}
			if (cr == null)
				return null;
			// Only the compressed bytes use the caller's buffer size; the raw stream below is
			// wrapped with the one-argument constructor.
			return new InputStreamHttpResource(new ByteArrayInputStream(cr.getData()), bufferSize);
		} else {
			// uncompressed
			return new InputStreamHttpResource(is);
		}
	}

}
