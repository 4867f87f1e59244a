/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.http;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class InputStreamHttpResource implements HttpResource {
	private final InputStream inputStream;

	public InputStreamHttpResource(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public InputStreamHttpResource(InputStream inputStream, int bufferSize) {
		this(new BufferedInputStream(inputStream, bufferSize));
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}
}
