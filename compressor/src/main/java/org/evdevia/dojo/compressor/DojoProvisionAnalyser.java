/*
 * Reads a module's text through the resolver line by line and collects the names of dojo modules
 * declared as function entries, adding them to one set across successive analyseModule calls.
 */
package org.evdevia.dojo.compressor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DojoProvisionAnalyser {
	private static final Pattern DOJO_PKG_DCL_REGEX = Pattern.compile("'(dojo/[a-zA-Z0-9_/-]+)':function\\(\\)\\{");
	private final DojoModuleResolver resolver;
	private final Set<String> providedModules;
	
	public DojoProvisionAnalyser(DojoModuleResolver resolver) {
		this.resolver = resolver;
		this.providedModules = new HashSet<String>();
	}
	
	public void analyseModule(String path) throws IOException {
		Reader in = resolver.resolveModule(path, true);
		if (in == null)
			throw new FileNotFoundException("Cannot find module [" + path + "] on classpath.");
		
		LineNumberReader lnr = new LineNumberReader(in);
		try {
			String line;
			while ((line = lnr.readLine()) != null) {
				Matcher m = DOJO_PKG_DCL_REGEX.matcher(line);
				// matches() requires the whole line to fit, so "'dojo/dom':function(){" adds
				// "dojo/dom", while an indented line or one with trailing text is not counted.
				if (m.matches())
					providedModules.add(m.group(1));
			}
		} finally {
			lnr.close();
		}
	}
	
	/**
	 * Returns the set itself, so later calls to analyseModule keep adding to what callers hold.
	 */
	public Set<String> getProvidedModules() {
		return providedModules;
	}
}
