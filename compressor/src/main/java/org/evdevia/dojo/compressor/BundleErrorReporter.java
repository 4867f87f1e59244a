/*
 * Adapts the JavaScript compressor's ErrorReporter callbacks to SLF4J and labels each warning and
 * error with the module path given at construction. runtimeError returns its exception instead of
 * throwing it, so throwing is left to the caller.
 */
package org.evdevia.dojo.compressor;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the compressor's warnings and errors with the path of the module being compressed.
 */
public class BundleErrorReporter implements ErrorReporter {
	private static final Logger log = LoggerFactory.getLogger(BundleErrorReporter.class);

	private final String path;

	public BundleErrorReporter(String path) {
		this.path = path;
	}

	@Override
	public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
		// Only the path, line and message are logged, for example [app/x.js:12] message.
		// sourceName, lineSource and lineOffset are dropped here.
		log.warn("[{}:{}] {}", path, line, message);
	}

	@Override
	public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
		log.error("[{}:{}] {}", path, line, message);
	}

	@Override
	public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
		// Unlike the log methods, the exception keeps sourceName, the line source and the offset.
		return new EvaluatorException(path + ": " + message, sourceName, line, lineSource, lineOffset);
	}
}
