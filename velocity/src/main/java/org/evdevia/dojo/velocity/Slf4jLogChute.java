/*
 * Adapts Velocity's LogChute interface to an SLF4J logger by mapping each Velocity level constant
 * to the SLF4J method of the same level.
 */
package org.evdevia.dojo.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.slf4j.Logger;

public class Slf4jLogChute implements LogChute {
	private final Logger log;
	
	public Slf4jLogChute(Logger log) {
		this.log = log;
	}
	
	@Override
	public void init(RuntimeServices rs) throws Exception {
	}

	@Override
	public void log(int level, String message) {
		switch (level) {
		case TRACE_ID:
			log.trace(message);
			break;
		case DEBUG_ID:
			log.debug(message);
			break;
		case INFO_ID:
			log.info(message);
			break;
		case WARN_ID:
			log.warn(message);
			break;
		// Every level other than trace, debug, info and warn goes to error, including the error
		// constant and any unknown value.
		default:
			log.error(message);
		}
	}

	@Override
	public void log(int level, String message, Throwable t) {
		switch (level) {
		case TRACE_ID:
			log.trace(message, t);
			break;
		case DEBUG_ID:
			log.debug(message, t);
			break;
		case INFO_ID:
			log.info(message, t);
			break;
		case WARN_ID:
			log.warn(message, t);
			break;
		default:
			log.error(message, t);
		}
	}

	@Override
	public boolean isLevelEnabled(int level) {
		// Uses the same mapping as both log methods, so a level counts as enabled exactly when its
		// messages would be written.
		switch (level) {
		case TRACE_ID:
			return log.isTraceEnabled();
		case DEBUG_ID:
			return log.isDebugEnabled();
		case INFO_ID:
			return log.isInfoEnabled();
		case WARN_ID:
			return log.isWarnEnabled();
		default:
			return log.isErrorEnabled();
		}
	}
}
