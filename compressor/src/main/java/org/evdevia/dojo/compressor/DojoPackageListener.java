/*
 * Acts as the bundle activator that reads X-Dojo-Package manifest headers from started and stopped
 * bundles, adds or removes each declared package in a DojoModuleResolver, and serves
 * non-sub-packages through RequestAwareResourceServlet instances. Packages flagged
 * exportResourceServlet are registered directly on the single HttpService held, which is tracked
 * through service events; all other packages are published as Servlet services carrying a
 * "dojo.compressor.url" property. Configuration Admin delivers settings through updated(), which
 * replaces the resolver configuration and pushes max-age to existing servlets. Bundle events and
 * configuration changes clear both the servlet caches and the shared compressed resource cache.
 * The servlet maps and the held HttpService are guarded by synchronizing on this instance.
 */
package org.evdevia.dojo.compressor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

import org.evdevia.util.http.AdditionalHeader;
import org.evdevia.util.http.osgi.DefaultHttpContext;
import org.evdevia.util.lang.Pair;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DojoPackageListener implements BundleListener, BundleActivator, ManagedService, ServiceListener {
	private static final Logger log =  LoggerFactory.getLogger(DojoPackageListener.class);
	
	/**
	 * Shared by each servlet and its DojoCompressorResourceResolver, so the resolver can find the
	 * request the servlet bound under this key.
	 */
	private static final String REQUEST_KEY = "org.evdevia.dojo.compressor::HttpRequest";
	private static final String CONFIG_PID = "org.evdevia.dojo.compressor";

	/**
	 * Filled once in the static block and handed to every servlet created in
	 * registerBundlePackage.
	 */
	private static final Set<String> EXCLUDE_MIME_TYPES = new HashSet<String>();
	private static final List<AdditionalHeader> ADDITIONAL_HEADERS;
	static {
		EXCLUDE_MIME_TYPES.add("image/png");
		EXCLUDE_MIME_TYPES.add("image/gif");
		EXCLUDE_MIME_TYPES.add("image/jpeg");
		EXCLUDE_MIME_TYPES.add("image/tiff");
		ADDITIONAL_HEADERS = Arrays.asList(new AdditionalHeader("X-Frame-Options", "SAMEORIGIN", null, Pattern.compile("text/html")));
	}
	private final DojoModuleResolver moduleResolver = new DojoModuleResolver();
	private final CompressedResourceCache resourceCache = new CompressedResourceCache();
	private BundleContext bundleContext;
	private ServiceRegistration managedServiceRegistration;

	/**
	 * Keyed by package URL and holding packages that are not exported directly; the servlet is
	 * kept beside its registration so updated() and clearCache() can reach it.
	 */
	private final Map<String, Pair<ServiceRegistration, RequestAwareResourceServlet>> httpServletServices = 
		new HashMap<String, Pair<ServiceRegistration, RequestAwareResourceServlet>>();

	private ServiceReference httpServiceReference;
	private HttpService httpService;
	/**
	 * Exported servlets keyed by URL; entries stay here while no HttpService is held, so
	 * registerAllResourceServlets can register them once one appears.
	 */
	private final Map<String, RequestAwareResourceServlet> resourceServlets = new HashMap<String, RequestAwareResourceServlet>();

	/**
	 * These settings are in force until updated() receives a non-null property set and replaces
	 * the resolver configuration.
	 */
	public DojoPackageListener() {
		CompressorConfiguration configuration= new CompressorConfiguration();
		configuration.setIncludeTextModules(true);
		configuration.setLinebreak(2048);
		configuration.setMunge(true);
		configuration.setPreserveAllSemiColons(true);
		configuration.setAddNorefHack(true);
		moduleResolver.setConfiguration(configuration);
	}
	
	/**
	 * Caller must already hold an HttpService; failures are logged rather than thrown, so one URL
	 * that fails does not stop the loop in registerAllResourceServlets.
	 */
	private void registerResourceServlet(String url, RequestAwareResourceServlet servlet) {
		try {
			if (log.isInfoEnabled())
				log.info("Exporting resource servlet [{}] as [{}]", 
						servlet.getServletInfo(), url);
			httpService.registerServlet(url, servlet, null, DefaultHttpContext.getInstance());
		} catch (Exception e1) {
			log.error("Error exporting resource servlet [" + servlet.getServletInfo() + "] as [" + url + "]", e1);
		}		
	}
	
	private void deregisterResourceServlet(String url, RequestAwareResourceServlet servlet) {
		try {
			if (log.isInfoEnabled())
				log.info("Deactivating resource servlet [{}] as [{}]", 
						servlet.getServletInfo(), url);
			httpService.unregister(url);
		} catch (Exception e1) {
			log.error("Error deactivating resource servlet [" + servlet.getServletInfo() + "] as [" + url + "]", e1);
		}		
	}
	
	private synchronized void registerAllResourceServlets(ServiceReference ref) {
		// A further HttpService is not used while one is held.
		if (httpService != null)
			return;
		// The reference is kept so serviceChanged can tell whether an UNREGISTERING event concerns
		// the held service.
		httpServiceReference = ref;
		httpService = (HttpService) bundleContext.getService(ref);
		for (Map.Entry<String, RequestAwareResourceServlet> e : resourceServlets.entrySet()) {
			registerResourceServlet(e.getKey(), e.getValue());
		}
	}
	
	/**
	 * The resourceServlets map is left intact, so the same servlets are registered again when a
	 * new HttpService arrives.
	 */
	private synchronized void deregisterAllResourceServlets() {
		if (httpService == null)
			return;
		for (Map.Entry<String, RequestAwareResourceServlet> e : resourceServlets.entrySet()) {
			deregisterResourceServlet(e.getKey(), e.getValue());
		}
		bundleContext.ungetService(httpServiceReference);
		httpServiceReference = null;
		httpService = null;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	@Override
	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			registerAllResourceServlets(ref);
			break;
		case ServiceEvent.UNREGISTERING:
			// Events for any HttpService other than the held one are ignored.
			if (ref.equals(httpServiceReference))
				deregisterAllResourceServlets();
			break;
		}
	}

	private void registerBundlePackage(DojoBundlePackage bundlePackage) {
		// A false result from the resolver means no servlet is created; sub-packages only reach
		// the resolver and get no servlet of their own.
		if (! moduleResolver.addDojoPackage(bundlePackage))
			return;

		if (bundlePackage.isSubPackage())
			return;

		// The servlet binds the request under the key that the resolver reads. deliverUncompressed
		// is fixed when the servlet is created, because updated() only pushes maxAgeSeconds to
		// existing servlets.
		RequestAwareResourceServlet servlet = new RequestAwareResourceServlet(REQUEST_KEY, 
				moduleResolver.getConfiguration().isDeliverUncompressed());
		servlet.setDelegateResolver(new DojoCompressorResourceResolver(
				REQUEST_KEY, moduleResolver, resourceCache));
		servlet.setResourcePath(bundlePackage.getUrl());
		servlet.setMaxAgeSeconds(moduleResolver.getConfiguration().getMaxAgeSeconds());
		servlet.setExcludeMimeTypes(EXCLUDE_MIME_TYPES);
		servlet.setAdditionalHeaders(ADDITIONAL_HEADERS);
		
		if (bundlePackage.isExportResourceServlet()) {
			synchronized (this) {
				resourceServlets.put(bundlePackage.getUrl(), servlet);
				if (httpService != null)
					registerResourceServlet(bundlePackage.getUrl(), servlet);
			}
		} else {
			// The service property lets consumers of the Servlet service find the URL the servlet
			// belongs to.
			Dictionary<String, String> properties = new Hashtable<String, String>();
			properties.put("dojo.compressor.url", bundlePackage.getUrl());
			ServiceRegistration reg = bundleContext.registerService(Servlet.class.getName(), servlet, properties);
			
			Pair<ServiceRegistration, RequestAwareResourceServlet> old;
			synchronized (this) {
				old = httpServletServices.put(bundlePackage.getUrl(), new Pair<ServiceRegistration, RequestAwareResourceServlet>(reg, servlet));
				if (log.isInfoEnabled())
					log.info("Registering HTTP compressor servlet [{}] from bundle [{}].", bundlePackage.getUrl(), bundlePackage.getBundle());
			}
	
			// A second package at the same URL replaces the map entry; the older registration is
			// unregistered outside the lock.
			if (old != null) {
				log.warn("HTTP compressor servlet [{}] has been overwritten, deactivating concurrent instance.", bundlePackage.getUrl());
				old.getFirst().unregister();
			}
		}
	}
	
	private void deregisterBundlePackage(DojoBundlePackage bundlePackage) {
		// Removal from the resolver comes before the sub-package check, so sub-packages are
		// dropped from the resolver too. A servlet at a URL that another bundle has taken over stays.
		if (! moduleResolver.removeDojoPackage(bundlePackage))
			return;

		if (bundlePackage.isSubPackage())
			return;

		if (bundlePackage.isExportResourceServlet()) {
			synchronized (this) {
				RequestAwareResourceServlet servlet = resourceServlets.remove(bundlePackage.getUrl());
				if (servlet != null && httpService != null) {
					deregisterResourceServlet(bundlePackage.getUrl(), servlet);
				}
			}
		} else {
			Pair<ServiceRegistration, RequestAwareResourceServlet> old;
			synchronized (this) {
				old = httpServletServices.remove(bundlePackage.getUrl());
			}
			
			// A missing entry is only logged, for example when a later package at the same URL
			// already replaced and unregistered it.
			if (old == null) {
				log.warn("HTTP compressor servlet [{}] could not be found, skipping deactivation.", bundlePackage.getUrl());
			} else {
				if (log.isInfoEnabled())
					log.info("Deregistering HTTP compressor servlet [{}] from bundle [{}].", bundlePackage.getUrl(), bundlePackage.getBundle());
				old.getFirst().unregister();
			}
		}
	}
	
	/**
	 * Check the headers of a bundle for info about dojo packages, then register or deregister them.
	 */
	private void processPackageBundles(Bundle bundle, boolean register) {
		@SuppressWarnings("unchecked")
		Dictionary<String, String> headers = bundle.getHeaders();
		String xDojoPackage= headers.get("X-Dojo-Package");
		if (xDojoPackage == null)
			return;
		// For a header such as "dijit;location=OSGI-INF/webapp/dijit;mainModule=dijit/main", the
		// package name is "dijit". An entry needs more than two ';' parts to be read at all. Keys
		// are compared untrimmed, so " location=..." with a leading space is not recognised.
		String[] packages= xDojoPackage.split(",");
		for (String pkg: packages) {
			String[] stanzas= pkg.split(";");
			if (stanzas.length <= 2)
				continue;
			String pkgName = stanzas[0].trim();
			String location= null;
			String mainModule= null;
			List<String> pluginModules= null;
			boolean exportResourceServlet= false;
			for (int i= 0; i < stanzas.length; i++) {
				String[] kv= stanzas[i].split("=", 2);
				if (kv.length == 2) {
					if ("location".equals(kv[0]))
						location= kv[1].trim();
					else if ("mainModule".equals(kv[0]))
						mainModule= kv[1].trim();
					else if ("exportResourceServlet".equals(kv[0]))
						exportResourceServlet= Boolean.parseBoolean(kv[1].trim());
					else if (kv[0].startsWith("pluginModule")) {
						if (pluginModules == null) {
							pluginModules= new ArrayList<String>();
						}
						pluginModules.add(kv[1].trim());
					}
				}
			}
			// Only locations under OSGI-INF/webapp are handled, and the rest becomes the URL:
			// "OSGI-INF/webapp/dijit" gives "/dijit". Packages with another or no location are
			// skipped silently.
			if (location != null && location.startsWith("OSGI-INF/webapp")) {
				String url= location.substring("OSGI-INF/webapp".length());
				Set<String> pmUrls= null;
				if (pluginModules != null) {
					pmUrls= new HashSet<String>();
					for (String pm : pluginModules) {
						// With package "dijit" and URL "/dijit": "/x/p.js" is kept as is,
						// "dijit/foo" becomes "/dijit/foo/Plugin.js", "dijit" becomes
						// "/dijit/Plugin.js", and "dijitx/foo" is rejected by the '/' check.
						if (pm.startsWith("/")) {
							pmUrls.add(pm);
						} else if (pm.startsWith(pkgName) && (pm.length() == pkgName.length() || pm.charAt(pkgName.length()) == '/')) {
							pmUrls.add(url + pm.substring(pkgName.length()) + "/Plugin.js");
						} else {
							log.warn("plugin module [{}] is no URL and does not start with package [{}/], it will be ignored.", pm, pkgName);
						}
					}
				}
				DojoBundlePackage bundlePackage= new DojoBundlePackage(bundle, pkgName, location, url, mainModule, pmUrls, exportResourceServlet);
				if (register) {
					registerBundlePackage(bundlePackage);
				} else {
					deregisterBundlePackage(bundlePackage);
				}	
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
	 */
	@Override
	public void bundleChanged(BundleEvent event) {
		// The cache is cleared on every STARTED or STOPPED event, even for bundles without an
		// X-Dojo-Package header.
		switch (event.getType()) {
		case BundleEvent.STARTED:
			processPackageBundles(event.getBundle(), true);
			clearCache();
			break;
		case BundleEvent.STOPPED:
			processPackageBundles(event.getBundle(), false);
			clearCache();
			break;
		}
	}

	/**
	 * Boolean.parseBoolean is applied to the value's string form, so any text other than "true"
	 * (case ignored) yields false.
	 */
	private static final boolean getBoolProp(Dictionary properties, String key, boolean def) {
		Object v = properties.get(key);
		if (v == null)
			return def;
		return Boolean.parseBoolean(v.toString());
	}
	
	/**
	 * A value that cannot be parsed is logged and the default is returned rather than failing the
	 * whole update.
	 */
	private static final int getIntProp(Dictionary properties, String key, int def) {
		Object v = properties.get(key);
		if (v == null)
			return def;
		try {
			return Integer.parseInt(v.toString());
		} catch (NumberFormatException e) {
			log.warn("Configuration option [{}] is not a valid integer, falling back to default [{}].", key, def);
			return def;
		}
	}

	/**
	 * An empty string is treated as unset, which matches the "" default that start() writes for
	 * contextUrl.
	 */
	private static final URL getURLProp(Dictionary properties, String key) {
		Object v = properties.get(key);
		if (v == null)
			return null;
		if (v.toString().isEmpty())
			return null;
		try {
			return new URL(v.toString());
		} catch (MalformedURLException e) {
			log.warn("Configuration option [{}] is not a valid URL, falling back to default URL detection.", key);
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		// A null dictionary, meaning no configuration exists yet, keeps the current resolver
		// configuration unchanged.
		if (properties == null)
			return;
		// Built from scratch, so any key missing from the properties takes the default given here,
		// e.g. maxAgeSeconds becomes 3600.
		CompressorConfiguration config = new CompressorConfiguration();
		config.setAddNorefHack(getBoolProp(properties, "addNorefHack", true));
		config.setDeliverUncompressed(getBoolProp(properties, "deliverUncompressed", false));
		config.setDisableOptimizations(getBoolProp(properties, "disableOptimizations", false));
		config.setIncludeTextModules(getBoolProp(properties, "includeTextModules", true));
		config.setLinebreak(getIntProp(properties, "linebreak", 2048));
		config.setMunge(getBoolProp(properties, "munge", true));
		config.setPreserveAllSemiColons(getBoolProp(properties, "preserveAllSemiColons", true));
		config.setMaxAgeSeconds(getIntProp(properties, "maxAgeSeconds", 60 * 60));
		config.setContextUrl(getURLProp(properties, "contextUrl"));
		
		if (log.isInfoEnabled())
			log.info("Configuration for PID [{}] changed to [{}], clearing cache.", CONFIG_PID, config);
		
		moduleResolver.setConfiguration(config);
		clearCache();
		// Only max-age is pushed to live servlets; the other settings reach requests through the
		// resolver configuration set above.
		synchronized (this) {
			for (Map.Entry<String, Pair<ServiceRegistration, RequestAwareResourceServlet>> e : httpServletServices.entrySet()) {
				e.getValue().getSecond().setMaxAgeSeconds(config.getMaxAgeSeconds());
			}
			for (Map.Entry<String, RequestAwareResourceServlet> e : resourceServlets.entrySet()) {
				e.getValue().setMaxAgeSeconds(config.getMaxAgeSeconds());
			}
		}
	}

	/**
	 * Servlet caches are cleared under the lock that guards both maps; the shared resource cache
	 * is cleared after the lock is released.
	 */
	protected void clearCache() {
		synchronized (this) {
			for (Map.Entry<String, RequestAwareResourceServlet> e : resourceServlets.entrySet()) {
				e.getValue().clearCache();
			}
			for (Map.Entry<String, Pair<ServiceRegistration, RequestAwareResourceServlet>> e : httpServletServices.entrySet()) {
				e.getValue().getSecond().clearCache();
			}
		}
		resourceCache.clear();
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The listener is added before the scan of active bundles, so a bundle that starts between
		// the scan and the listener registration is not missed.
		bundleContext= context;
		
		context.addBundleListener(this);
		
		Bundle[] bundles = context.getBundles();
		for (Bundle bundle: bundles) {
			if (bundle.getState() == Bundle.ACTIVE)
				processPackageBundles(bundle, true);
		}
		
		// An HttpService already present is picked up here; later ones arrive through
		// serviceChanged once the filtered listener is in place.
		ServiceReference ref= context.getServiceReference(HttpService.class.getName());
		if (ref != null)
			registerAllResourceServlets(ref);
		context.addServiceListener(this, "(objectClass=" + HttpService.class.getName() + ")");
		
		// Missing keys are filled with their defaults and written back, but only when at least one
		// was missing. Writing back through config.update makes Configuration Admin call updated()
		// once the ManagedService with this PID is registered.
		ServiceReference cmRef= context.getServiceReference(ConfigurationAdmin.class.getName());
		if (cmRef != null) {
			ConfigurationAdmin cm= (ConfigurationAdmin) context.getService(cmRef);
			try {
				Configuration config= cm.getConfiguration(CONFIG_PID);
				if (config != null) {
					@SuppressWarnings("unchecked")
					Dictionary<String, Object> params= config.getProperties();
					if (params == null)
						params= new Hashtable<String, Object>();
					boolean needUpdate= false;
					if (params.get("includeTextModules") == null) {
						needUpdate= true;
						params.put("includeTextModules", "true");
					}
					if (params.get("munge") == null) {
						needUpdate= true;
						params.put("munge", "true");
					}
					if (params.get("linebreak") == null) {
						needUpdate= true;
						params.put("linebreak", "2048");
					}
					if (params.get("preserveAllSemiColons") == null) {
						needUpdate= true;
						params.put("preserveAllSemiColons", "true");
					}
					if (params.get("disableOptimizations") == null) {
						needUpdate= true;
						params.put("disableOptimizations", "false");
					}
					if (params.get("addNorefHack") == null) {
						needUpdate= true;
						params.put("addNorefHack", "true");
					}
					if (params.get("deliverUncompressed") == null) {
						needUpdate= true;
						params.put("deliverUncompressed", "false");
					}
					if (params.get("maxAgeSeconds") == null) {
						needUpdate= true;
						params.put("maxAgeSeconds", "3600");
					}
					if (params.get("contextUrl") == null) {
						needUpdate= true;
						params.put("contextUrl", "");
					}
					
					if (needUpdate) {
						if (log.isInfoEnabled())
							log.info("Updating configuration for PID [{}]", CONFIG_PID);
						
						config.update(params);
					}
				}
			} finally {
				context.ungetService(cmRef);
			}
		}
		
		// Registered last, so the first call to updated() happens only after bundle packages and
		// servlets are already set up.
		Dictionary<String, String> params= new Hashtable<String, String>();
		params.put("service.pid", CONFIG_PID);
		managedServiceRegistration = context.registerService(ManagedService.class.getName(), this, params);
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Configuration updates and listener events are stopped first, so no new servlets or
		// registrations appear while teardown runs.
		if (managedServiceRegistration != null) {
			managedServiceRegistration.unregister();
			managedServiceRegistration = null;
		}
		context.removeBundleListener(this);
		context.removeServiceListener(this);
		deregisterAllResourceServlets();
		bundleContext= null;
		moduleResolver.clear();
		
		synchronized (this) {
			// Each published Servlet service is unregistered before the map is emptied.
			for (Map.Entry<String, Pair<ServiceRegistration, RequestAwareResourceServlet>> e : httpServletServices.entrySet()) {
				if (log.isInfoEnabled())
					log.info("Deregistering compressor HttpServlet for package [{}].", e.getKey());
				e.getValue().getFirst().unregister();
			}
			httpServletServices.clear();
		}
		resourceCache.clear();
	}
}
