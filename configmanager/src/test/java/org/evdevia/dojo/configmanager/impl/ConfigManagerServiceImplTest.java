/*
 * Checks that ConfigManagerServiceImpl writes the properties of a Configuration as strings and
 * reads them back. A String value stays as it is, while other types get a "::Type" hint, with
 * arrays as bracketed lists. A dynamic proxy stands in for Configuration so that readProperties
 * sees the Hashtable built here as the configuration's properties.
 */
package org.evdevia.dojo.configmanager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.osgi.service.cm.Configuration;

public class ConfigManagerServiceImplTest {
	@Test
	public void valuesWithTypeHintsBothWays() {
		final Hashtable<Object, Object> dict = new Hashtable<Object, Object>();
		// A String that already contains "::" is read back unchanged, as the last assertions show,
		// so the text is not split into a value and a hint.
		dict.put("text", "a::b");
		dict.put("count", 7L);
		dict.put("ports", new int[] { 80, 443 });
		dict.put("names", new String[] { "x", "y" });
		// Every call on this proxy returns dict, whatever the method. That only works for methods
		// whose return type accepts a Hashtable, such as getProperties; other methods would fail
		// with a ClassCastException.
		Configuration config = (Configuration) Proxy.newProxyInstance(Configuration.class.getClassLoader(),
			new Class<?>[] { Configuration.class }, (proxy, method, args) -> dict);
		Map<String, String> read = new ConfigManagerServiceImpl().readProperties(config);
		assertEquals("a::b", read.get("text"));
		assertEquals("7::Long", read.get("count"));
		assertEquals("[80,443]::int[]", read.get("ports"));
		// String elements are quoted in the list, while int elements are not; in both cases the
		// hint names the array type.
		assertEquals("[\"x\",\"y\"]::String[]", read.get("names"));

		// "7::Long" parses to a boxed Long, so it equals the autoboxed 7L; an Integer 7 would not.
		assertEquals(7L, ConfigManagerServiceImpl.parseConfigValue("7::Long"));
		assertArrayEquals(new int[] { 80, 443 }, (int[]) ConfigManagerServiceImpl.parseConfigValue("[80,443]::int[]"));
		assertArrayEquals(new String[] { "x", "y" }, (String[]) ConfigManagerServiceImpl.parseConfigValue("[\"x\",\"y\"]::String[]"));
		// an unknown hint and a plain string stay text
		assertEquals("a::b", ConfigManagerServiceImpl.parseConfigValue("a::b"));
		// A value with no "::" at all is returned as the same text.
		assertEquals("plain", ConfigManagerServiceImpl.parseConfigValue("plain"));
	}
}
