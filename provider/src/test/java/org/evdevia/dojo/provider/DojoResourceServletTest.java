/*
 * Checks how DojoResourceServlet.getResourceAsURL chooses between a resource and its uncompressed
 * sibling, depending on the deliverUncompressed init parameter. The servlet helper builds the
 * servlet around two proxies. The first is a ServletContext whose getResource gives a file: URL
 * for the paths in EXISTING and null for any other path. The second is a ServletConfig that
 * returns that context and answers every getInitParameter with the given string. The tests then
 * compare the path of the URL they get back.
 */
package org.evdevia.dojo.provider;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

public class DojoResourceServletTest {
	/**
	 * The resources that exist. a.js and s.css each have a sibling named path + ".uncompressed." +
	 * extension; b.js has none and t.html is neither JS nor CSS.
	 */
	private static final List<String> EXISTING = Arrays.asList("/d/a.js", "/d/a.js.uncompressed.js", "/d/b.js",
		"/d/s.css", "/d/s.css.uncompressed.css", "/d/t.html");

	private static DojoResourceServlet servlet(String deliverUncompressed) throws Exception {
		// args[0] is the requested path, and every other context method answers null.
		final ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
			new Class<?>[] { ServletContext.class }, (proxy, method, args) -> "getResource".equals(method.getName())
				&& EXISTING.contains(args[0]) ? new URL("file:" + args[0]) : null);
		// getInitParameter ignores the name it is asked for, so the one value serves any
		// parameter; a null argument stands for an absent parameter.
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
			new Class<?>[] { ServletConfig.class }, (proxy, method, args) -> "getServletContext".equals(method.getName()) ? context
				: "getInitParameter".equals(method.getName()) ? deliverUncompressed : null);
		DojoResourceServlet servlet = new DojoResourceServlet();
		// The servlet reaches the context and the parameter only through this config.
		servlet.init(config);
		return servlet;
	}

	@Test
	public void deliverUncompressedSwapsJsAndCssForTheirUncompressedSiblings() throws Exception {
		DojoResourceServlet servlet = servlet("true");
		// /d/a.js becomes /d/a.js.uncompressed.js because that path is in EXISTING, so the
		// sibling's URL is returned instead.
		assertEquals("/d/a.js.uncompressed.js", servlet.getResourceAsURL("/d/a.js").getPath());
		assertEquals("/d/s.css.uncompressed.css", servlet.getResourceAsURL("/d/s.css").getPath());
		// no sibling, or another type: the resource itself
		assertEquals("/d/b.js", servlet.getResourceAsURL("/d/b.js").getPath());
		assertEquals("/d/t.html", servlet.getResourceAsURL("/d/t.html").getPath());
	}

	@Test
	public void withoutDeliverUncompressedTheResourceItself() throws Exception {
		// Both a missing parameter (null) and "false" leave the resource itself, even where a
		// sibling exists.
		assertEquals("/d/a.js", servlet(null).getResourceAsURL("/d/a.js").getPath());
		assertEquals("/d/s.css", servlet("false").getResourceAsURL("/d/s.css").getPath());
	}
}
