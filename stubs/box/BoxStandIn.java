// Stand-in for a satellite set-top box's web interface: a device is not rebuilt here. It answers only what the
// remote calls, each answer made from the request, and prints one line for each request it receives:
//   /showRemoteControl                      a type 1 box's own remote page (HTML)
//   /cgi-bin/rc?N                           a type 1 key press
//   /web/about, /api/about                  the box's description (XML, JSON)
//   /web/remotecontrol?command=N            a key press, answered with the key it got (XML)
//   /api/remotecontrol?command=N            the same in JSON
//   anything else                           404
// With a login set, a request without that user:password (HTTP basic authentication) gets 401.
// Alone: java stubs/box/BoxStandIn.java PORT [https]   (https: a self-signed certificate made at start)
package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BoxStandIn {
	private static final String[][] KEYS = {
		{ "Power", "116" }, { "1", "2" }, { "2", "3" }, { "3", "4" }, { "4", "5" }, { "5", "6" },
		{ "6", "7" }, { "7", "8" }, { "8", "9" }, { "9", "10" }, { "0", "11" },
		{ "Volume +", "115" }, { "Volume -", "114" }, { "Mute", "113" }, { "OK", "352" }
	};

	/** Each request received, as path and query. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The user:password the box asks for; null for none. */
	public String login = null;
	private final HttpServer server;

	public BoxStandIn(int port, boolean https) throws Exception {
		if (https) {
			HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
			server = httpsServer;
		} else {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = (query == null) ? path : path + "?" + query;
		System.out.println("box: " + exchange.getRequestMethod() + " " + request);
		requests.add(request);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (login != null && !("Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"box\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}

		String ip = exchange.getLocalAddress().getAddress().getHostAddress();
		String command = (query != null && query.matches("command=\\d+")) ? query.substring(8) : null;
		String type = "text/xml";
		String body = null;
		if (path.equals("/showRemoteControl")) {
			type = "text/html";
			body = "<html><head><title>Remote Control " + ip + "</title></head><body>\n";
			for (String[] key : KEYS) {
				body += "<a href=\"/cgi-bin/rc?" + key[1] + "\">" + key[0] + "</a>\n";
			}
			body += "</body></html>\n";
		} else if (path.equals("/cgi-bin/rc") && query != null && query.matches("\\d+")) {
			type = "text/plain";
			body = "key " + query + " sent\n";
		} else if (path.equals("/web/about")) {
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<e2abouts><e2about><e2model>stand-in</e2model><e2lanip>"
				+ ip + "</e2lanip></e2about></e2abouts>\n";
		} else if (path.equals("/api/about")) {
			type = "application/json";
			body = "{\"info\": {\"model\": \"stand-in\", \"lanip\": \"" + ip + "\"}}\n";
		} else if (path.equals("/web/remotecontrol") && command != null) {
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<e2remotecontrol><e2result>True</e2result><e2resulttext>command "
				+ command + " sent</e2resulttext></e2remotecontrol>\n";
		} else if (path.equals("/api/remotecontrol") && command != null) {
			type = "application/json";
			body = "{\"result\": true, \"message\": \"command " + command + " sent\"}\n";
		}

		byte[] bytes = (body == null ? "not found\n" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A TLS context over a key pair and certificate that the JDK's keytool makes now. */
	private static SSLContext selfSigned() throws Exception {
		char[] pass = "stand-in".toCharArray();
		File store = File.createTempFile("box", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass), "-alias", "box",
			"-keyalg", "RSA", "-dname", "CN=box", "-validity", "2").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		boolean https = args.length > 1 && args[1].equals("https");
		new BoxStandIn(port, https);
		System.out.println("box: stand-in listening on port " + port + (https ? " (https)" : ""));
	}
}
