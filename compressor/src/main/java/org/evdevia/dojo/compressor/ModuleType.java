package org.evdevia.dojo.compressor;

/**
 * This enumerates the currently supported types for AMD modules.
 */
public enum ModuleType {
    /**
     * A "main" module as contained in bundles.
     */
    MAIN,
    /**
     * A plugin module added with the "pluginModule" key of the X-Dojo-Package header.
     */
    PLUGIN,
    /**
     * An ordinary JavaScript module.  
     */
    ORDINARY
}
