/*
 * Serves Velocity templates straight from a given class loader and reports every template as
 * unmodified, so the engine never reloads one. The modification time it gives is the moment the
 * loader was built.
 */
package org.evdevia.dojo.velocity;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class ClassLoaderResourceLoader extends ResourceLoader {

	private final long timestamp;
	private final ClassLoader classLoader;
	
	public ClassLoaderResourceLoader(ClassLoader cl) {
		this.classLoader = cl;
		timestamp = System.currentTimeMillis();
	}
	
	@Override
	public void init(ExtendedProperties cfg) {
	}

	@Override
	public InputStream getResourceStream(String source) throws ResourceNotFoundException {
		// The class loader returns null for a name it cannot find, and that null is passed on as
		// is.
		return classLoader.getResourceAsStream(source);
	}

	@Override
	public boolean isSourceModified(Resource resource) {
		return false;
	}

	@Override
	public long getLastModified(Resource resource) {
		return timestamp;
	}

}
