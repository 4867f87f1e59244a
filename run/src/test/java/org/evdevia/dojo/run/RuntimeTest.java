package org.evdevia.dojo.run;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the assembled runtime as the README does, on a free port, and uses it over HTTP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RuntimeTest {
	/**
	 * Resolved against the working directory, like target/felix, src/test/resources/app and the
	 * ../ module paths used below.
	 */
	private static final Path HOME = Paths.get("target/it-felix");
	private static Process felix;
	private static int port;

	/**
	 * status and body are filled from the response, and conn is kept so that tests can read
	 * response headers.
	 */
	static class Response {
		int status;
		HttpURLConnection conn;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** An HTTP client with its own session cookie. */
	static class Client {
		/**
		 * Only the name=value part of the last Set-Cookie header is kept, and it is sent back on
		 * each later call.
		 */
		String cookie;

		Response call(String method, String path, String contentType, String body, String... headers) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
			conn.setRequestMethod(method);
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			// headers alternate between a name and its value, for example "Referer", url.
			for (int i = 0; i < headers.length; i += 2)
				conn.setRequestProperty(headers[i], headers[i + 1]);
			// A request body, and with it the Content-Type header, is only sent when body is not
			// null, as for POST.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			Response r = new Response();
			r.conn = conn;
			// getResponseCode sends the request, so Set-Cookie can only be read after it.
			r.status = conn.getResponseCode();
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null)
				cookie = setCookie.split(";")[0];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// getInputStream throws for error statuses, so the error stream is read instead. That
			// stream can be null, hence the null check in the loop; a null resource is simply not
			// closed.
			try (InputStream in = r.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				byte[] buf = new byte[8192];
				for (int n; in != null && (n = in.read(buf)) > 0;)
					bos.write(buf, 0, n);
			}
			r.body = bos.toByteArray();
			return r;
		}

		Response get(String path, String... headers) throws IOException {
			return call("GET", path, null, null, headers);
		}

		/**
		 * Builds a JSON-RPC style body in which params is pasted in raw. For example,
		 * "\"test.pid\"" gives "params":["test.pid"], and an empty string gives an empty list.
		 */
		Response json(String service, String method, String params) throws IOException {
			return call("POST", "/dojo-config-manager/" + service, "application/json",
				"{\"method\":\"" + method + "\",\"params\":[" + params + "],\"id\":1}");
		}
	}

	/**
	 * Never logs in, though it still keeps any cookie the server sets.
	 */
	private static final Client anonymous = new Client();

	/**
	 * Retries the form POST until it gets 200, because the sign-in servlet or its user
	 * configuration may not be active yet. The returned client holds the session cookie.
	 */
	private static Client login(String user, String password) throws Exception {
		Client client = new Client();
		await("the login of " + user, () -> client.call("POST", "/login", "application/x-www-form-urlencoded", "user=" + user + "&password=" + password).status == 200);
		return client;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Files.copy without REPLACE_EXISTING fails on existing targets, so any earlier copy is
		// removed first.
		delete(HOME);
		Path built = Paths.get("target/felix");
		try (Stream<Path> files = Files.walk(built)) {
			// Files.walk visits a directory before its contents, so each directory is created,
			// empty, before its files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, HOME.resolve(built.relativize(p).toString()));
		}
		// Binding port 0 lets the system pick a free port; the socket is closed again so that
		// Felix can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path conf = HOME.resolve("conf/config.properties");
		// If the exact text "org.osgi.service.http.port=8080" is absent, replace changes nothing
		// and the port stays as configured.
		write(conf, new String(Files.readAllBytes(conf), StandardCharsets.UTF_8)
			.replace("org.osgi.service.http.port=8080", "org.osgi.service.http.port=" + port));
		// Runs the same JVM's java in HOME, so that bin/felix.jar and conf/ resolve there. Output
		// and errors are merged into felix.log, which log() reads back for assertions and timeout
		// messages.
		felix = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", "bin/felix.jar")
			.directory(HOME.toFile()).redirectErrorStream(true).redirectOutput(HOME.resolve("felix.log").toFile()).start();
		// Startup counts as done only when the dojo provider, clazzes and velocity-example paths
		// all answer 200.
		for (String path : new String[] { "/dojo/dojo/dojo.js", "/dojo/clazzes/placeholder.js", "/velocity-example" })
			awaitStatus(anonymous, path, 200);
	}

	@AfterClass
	public static void stop() throws Exception {
		// felix is null if startup failed before the process was launched.
		if (felix != null) {
			felix.destroy();
			// Gives Felix 30 seconds to shut down normally before killing it.
			if (!felix.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
				felix.destroyForcibly();
		}
	}

	private static void delete(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// In reverse order a child path sorts before its parent, so directories are
				// already empty when they are deleted; failed deletions are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	private static void write(Path file, String text) throws IOException {
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String log() throws IOException {
		return new String(Files.readAllBytes(HOME.resolve("felix.log")), StandardCharsets.UTF_8);
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 120000 ms, that is, two minutes. An IOException counts as not ready yet,
		// but an AssertionError thrown inside the condition, as in the lambdas below, ends the
		// wait at once.
		long deadline = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				if (condition.call())
					return;
			} catch (IOException e) {
				// not serving yet
			}
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("Timed out waiting for " + what + "; log:\n" + log());
			Thread.sleep(250);
		}
	}

	private static void awaitStatus(Client client, String path, int status) throws Exception {
		await(path + " to answer " + status, () -> client.get(path).status == status);
	}

	private static byte[] file(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	@Test
	public void resourceBundlesServeTheirLibraries() throws Exception {
		// Each pair is a URL path and the file in a sibling module's build output that it must
		// match byte for byte. The /dojo and /dojo-1.17 prefixes serve the same files.
		String[][] served = {
			{ "/dojo/dojo/dojo.js", "../provider/target/classes/OSGI-INF/webapp/dojo/dojo/dojo.js" },
			{ "/dojo-1.17/dojo/dojo.js", "../provider/target/classes/OSGI-INF/webapp/dojo/dojo/dojo.js" },
			{ "/dojo/dijit/_WidgetBase.js", "../provider/target/classes/OSGI-INF/webapp/dojo/dijit/_WidgetBase.js" },
			{ "/dojo/dgrid/List.js", "../dgrid/target/classes/OSGI-INF/webapp/dojo/dgrid/List.js" },
			{ "/dojo-1.17/dgrid/List.js", "../dgrid/target/classes/OSGI-INF/webapp/dojo/dgrid/List.js" },
			{ "/dojo/put-selector/put.js", "../put-selector/target/classes/OSGI-INF/webapp/dojo/put-selector/put.js" },
			{ "/dojo-1.17/put-selector/put.js", "../put-selector/target/classes/OSGI-INF/webapp/dojo/put-selector/put.js" },
			{ "/dojo/xstyle/css.js", "../xstyle/target/classes/OSGI-INF/webapp/dojo/xstyle/css.js" },
			{ "/dojo-1.17/xstyle/css.js", "../xstyle/target/classes/OSGI-INF/webapp/dojo/xstyle/css.js" },
			{ "/svg-edit-7.4/index.html", "../svg-edit/target/classes/OSGI-INF/webapp/svg-edit-7.4/index.html" },
			{ "/dojo/clazzes/placeholder.js", "../clazzes/src/main/resources/OSGI-INF/webapp/dojo/clazzes/placeholder.js" },
			{ "/dojo-1.17/clazzes/placeholder.js", "../clazzes/src/main/resources/OSGI-INF/webapp/dojo/clazzes/placeholder.js" } };
		for (String[] s : served) {
			Response r = anonymous.get(s[0]);
			assertEquals(s[0], 200, r.status);
			assertArrayEquals(s[0], file(s[1]), r.body);
		}
		assertEquals(404, anonymous.get("/dojo/dojo/missing.js").status);
		// every bundle resolved and started, and every blueprint container created
		String log = log();
		assertFalse(log, log.contains("Unable to resolve") || log.contains("Error starting"));
		// Each listed bundle must appear in a "Blueprint bundle org.evdevia.dojo.<name>/" line of
		// the log.
		for (String b : new String[] { "clazzes", "dgrid", "provider", "put-selector", "svg-edit", "xstyle", "configmanager", "evdevia-util", "velocity-example" })
			assertTrue(b, log.contains("Blueprint bundle org.evdevia.dojo." + b + "/"));

		// deliverUncompressed: dojo.js has no .uncompressed.js sibling, so dojo.js itself is served
		write(HOME.resolve("etc/org.evdevia.dojo.provider.cfg"), "deliverUncompressed=true\n");
		// The assertions fail at once if dojo.js stops being served unchanged; the wait only
		// continues until the log reports the missing uncompressed file.
		await("the uncompressed fallback", () -> {
			Response r = anonymous.get("/dojo/dojo/dojo.js");
			assertEquals(200, r.status);
			assertArrayEquals(file(served[0][1]), r.body);
			return log().contains("Uncompressed resource [/OSGI-INF/webapp/dojo/dojo/dojo.js.uncompressed.js] not found");
		});
	}

	/** The application bundle of src/test/resources/app, as a jar. */
	private static byte[] appBundle() throws IOException {
		// The manifest passed to the JarOutputStream constructor is written as the first entry.
		// Every regular file under OSGI-INF follows, named relative to the app folder with
		// backslashes turned into slashes so that entry names are the same on Windows.
		Path dir = Paths.get("src/test/resources/app");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream mf = Files.newInputStream(dir.resolve("META-INF/MANIFEST.MF"));
				JarOutputStream jar = new JarOutputStream(bos, new Manifest(mf));
				Stream<Path> files = Files.walk(dir.resolve("OSGI-INF"))) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				jar.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
				jar.write(Files.readAllBytes(p));
			}
		}
		return bos.toByteArray();
	}

	@Test
	public void compressorServesDojoPackagesOfBundles() throws Exception {
		String app = "src/test/resources/app/OSGI-INF/webapp/app/";
		Path deployed = HOME.resolve("deploy/app.jar");
		// Writing the jar into deploy/ installs it; the wait lasts until its servlet serves b.js.
		Files.write(deployed, appBundle());
		awaitStatus(anonymous, "/app/b.js", 200);
		// The defaults of the compressor PID are read as karaf through the config manager, and
		// each expected setting must appear as "key":"value" in the JSON reply.
		String defaults = login("karaf", "karaf").json("configManagerService", "getProperties", "\"org.evdevia.dojo.compressor\"").text();
		for (String d : new String[] { "includeTextModules\":\"true", "munge\":\"true", "linebreak\":\"2048", "preserveAllSemiColons\":\"true",
				"disableOptimizations\":\"false", "addNorefHack\":\"true", "deliverUncompressed\":\"false", "maxAgeSeconds\":\"3600", "contextUrl\":\"\"" })
			assertTrue(defaults, defaults.contains(d));

		// an ordinary module: compressed and munged, with the default settings
		Response a = anonymous.get("/app/a.js");
		// The exact compressed output of a.js with the default settings, with its local names
		// shortened.
		assertEquals("define([\"./c\"],function(b){var a=b.value*2;return{value:a};});", a.text());
		assertEquals("max-age=3600", a.conn.getHeaderField("Cache-Control"));
		assertArrayEquals(file(app + "style.css"), anonymous.get("/app/style.css").body);
		assertEquals(404, anonymous.get("/app/missing.js").status);
		Response html = anonymous.get("/app/index.html");
		assertEquals("SAMEORIGIN", html.conn.getHeaderField("X-Frame-Options"));

		// the main module with its dependencies, the template and dojo's modules in a require cache
		String main = anonymous.get("/app/main.js").text();
		assertTrue(main, main.startsWith("require({cache:{\n"));
		for (String part : new String[] { "'app/a':function(){", "'app/b':function(){", "'app/c':function(){",
				"'dojo/_base/declare':function(){", "'url:app/templates/view.html':'<div class=\\'view\\'>View of C:\\\\app</div>\\n'", "'*noref':true}});\n" })
			assertTrue(part, main.contains(part));
		// 18 is the length of "'*noref':true}});\n", so own holds what follows the require cache,
		// that is, main's own define.
		String own = main.substring(main.indexOf("'*noref':true}});\n") + 18);
		assertTrue(own, own.startsWith("define([\"app/a\",\"app/b\",\"dojo/_base/declare\",\"dojo/text!app/templates/view.html\"],function("));

		// the plugin: without the main build's modules when the page is one of the package
		String plugin = anonymous.get("/app/plugin.js", "Referer", "http://localhost:" + port + "/app/index.html").text();
		assertTrue(plugin, plugin.contains("'app/d':function(){"));
		assertFalse(plugin, plugin.contains("'app/a':function(){"));
		String alone = anonymous.get("/app/plugin.js").text();
		assertTrue(alone, alone.contains("'app/a':function(){") && alone.contains("'app/c':function(){") && alone.contains("'app/d':function(){"));

		// settings from Configuration Admin, through etc/
		Path cfg = HOME.resolve("etc/org.evdevia.dojo.compressor.cfg");
		// Settings written to etc/ reach the compressor through Configuration Admin. With
		// munge=false the local name someLongLocalName survives, and maxAgeSeconds sets the
		// Cache-Control max-age.
		write(cfg, "munge=false\nmaxAgeSeconds=120\n");
		await("munge=false", () -> anonymous.get("/app/a.js").text().contains("someLongLocalName"));
		assertEquals("max-age=120", anonymous.get("/app/a.js").conn.getHeaderField("Cache-Control"));
		write(cfg, "deliverUncompressed=true\n");
		// With deliverUncompressed the body must equal the a.js.uncompressed.js file byte for
		// byte.
		await("deliverUncompressed=true", () -> java.util.Arrays.equals(file(app + "a.js.uncompressed.js"), anonymous.get("/app/a.js").body));
		write(cfg, "munge=true\n");
		await("munge=true", () -> !anonymous.get("/app/a.js").text().contains("someLongLocalName"));

		// stopping the bundle removes its servlet, starting it brings it back
		Files.delete(deployed);
		awaitStatus(anonymous, "/app/b.js", 404);
		Files.write(deployed, appBundle());
		awaitStatus(anonymous, "/app/b.js", 200);
	}

	@Test
	public void configManagerBehindTheLogin() throws Exception {
		// Defines karaf in group admin and bob in group staff for the sign-in service.
		write(HOME.resolve("etc/org.evdevia.login.jaas.cfg"), "user.karaf=karaf,admin\nuser.bob=secret,staff\n");
		// Without a session the answer is 401, with the login URL in the error.
		Response r = anonymous.json("checkLoginService", "checkLogin", "");
		assertEquals(401, r.status);
		assertEquals("{\"error\":{\"loginUrl\":\"/login\"},\"id\":1}", r.text());
		Client karaf = login("karaf", "karaf");
		assertEquals("{\"result\":{\"userName\":\"karaf/karaf\",\"applicationVersion\":\"org.evdevia.dojo.configmanager-1.0.0.SNAPSHOT\",\"userAllowed\":true},\"id\":1}",
			karaf.json("checkLoginService", "checkLogin", "").text());

		// the compressor's settings (after compressorServesDojoPackagesOfBundles), one of them set to a Long
		assertTrue(karaf.json("configManagerService", "enumPids", "").text().contains("\"org.evdevia.dojo.compressor\""));
		// The "::Long" hint stores maxAgeSeconds as a Long, and getProperties reports it back with
		// the same hint.
		assertEquals(200, karaf.json("configManagerService", "updateProperties", "\"org.evdevia.dojo.compressor\",{\"munge\":\"true\",\"maxAgeSeconds\":\"3600::Long\"}").status);
		String compressor = karaf.json("configManagerService", "getProperties", "\"org.evdevia.dojo.compressor\"").text();
		assertTrue(compressor, compressor.contains("\"munge\":\"true\"") && compressor.contains("\"maxAgeSeconds\":\"3600::Long\""));

		// a new PID, saved to etc/ for fileinstall, then deleted
		Path cfg = HOME.resolve("etc/test.pid.cfg");
		String stored = karaf.json("configManagerService", "updateProperties", "\"test.pid\",{\"text\":\"hello\",\"count\":\"7::Long\"}").text();
		assertTrue(stored, stored.contains("\"text\":\"hello\"") && stored.contains("\"count\":\"7::Long\""));
		// fileinstall rewrites the file once more on the update event
		await("the new PID's file", () -> {
			String file = new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8);
			// On disk a Long is written as count=L"7", and a string in quotes.
			return file.contains("text=\"hello\"") && file.contains("count=L\"7\"");
		});
		assertTrue(karaf.json("configManagerService", "getProperties", "\"test.pid\"").text().contains("\"count\":\"7::Long\""));
		assertEquals(200, karaf.json("configManagerService", "deletePid", "\"test.pid\"").status);
		// deletePid also removes the file from etc/.
		await("the deleted PID's file to go", () -> !Files.exists(cfg));
		assertFalse(karaf.json("configManagerService", "enumPids", "").text().contains("test.pid"));

		// a user who is not allowed, then allowed by his group
		Client bob = login("bob", "secret");
		// bob is logged in but neither he nor his group is allowed, so he gets 403 rather than
		// 401.
		assertEquals(403, bob.json("configManagerService", "enumPids", "").status);
		assertTrue(bob.json("checkLoginService", "checkLogin", "").text().contains("\"userAllowed\":false"));
		Path own = HOME.resolve("etc/org.evdevia.dojo.configmanager.cfg");
		// Allowing group staff lets bob in without naming him.
		write(own, "allowedGroup.1=staff\n");
		await("group staff to be allowed", () -> bob.json("configManagerService", "enumPids", "").status == 200);

		// enableServlets
		write(own, "allowedGroup.1=staff\nenableServlets=false\n");
		// enableServlets=false removes the config manager servlets, so the same call gives 404
		// until they are enabled again.
		await("the servlets to go", () -> bob.json("configManagerService", "enumPids", "").status == 404);
		write(own, "allowedGroup.1=staff\nenableServlets=true\n");
		await("the servlets to come back", () -> bob.json("configManagerService", "enumPids", "").status == 200);

		// After logout the same cookie no longer has a session, so checkLogin gives 401.
		assertEquals(200, karaf.json("checkLoginService", "logout", "").status);
		assertEquals(401, karaf.json("checkLoginService", "checkLogin", "").status);
	}

	@Test
	public void velocityExamplePage() throws Exception {
		// Accept-Language en-US selects the English messages and the en_US number format 1234.50;
		// the name parameter is echoed in the page.
		Response page = anonymous.get("/velocity-example?name=Ann", "Accept-Language", "en-US");
		assertEquals(200, page.status);
		String text = page.text();
		for (String part : new String[] { "<p id=\"message\">Hello from Velocity</p>", "<p id=\"number\">1234.50</p>",
				"<p id=\"locale\">en_US</p>", "<p id=\"name\">Ann</p>" })
			assertTrue(text, text.contains(part));
		assertEquals("max-age=600", page.conn.getHeaderField("Cache-Control"));
		assertTrue(page.conn.getHeaderField("Expires") != null);

		// The locale and tz query parameters give German messages, a comma decimal and the Tokyo
		// time zone.
		String de = anonymous.get("/velocity-example/index.vm?locale=de&tz=Asia/Tokyo").text();
		assertTrue(de, de.contains("<p id=\"message\">Hallo von Velocity</p>") && de.contains("<p id=\"number\">1234,50</p>")
			&& de.contains("<p id=\"timeZone\">Asia/Tokyo</p>"));
		assertTrue(anonymous.get("/velocity-example/nocache.vm").conn.getHeaderField("Cache-Control").contains("no-cache"));

		// %5C is an encoded backslash, so this asks for ..\index.vm outside the template folder
		// and gets 404.
		assertEquals(404, anonymous.get("/velocity-example/..%5Cindex.vm").status);
		assertEquals(500, anonymous.get("/velocity-example/missing.vm").status);
		Response form = anonymous.call("POST", "/velocity-example", "application/x-www-form-urlencoded", "name=Bob");
		assertTrue(form.text().contains("<p id=\"name\">Bob</p>"));
		// A multipart POST gives 500 and a text/plain POST gives 405, while a form POST is read
		// like query parameters.
		assertEquals(500, anonymous.call("POST", "/velocity-example", "multipart/form-data", "x").status);
		assertEquals(405, anonymous.call("POST", "/velocity-example", "text/plain", "x").status);
	}
}
