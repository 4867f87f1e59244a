/*
 * Holds a compressed script's bytes and the set of module ids it contains; both are stored and
 * returned as given, without copies.
 */
package org.evdevia.dojo.compressor;

import java.util.Set;

public class CompressedResource {
	private final Set<String> includedModules;
	private final byte[] data;

	public CompressedResource(Set<String> includedModules, byte[] data) {
		super();
		this.includedModules = includedModules;
		this.data = data;
	}

	public Set<String> getIncludedModules() {
		return includedModules;
	}

	public byte[] getData() {
		return data;
	}
}
