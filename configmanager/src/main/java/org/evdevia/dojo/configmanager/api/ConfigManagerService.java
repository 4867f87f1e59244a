/*
 * Exposes OSGi configuration PIDs as string-keyed maps of string values that callers can list,
 * read, replace and delete.
 */
package org.evdevia.dojo.configmanager.api;

import java.util.List;
import java.util.Map;

public interface ConfigManagerService {
	public List<String> enumPids();
	
	public Map<String, String> getProperties(String pid);

	public Map<String, String> updateProperties(String pid, Map<String, String> properties);
	
	public void deletePid(String pid);
}
