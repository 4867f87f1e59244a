/*
 * Compresses one Dojo script and, for entry points, embeds its dependencies into the same output.
 * compressJsFile resolves the script, asks DojoDependencyExtractor for its dependency ids, and
 * resolveRefsRecursive loads each id not already provided, depth-first, into a map of compressors.
 * The output is a require({cache:{...}}); prelude holding template strings, dojo/text resources
 * and each embedded module wrapped in a function, followed by the compressed script itself, all
 * written as UTF-8 into memory. The returned resource lists the provided modules plus the embedded
 * ones.
 */
package org.evdevia.dojo.compressor;

import com.yahoo.platform.yui.compressor.DojoDependencyExtractor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DojoCompressorHelper {
	private static Logger log = LoggerFactory.getLogger(DojoCompressorHelper.class);
	
	private DojoCompressorHelper() { }
	
	/**
	 * A module is put into additionalModules before its own dependencies are visited, so cycles
	 * and repeated ids stop at the containsKey check. Ids the resolver cannot find are skipped
	 * without logging.
	 */
	private static void resolveRefsRecursive(DojoModuleResolver resolver, Set<String> providedModules, Map<String, JavaScriptCompressor> additionalModules,
		List<String> refs, Map<String, String> templateCache, Set<String> textModules) throws EvaluatorException, IOException
	{
		for (String ref : refs) {
			if (providedModules.contains(ref) || additionalModules.containsKey(ref))
				continue;
			Reader in = resolver.resolveModule(ref, true);
			if (in == null)
				continue;
			try {
				ErrorReporter errorReporter = new BundleErrorReporter(ref);
				JavaScriptCompressor compressor = new JavaScriptCompressor(in, errorReporter);
				if (log.isDebugEnabled())
					log.debug("Adding module [" + ref + "] to entry point.");
				additionalModules.put(ref, compressor);
				// The module's own id is the base for its relative dependencies, so ./x inside a/b
				// resolves to a/x.
				List<String> refs2 = DojoDependencyExtractor.getReferencedModules(compressor, ref, templateCache, textModules);
				if (refs2 != null && refs2.size() > 0) {
					if (log.isDebugEnabled())
						log.debug("Processing transitive references " + refs2 + " of module [" + ref + "].");
					resolveRefsRecursive(resolver, providedModules, additionalModules, refs2, templateCache, textModules);
				}
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					log.warn("Error closing dependant module [" + ref + "]", e);
				}
			}
		}
	}
	
	/**
	 * Writes only the characters read so far, from 0 up to position, so callers must clear the
	 * buffer after each call. Carriage returns are dropped and backslashes, newlines and tabs are
	 * escaped, so the text fits in one single-quoted literal.
	 */
	private static void escapeStringInner(Writer w, CharBuffer b) throws IOException {
		final int L = b.position();
		for (int i = 0; i < L; ++i) {
			char c = b.get(i);
			switch (c) {
			case '\'':
			case '\\':
				w.append("\\");
				w.append(c);
				break;
			case '\r':
				break;
			case '\n':
				w.append("\\n");
				break;
			case '\t':
				w.append("\\t");
				break;
			default:
				w.append(c);
				break;
			}
		}
	}
	
	/**
	 * Wraps s in single quotes, escaping only single quotes; unlike escapeStringInner it leaves
	 * backslashes and line breaks as they are.
	 */
	private static void escapeString(Writer w, CharSequence s) throws IOException {
		w.append('\'');
		final int L = s.length();
		for (int i = 0; i < L; ++i) {
			char c = s.charAt(i);
			switch (c) {
			case '\'':
				w.append("\\");
				w.append(c);
				break;
			default:
				w.append(c);
				break;
			}
		}
		w.append('\'');
	}
	
	public static CompressedResource compressJsFile(DojoModuleResolver resolver, Set<String> providedModules, 
		String modulePath, ModuleType type, URL contextUrl) throws IOException
	{
		if (log.isDebugEnabled())
			log.debug("Compressing module file [" + modulePath + "]...");
		ErrorReporter errorReporter = new BundleErrorReporter(modulePath);
		CompressorConfiguration configuration = resolver.getConfiguration();
		
		Reader in = null;
		Writer out = null;
		try {
			in = resolver.resolveUrl(modulePath, true);
			if (in == null)
				return null;
			
			JavaScriptCompressor compressor = new JavaScriptCompressor(in, errorReporter);
			Map<String, JavaScriptCompressor> additionalModules = null;
			Map<String, String> templateCache = new HashMap<String, String>();
			// A null set makes the extractor ignore dojo/text dependencies.
			Set<String> textModules = configuration.isIncludeTextModules() ? new HashSet<String>() : null;
			if (type != ModuleType.ORDINARY) {
				log.info("Assembling entry point [" + modulePath + "]...");
				// The entry point gets no base path, so its relative ids stay relative; extraction
				// also strips any existing cache block from the compressor, so that block is
				// rebuilt below rather than emitted twice.
				List<String> refs = DojoDependencyExtractor.getReferencedModules(compressor, null, templateCache, textModules);
				if (refs != null) {
					additionalModules = new HashMap<String, JavaScriptCompressor>();
					if (log.isDebugEnabled())
						log.debug("Processing transitive references " + refs + " of entry point [" + modulePath + "].");
					resolveRefsRecursive(resolver, providedModules, additionalModules, refs, templateCache, textModules);
					log.info("Entry point [" + modulePath + "] will be dumped with [" + additionalModules.size() + "] embedded modules.");
				} else {
					log.warn("Entry point [" + modulePath + "] does not contain a valid require() or define() stanza, no modules will be embedded.");
				}
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			out = new OutputStreamWriter(bos, "UTF-8");
			Set<String> myModules = providedModules;
			// For ORDINARY modules both collections stay empty, so no prelude is written.
			if ((additionalModules != null && additionalModules.size() > 0) || templateCache.size() > 0) {
				out.write("require({cache:{\n");
				// n only records whether an entry has been written, so every later entry is
				// preceded by a comma.
				int n = 0;
				for (Map.Entry<String, String> e : templateCache.entrySet()) {
					if (n > 0)
						out.write(",\n");
					escapeString(out, e.getKey());
					out.append(':');
					escapeString(out, e.getValue());
					++n;
				}
				if (textModules != null) {
					for (String tm : textModules) {
						String key = "url:" + tm;
						// Entries already recovered from a stripped cache block are not written a
						// second time.
						if (templateCache.containsKey(key))
							continue;
						Reader tr;
						// A path such as /t/x.html?a=1 is fetched from contextUrl joined with the
						// path; any failure is logged and the module left out.
						if (tm.startsWith("/") && tm.contains("?")) {
							// Resource with Url parameter(s) deemed to be dynamically generated, retrieve at runtime.
							URL u = null;
							try {
								u = new URL(contextUrl, tm);
								log.info("Loading pseudo-dynamic text module from URL [{}].", u);
								URLConnection conn = u.openConnection();
								InputStream is = conn.getInputStream();
								tr = new InputStreamReader(is, "UTF-8");
							} catch (Exception e) {
								log.warn("Error loading pseudo-dynamic text module from URL [{}], ignoring module.", u, e);
								tr =null;
							}
						} else
							tr = resolver.resolveUrl(tm, true);
						if (tr ==null) {
							log.warn("Cannot resolve text URL [" + tm + "]");
							continue;
						}
						if (n > 0)
							out.write(",\n");
						escapeString(out, key);
						out.append(':');
						try {
							out.append('\'');
							// The buffer is escaped and cleared after each read, so a long
							// resource streams through in chunks of up to 2048 characters.
							CharBuffer cb = CharBuffer.allocate(2048);
							while (tr.read(cb) > 0) {
								escapeStringInner(out, cb);
								cb.clear();
							}
							out.append('\'');
						} finally {
							tr.close();
						}
						++n;
					}
				}
				if (additionalModules != null) {
					// The returned set is the union of provided and embedded ids; when nothing is
					// embedded, the caller's own set is returned.
					myModules = new HashSet<String>((providedModules == null ? 0 : providedModules.size()) + additionalModules.size());
					if (providedModules != null)
						myModules.addAll(providedModules);
					myModules.addAll(additionalModules.keySet());
					for (Map.Entry<String, JavaScriptCompressor> e : additionalModules.entrySet()) {
						if (n > 0) {
							out.write(",\n");
							n = 0;
						}
						escapeString(out, e.getKey());
						out.write(":function(){\n");
						// Each embedded module is compressed with the entry point's settings and
						// wrapped in a function keyed by its id.
						e.getValue().compress(out, configuration.getLinebreak(), configuration.isMunge(), log.isDebugEnabled(), configuration.isPreserveAllSemiColons(), configuration.isDisableOptimizations());
						out.write("\n}");
						++n;
					}
				}
				if (n > 0 && configuration.isAddNorefHack()) {
					out.write(",\n'*noref':true");
				}
				out.write("}});\n");
			
			}
			// The entry point is written after the prelude, from a token list that no longer holds
			// a stripped cache block.
			compressor.compress(out, configuration.getLinebreak(), configuration.isMunge(), log.isDebugEnabled(), configuration.isPreserveAllSemiColons(), configuration.isDisableOptimizations());
			out.flush();
			if (log.isDebugEnabled())
				log.debug("Successfully compressed JavaScript file [{}] with include module [{}].", modulePath, myModules);
			return new CompressedResource(myModules, bos.toByteArray());
		} finally {
			// Only the source reader is closed here; the writer targets an in-memory stream and
			// has already been flushed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.warn("Error closing source JavaScript file [" + modulePath + "]", e);
				}
			}
		}
	}
}
