/*
 * Drives the listener with bundle events carrying stub bundles. Reflection is then used to inspect
 * the packages map inside its private resolver. No BundleContext is set, so every header here sets
 * exportResourceServlet=true. That keeps servlets in a map instead of registering them as services
 * through the context.
 */
package org.evdevia.dojo.compressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

public class DojoPackageListenerTest {
	/**
	 * Reads the private moduleResolver field by name, so renaming that field breaks these tests.
	 */
	private static DojoModuleResolver resolver(DojoPackageListener listener) throws Exception {
		Field resolver = DojoPackageListener.class.getDeclaredField("moduleResolver");
		resolver.setAccessible(true);
		return (DojoModuleResolver) resolver.get(listener);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, DojoBundlePackage> packages(DojoPackageListener listener) throws Exception {
		// dojoPackages is keyed by package name, as the assertions below show.
		Field packages = DojoModuleResolver.class.getDeclaredField("dojoPackages");
		packages.setAccessible(true);
		return (Map<String, DojoBundlePackage>) packages.get(resolver(listener));
	}

	@Test
	public void headerOfAStartedBundle() throws Exception {
		DojoPackageListener listener = new DojoPackageListener();
		// The space before out is trimmed from the name. pluginModule3=app maps to /app/Plugin.js,
		// and pluginModule4=apple is rejected. out is skipped because it is not under
		// OSGI-INF/webapp. short is skipped because it has only two stanzas.
		listener.bundleChanged(new BundleEvent(BundleEvent.STARTED, TestBundles.bundle(new File("."),
			"app;location=OSGI-INF/webapp/app;mainModule=/app/main.js;pluginModule1=/app/extra.js;pluginModule2=app/p;pluginModule3=app;"
				+ "pluginModule4=apple;exportResourceServlet=true, "
				+ "out;location=WEB-INF/out;exportResourceServlet=true, short;location=OSGI-INF/webapp/short")));
		Map<String, DojoBundlePackage> packages = packages(listener);
		assertEquals(new HashSet<String>(Arrays.asList("app")), packages.keySet());
		DojoBundlePackage app = packages.get("app");
		assertEquals("/app", app.getUrl());
		assertEquals("/app/main.js", app.getMainModule());
		assertEquals(new HashSet<String>(Arrays.asList("/app/extra.js", "/app/p/Plugin.js", "/app/Plugin.js")), app.getPluginModules());

		// The stop event rebuilds the package from the same header and removes it.
		listener.bundleChanged(new BundleEvent(BundleEvent.STOPPED, app.getBundle()));
		assertFalse(packages.containsKey("app"));
	}

	@Test
	public void packageReplacedByASecondBundleStaysWhenTheFirstStops() throws Exception {
		DojoPackageListener listener = new DojoPackageListener();
		String header = "app;location=OSGI-INF/webapp/app;mainModule=/app/main.js;exportResourceServlet=true";
		Bundle first = TestBundles.bundle(new File("."), header), second = TestBundles.bundle(new File("."), header);
		listener.bundleChanged(new BundleEvent(BundleEvent.STARTED, first));
		// The second bundle's package replaces the first's under the name app.
		listener.bundleChanged(new BundleEvent(BundleEvent.STARTED, second));
		// Stopping the replaced bundle must leave the second bundle's package and its main module
		// in place.
		listener.bundleChanged(new BundleEvent(BundleEvent.STOPPED, first));
		assertSame(second, packages(listener).get("app").getBundle());
		assertEquals(ModuleType.MAIN, resolver(listener).getTypeOfUrl("/app/main.js"));

		// Only the stop of the bundle that owns the package removes it.
		listener.bundleChanged(new BundleEvent(BundleEvent.STOPPED, second));
		assertFalse(packages(listener).containsKey("app"));
	}
}
