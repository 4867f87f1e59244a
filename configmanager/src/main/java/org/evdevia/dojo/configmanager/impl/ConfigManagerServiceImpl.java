/*
 * Maps OSGi ConfigurationAdmin entries to maps of strings and back. Values of primitive, boxed or
 * array types are written as JSON plus "::" and a type hint. parseConfigValue reverses that
 * encoding on update, and any other value round-trips as plain text. An update replaces a PID's
 * whole property set. When ConfigurationService supplies a writable fileinstall directory, a new
 * non-factory PID is also written to "<pid>.cfg" there, and deletePid removes that file again.
 * Both write and delete accept only files directly inside that directory.
 */
package org.evdevia.dojo.configmanager.impl;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.cm.file.ConfigurationHandler;
import org.evdevia.dojo.configmanager.api.ConfigManagerService;
import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManagerServiceImpl implements ConfigManagerService {
	private static final String FELIX_FILEINSTALL_FILENAME = "felix.fileinstall.filename";
	private static final Logger log = LoggerFactory.getLogger(ConfigManagerServiceImpl.class);
	/**
	 * Boxed scalar types that get a JSON encoding plus a type hint. String is absent, so plain
	 * strings are returned without a hint.
	 */
	private static final Set<Class<?>> knownClasses = new HashSet<Class<?>>();
	/**
	 * Maps each hint suffix back to a class for parsing. Primitive and boxed spellings are both
	 * accepted, as are "String" and "string".
	 */
	private static final Map<String, Class<?>> knownTypeHints = new HashMap<String, Class<?>>();
	static {
		knownClasses.add(Integer.class);
		knownClasses.add(Long.class);
		knownClasses.add(Short.class);
		knownClasses.add(Byte.class);
		knownClasses.add(Boolean.class);
		knownClasses.add(Float.class);
		knownClasses.add(Double.class);
		knownClasses.add(Character.class);

		knownTypeHints.put("String", String.class);
		knownTypeHints.put("String[]", String[].class);
		knownTypeHints.put("string", String.class);
		knownTypeHints.put("string[]", String[].class);
		knownTypeHints.put("int", int.class);
		knownTypeHints.put("int[]", int[].class);
		knownTypeHints.put("Integer", Integer.class);
		knownTypeHints.put("Integer[]", Integer[].class);
		knownTypeHints.put("long", long.class);
		knownTypeHints.put("long[]", long[].class);
		knownTypeHints.put("Long", Long.class);
		knownTypeHints.put("Long[]", Long[].class);
		knownTypeHints.put("short", short.class);
		knownTypeHints.put("short[]", short[].class);
		knownTypeHints.put("Short", Short.class);
		knownTypeHints.put("Short[]", Short[].class);
		knownTypeHints.put("byte", byte.class);
		knownTypeHints.put("byte[]", byte[].class);
		knownTypeHints.put("Byte", Byte.class);
		knownTypeHints.put("Byte[]", Byte[].class);
		knownTypeHints.put("boolean", boolean.class);
		knownTypeHints.put("boolean[]", boolean[].class);
		knownTypeHints.put("Boolean", Boolean.class);
		knownTypeHints.put("Boolean[]", Boolean[].class);
		knownTypeHints.put("float", float.class);
		knownTypeHints.put("float[]", float[].class);
		knownTypeHints.put("Float", Float.class);
		knownTypeHints.put("Float[]", Float[].class);
		knownTypeHints.put("double", double.class);
		knownTypeHints.put("double[]", double[].class);
		knownTypeHints.put("Double", Double.class);
		knownTypeHints.put("Double[]", Double[].class);
		knownTypeHints.put("char", char.class);
		knownTypeHints.put("char[]", char[].class);
		knownTypeHints.put("Character", Character.class);
		knownTypeHints.put("Character[]", Character[].class);
	}
	private ConfigurationAdmin configurationAdmin;
	private ConfigurationService configurationService;

	@Override
	public List<String> enumPids() {
		Configuration[] configs;
		try {
			// A null filter asks ConfigurationAdmin for every configuration. Any failure is
			// rethrown unchecked.
			configs = configurationAdmin.listConfigurations(null);
		} catch (Exception e) {
			throw new RuntimeException("ConfigurationAdmin.listConfiguration failed", e);
		}
		// listConfigurations returns null if no configurations exist
		if (configs == null)
			return new ArrayList<String>();
		final List<String> ret = new ArrayList<String>(configs.length);
		for (int i = 0; i < configs.length; ++i)
			ret.add(configs[i].getPid());
		return ret;
	}

	/**
	 * ConfigurationAdmin creates the configuration if the PID does not exist yet, so reading an
	 * unknown PID yields an empty map.
	 */
	protected Configuration getConfiguration(String pid) {
		try {
			return configurationAdmin.getConfiguration(pid);
		} catch (IOException e) {
			throw new RuntimeException("ConfigurationAdmin.getConfiguration(" + pid + ") failed", e);
		}
	}

	/**
	 * Primitives give their keyword, such as "int", and known boxed types their simple name, such
	 * as "Integer". Null means the value is stored as plain text.
	 */
	protected static String getSimpleTypeHint(Class<?> cls) {
		if (cls.isPrimitive())
			return cls.getName();

		if (knownClasses.contains(cls))
			return cls.getSimpleName();

		return null;
	}

	/**
	 * String arrays are handled explicitly because String has no hint of its own. int[] gives
	 * "int[]" and Long[] gives "Long[]". Object[] or a nested int[][] gives null, so such values
	 * become String.valueOf text.
	 */
	protected static String getTypeHint(Class<?> cls) {
		if (cls.isArray()) {
			String comp;
			if (String.class.equals(cls.getComponentType()))
				comp = "String";
			else
				comp = getSimpleTypeHint(cls.getComponentType());
			if (comp == null)
				return null;
			return comp + "[]";
		} 
		return getSimpleTypeHint(cls);
	}
	
	protected Map<String, String> readProperties(Configuration config) {
		@SuppressWarnings("unchecked")
		Dictionary<Object, Object> dict = config.getProperties();
		HashMap<String, String> ret = new HashMap<String, String>();
		// a newly created configuration has no properties yet
		if (dict == null)
			return ret;
		Enumeration<Object> keys = dict.keys();
		Gson gson = null;
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = dict.get(key);
			// Worked cases: Integer 8080 becomes "8080::Integer", a String "abc" stays "abc", and
			// String[] {"a","b"} becomes ["a","b"]::String[].
			String typeHint = getTypeHint(value.getClass());
			String sv;
			if (typeHint == null)
				sv = String.valueOf(value);
			else {
				// Gson is created at most once per call, and only if some value needs JSON.
				if (gson == null)
					gson = new Gson();
				sv = gson.toJson(value) + "::" + typeHint;
			}
			ret.put(key.toString(), sv);
		}
		return ret;
	}
	
	/**
	 * Values with a known type hint are encoded as JSON followed by "::" and the hint,
	 * everything else is taken as a plain string.
	 */
	protected static Object parseConfigValue(String sv) {
		// The last "::" is used, so a value like ["x::y"]::String[] still splits just before
		// "String[]". Plain text such as "a::b" comes back unchanged because "b" is not a hint.
		// Text ending in "::int", however, is parsed as an int.
		int pos = sv.lastIndexOf("::");
		if (pos < 0)
			return sv;
			
		Class<?> cls = knownTypeHints.get(sv.substring(pos+2));
		if (cls == null)
			return sv;
		// Malformed JSON before a known hint makes Gson throw, which aborts the whole update.
		return new Gson().fromJson(sv.substring(0, pos), cls);
	}
	
	protected Map<String, String> updateProperties(Configuration config, Map<String, String> props) {
		// The dictionary holds only the submitted keys, so config.update drops any property the
		// caller left out.
		Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
		for (Map.Entry<String, String> e: props.entrySet())
			dict.put(e.getKey(), parseConfigValue(e.getValue()));
		// Only a non-factory PID without a fileinstall filename is new to the directory. PIDs
		// already backed by a file, and factory configurations, are just updated.
		if (config.getFactoryPid() == null && (config.getProperties() == null || config.getProperties().get(FELIX_FILEINSTALL_FILENAME) == null)) {
			// Persist a new PID to a .cfg file in the fileinstall directory and record
			// the file name in the configuration.
			File configDir = configurationService.getConfigDir();
			if (configDir != null) {
				File configFile = new File(configDir, config.getPid() + ".cfg");
				// Confines the file to the directory itself. A PID like "a/b" resolves to a file
				// in subdirectory "a" and is refused.
				if (configDir.equals(configFile.getParentFile()) && configFile.getName().equals(config.getPid() + ".cfg")) {
					try (OutputStream os = new FileOutputStream(configFile)) {
						String fn = configFile.toURI().toString();
						log.info("Writing new PID [{}] to file [{}].", config.getPid(), fn);
						// The file URI goes into both the written file and the configuration.
						// Being a String, it reads back without a hint, so a client round trip
						// keeps it.
						dict.put(FELIX_FILEINSTALL_FILENAME, fn);
						ConfigurationHandler.write(os, dict);
					} catch (IOException e) {
						// A failed write stops the call before config.update, so the configuration
						// stays unchanged.
						throw new DAOException("Error writing config file [" + configFile + "]", e);
					}
				} else {
					log.warn("PID [{}] does not map to a file in the configured fileinstall directory, not writing physical config file.", config.getPid());
				}
			}
		}
		try {
			// The success log reads the login principal from ThreadLocalManager, so one must be
			// bound to the thread.
			config.update(dict);
			log.info("User [{}] successfully updated PID [{}].", 
					ThreadLocalManager.getLoginPrincipal().getName(), config.getPid());
			// The configuration is re-read so the caller sees the stored values, including any
			// added filename, in the same encoding getProperties uses.
			return readProperties(config);
		} catch (IOException e) {
			throw new RuntimeException("Config.update(" + config.getPid() + ") failed", e);
		}
	}
	
	@Override
	public Map<String, String> getProperties(String pid) {
		Configuration config = getConfiguration(pid);
		return readProperties(config);
	}
	
	@Override
	public Map<String, String> updateProperties(String pid, Map<String, String> props) {
		Configuration config = getConfiguration(pid);
		return updateProperties(config, props);
	}

	@Override
	public void deletePid(String pid) {
		Configuration config = getConfiguration(pid);
		// The filename is read before delete because deleting the configuration discards its
		// properties.
		String filename = null;
		if (config.getProperties() != null) {
			Object filename_o = config.getProperties().get(FELIX_FILEINSTALL_FILENAME);
			if (filename_o != null)
				filename = filename_o.toString();
		}
		try {
			config.delete();
			log.info("User [{}] successfully deleted PID [{}].", 
					ThreadLocalManager.getLoginPrincipal().getName(),
					pid);
		} catch (IOException e) {
			throw new RuntimeException("Configuration.delete(" + pid + ") failed", e);
		}
			
		// The file is only removed after the configuration delete succeeded. Without a configured
		// directory the file is left in place.
		if (filename != null) {
			File configDir = configurationService.getConfigDir();
			if (configDir != null) {
				try {
					File configFile = new File(new URI(filename));
					// For example, with directory /etc, PID "x.y" and filename file:/etc/x.y.cfg,
					// the file is deleted. A file in another folder or with another name is kept.
					if (configDir.equals(configFile.getParentFile()) && configFile.getName().equals(pid + ".cfg")) {
						log.info("User [{}] is deleting file [{}].", 
								ThreadLocalManager.getLoginPrincipal().getName(), configFile);
						if (configFile.delete())
							log.info("User [{}] successfully deleted file [{}].", 
									ThreadLocalManager.getLoginPrincipal().getName(), configFile);
						else
							log.warn("User [{}] failed to delete file [{}].", 
									ThreadLocalManager.getLoginPrincipal().getName(), configFile);						
					} else {
						log.warn("Configured felix.fileinstall.filename [{}] does not meet the configured fileinstall settings, not delteing physical config file.", filename);
					}
				} catch (URISyntaxException e) {
					// The configuration is already deleted at this point; only the file removal is
					// skipped.
					log.warn("Invalid URI deleting file [{}].", filename);
				}
			}
		}
		
	}

	public ConfigurationAdmin getConfigurationAdmin() {
		return configurationAdmin;
	}

	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	public ConfigurationService getConfigurationService() {
		return configurationService;
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}
}
