/*
 * Mutable settings bean for the compressor, with plain getters and setters and a toString listing
 * every field. Unset fields default to false, a line break of 2048, a max age of 3600 seconds and
 * a null context URL. In the helper, includeTextModules decides whether dojo/text resources are
 * inlined, and addNorefHack adds a '*noref' entry to the cache block. linebreak, munge,
 * preserveAllSemiColons and disableOptimizations are passed straight to
 * JavaScriptCompressor.compress for the entry point and for each embedded module.
 */
package org.evdevia.dojo.compressor;

import java.net.URL;

public class CompressorConfiguration {
	private boolean includeTextModules;
	private boolean munge;
	/**
	 * Passed unchanged as compress()'s line-break argument.
	 */
	private int linebreak = 2048;
	private boolean preserveAllSemiColons;
	private boolean disableOptimizations;
	private boolean addNorefHack;
	private boolean deliverUncompressed;
        private int  maxAgeSeconds = 3600;
	/**
	 * Base URL of pseudo-dynamic text modules; null means the URL is detected from the request.
	 */
	private URL contextUrl;
	
	public boolean isIncludeTextModules() {
		return includeTextModules;
	}

	public void setIncludeTextModules(boolean includeTextModules) {
		this.includeTextModules = includeTextModules;
	}

	public boolean isMunge() {
		return munge;
	}

	public void setMunge(boolean munge) {
		this.munge = munge;
	}

	public int getLinebreak() {
		return linebreak;
	}

	public void setLinebreak(int linebreak) {
		this.linebreak = linebreak;
	}

	public boolean isPreserveAllSemiColons() {
		return preserveAllSemiColons;
	}

	public void setPreserveAllSemiColons(boolean preserveAllSemiColons) {
		this.preserveAllSemiColons = preserveAllSemiColons;
	}

	public boolean isDisableOptimizations() {
		return disableOptimizations;
	}

	public void setDisableOptimizations(boolean disableOptimizations) {
		this.disableOptimizations = disableOptimizations;
	}

	public boolean isAddNorefHack() {
		return addNorefHack;
	}

	public void setAddNorefHack(boolean addNorefHack) {
		this.addNorefHack = addNorefHack;
	}

        public boolean isDeliverUncompressed() {
                return deliverUncompressed;
        }

	public void setDeliverUncompressed(boolean deliverUncompressed) {
		this.deliverUncompressed = deliverUncompressed;
	}

	public int getMaxAgeSeconds() {
		return maxAgeSeconds;
	}

	public void setMaxAgeSeconds(int maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}

	public URL getContextUrl() {
		return contextUrl;
	}

	public void setContextUrl(URL contextUrl) {
		this.contextUrl = contextUrl;
	}

	@Override
	public String toString() {
		return "CompressorConfiguration [includeTextModules=" + includeTextModules + ", munge=" + munge + ", linebreak="
			+ linebreak + ", preserveAllSemiColons=" + preserveAllSemiColons + ", disableOptimizations="
			+ disableOptimizations + ", addNorefHack=" + addNorefHack
			+ ", deliverUncompressed=" + deliverUncompressed
			+ ", maxAgeSeconds=" + maxAgeSeconds
			+ ", contextUrl=" + contextUrl
			+ "]";
	}
}
