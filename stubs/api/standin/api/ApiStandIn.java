// Stand-in for the app's API server (the six api.*.example hosts, paths /interface/...): an HTTPS server on
// 127.0.0.1:443 that loads its state from stubs/seed.json and answers every endpoint from that state and
// the request. Tests start it, reset it to the seed and read or change its state through the static methods.
package standin.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;

/**
 * Each public method hands home() a string operation, which op runs on the system class loader's
 * copy of this class, by reflection when that copy is another. load() rebuilds all state from the
 * seed with its times counted back from now, so reset also re-dates orders, coupons and comments.
 * Each request merges query and body parameters, the body winning on a repeated key, and under the
 * class lock gets a pending answerOnce reply, else a stored image, else answer()'s JSON, with 500
 * on a thrown exception and 404 on an unknown path.
 */
public class ApiStandIn {
	private static final String NO_TIME = "0000-00-00 00:00:00";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	// A mechanic as the list and a caller's call rows show him.
	private static final String[] MECHANIC = { "m_id", "m_name", "grade_name", "avatar", "profess_name", "province", "city",
			"working_life", "m_price", "company_name", "experience", "certificate_img_src", "iphone", "is_authority" };
	private static final String[] CALL = { "consume_id", "call_begins", "call_end", "cdr_main_unique_id", "callDuration",
			"endReason", "status", "ordersn", "c_date", "consume_money", "call_status" };
	private static final Random random = new Random();

	private static HttpsServer server;
	private static JSONObject seed;
	private static Map<String, JSONObject> users, coupons;
	private static List<JSONObject> orders, comments, feedbacks, withdraws, outbox;
	private static Map<String, byte[]> images;
	private static Map<String, String[]> once;

	/** Starts the server once per JVM, with the seed's state. */
	public static void start() {
		home("start", null);
	}

	/** Puts the state back to the seed's. */
	public static void reset() {
		home("reset", null);
	}

	/** The last login code "sent" to phone, or null. */
	public static String smsCode(String phone) {
		return home("sms", phone);
	}

	/** A copy of the user's record, or null. */
	public static JSONObject user(String m_id) {
		return object(home("user", m_id));
	}

	/** Copies of all orders (paid or not) with their call fields, in creation order. */
	public static JSONArray orders() {
		return JSON.parseArray(home("orders", null));
	}

	public static JSONObject coupon(String coupon_id) {
		return object(home("coupon", coupon_id));
	}

	/** The mechanic's ratings as stored (eva_id, m_id, valuator_id, label_type, content, orders_id, addtime), newest first. */
	public static JSONArray comments(String m_id) {
		return JSON.parseArray(home("comments", m_id));
	}

	public static JSONArray feedbacks() {
		return JSON.parseArray(home("feedbacks", null));
	}

	public static JSONArray withdraws() {
		return JSON.parseArray(home("withdraws", null));
	}

	/** The path of the user's latest uploaded image, or null. */
	public static String lastUploadPath(String m_id) {
		return home("upload", m_id);
	}

	/** WeChat's server's notice that the WeChat order with this ordersn was paid: it becomes paid now. Only tests send it. */
	public static void wxPaid(String ordersn) {
		home("wxpaid", ordersn);
	}

	/** The next request to path gets this HTTP status and body instead of its answer, as a failing server would send. */
	public static void answerOnce(String path, int status, String body) {
		home("once", path + "\n" + status + "\n" + body);
	}

	/** Makes v_id (and version_number "v_id.0") the version the server offers. */
	public static void setVersion(int v_id) {
		home("version", String.valueOf(v_id));
	}

	private static JSONObject object(String json) {
		return json == null ? null : JSON.parseObject(json);
	}

	// Robolectric loads this class again in each sandbox. Every copy hands its call to the copy of the system
	// class loader, so one server and one state serve the JVM; only strings cross between the copies.
	private static String home(String op, String arg) {
		Class<?> home;
		try {
			home = Class.forName(ApiStandIn.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			home = ApiStandIn.class;
		}
		if (home == ApiStandIn.class) {
			return op(op, arg);
		}
		try {
			Method m = home.getDeclaredMethod("op", String.class, String.class);
			m.setAccessible(true);
			return (String) m.invoke(null, op, arg);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized String op(String op, String arg) {
		switch (op) {
		case "start":
			if (server == null) {
				load();
				try {
					server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				} catch (IOException e) {
					throw new IllegalStateException("cannot bind 127.0.0.1:443", e);
				}
				server.setHttpsConfigurator(new HttpsConfigurator(tls()));
				server.createContext("/", ApiStandIn::exchange);
				server.setExecutor(Executors.newFixedThreadPool(4));
				server.start();
			}
			return null;
		case "reset":
			load();
			return null;
		case "sms":
			JSONObject sms = lastSms(arg);
			return sms == null ? null : sms.getString("code");
		case "user":
			return users.containsKey(arg) ? users.get(arg).toJSONString() : null;
		case "orders":
			return JSON.toJSONString(orders);
		case "coupon":
			return coupons.containsKey(arg) ? coupons.get(arg).toJSONString() : null;
		case "comments":
			return JSON.toJSONString(ratings(arg));
		case "feedbacks":
			return JSON.toJSONString(feedbacks);
		case "withdraws":
			return JSON.toJSONString(withdraws);
		case "upload":
			String last = null;
			for (int n = 1; images.containsKey(upload(arg, n)); n++) {
				last = upload(arg, n);
			}
			return last;
		case "wxpaid":
			JSONObject order = find(orders, "ordersn", arg);
			if (order == null || !is(order, "pay_type", "wx") || paid(order)) {
				throw new IllegalArgumentException("no unpaid WeChat order " + arg);
			}
			order.fluentPut("orders_status", "2").fluentPut("call_status", "1").fluentPut("c_date", LocalDateTime.now().format(TIME));
			return null;
		case "once":
			String[] answer = arg.split("\n", 3);
			once.put(answer[0], answer);
			return null;
		case "version":
			seed.getJSONObject("version").fluentPut("v_id", arg).fluentPut("version_number", arg + ".0");
			return null;
		}
		throw new IllegalArgumentException(op);
	}

	// HTTPS: a self-signed certificate for the host names in stubs/hosts, made by the JDK's keytool at each start. This
	// JVM's default TLS context then trusts that certificate alone, as a phone trusts the real server's.
	private static SSLContext tls() {
		Path store = Paths.get("target", "standin-tls.p12");
		char[] password = "standin".toCharArray();
		try {
			StringBuilder names = new StringBuilder();
			for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length > 1) {
					names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(fields[1]);
				}
			}
			Files.createDirectories(store.getParent());
			Files.deleteIfExists(store);
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "api", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30", "-dname", "CN=API stand-in",
					"-ext", names.toString(), "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "standin")
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool could not make " + store);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store)) {
				keys.load(in, password);
			}
			Provider conscrypt = Conscrypt.newProvider();
			KeyManagerFactory km = KeyManagerFactory.getInstance("PKIX", conscrypt);
			km.init(keys, password);
			TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", conscrypt);
			tm.init(keys);
			SSLContext context = SSLContext.getInstance("TLS", conscrypt);
			context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			return context;
		} catch (IOException | InterruptedException | java.security.GeneralSecurityException e) {
			throw new IllegalStateException("cannot set up HTTPS", e);
		}
	}

	private static void load() {
		try {
			seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8),
					Feature.OrderedField);
			images = new HashMap<String, byte[]>();
			once = new HashMap<String, String[]>();
			for (Map.Entry<String, Object> e : seed.getJSONObject("images").entrySet()) {
				images.put(e.getKey(), Files.readAllBytes(Paths.get("stubs/api/images", (String) e.getValue())));
			}
		} catch (IOException e) {
			throw new IllegalStateException("stubs/seed.json and stubs/api/images are read from the project root", e);
		}
		LocalDateTime now = LocalDateTime.now();
		for (Map.Entry<String, Object> e : seed.getJSONObject("labels").entrySet()) {
			for (Object label : ((JSONObject) e.getValue()).getJSONArray("son")) {
				((JSONObject) label).fluentPut("label_type", e.getKey()).fluentPut("addtime", now.minusDays(30).format(TIME));
			}
		}
		users = new LinkedHashMap<String, JSONObject>();
		for (Object o : seed.getJSONArray("users")) {
			JSONObject u = (JSONObject) o;
			users.put(u.getString("m_id"), u.fluentPut("profess_name", brandNames(u.getString("professional"))));
		}
		coupons = new LinkedHashMap<String, JSONObject>();
		for (Object o : seed.getJSONArray("coupons")) {
			JSONObject c = (JSONObject) o;
			LocalDateTime provided = now.minusDays(c.getIntValue("provided_days_ago"));
			coupons.put(c.getString("coupon_id"), copy(c, "coupon_id", "m_id", "coupon_value", "status")
					.fluentPut("provide_time", provided.format(TIME))
					.fluentPut("deadline", provided.plusDays(c.getIntValue("valid_days")).format(DAY)));
		}
		orders = new ArrayList<JSONObject>();
		for (Object x : seed.getJSONArray("orders")) {
			JSONObject s = (JSONObject) x;
			JSONObject o = order(s.getString("consume_id"), users.get(s.getString("m_id")), users.get(s.getString("from_m_id")),
					s.getString("pay_type"), true, now.minusHours(s.getIntValue("paid_hours_ago")));
			JSONObject call = s.getJSONObject("call");
			if (call != null) {
				LocalDateTime begins = now.minusHours(s.getIntValue("paid_hours_ago")).plusMinutes(call.getIntValue("minutes_after_paid"));
				String status = call.getString("call_status");
				o.fluentPut("call_begins", begins.format(TIME)).fluentPut("call_end", begins.plusSeconds(call.getIntValue("seconds")).format(TIME))
						.fluentPut("callDuration", call.getString("seconds")).fluentPut("cdr_main_unique_id", UUID.randomUUID().toString())
						.fluentPut("endReason", "1".equals(status) ? "未接通" : "通话结束").fluentPut("call_status", status)
						.fluentPut("status", "1".equals(status) ? "0" : "1");
			}
		}
		comments = new ArrayList<JSONObject>();
		for (Object x : seed.getJSONArray("comments")) {
			JSONObject c = (JSONObject) x;
			comment(c.getString("eva_id"), find(orders, "consume_id", c.getString("orders_id")), c.getString("label_type"),
					c.getString("content"), now.minusHours(c.getIntValue("hours_ago")));
		}
		feedbacks = new ArrayList<JSONObject>();
		withdraws = new ArrayList<JSONObject>();
		outbox = new ArrayList<JSONObject>();
	}

	private static void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = new HashMap<String, String>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
			int status = 200;
			String type = "application/json; charset=utf-8";
			byte[] body;
			synchronized (ApiStandIn.class) {
				String[] given = once.remove(path);
				body = images.get(path);
				if (given != null) {
					status = Integer.parseInt(given[1]);
					type = "text/html; charset=utf-8";
					body = given[2].getBytes(StandardCharsets.UTF_8);
				} else if (body != null) {
					type = body[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
				} else {
					JSONObject answer;
					try {
						answer = answer(path, p);
					} catch (RuntimeException e) {
						e.printStackTrace();
						status = 500;
						answer = fail("500", String.valueOf(e));
					}
					if (answer == null) {
						status = 404;
						answer = fail("404", "no such interface: " + path);
					}
					body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
				}
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	// A query or form body, each byte one char: %XX and raw bytes alike make up UTF-8 text, '+' is a space.
	private static void form(String raw, Map<String, String> p) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				out.write(' ');
			} else if (c < 0x100) {
				out.write(c);
			} else {
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static JSONObject answer(String path, Map<String, String> p) {
		switch (path) {
		case "/interface/version/version_update":
			JSONObject v = seed.getJSONObject("version");
			return ok().fluentPut("version_number", v.getString("version_number")).fluentPut("v_id", v.getString("v_id"))
					.fluentPut("file", v.getString("download") + v.getString("version_number") + ".apk");
		case "/interface/mechanic/login/getauth":
			return getauth(p.get("iphone"));
		case "/interface/mechanic/login/login":
			return login(p.get("iphone"), p.get("auth"));
		case "/interface/mechanic/user/nav_list":
			return ok().fluentPut("region", seed.get("regions")).fluentPut("cate_name", seed.get("brands"));
		case "/interface/mechanic/comment/comment_option":
			JSONObject options = ok();
			for (Map.Entry<String, Object> e : seed.getJSONObject("labels").entrySet()) {
				JSONObject group = (JSONObject) e.getValue();
				options.put("label_" + e.getKey(), new JSONObject(true).fluentPut("parent", new JSONObject().fluentPut("label_" + e.getKey(),
						group.getString("name"))).fluentPut("son", group.get("son")));
			}
			return options;
		case "/interface/mechanic/user/user_list":
			JSONArray persons = new JSONArray();
			for (JSONObject u : users.values()) {
				if (is(u, "is_mechanic", "2") && !is(u, "is_authority", "1")) {
					persons.add(withOrder(copy(u, MECHANIC), p.get("m_id")));
				}
			}
			return ok().fluentPut("persons", persons);
		case "/interface/mechanic/user/user_info":
			JSONObject u = users.get(p.get("m_id"));
			return u == null ? fail("1", "用户不存在") : withOrder(copy(u), p.get("u_id")).fluentPut("errcode", "0");
		case "/interface/mechanic/comment/comment_list":
			return commentList(p.get("m_id"));
		case "/interface/mechanic/comment/comment_add":
			return commentAdd(p.get("orders_id"), p.get("content"), p.get("label_type"));
		case "/interface/mechanic/orders/wxpay":
			return wxpay(users.get(p.get("m_id")), users.get(p.get("from_m_id")), p.get("money"));
		case "/interface/mechanic/orders/pay_coupon":
			return payCoupon(users.get(p.get("m_id")), users.get(p.get("from_m_id")), p.get("money"), p.get("coupon_id"));
		case "/interface/mechanic/orders/queryOrdersStatus":
			JSONObject o = find(orders, "ordersn", p.get("ordersn"));
			return o == null ? fail("1", "订单不存在") : ok().fluentPut("ordersn", o.get("ordersn")).fluentPut("orders_status", o.get("orders_status"));
		case "/interface/mechanic/orders/userDialPhone":
			return dial(find(orders, "ordersn", p.get("ordersn")), p.get("customerNumber"), p.get("cphone"));
		case "/interface/mechanic/user/call_up":
		case "/interface/mechanic/user/answer_call":
			if (!users.containsKey(p.get("m_id"))) {
				return fail("1", "用户不存在");
			}
			JSONArray list = calls(p.get("m_id"), path.endsWith("call_up"));
			return ok().fluentPut("curr_time", LocalDateTime.now().format(TIME)).fluentPut("count", String.valueOf(list.size()))
					.fluentPut("list", list);
		case "/interface/mechanic/coupon/getCoupon":
			return getCoupon(p.get("m_id"));
		case "/interface/mechanic/user/editAuthority":
			return editAuthority(users.get(p.get("m_id")), p.get("is_authority"));
		case "/interface/mechanic/feedback/feedback_add":
			if (!users.containsKey(p.get("m_id"))) {
				return fail("1", "用户不存在");
			}
			if (blank(p.get("content"))) {
				return fail("2", "建议内容不能为空");
			}
			feedbacks.add(new JSONObject(true).fluentPut("feedback_id", nextId(feedbacks, "feedback_id")).fluentPut("m_id", p.get("m_id"))
					.fluentPut("content", p.get("content")).fluentPut("addtime", LocalDateTime.now().format(TIME)));
			return ok();
		case "/interface/mechanic/orders/withdraw_add":
			return withdraw(users.get(p.get("m_id")), p);
		case "/interface/mechanic/user/user_update":
			return userUpdate(users.get(p.get("m_id")), p);
		case "/interface/mechanic/user/message_upload":
			return upload(users.get(p.get("m_id")), p.get("type"), p.get("img"));
		}
		return null;
	}

	private static JSONObject getauth(String phone) {
		if (phone == null || !phone.matches("1\\d{10}")) {
			return fail("1", "手机号码格式不正确");
		}
		String today = LocalDate.now().format(DAY);
		int sent = 0;
		for (JSONObject sms : outbox) {
			if (is(sms, "iphone", phone) && sms.getString("time").startsWith(today)) {
				sent++;
			}
		}
		if (sent >= seed.getIntValue("sms_daily_limit")) {
			return fail("112314", "今日获取验证码次数已达上限");
		}
		outbox.add(new JSONObject(true).fluentPut("iphone", phone).fluentPut("code", String.format("%06d", random.nextInt(1000000)))
				.fluentPut("time", LocalDateTime.now().format(TIME)).fluentPut("used", false));
		return ok();
	}

	private static JSONObject login(String phone, String auth) {
		if (phone == null || !phone.matches("1\\d{10}")) {
			return fail("1", "手机号码格式不正确");
		}
		JSONObject sms = lastSms(phone);
		if (sms == null || sms.getBooleanValue("used") || !is(sms, "code", auth)) {
			return fail("2", "验证码错误");
		}
		if (LocalDateTime.parse(sms.getString("time"), TIME).plusMinutes(10).isBefore(LocalDateTime.now())) {
			return fail("3", "验证码已过期, 请重新获取");
		}
		JSONObject user = find(users.values(), "iphone", phone);
		if (is(user, "is_ban", "1")) {
			return fail("4", "该用户已被禁用");
		}
		sms.put("used", true);
		if (user == null) {
			user = copy(seed.getJSONObject("new_user")).fluentPut("m_id", nextId(users.values(), "m_id")).fluentPut("iphone", phone);
			user.put("certificate_img_src", new JSONArray());
			users.put(user.getString("m_id"), user);
		}
		return copy(user).fluentPut("errcode", "0");
	}

	private static JSONObject lastSms(String phone) {
		JSONObject last = null;
		for (JSONObject sms : outbox) {
			if (is(sms, "iphone", phone)) {
				last = sms;
			}
		}
		return last;
	}

	// Adds ordersinfo of me's newest open order with that mechanic, when there is one.
	private static JSONObject withOrder(JSONObject mechanic, String me) {
		JSONObject open = null;
		for (JSONObject o : orders) {
			if (is(o, "from_m_id", me) && is(o, "m_id", mechanic.getString("m_id")) && open(o)
					&& (open == null || o.getString("c_date").compareTo(open.getString("c_date")) >= 0)) {
				open = o;
			}
		}
		if (open != null) {
			mechanic.put("ordersinfo", copy(open, "call_status", "ordersn"));
		}
		return mechanic;
	}

	private static boolean paid(JSONObject o) {
		return is(o, "orders_status", "2");
	}

	// Paid, call not finished, and within 48 hours of payment.
	private static boolean open(JSONObject o) {
		return paid(o) && !is(o, "call_status", "3")
				&& LocalDateTime.parse(o.getString("c_date"), TIME).plusHours(48).isAfter(LocalDateTime.now());
	}

	private static JSONObject commentList(String m_id) {
		int[] counts = new int[3];
		JSONArray content = new JSONArray();
		for (JSONObject c : ratings(m_id)) {
			counts[c.getIntValue("label_type") - 10]++;
			content.add(copy(c).fluentPut("m_name", users.get(m_id).getString("m_name"))
					.fluentPut("valuator_name", users.get(c.getString("valuator_id")).getString("iphone"))
					.fluentPut("content_type", seed.getJSONObject("labels").getJSONObject(c.getString("label_type")).getString("name"))
					.fluentPut("comment_content", c.getString("content")));
		}
		JSONObject count = new JSONObject(true);
		for (int i = 0; i < 3; i++) {
			count.put(String.valueOf(i + 1), new JSONObject().fluentPut("value", String.valueOf(counts[i])));
		}
		return ok().fluentPut("count", count).fluentPut("content", content);
	}

	private static List<JSONObject> ratings(String m_id) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : comments) {
			if (is(c, "m_id", m_id)) {
				list.add(c);
			}
		}
		list.sort(Comparator.comparing((JSONObject c) -> c.getString("addtime")).thenComparing(c -> c.getIntValue("eva_id")).reversed());
		return list;
	}

	private static JSONObject commentAdd(String orders_id, String content, String type) {
		JSONObject o = find(orders, "consume_id", orders_id);
		if (o == null || !paid(o)) {
			return fail("1", "订单不存在");
		}
		if (blank(content)) {
			return fail("2", "评价内容不能为空");
		}
		JSONObject group = type == null ? null : seed.getJSONObject("labels").getJSONObject(type);
		List<String> names = new ArrayList<String>();
		for (Object label : group == null ? new JSONArray() : group.getJSONArray("son")) {
			names.add(((JSONObject) label).getString("label_name"));
		}
		if (!names.containsAll(Arrays.asList(content.split(",")))) {
			return fail("3", "评价类型或内容不正确");
		}
		if (!is(o, "call_status", "3")) {
			return fail("5", "通话完成后才能评价");
		}
		if (find(comments, "orders_id", orders_id) != null) {
			return fail("6", "该订单已评价");
		}
		comment(nextId(comments, "eva_id"), o, type, content, LocalDateTime.now());
		return ok();
	}

	private static void comment(String eva_id, JSONObject order, String type, String content, LocalDateTime time) {
		comments.add(new JSONObject(true).fluentPut("eva_id", eva_id).fluentPut("m_id", order.get("m_id"))
				.fluentPut("valuator_id", order.get("from_m_id")).fluentPut("label_type", type).fluentPut("content", content)
				.fluentPut("orders_id", order.get("consume_id")).fluentPut("addtime", time.format(TIME)));
	}

	// Checks both ways of paying share; null when the payment may go ahead.
	private static JSONObject payError(JSONObject mechanic, JSONObject payer, String money) {
		if (!is(mechanic, "is_mechanic", "2") || is(mechanic, "is_authority", "1")) {
			return fail("1", "技师不存在或暂不接单");
		}
		if (payer == null || payer == mechanic) {
			return fail("2", "付款用户不正确");
		}
		if (!is(mechanic, "m_price", money)) {
			return fail("3", "金额与技师价格不符");
		}
		return null;
	}

	// A new order at the mechanic's price; an unpaid one waits for WeChat.
	private static JSONObject order(String consume_id, JSONObject mechanic, JSONObject payer, String payType, boolean paid, LocalDateTime date) {
		JSONObject o = new JSONObject(true).fluentPut("consume_id", consume_id)
				.fluentPut("ordersn", String.format("MS%08d", Integer.parseInt(consume_id))).fluentPut("m_id", mechanic.get("m_id"))
				.fluentPut("from_m_id", payer.get("m_id")).fluentPut("money", mechanic.get("m_price"))
				.fluentPut("consume_money", mechanic.get("m_price")).fluentPut("orders_status", paid ? "2" : "1").fluentPut("pay_type", payType)
				.fluentPut("c_date", date.format(TIME)).fluentPut("call_begins", NO_TIME).fluentPut("call_end", NO_TIME)
				.fluentPut("cdr_main_unique_id", "").fluentPut("callDuration", "").fluentPut("endReason", "").fluentPut("status", "0")
				.fluentPut("call_status", paid ? "1" : "0");
		orders.add(o);
		return o;
	}

	private static JSONObject wxpay(JSONObject mechanic, JSONObject payer, String money) {
		JSONObject error = payError(mechanic, payer, money);
		if (error != null) {
			return error;
		}
		JSONObject o = order(nextId(orders, "consume_id"), mechanic, payer, "wx", false, LocalDateTime.now());
		JSONObject wx = seed.getJSONObject("wxpay");
		JSONObject pay = new JSONObject(true).fluentPut("appid", wx.get("appid")).fluentPut("noncestr", UUID.randomUUID().toString().replace("-", ""))
				.fluentPut("package", "Sign=WXPay").fluentPut("partnerid", wx.get("partnerid"))
				.fluentPut("prepayid", "wx" + o.getString("c_date").replaceAll("\\D", "") + o.getString("consume_id"))
				.fluentPut("timestamp", Instant.now().getEpochSecond());
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, Object> e : pay.entrySet()) {
			signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		signed.append("key=").append(wx.getString("sign_key"));
		o.put("prepayid", pay.get("prepayid"));
		return ok().fluentPut("ordersn", o.get("ordersn")).fluentPutAll(pay).fluentPut("sign", md5(signed.toString()));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, digest));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject payCoupon(JSONObject mechanic, JSONObject payer, String money, String coupon_id) {
		JSONObject error = payError(mechanic, payer, money);
		if (error != null) {
			return error;
		}
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		int sum = 0;
		for (String id : new LinkedHashSet<String>(Arrays.asList(String.valueOf(coupon_id).split(",")))) {
			JSONObject c = coupons.get(id.trim());
			if (!usable(c, payer.getString("m_id"))) {
				return fail("4", "代金券不可用");
			}
			chosen.add(c);
			sum += c.getIntValue("coupon_value");
		}
		if (sum < Integer.parseInt(money)) {
			return fail("5", "代金券金额不足");
		}
		JSONObject o = order(nextId(orders, "consume_id"), mechanic, payer, "coupon", true, LocalDateTime.now());
		o.put("coupon_id", coupon_id);
		for (JSONObject c : chosen) {
			c.fluentPut("status", "1").fluentPut("ordersn", o.get("ordersn"));
		}
		return ok().fluentPut("ordersn", o.get("ordersn"));
	}

	private static boolean usable(JSONObject coupon, String m_id) {
		return is(coupon, "m_id", m_id) && is(coupon, "status", "0")
				&& !LocalDate.parse(coupon.getString("deadline"), DAY).isBefore(LocalDate.now());
	}

	private static JSONObject getCoupon(String m_id) {
		if (!users.containsKey(m_id)) {
			return fail("1", "用户不存在");
		}
		JSONArray list = new JSONArray();
		int total = 0;
		for (JSONObject c : coupons.values()) {
			if (usable(c, m_id)) {
				list.add(copy(c, "coupon_id", "coupon_value", "provide_time", "deadline"));
				total += c.getIntValue("coupon_value");
			}
		}
		return ok().fluentPut("count", String.valueOf(list.size())).fluentPut("totalMoney", String.valueOf(total)).fluentPut("list", list);
	}

	// Records the request to call: the call then shows as begun to the caller and to the mechanic.
	private static JSONObject dial(JSONObject o, String customerNumber, String cphone) {
		if (!paid(o)) {
			return fail("1", "订单不存在或未付款");
		}
		if (!is(users.get(o.getString("from_m_id")), "iphone", customerNumber) || !is(users.get(o.getString("m_id")), "iphone", cphone)) {
			return fail("2", "号码与订单不符");
		}
		if (!open(o)) {
			return fail("3", "订单已完成或已过期");
		}
		o.fluentPut("call_begins", LocalDateTime.now().format(TIME)).fluentPut("cdr_main_unique_id", UUID.randomUUID().toString());
		if (o.getString("callDuration").isEmpty()) {
			o.put("callDuration", "0");
		}
		return ok();
	}

	// Paid orders of me as caller (person: the mechanic), or, as mechanic, my paid orders a call was requested for (person: the caller's city).
	private static JSONArray calls(String me, boolean asCaller) {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject o : orders) {
			if (paid(o) && (asCaller ? is(o, "from_m_id", me) : is(o, "m_id", me) && !is(o, "call_begins", NO_TIME))) {
				mine.add(o);
			}
		}
		mine.sort(Comparator.comparing((JSONObject o) -> o.getString("c_date")).thenComparing(o -> o.getIntValue("consume_id")).reversed());
		JSONArray list = new JSONArray();
		for (JSONObject o : mine) {
			JSONObject mechanic = users.get(o.getString("m_id")), caller = users.get(o.getString("from_m_id"));
			list.add(copy(o, CALL).fluentPut("customerNumber", caller.get("iphone")).fluentPut("clientNumber", mechanic.get("iphone"))
					.fluentPut("person", asCaller ? copy(mechanic, MECHANIC) : copy(caller, "city")));
		}
		return list;
	}

	private static JSONObject editAuthority(JSONObject u, String authority) {
		if (!is(u, "is_mechanic", "2")) {
			return fail("1", "不是认证技师");
		}
		if (!"1".equals(authority) && !"2".equals(authority)) {
			return fail("2", "接单状态不正确");
		}
		u.put("is_authority", authority);
		return ok();
	}

	private static JSONObject withdraw(JSONObject u, Map<String, String> p) {
		if (u == null) {
			return fail("1", "用户不存在");
		}
		for (JSONObject w : withdraws) {
			if (is(w, "m_id", u.getString("m_id")) && is(w, "status", "0")) {
				return fail("5", "已有待处理的提现申请");
			}
		}
		String money = p.get("money");
		int balance = u.getIntValue("income") - u.getIntValue("withdraw_money");
		if (money == null || !money.matches("[1-9]\\d{2,3}") || Integer.parseInt(money) > Math.min(1000, balance)) {
			return fail("3", "提现金额必须为100~1000的整数, 且不超过余额");
		}
		if (blank(p.get("account")) || blank(p.get("account_name"))) {
			return fail("2", "请填写提现账户和户主姓名");
		}
		withdraws.add(new JSONObject(true).fluentPut("withdraw_id", nextId(withdraws, "withdraw_id")).fluentPut("m_id", u.get("m_id"))
				.fluentPut("money", money).fluentPut("account", p.get("account")).fluentPut("account_name", p.get("account_name"))
				.fluentPut("status", "0").fluentPut("addtime", LocalDateTime.now().format(TIME)));
		return ok();
	}

	private static JSONObject userUpdate(JSONObject u, Map<String, String> p) {
		if (u == null) {
			return fail("1", "用户不存在");
		}
		String age = p.get("age"), province = p.get("province"), city = p.get("city"), professional = p.get("professional");
		if (blank(p.get("m_name"))) {
			return fail("2", "请填写姓名");
		}
		if (age != null && !age.matches("[1-9]\\d?")) {
			return fail("3", "年龄不正确");
		}
		JSONObject region = find(seed.getJSONArray("regions"), "region_name", province);
		if (!blank(city) && (region == null || find(region.getJSONArray("son"), "region_name", city) == null)) {
			return fail("4", "地区不正确");
		}
		String names = blank(professional) ? null : brandNames(professional);
		if (!blank(professional) && (names == null || professional.split(",").length > 3)) {
			return fail("5", "擅长品牌不正确(最多三个)");
		}
		u.put("m_name", p.get("m_name"));
		if (age != null) {
			u.put("age", age);
		}
		if (!blank(city)) {
			u.fluentPut("province", province).fluentPut("city", city);
		}
		if (names != null) {
			u.fluentPut("professional", professional).fluentPut("profess_name", names);
		}
		if (!blank(p.get("experience"))) {
			u.put("experience", p.get("experience"));
		}
		return ok();
	}

	// The names of comma-separated brand ids, joined with ","; null when an id is unknown.
	private static String brandNames(String ids) {
		List<String> names = new ArrayList<String>();
		for (String id : blank(ids) ? new String[0] : ids.split(",")) {
			JSONObject brand = find(seed.getJSONArray("brands"), "cm_id", id);
			if (brand == null) {
				return null;
			}
			names.add(brand.getString("category_name"));
		}
		return String.join(",", names);
	}

	// Stores a Base64 JPEG under /upload/<m_id>/<n>.jpg: the avatar (type 1) or one more certificate (2, 3).
	private static JSONObject upload(JSONObject u, String type, String img) {
		if (u == null) {
			return fail("1", "用户不存在");
		}
		if (!Arrays.asList("1", "2", "3").contains(type)) {
			return fail("2", "图片类型不正确");
		}
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(String.valueOf(img));
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		if (bytes.length < 3 || bytes[0] != (byte) 0xFF || bytes[1] != (byte) 0xD8) {
			return fail("3", "请上传JPEG图片");
		}
		int n = 1;
		while (images.containsKey(upload(u.getString("m_id"), n))) {
			n++;
		}
		String path = upload(u.getString("m_id"), n);
		images.put(path, bytes);
		if ("1".equals(type)) {
			u.put("avatar", path);
		} else {
			u.getJSONArray("certificate_img_src").add(path);
		}
		return ok();
	}

	private static String upload(String m_id, int n) {
		return "/upload/" + m_id + "/" + n + ".jpg";
	}

	private static JSONObject ok() {
		return new JSONObject(true).fluentPut("errcode", "0");
	}

	// LoginActivity reads errorInfo, ErrorCodeParser err_info.
	private static JSONObject fail(String errcode, String info) {
		return new JSONObject(true).fluentPut("errcode", errcode).fluentPut("errorInfo", info).fluentPut("err_info", info);
	}

	private static boolean is(JSONObject o, String key, String value) {
		return o != null && value != null && value.equals(o.getString(key));
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static JSONObject find(Collection<?> list, String key, String value) {
		for (Object o : list) {
			if (is((JSONObject) o, key, value)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static String nextId(Collection<JSONObject> list, String key) {
		int max = 0;
		for (JSONObject o : list) {
			max = Math.max(max, o.getIntValue(key));
		}
		return String.valueOf(max + 1);
	}

	// The given keys of o, or all of them (a shallow copy).
	private static JSONObject copy(JSONObject o, String... keys) {
		JSONObject c = new JSONObject(true);
		if (keys.length == 0) {
			c.putAll(o);
		}
		for (String k : keys) {
			c.put(k, o.get(k));
		}
		return c;
	}
}
