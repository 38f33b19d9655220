/*
 * Stand-in for the payment backend (Config.requestUrl: JSON POST routed by tranCode, answered with
 * resp_code "000000" or an error code and resp_msg) and for the billing service's order status
 * (Config.wxreqUrl). Users, bound bank cards, transfer orders and SMS codes are kept in memory;
 * only StubServer.markOrderPaid marks an order paid.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PayBackend {

	/** tranCode of QueryStatusReq (the unpaid-recharge query); must equal the one the request class sets. */
	static final String UNPAID_RECHARGE_QUERY = "pay_action_000014";

	/** The banks that cards can be bound for: bankName, bankNo, bankWay ("0" debit, otherwise credit). */
	private static final String[][] BANKS = {{"银联卡", "1001", "1"}, {"银联储蓄卡", "1002", "0"}};

	private static class User {
		String customerId, mobile, password, accountNo, payWay;
		long balance;
		final List<String[]> cards = new ArrayList<String[]>(); // {accountNo, accountType, bankName, bankNo}
	}

	private static class Order {
		String flowNo, customerId, accountNo, payAccountNo, actionFlag, rechargeFlowNo, date;
		long amount;
		boolean paid, settled;
	}

	private static final Map<String, User> byMobile = new HashMap<String, User>();
	private static final Map<String, User> byId = new HashMap<String, User>();
	private static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	static final Map<String, String> smsCodes = new HashMap<String, String>();
	private static int nextCustomer = 1;

	static void reset() {
		byMobile.clear();
		byId.clear();
		orders.clear();
		smsCodes.clear();
		nextCustomer = 1;
	}

	static void handle(HttpExchange ex) throws IOException {
		JsonObject req = parse(StubServer.body(ex));
		JsonObject out = new JsonObject();
		String tranCode = StubServer.str(req, "tranCode");
		if (req.has("shopNo"))
			out.add("shopNo", req.get("shopNo"));
		out.addProperty("tranCode", tranCode);
		String code = "000000", msg = "交易成功";
		try {
			synchronized (StubServer.LOCK) {
				dispatch(tranCode == null ? "" : tranCode, req, out);
			}
		} catch (StubServer.Fail f) {
			code = f.code;
			msg = f.getMessage();
		}
		out.addProperty("resp_code", code);
		out.addProperty("resp_msg", msg);
		StubServer.send(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void dispatch(String tranCode, JsonObject req, JsonObject out) {
		User u;
		switch (tranCode) {
		case "pay_action_000001": // check account
			out.addProperty("totalNum", byMobile.containsKey(need(req, "checkValue")) ? "1" : "0");
			break;
		case "pay_action_000002": { // register
			String mobile = need(req, "mobileNo");
			if (byMobile.containsKey(mobile))
				throw new StubServer.Fail("100002", "该手机号已注册");
			u = new User();
			u.mobile = mobile;
			u.password = need(req, "password");
			u.customerId = String.valueOf(1000000000L + nextCustomer++);
			u.accountNo = "8860" + u.customerId;
			byMobile.put(mobile, u);
			byId.put(u.customerId, u);
			out.addProperty("customerId", u.customerId);
			break;
		}
		case "pay_action_000003": // login
			u = byMobile.get(need(req, "userId"));
			if (u == null)
				throw new StubServer.Fail("100003", "用户不存在");
			if (!u.password.equals(need(req, "password")))
				throw new StubServer.Fail("100004", "密码错误");
			out.addProperty("customerId", u.customerId);
			break;
		case "pay_action_000005": { // account list
			u = user(req);
			JsonArray list = new JsonArray();
			JsonObject cloud = new JsonObject();
			cloud.addProperty("recType", "03");
			cloud.addProperty("accountNo", u.accountNo);
			cloud.addProperty("totalBalance", yuan(u.balance));
			list.add(cloud);
			for (String[] c : u.cards) {
				JsonObject card = new JsonObject();
				card.addProperty("accountType", c[1]);
				card.addProperty("accountNo", c[0]);
				card.addProperty("bankName", c[2]);
				list.add(card);
			}
			String[] metro = CloudServer.cardOf(u.customerId);
			if (metro != null) {
				JsonObject card = new JsonObject();
				card.addProperty("accountType", "60");
				card.addProperty("accountNo", metro[0]);
				card.addProperty("totalBalance", metro[1]);
				list.add(card);
			}
			out.add("iUserBindAccountIcoll", list);
			out.addProperty("turnPageTotalNum", String.valueOf(list.size()));
			break;
		}
		case "pay_action_000006": { // bind a bank card
			u = user(req);
			String accountNo = need(req, "accountNo"), bankNo = need(req, "bankNo");
			if (card(u, accountNo) != null)
				throw new StubServer.Fail("100006", "该卡已绑定");
			String bankName = null;
			for (String[] b : BANKS)
				if (b[1].equals(bankNo))
					bankName = b[0];
			String given = StubServer.str(req, "bankName");
			u.cards.add(new String[] {accountNo, need(req, "accountType"), given == null ? bankName : given, bankNo});
			break;
		}
		case "pay_action_000007": { // bill list of the cloud account
			u = user(req);
			if (!u.accountNo.equals(StubServer.str(req, "accountNo")))
				throw new StubServer.Fail("100007", "账户不存在");
			List<JsonObject> bills = new ArrayList<JsonObject>();
			for (Order o : orders.values()) {
				if (!o.customerId.equals(u.customerId) || !o.accountNo.equals(u.accountNo))
					continue;
				JsonObject b = new JsonObject();
				b.addProperty("transferStt", o.paid ? "90" : "99");
				b.addProperty("rechargeFlag", o.settled || "02".equals(o.actionFlag) ? "1" : "0");
				b.addProperty("accountNo", o.accountNo);
				b.addProperty("transferDate", o.date);
				b.addProperty("orderFlowNo", o.flowNo);
				b.addProperty("bsnCode", "000101");
				b.addProperty("transferAmount", yuan(o.amount));
				bills.add(b);
			}
			Collections.reverse(bills);
			int from = Math.min(number(req, "turnPageBeginPos", 0), bills.size());
			int to = Math.min(from + number(req, "turnPageShowNum", 10), bills.size());
			JsonArray page = new JsonArray();
			for (JsonObject b : bills.subList(from, to))
				page.add(b);
			out.add("iUserTransferIcoll", page);
			out.addProperty("turnPageTotalNum", String.valueOf(bills.size()));
			break;
		}
		case "pay_action_000008": { // voucher: a transfer into the cloud account
			u = user(req);
			Order o = new Order();
			o.customerId = u.customerId;
			o.accountNo = need(req, "accountNo");
			if (!o.accountNo.equals(u.accountNo))
				throw new StubServer.Fail("100007", "账户不存在");
			o.amount = number(req, "transferAmount", 0);
			if (o.amount <= 0)
				throw new StubServer.Fail("100001", "交易金额错误");
			o.actionFlag = need(req, "actionFlag");
			if ("01".equals(o.actionFlag)) {
				o.payAccountNo = need(req, "payAccountNo");
				if (card(u, o.payAccountNo) == null)
					throw new StubServer.Fail("100008", "银行卡未绑定");
			} else if ("02".equals(o.actionFlag)) {
				o.rechargeFlowNo = need(req, "rechargeFlowNo");
				Order first = orders.get(o.rechargeFlowNo);
				if (first == null || !first.customerId.equals(u.customerId))
					throw new StubServer.Fail("100009", "原订单不存在");
				if (first.paid || first.settled)
					throw new StubServer.Fail("100010", "原订单已支付");
				String pay = StubServer.str(req, "payAccountNo");
				o.payAccountNo = pay == null ? first.payAccountNo : pay;
			} else {
				throw new StubServer.Fail("100001", "不支持的交易类型");
			}
			Date now = new Date();
			o.date = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
			do {
				o.flowNo = o.date + StubServer.digits(6);
			} while (orders.containsKey(o.flowNo));
			orders.put(o.flowNo, o);
			System.out.println("Order " + o.flowNo + " for " + u.customerId + ": " + o.amount + " cents, unpaid");
			out.addProperty("transferFlowNo", o.flowNo);
			break;
		}
		case "pay_action_000011": { // set the pay way
			u = user(req);
			String bank = need(req, "tranAccount");
			if (card(u, bank) == null)
				throw new StubServer.Fail("100008", "银行卡未绑定");
			u.payWay = bank;
			break;
		}
		case "pay_action_000013": // account query
			u = user(req);
			out.addProperty("customerId", u.customerId);
			out.addProperty("tranAccount", u.payWay == null ? "" : u.payWay);
			break;
		case "pay_action_000015": { // send an SMS code
			String mobile = need(req, "mobileNo");
			String sms = StubServer.digits(6);
			smsCodes.put(mobile, sms);
			System.out.println("SMS code for " + mobile + ": " + sms);
			System.out.flush();
			break;
		}
		case "pay_action_000016": // check the SMS code
			if (!need(req, "checkCode").equals(smsCodes.get(need(req, "mobileNo"))))
				throw new StubServer.Fail("100005", "验证码错误");
			break;
		case "pay_action_000018": { // bank list
			JsonArray banks = new JsonArray();
			for (String[] b : BANKS) {
				JsonObject bank = new JsonObject();
				bank.addProperty("bankName", b[0]);
				bank.addProperty("bankNo", b[1]);
				bank.addProperty("bankWay", b[2]);
				banks.add(bank);
			}
			out.add("iBankYLList", banks);
			break;
		}
		case "pay_action_000025": { // delete a card
			u = user(req);
			String[] c = card(u, need(req, "accountNo"));
			if (c == null)
				throw new StubServer.Fail("100008", "银行卡未绑定");
			u.cards.remove(c);
			if (c[0].equals(u.payWay))
				u.payWay = null;
			break;
		}
		case UNPAID_RECHARGE_QUERY: { // the last recharge transfer, when it is unpaid
			u = user(req);
			Order last = null;
			for (Order o : orders.values())
				if (o.customerId.equals(u.customerId) && "01".equals(o.actionFlag))
					last = o;
			if (last != null && !last.paid && !last.settled) {
				JsonObject detail = new JsonObject();
				detail.addProperty("rechargeFlowNo", last.flowNo);
				detail.addProperty("transferAmount", String.valueOf(last.amount));
				detail.addProperty("accountNo", last.accountNo);
				out.add("response_detail", detail);
			}
			break;
		}
		default:
			throw new StubServer.Fail("999999", "不支持的交易码");
		}
	}

	/** Order status (wxreqUrl): resp_state "1" once paid, else "0". */
	static void orderStatus(HttpExchange ex) throws IOException {
		String orderId = StubServer.str(parse(StubServer.body(ex)), "orderId");
		JsonObject out = new JsonObject();
		synchronized (StubServer.LOCK) {
			Order o = orderId == null ? null : orders.get(orderId);
			if (o == null) {
				out.addProperty("resp_code", "200001");
				out.addProperty("resp_msg", "订单不存在");
			} else {
				out.addProperty("resp_code", "000000");
				out.addProperty("resp_msg", o.paid ? "支付成功" : "订单未支付");
				JsonObject detail = new JsonObject();
				detail.addProperty("orderId", o.flowNo);
				detail.addProperty("resp_state", o.paid ? "1" : "0");
				out.add("response_detail", detail);
			}
		}
		StubServer.send(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Pays an order: its amount reaches the cloud account; a paid re-charge settles the order it re-charges. */
	static void markPaid(String orderId) {
		Order o = orders.get(orderId);
		if (o == null)
			throw new IllegalArgumentException("unknown order " + orderId);
		if (o.paid)
			return;
		o.paid = true;
		if (o.rechargeFlowNo != null)
			orders.get(o.rechargeFlowNo).settled = true;
		byId.get(o.customerId).balance += o.amount;
	}

	/** Takes all the money of the customer's cloud account (only paid orders put it there). */
	static long drawCloudAccount(String customerId) {
		User u = byId.get(customerId);
		long amount = u == null ? 0 : u.balance;
		if (u != null)
			u.balance = 0;
		return amount;
	}

	private static JsonObject parse(String body) {
		try {
			return JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static String need(JsonObject req, String name) {
		String v = StubServer.str(req, name);
		if (v == null || v.isEmpty())
			throw new StubServer.Fail("100001", "缺少参数" + name);
		return v;
	}

	private static int number(JsonObject req, String name, int dflt) {
		String v = StubServer.str(req, name);
		try {
			return v == null || v.isEmpty() ? dflt : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new StubServer.Fail("100001", "参数错误" + name);
		}
	}

	private static User user(JsonObject req) {
		User u = byId.get(need(req, "customerId"));
		if (u == null)
			throw new StubServer.Fail("100003", "用户不存在");
		return u;
	}

	private static String[] card(User u, String accountNo) {
		for (String[] c : u.cards)
			if (c[0].equals(accountNo))
				return c;
		return null;
	}

	static String yuan(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}
}
