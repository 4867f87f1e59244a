/*
 * Tests the module resolver against two packages written into a temporary folder. Package app is
 * served at /app from OSGI-INF/webapp/app, and package app/b is served at /app/b from w/sub. Each
 * file holds one distinct line, so reading that line shows which file a lookup reached. The setup
 * in packages runs before each test and gives both packages stub bundles whose resources are the
 * folder's files.
 */
package org.evdevia.dojo.compressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DojoModuleResolverTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final DojoModuleResolver resolver = new DojoModuleResolver();

	private void file(String path, String text) throws IOException {
		File f = new File(folder.getRoot(), path);
		// Parent folders are created so nested paths such as w/sub/c.js can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(Reader r) throws IOException {
		try (BufferedReader br = new BufferedReader(r)) {
			// Only the first line is returned, which is enough because every test file is one
			// line.
			return br.readLine();
		}
	}

	@Before
	public void packages() throws IOException {
		file("OSGI-INF/webapp/app/x.js", "app x");
		file("OSGI-INF/webapp/app/b.js", "app b");
		file("OSGI-INF/webapp/app/b/c.js", "app b c");
		file("w/sub/c.js", "sub c");
		file("w/sub/c.js.uncompressed.js", "sub c uncompressed");
		// Package app has main module /app/main.js and one plugin URL, /app/plugin.js.
		resolver.addDojoPackage(new DojoBundlePackage(TestBundles.bundle(folder.getRoot(), null), "app", "OSGI-INF/webapp/app", "/app", "/app/main.js",
			Collections.singleton("/app/plugin.js"), true));
		// Package app/b lies outside OSGI-INF/webapp and lists no plugin modules.
		resolver.addDojoPackage(new DojoBundlePackage(TestBundles.bundle(folder.getRoot(), null), "app/b", "w/sub", "/app/b", "/app/b/main.js",
			null, true));
	}

	@Test
	public void twoSegmentPackagePreferredOverItsFirstSegment() throws IOException {
		// app/b/c goes through the longer package app/b to w/sub/c.js, not to
		// OSGI-INF/webapp/app/b/c.js.
		assertEquals("sub c", read(resolver.resolveModule("app/b/c", false)));
		// With true, the .uncompressed.js sibling is read when it exists. Otherwise the plain file
		// is read, as for app/x below.
		assertEquals("sub c uncompressed", read(resolver.resolveModule("app/b/c", true)));
		assertEquals("app x", read(resolver.resolveModule("app/x", true)));
		// The module app/b is the file b.js in package app, not package app/b.
		assertEquals("app b", read(resolver.resolveModule("app/b", true)));
		assertNull(resolver.resolveModule("other/x", true));
	}

	@Test
	public void typeOfUrlByTheLongestPrefix() throws IOException {
		assertEquals(ModuleType.MAIN, resolver.getTypeOfUrl("/app/main.js"));
		assertEquals(ModuleType.MAIN, resolver.getTypeOfUrl("/app/b/main.js"));
		assertEquals(ModuleType.PLUGIN, resolver.getTypeOfUrl("/app/plugin.js"));
		// /app/b/plugin.js is ORDINARY because its longest matching package, app/b, lists no
		// plugins.
		assertEquals(ModuleType.ORDINARY, resolver.getTypeOfUrl("/app/b/plugin.js"));
		// A URL under no package gives null instead of a type.
		assertNull(resolver.getTypeOfUrl("/other/main.js"));
		// a URL is read from the bundle's OSGI-INF/webapp
		assertEquals("app b c", read(resolver.resolveUrl("/app/b/c.js", false)));
	}

	@Test
	public void mainModuleFromReferrer() {
		// The referrer's path selects the main module of the longest matching package, and the
		// query string is ignored.
		assertEquals("/app/main.js", resolver.getMainModuleFromReferrer("http://localhost/app/index.html"));
		assertEquals("/app/b/main.js", resolver.getMainModuleFromReferrer("http://localhost/app/b/page.html?x=1"));
		// A root page, an unknown package, a host containing a space and a null referrer all give
		// null.
		assertNull(resolver.getMainModuleFromReferrer("http://localhost/index.html"));
		assertNull(resolver.getMainModuleFromReferrer("http://localhost/other/index.html"));
		assertNull(resolver.getMainModuleFromReferrer("http://bad host/app/index.html"));
		assertNull(resolver.getMainModuleFromReferrer(null));
	}
}
