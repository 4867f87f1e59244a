/*
 * Tests the dependency extractor on compressors built from source text. The expected output is the
 * list of module IDs a define or require call depends on, with relative IDs resolved against the
 * given module path. The extractor must also collect dojo/text targets into textModules and move
 * require cache entries into templateCache. Both collections are fields shared by every extract
 * call within one test.
 */
package com.yahoo.platform.yui.compressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.dojo.compressor.BundleErrorReporter;
import org.junit.Test;

public class DojoDependencyExtractorTest {
	private final Map<String, String> templateCache = new HashMap<String, String>();
	private final Set<String> textModules = new HashSet<String>();

	private JavaScriptCompressor compressor(String js) throws Exception {
		return new JavaScriptCompressor(new StringReader(js), new BundleErrorReporter("test.js"));
	}

	private List<String> extract(JavaScriptCompressor compressor, String path) {
		return DojoDependencyExtractor.getReferencedModules(compressor, path, templateCache, textModules);
	}

	@Test
	public void defineWithDependenciesRelativePathAndTextModule() throws Exception {
		// The file starts with a comment so that extraction has to skip it before finding define.
		JavaScriptCompressor c = compressor("/* header */\ndefine(['dojo/_base/declare', './Util', '../lib/Base', 'dojo/text!./templates/View.html', 'dojo/i18n!./nls/x'],"
			+ " function(declare, Util, Base, template) { return declare(Base, {}); });");
		// Against app/widget/View, ./Util becomes app/widget/Util and ../lib/Base becomes
		// app/lib/Base. Plugin dependencies are not listed, and the i18n one goes into neither
		// collection.
		assertEquals(Arrays.asList("dojo/_base/declare", "app/widget/Util", "app/lib/Base"), extract(c, "app/widget/View"));
		assertEquals(new HashSet<String>(Arrays.asList("app/widget/templates/View.html")), textModules);
	}

	@Test
	public void defineWithModuleNameAndRequireWithoutPath() throws Exception {
		// With a null path, relative IDs such as ./b come back unresolved. The module name passed
		// to define is not counted as a dependency.
		assertEquals(Arrays.asList("dojo/dom", "./b"), extract(compressor("define('app/a', ['dojo/dom', './b'], function(dom, b) {});"), null));
		assertEquals(Arrays.asList("app/c"), extract(compressor("require(['app/c'], function(c) { c.start(); });"), null));
	}

	@Test
	public void requireCacheIsStrippedIntoTemplateCache() throws Exception {
		JavaScriptCompressor c = compressor("require({cache:{'url:app/t.html':'<div>x</div>'}});\n"
			+ "define(['./t2'], function(t2) { return t2; });");
		assertEquals(Arrays.asList("app/t2"), extract(c, "app/main"));
		assertEquals("<div>x</div>", templateCache.get("url:app/t.html"));
		StringWriter out = new StringWriter();
		// The arguments are linebreak -1 and munge on, so the output has no line breaks and the
		// parameter t2 becomes a.
		c.compress(out, -1, true, false, true, false);
		// The require cache call is absent from the output once the extractor has stripped it.
		assertEquals("define([\"./t2\"],function(a){return a;});", out.toString());
	}

	@Test
	public void fileThatIsNoDefineOrRequire() throws Exception {
		// The result is null, not an empty list, for plain code, a factory-only define, empty
		// input, a lone comment and a cache-only require.
		assertNull(extract(compressor("var x = 1; function f() { return x; }"), "app/x"));
		assertNull(extract(compressor("define(function() { return 1; });"), "app/y"));
		assertNull(extract(compressor(""), "app/empty"));
		assertNull(extract(compressor("/* only a comment */"), "app/comment"));
		assertNull(extract(compressor("require({cache:{'url:app/t.html':'x'}})"), "app/cache"));
		// The cache is captured even when the result is null.
		assertEquals("x", templateCache.get("url:app/t.html"));
	}
}
