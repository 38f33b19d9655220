/*
 * Stand-in for the four servers that the app talks to and that cannot be reached from here: the
 * payment backend (Config.requestUrl), the billing service's order status (Config.wxreqUrl), the
 * metro account API (Config.metroUrl) and the cloud-card server of com.evmetix.library
 * (CloudCard.URL). One JDK HttpServer on 127.0.0.1 at the port and paths of
 * src/main/assets/config.properties (read relative to the working directory, with its 3DES key,
 * appkey and appsecret). All state is kept in memory; the static methods are the test controls.
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

	static final Object LOCK = new Object();
	static final SecureRandom RANDOM = new SecureRandom();
	static Properties config;
	private static HttpServer server;
	/** metro user id -> {token, mobile} */
	private static final Map<String, String[]> metroUsers = new HashMap<String, String[]>();

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			Properties p = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream("src/main/assets/config.properties"), StandardCharsets.UTF_8)) {
				p.load(r);
			}
			config = p;
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(p.getProperty("requestUrl")).getPort()), 0);
			context(s, "requestUrl", PayBackend::handle);
			context(s, "wxreqUrl", PayBackend::orderStatus);
			context(s, "metroUrl", StubServer::metro);
			context(s, "cloudUrl", CloudServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Forgets every user, card, order, token and SMS code. */
	public static void reset() {
		synchronized (LOCK) {
			metroUsers.clear();
			PayBackend.reset();
			CloudServer.reset();
		}
	}

	public static void registerMetroUser(String userid, String token, String mobile) {
		synchronized (LOCK) {
			metroUsers.put(userid, new String[] {token, mobile});
		}
	}

	/** The last code that tranCode 000015 generated for this mobile number, or null. */
	public static String lastSmsCode(String mobile) {
		synchronized (LOCK) {
			return PayBackend.smsCodes.get(mobile);
		}
	}

	/** The billing side's confirmation of a payment: from now on the order's resp_state is "1". */
	public static void markOrderPaid(String orderId) {
		synchronized (LOCK) {
			PayBackend.markPaid(orderId);
		}
	}

	// ---------------------------------------------------------------- metro account API

	private static void metro(HttpExchange ex) throws IOException {
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		String p = q.get("p"), sign = q.get("sign"), token = q.get("token");
		JsonObject out = new JsonObject();
		String code = "10000", msg = "ok";
		JsonObject plain = null;
		try {
			if (p != null)
				plain = JsonParser.parseString(new String(des3(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(p)), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (GeneralSecurityException | RuntimeException e) {
			plain = null;
		}
		if (p == null || sign == null || !config.getProperty("appkey").equals(q.get("appkey"))) {
			code = "10001";
			msg = "参数错误";
		} else if (!hmacMd5(p).equals(sign)) {
			code = "10002";
			msg = "签名错误";
		} else if (plain == null || str(plain, "userid") == null) {
			code = "10001";
			msg = "参数错误";
		} else {
			String[] user;
			synchronized (LOCK) {
				user = metroUsers.get(str(plain, "userid"));
			}
			if (user == null || !user[0].equals(token)) {
				code = "10003";
				msg = "token无效";
			} else {
				JsonObject data = new JsonObject();
				data.addProperty("mobile", user[1]);
				try {
					out.addProperty("data", URLEncoder.encode(Base64.getEncoder().encodeToString(
							des3(Cipher.ENCRYPT_MODE, data.toString().getBytes(StandardCharsets.UTF_8))), "UTF-8"));
				} catch (GeneralSecurityException e) {
					throw new IOException(e);
				}
			}
		}
		out.addProperty("code", code);
		out.addProperty("msg", msg);
		send(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] des3(int mode, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(config.getProperty("key").getBytes(StandardCharsets.UTF_8), "DESede"));
		return c.doFinal(data);
	}

	private static String hmacMd5(String data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(config.getProperty("appsecret").getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- shared helpers

	/** An error answer: its code and message go into the response. */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private static void context(HttpServer s, String setting, HttpHandler h) {
		s.createContext(URI.create(config.getProperty(setting)).getPath(), ex -> {
			try {
				h.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static Map<String, String> parseForm(String text) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (text == null)
			return m;
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	/** The string value of a member, or null when absent or JSON null. */
	static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xff));
		return s.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(RANDOM.nextInt(10));
		return s.toString();
	}
}
