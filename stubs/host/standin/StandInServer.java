/*
 * Stand-in for the app's three servers, which no machine here can reach: the settings server
 * (settings.example), the upload server (uploads.example) and the news feed (feed.example). One
 * small HTTPS server on this machine's loopback, port 443, as the app's URLs name no port; the JVM's
 * hosts file setting (-Djdk.net.hosts.file=stubs/hosts) points those names at it. Its key and
 * certificate for those names, made once by the JDK's keytool, are in stubs/standin-server.p12,
 * which the app's JVM is given as its trust store (see pom.xml).
 *
 * It serves the settings from settings.json and the feed from feed.xml in its folder (stubs/ by
 * default), which a user can edit, and records each settings confirmation and each upload it
 * receives, printing one line for each.
 *
 * Run it on its own with: java stubs/host/standin/StandInServer.java [folder]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final String SETTINGS = "/server/ws/getusersettings/";
	private static final String CONFIRM = "/server/ws/confirmusersettings/";
	private static final String UPLOAD = "/uploadserver/ws/";
	private static final String FEED = "/index.php";

	private static final Path KEY_STORE = Paths.get("stubs", "standin-server.p12");
	private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

	private final Path folder;
	private final HttpsServer server;
	private final List<String> confirmations = new ArrayList<String>();
	private final List<String[]> uploads = new ArrayList<String[]>();
	private volatile int uploadStatus = 200;

	public StandInServer(Path folder) throws Exception {
		this.folder = folder;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Paths.get(args.length > 0 ? args[0] : "stubs"));
		System.out.println("Stand-in server on https://127.0.0.1:443, serving " + server.folder.toAbsolutePath());
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(KEY_STORE)) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	public void stop() {
		server.stop(0);
	}

	/** The status that uploads are answered with: 200 unless a caller says otherwise. */
	public void setUploadStatus(int status) {
		uploadStatus = status;
	}

	/** Each confirmation received, as "installation id/settingpack". */
	public synchronized List<String> getConfirmations() {
		return new ArrayList<String>(confirmations);
	}

	/** The JSON of each upload received on the named service, such as "upload_phone_features". */
	public synchronized List<String> getUploads(String service) {
		List<String> found = new ArrayList<String>();
		for (String[] upload : uploads) {
			if (upload[0].equals(service)) {
				found.add(upload[1]);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith(SETTINGS)) {
				reply(exchange, 200, "application/json", Files.readAllBytes(folder.resolve("settings.json")));
			} else if (path.startsWith(CONFIRM)) {
				confirmed(path.substring(CONFIRM.length()));
				reply(exchange, 200, "text/plain", new byte[0]);
			} else if (path.startsWith(UPLOAD) && "POST".equals(exchange.getRequestMethod())) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String json = body.startsWith("data=") ? URLDecoder.decode(body.substring(5), "UTF-8") : body;
				int status = uploadStatus;
				if (status == 200 || status == 202) {
					uploaded(path.substring(UPLOAD.length()), json);
				}
				reply(exchange, status, "text/plain", new byte[0]);
			} else if (path.equals(FEED)) {
				reply(exchange, 200, "application/rss+xml", Files.readAllBytes(folder.resolve("feed.xml")));
			} else {
				reply(exchange, 404, "text/plain", new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized void confirmed(String confirmation) {
		confirmations.add(confirmation);
		System.out.println("[stand-in server] confirmed " + confirmation);
	}

	private synchronized void uploaded(String service, String json) {
		uploads.add(new String[] { service, json });
		System.out.println("[stand-in server] uploaded " + service + ": " + json);
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
