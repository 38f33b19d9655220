/*
 * Stand-in for the cloud-card server of com.evmetix.library (CloudCard.URL): form POST whose
 * api_name selects the call; answers are Base64(GZIP(JSON)) with resp_msg as literal backslash-u
 * escapes, and the card download is the raw 64-byte card record. A CA key of its own signs the
 * PKCS#10 requests of cloud.ca. Session tokens, cards and their trade records are kept in memory.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.security.auth.x500.X500Principal;

final class CloudServer {

	/** Card products: card_type, card_code, type_name, code_name. */
	private static final String[][] PRODUCTS = {{"0001", "0003", "HCE云卡", "广州地铁云卡"},
			{"0001", "0001", "HCE云卡", "洪城一卡通"}, {"0001", "0002", "HCE云卡", "武汉通卡"}};

	private static class Account {
		String cardId, userId, token;
		long balance;
		byte[] imprint;
		final List<JsonObject> records = new ArrayList<JsonObject>();
	}

	private static final Map<String, String> tokens = new HashMap<String, String>(); // auth_token -> user_id
	private static final Map<String, Account> cards = new LinkedHashMap<String, Account>();
	private static int tradeNo;
	private static KeyPair caKey;

	static void reset() {
		tokens.clear();
		cards.clear();
		tradeNo = 0;
	}

	/** {card_id, balance in yuan} of the user's newest card, or null. */
	static String[] cardOf(String userId) {
		String[] found = null;
		for (Account a : cards.values())
			if (a.userId.equals(userId))
				found = new String[] {a.cardId, PayBackend.yuan(a.balance)};
		return found;
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = StubServer.parseForm(StubServer.body(ex));
		String api = f.get("api_name") == null ? "" : f.get("api_name");
		String token = f.get("auth_token");
		if (api.equals("cloud.download")) {
			byte[] record;
			try {
				synchronized (StubServer.LOCK) {
					record = download(f);
				}
			} catch (StubServer.Fail e) {
				StubServer.send(ex, 404, "text/plain;charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
				return;
			}
			StubServer.send(ex, 200, "application/octet-stream", record);
			return;
		}
		JsonObject detail = new JsonObject();
		String code = "0000", msg = "成功";
		try {
			synchronized (StubServer.LOCK) {
				switch (api) {
				case "cloud.init": {
					String user = need(f, "user_name");
					token = newToken(user);
					detail.addProperty("user_id", user);
					break;
				}
				case "cloud.ca":
					user(token);
					detail.addProperty("cert_p7", Base64.getEncoder().encodeToString(certify(need(f, "cert_p10"))));
					break;
				case "cloud.openaccount": {
					String user = user(token);
					if (product(need(f, "card_type"), need(f, "card_code")).size() == 0)
						throw new StubServer.Fail("2002", "产品不存在");
					// a user's card is opened once: opening it again (JDService.loadCard) loads that card
					String[] own = cardOf(user);
					if (own != null) {
						detail.addProperty("card_id", own[0]);
						break;
					}
					Account a = new Account();
					a.userId = user;
					do {
						a.cardId = "8800" + StubServer.digits(12);
					} while (cards.containsKey(a.cardId));
					a.imprint = new byte[10];
					StubServer.RANDOM.nextBytes(a.imprint);
					cards.put(a.cardId, a);
					detail.addProperty("card_id", a.cardId);
					break;
				}
				case "cloud.consume": {
					Account a = card(f);
					byte[] history;
					try {
						history = Base64.getDecoder().decode(URLDecoder.decode(need(f, "transFile"), "UTF-8"));
					} catch (IllegalArgumentException e) {
						history = new byte[1];
					}
					if (history.length == 0 || history.length % 16 != 0)
						throw new StubServer.Fail("1001", "交易数据错误");
					for (int i = 0; i < history.length; i += 16) {
						long amount = new BigInteger(1, Arrays.copyOfRange(history, i, i + 4)).longValue();
						String terminal = StubServer.hex(Arrays.copyOfRange(history, i + 8, i + 14));
						record(a, "0600", -amount, terminal);
					}
					token = a.token == null ? newToken(a.userId) : a.token;
					detail = null;
					break;
				}
				case "cloud.recharge": {
					user(token);
					Account a = card(f);
					JsonObject info;
					long amount;
					try {
						info = JsonParser.parseString(need(f, "transInfo")).getAsJsonObject();
						amount = Long.parseLong(StubServer.str(info, "transAmount"));
					} catch (RuntimeException e) {
						throw new StubServer.Fail("1001", "充值信息错误");
					}
					if (amount <= 0)
						throw new StubServer.Fail("1001", "充值金额错误");
					String type = StubServer.str(info, "transType");
					record(a, type == null ? "0201" : type, amount, "");
					detail = null;
					break;
				}
				case "cloud.record": {
					user(token);
					Account a = card(f);
					int count = number(f, "count", 15), from = number(f, "page", 0) * count;
					JsonArray list = new JsonArray();
					for (int i = a.records.size() - 1 - from, n = 0; i >= 0 && n < count; i--, n++) {
						JsonObject r = a.records.get(i).deepCopy();
						r.addProperty("RN", String.valueOf(a.records.size() - i));
						list.add(r);
					}
					detail.add("result_list", list);
					break;
				}
				case "cloud.product":
					user(token);
					detail.add("result_list", product(f.get("card_type"), f.get("card_code")));
					break;
				default:
					throw new StubServer.Fail("9999", "未知接口");
				}
			}
		} catch (StubServer.Fail e) {
			code = e.code;
			msg = e.getMessage();
			detail = null;
		}
		JsonObject out = new JsonObject();
		out.addProperty("api_name", api);
		out.addProperty("resp_code", code);
		StringBuilder escaped = new StringBuilder();
		for (char c : msg.toCharArray())
			escaped.append(String.format("\\u%04x", (int) c));
		out.addProperty("resp_msg", escaped.toString());
		if (token != null)
			out.addProperty("auth_token", token);
		if (detail != null)
			out.addProperty("response_detail", detail.toString());
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(out.toString().getBytes(StandardCharsets.UTF_8));
		}
		StubServer.send(ex, 200, "text/plain;charset=utf-8", Base64.getEncoder().encode(zipped.toByteArray()));
	}

	/** The card record: 01 00 | token(16) | zero(24) | balance(4, BE cents) | card number(8) | imprint id(10). */
	private static byte[] download(Map<String, String> f) {
		user(f.get("auth_token"));
		Account a = card(f);
		// below 14.00 the card takes what paid orders put in the customer's cloud account (自动充值)
		long paid = a.balance < 1400 ? PayBackend.drawCloudAccount(a.userId) : 0;
		if (paid > 0)
			record(a, "0101", paid, "");
		byte[] t = new byte[16];
		StubServer.RANDOM.nextBytes(t);
		a.token = StubServer.hex(t);
		tokens.put(a.token, a.userId);
		byte[] r = new byte[64];
		r[0] = 0x01;
		System.arraycopy(t, 0, r, 2, 16);
		for (int i = 0; i < 4; i++)
			r[42 + i] = (byte) (a.balance >> (24 - 8 * i));
		System.arraycopy(StubServer.unhex(a.cardId), 0, r, 46, 8);
		System.arraycopy(a.imprint, 0, r, 54, 10);
		return r;
	}

	private static void record(Account a, String type, long change, String device) {
		JsonObject r = new JsonObject();
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		r.addProperty("CARD_ID", a.cardId);
		r.addProperty("TRANS_AMOUNT", String.valueOf(Math.abs(change)));
		r.addProperty("TRADE_DATETIME", now);
		r.addProperty("TRADE_NO", now + String.format("%06d", ++tradeNo));
		r.addProperty("DEVICE_ID", device);
		r.addProperty("TRADE_TYPE", type);
		r.addProperty("BALANCE_PRE", String.valueOf(a.balance));
		a.balance += change;
		r.addProperty("BALANCE", String.valueOf(a.balance));
		r.addProperty("STATE", "1");
		a.records.add(r);
	}

	private static JsonArray product(String type, String code) {
		JsonArray list = new JsonArray();
		for (String[] p : PRODUCTS) {
			if ((type == null || type.isEmpty() || type.equals(p[0])) && (code == null || code.isEmpty() || code.equals(p[1]))) {
				JsonObject o = new JsonObject();
				o.addProperty("card_type", p[0]);
				o.addProperty("card_code", p[1]);
				o.addProperty("type_name", p[2]);
				o.addProperty("code_name", p[3]);
				list.add(o);
			}
		}
		return list;
	}

	private static String newToken(String user) {
		byte[] t = new byte[16];
		StubServer.RANDOM.nextBytes(t);
		String token = StubServer.hex(t);
		tokens.put(token, user);
		return token;
	}

	private static String user(String token) {
		String user = token == null ? null : tokens.get(token);
		if (user == null)
			throw new StubServer.Fail("1002", "令牌无效");
		return user;
	}

	private static Account card(Map<String, String> f) {
		Account a = cards.get(need(f, "card_id"));
		if (a == null)
			throw new StubServer.Fail("2001", "卡片不存在");
		return a;
	}

	private static String need(Map<String, String> f, String name) {
		String v = f.get(name);
		if (v == null || v.isEmpty())
			throw new StubServer.Fail("1001", "缺少参数" + name);
		return v;
	}

	private static int number(Map<String, String> f, String name, int dflt) {
		try {
			return f.get(name) == null || f.get(name).isEmpty() ? dflt : Integer.parseInt(f.get(name));
		} catch (NumberFormatException e) {
			throw new StubServer.Fail("1001", "参数错误" + name);
		}
	}

	// ---------------------------------------------------------------- CA: PKCS#10 in, X.509 out (DER by hand)

	private static final byte[] SHA256_RSA = StubServer.unhex("300D06092A864886F70D01010B0500");

	/** Issues a certificate for the request's subject and key. */
	private static byte[] certify(String p10) {
		try {
			byte[] csr = Base64.getMimeDecoder().decode(p10.replaceAll("-----[^-]*-----", ""));
			int[] info = tlv(csr, tlv(csr, 0)[1]);
			int[] subject = tlv(csr, tlv(csr, info[1])[2]);
			int[] spki = tlv(csr, subject[2]);
			if (caKey == null) {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048);
				caKey = g.generateKeyPair();
			}
			SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			long now = System.currentTimeMillis();
			byte[] tbs = der(0x30, StubServer.unhex("A003020102"), der(0x02, new BigInteger(63, StubServer.RANDOM).add(BigInteger.ONE).toByteArray()),
					SHA256_RSA, new X500Principal("CN=Metrolpay Stub CA,O=ExampleOrg").getEncoded(),
					der(0x30, der(0x17, utc.format(new Date(now - 3600000L)).getBytes(StandardCharsets.US_ASCII)),
							der(0x17, utc.format(new Date(now + 3650L * 86400000L)).getBytes(StandardCharsets.US_ASCII))),
					Arrays.copyOfRange(csr, subject[0], subject[2]), Arrays.copyOfRange(csr, spki[0], spki[2]));
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(caKey.getPrivate());
			s.update(tbs);
			return der(0x30, tbs, SHA256_RSA, der(0x03, new byte[1], s.sign()));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new StubServer.Fail("3001", "证书请求无效");
		}
	}

	/** {start, content start, end} of the DER element at the given offset. */
	private static int[] tlv(byte[] b, int at) {
		int len = b[at + 1] & 0xff, off = at + 2;
		if (len > 0x80) {
			int n = len - 0x80;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (b[off++] & 0xff);
		}
		if (off + len > b.length)
			throw new IllegalArgumentException("truncated DER");
		return new int[] {at, off, off + len};
	}

	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		o.write(tag);
		if (n >= 0x100) {
			o.write(0x82);
			o.write(n >> 8);
		} else if (n >= 0x80) {
			o.write(0x81);
		}
		o.write(n);
		for (byte[] p : parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}
}
