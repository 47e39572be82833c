/*
 * Stand-in for the booking service, which can't be had here. It answers
 * GET /login/user-info.php over HTTPS on 127.0.0.1:443 from stubs/users.txt
 * (a user a line, tab-separated: login, password, user id, then each site as
 * id=name) and keeps the push token that a request brings for its user.
 * The key store is the trust store that surefire's argLine names.
 */
package com.selbebex.planyo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingService {

	private static final Map<String, String> tokens = new ConcurrentHashMap<>();
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/login/user-info.php", BookingService::userInfo);
		server.start();
	}

	/** The last push token that a request brought for this login. */
	public static String token(String login) {
		return tokens.get(login);
	}

	private static void userInfo(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}

		int status = 444;
		String body = "";
		for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
			String[] user = line.split("\t");
			if (user.length < 3 || !user[0].equals(query.get("login")) || !user[1].equals(query.get("pass"))) {
				continue;
			}
			try {
				JSONArray sites = new JSONArray();
				for (int i = 3; i < user.length; i++) {
					String[] site = user[i].split("=", 2);
					sites.put(new JSONObject().put("id", Integer.parseInt(site[0])).put("name", site[1]));
				}
				body = new JSONObject().put("id", Integer.parseInt(user[2])).put("sites", sites).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			status = 200;
			if (query.containsKey("token")) {
				tokens.put(user[0], query.get("token"));
			}
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
