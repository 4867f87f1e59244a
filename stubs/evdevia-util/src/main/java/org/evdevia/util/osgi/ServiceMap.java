/* Stand-in for the org.evdevia.util library (not served by any registry): only the members the project calls. */
package org.evdevia.util.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the services of one interface and finds them by the value of a key property, such as
 * service.pid.
 */
public class ServiceMap {
	private final ServiceTracker tracker;
	private final String keyProperty;

	public ServiceMap(BundleContext context, String interfaceName, String keyProperty) {
		this.tracker = new ServiceTracker(context, interfaceName, null);
		this.keyProperty = keyProperty;
		tracker.open();
	}

	public Object getService(String key) {
		ServiceReference[] refs = tracker.getServiceReferences();
		if (refs != null) {
			for (ServiceReference ref : refs) {
				if (key.equals(ref.getProperty(keyProperty)))
					return tracker.getService(ref);
			}
		}
		return null;
	}

	public void close() {
		tracker.close();
	}
}
