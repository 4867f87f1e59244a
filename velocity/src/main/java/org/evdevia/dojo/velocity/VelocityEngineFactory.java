/*
 * Builds a new, initialised Velocity engine on every call. The engine's only resource loader reads
 * templates from the configured class loader, and its log output goes to SLF4J. Set the class
 * loader, directly or through a hint, and the optional logger name before calling
 * newVelocityEngine. An engine already built keeps its loader and logger.
 */
package org.evdevia.dojo.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.log.LogChute;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityEngineFactory {

	private static final Logger log = LoggerFactory.getLogger(VelocityEngineFactory.class);
	
	private ClassLoader classLoader;
	private String loggerName;
	
	public VelocityEngine newVelocityEngine() {
		ResourceLoader loader = new ClassLoaderResourceLoader(classLoader);
		LogChute logChute;
		// With no logger name set, engine messages go to this factory's own logger.
		if (loggerName == null)
			logChute = new Slf4jLogChute(log);
		else 
			logChute = new Slf4jLogChute(LoggerFactory.getLogger(loggerName));
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty(RuntimeInstance.RESOURCE_LOADER, "classloader");
		// Hands Velocity the loader object itself, so the engine uses this instance rather than
		// building one from a class name.
		ve.setProperty("classloader.resource.loader.instance", loader);
		ve.setProperty(RuntimeInstance.RUNTIME_LOG_LOGSYSTEM, logChute);
		ve.init();
		return ve;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	
	/**
	 * A class loader is used as is, a Class gives its own loader, and any other object gives its
	 * class's loader. A null hint throws NullPointerException at getClass.
	 */
	public void setClassLoaderHint(Object classLoaderHint) {
		if (classLoaderHint instanceof ClassLoader) 
			classLoader = (ClassLoader) classLoaderHint;
		else if (classLoaderHint instanceof Class)
			classLoader = ((Class<?>) classLoaderHint).getClassLoader();
		else
			classLoader = classLoaderHint.getClass().getClassLoader();
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}
}
