// Stands in for the company contacts server (Api's HOST_SITE http://contacts.example:10080 and the
// avatar host http://contacts-server.example), which cannot be had here. Written from the app's
// callers (Api, HttpHelper, the beans' JSON names and the error codes the screens handle); it does
// the real work on the data it holds, starting from the roster in stubs/roster.json.
package contactsserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsServer {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** One device's membership of one company. */
	private static class Member {
		final String code; String state; int empId; String alias;
		Member(String code, String state, int empId, String alias) {
			this.code = code; this.state = state; this.empId = empId; this.alias = alias;
		}
	}

	private static final String AUDIT = "audit", ACCEPTED = "accepted", REJECTED = "rejected";

	private final Map<String, ObjectNode> companies = new LinkedHashMap<>();          // by auth code
	private final Map<String, LinkedHashMap<String, Member>> devices = new HashMap<>(); // device key -> code -> membership
	private final Map<Integer, ObjectNode> prefs = new LinkedHashMap<>();               // by employee ID
	private final Map<String, byte[]> avatars = new HashMap<>();                        // path -> bytes
	private final Map<String, String> tags = new HashMap<>();                           // device key -> tags reported last
	private final Map<String, List<Map<String, String>>> logs = new HashMap<>();        // device key -> logged errors
	private final Map<String, List<Map<String, String>>> received = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer api, files;

	/**
	 * Loads stubs/roster.json afresh and listens where the app's hosts resolve (stubs/hosts: this
	 * machine, 127.0.0.1): contacts.example:10080 (API) and contacts-server.example:80 (avatars).
	 */
	public static ContactsServer start() throws IOException {
		ContactsServer s = new ContactsServer();
		JsonNode roster = JSON.readTree(new File("stubs/roster.json"));
		for (JsonNode c : roster.get("Companies")) s.companies.put(c.get("AuthCode").asText(), (ObjectNode) c);
		s.api = HttpServer.create(new InetSocketAddress(InetAddress.getByName("contacts.example"), 10080), 0);
		s.api.createContext("/", s::handleApi);
		s.files = HttpServer.create(new InetSocketAddress(InetAddress.getByName("contacts-server.example"), 80), 0);
		s.files.createContext("/", s::handleFile);
		s.api.start();
		s.files.start();
		return s;
	}

	public void stop() {
		api.stop(0);
		files.stop(0);
	}

	/** The form fields of each request received at that path, in order. */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> m : received.getOrDefault(path, new ArrayList<>())) list.add(new LinkedHashMap<>(m));
		return list;
	}

	// ---- HTTP plumbing

	private void handleFile(HttpExchange ex) throws IOException {
		byte[] body;
		synchronized (this) { body = avatars.get(ex.getRequestURI().getPath()); }
		if (body == null || !"GET".equals(ex.getRequestMethod())) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "image/jpeg", body);
		}
	}

	private void handleApi(HttpExchange ex) throws IOException {
		String answer;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> form = new LinkedHashMap<>();
			byte[] file = null;
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				file = parseMultipart(body, type, form);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), form);
			}
			answer = dispatch(ex.getRequestURI().getRawPath(), form, file);
		} catch (Exception e) {
			answer = error(99, "服务器内部错误: " + e);
		}
		send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static void parseForm(String body, Map<String, String> form) {
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** Puts the string parts in form and returns the bytes of the file part (null when none). */
	private static byte[] parseMultipart(byte[] body, String type, Map<String, String> form) {
		String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1").trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int end = next - 2; // the CRLF before the next delimiter
				byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
				String name = head.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
				if (head.toLowerCase().contains("filename=")) file = content;
				else form.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
		return file;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String ok(Object value) throws IOException {
		ObjectNode o = JSON.createObjectNode();
		o.put("IsSuccess", true);
		// Api reads ReturnValue with optString and hands that string to Jackson or parseBoolean.
		o.put("ReturnValue", value instanceof String ? (String) value : JSON.writeValueAsString(value));
		return JSON.writeValueAsString(o);
	}

	private static String error(int code, String reason) {
		ObjectNode o = JSON.createObjectNode();
		o.put("IsSuccess", false);
		o.put("ErrorCode", code);
		o.put("ErrorReason", reason);
		return o.toString();
	}

	// ---- the API

	private static String str(Map<String, String> form, String key) {
		String v = form.get(key);
		return v == null ? "" : v.trim();
	}

	private static String deviceKey(String imei, String imsi, String imsi2, String mac) {
		return imei + "|" + imsi + "|" + imsi2 + "|" + mac.replace(":", "");
	}

	private synchronized String dispatch(String rawPath, Map<String, String> form, byte[] file) throws IOException {
		String avatarPrefix = "/api/contacts/avatar/";
		String path = rawPath.startsWith(avatarPrefix) ? "/api/contacts/avatar" : decode(rawPath);
		if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
		received.computeIfAbsent(path, k -> new ArrayList<>()).add(new LinkedHashMap<>(form));
		String dev = deviceKey(str(form, "imei"), str(form, "imsi"), str(form, "imsi2"), str(form, "mac"));
		String code = str(form, "authcode");
		switch (path) {
			case "/api/contacts/apply": return apply(dev, code, form);
			case "/api/contacts/login": return login(dev, code);
			case "/api/contacts": return contacts(dev, code);
			case "/api/contacts/accounts": return accounts(dev);
			case "/api/contacts/logout": return logout(dev, code);
			case "/api/contacts/registercompany": return register(dev, form);
			case "/api/contacts/avatar": return avatar(rawPath.substring(avatarPrefix.length()), file);
			case "/api/perferences/signature": return signature(dev, code, str(form, "signature"));
			case "/api/perferences/save": return savePrefs(dev, code, form);
			case "/api/perferences/list": return listPrefs(dev, code);
			case "/api/contacts/alias":
			case "/api/contacts/tags":
			case "/api/contacts/log": return report(dev, path, form);
			default: return error(404, "unknown path " + path);
		}
	}

	/** Alias, tags and log reports: kept for a device that holds a membership, refused for others. */
	private String report(String dev, String path, Map<String, String> form) throws IOException {
		LinkedHashMap<String, Member> mine = devices.get(dev);
		if (mine == null || mine.isEmpty()) return ok("false");
		if (path.endsWith("/alias")) {
			for (Member m : mine.values()) {
				m.alias = str(form, "alias");
				if (prefs.containsKey(m.empId)) prefs.get(m.empId).put("Alias", m.alias);
			}
		}
		else if (path.endsWith("/tags")) tags.put(dev, str(form, "tags"));
		else logs.computeIfAbsent(dev, k -> new ArrayList<>()).add(form);
		return ok("true");
	}

	/** All employees of a company: the departments' then the ungrouped. */
	private static List<ObjectNode> employees(JsonNode company) {
		List<ObjectNode> all = new ArrayList<>();
		for (JsonNode d : company.withArray("Depts")) for (JsonNode e : d.path("Emps")) all.add((ObjectNode) e);
		for (JsonNode e : company.withArray("Ungrouped")) all.add((ObjectNode) e);
		return all;
	}

	private ObjectNode employee(Member m) {
		for (ObjectNode e : employees(companies.get(m.code))) if (e.path("ID").asInt() == m.empId) return e;
		return null;
	}

	/** The membership a request names: by auth code, or with none the first accepted (else the first). */
	private Member member(String dev, String code) {
		LinkedHashMap<String, Member> mine = devices.getOrDefault(dev, new LinkedHashMap<>());
		if (!code.isEmpty()) return mine.get(code);
		for (Member m : mine.values()) if (m.state.equals(ACCEPTED)) return m;
		return mine.isEmpty() ? null : mine.values().iterator().next();
	}

	/** The login error code for a membership, or 0 when it may use the company. */
	private int refusal(Member m) {
		if (m == null) return 2;
		if (m.state.equals(AUDIT)) return 3;
		if (m.state.equals(REJECTED)) return 4;
		if (companies.get(m.code).path("Stopped").asBoolean()) return 6;
		return 0;
	}

	private static String refuse(int code) {
		switch (code) {
			case 2: return error(2, "未申请加入该公司");
			case 3: return error(3, "申请正在审核中");
			case 4: return error(4, "申请已被拒绝");
			default: return error(6, "该公司已停用");
		}
	}

	private String apply(String dev, String code, Map<String, String> form) throws IOException {
		ObjectNode company = companies.get(code);
		if (company == null) return error(14, "认证码无效");
		String name = str(form, "name"), mobile = str(form, "mobile"), alias = str(form, "alias");
		Member m = new Member(code, AUDIT, 0, alias);
		for (ObjectNode e : employees(company)) {
			if (!e.path("Mobile").asText().equals(mobile)) continue;
			if (e.path("Name").asText().equals(name)) { m.state = ACCEPTED; m.empId = e.path("ID").asInt(); }
			else m.state = REJECTED;
			break;
		}
		devices.computeIfAbsent(dev, k -> new LinkedHashMap<>()).put(code, m);
		ObjectNode r = JSON.createObjectNode();
		r.put("Name", company.path("Name").asText());
		r.put("Alias", alias);
		return ok(r);
	}

	private String login(String dev, String code) throws IOException {
		Member m = member(dev, code);
		int refused = refusal(m);
		if (refused != 0) return refuse(refused);
		ObjectNode r = JSON.createObjectNode();
		r.put("ID", m.empId);
		r.put("Alias", m.alias);
		r.putArray("Tags").add(m.code);
		return ok(r);
	}

	private String contacts(String dev, String code) throws IOException {
		Member m = member(dev, code);
		int refused = refusal(m);
		if (refused != 0) return refuse(refused);
		ObjectNode c = companies.get(m.code);
		ObjectNode r = JSON.createObjectNode();
		r.put("Name", c.path("Name").asText());
		r.put("Alias", c.path("Alias").asText());
		r.put("Count", employees(c).size());
		ArrayNode depts = r.putArray("Depts");
		for (JsonNode d : c.withArray("Depts")) {
			ObjectNode dept = depts.addObject();
			dept.put("ID", d.path("ID").asInt());
			dept.put("Name", d.path("Name").asText());
			dept.set("Emps", d.path("Emps").isArray() ? d.path("Emps") : JSON.createArrayNode());
		}
		r.set("Ungrouped", c.withArray("Ungrouped"));
		return ok(r);
	}

	private String accounts(String dev) throws IOException {
		ArrayNode list = JSON.createArrayNode();
		for (Member m : devices.getOrDefault(dev, new LinkedHashMap<>()).values()) {
			if (!m.state.equals(ACCEPTED)) continue;
			ObjectNode c = companies.get(m.code);
			list.addObject().put("Name", c.path("Name").asText()).put("AuthCode", m.code).put("Alias", c.path("Alias").asText());
		}
		return ok(list);
	}

	private String logout(String dev, String code) throws IOException {
		Member m = member(dev, code);
		if (m == null) return ok("false");
		devices.get(dev).remove(m.code);
		return ok("true");
	}

	private String register(String dev, Map<String, String> form) throws IOException {
		String email = str(form, "email"), password = str(form, "password"), name = str(form, "name");
		String contact = str(form, "contactname"), phone = str(form, "contacttel"), presenter = str(form, "presentercode");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(17, "邮箱格式错误");
		for (ObjectNode c : companies.values())
			if (c.path("Email").asText().equalsIgnoreCase(email)) return error(18, "邮箱已被使用");
		if (!password.matches("[A-Za-z0-9]{6,}")) return error(19, "密码格式错误");
		if (name.isEmpty()) return error(20, "公司名称格式错误");
		if (contact.isEmpty()) return error(21, "联系人格式错误");
		if (!phone.matches("[0-9]+")) return error(22, "联系电话格式错误");
		if (!presenter.isEmpty() && !companies.containsKey(presenter)) return error(23, "认证码不存在");

		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
		do {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 10; i++) b.append(chars.charAt(random.nextInt(chars.length())));
			code = b.toString();
		} while (companies.containsKey(code));
		int customerId = 0, empId = 0;
		for (ObjectNode c : companies.values()) {
			customerId = Math.max(customerId, c.path("CustomerID").asInt());
			for (ObjectNode e : employees(c)) empId = Math.max(empId, e.path("ID").asInt());
		}
		char first = contact.charAt(0);
		boolean latin = contact.matches("[A-Za-z ]+");
		ObjectNode c = JSON.createObjectNode();
		c.put("CustomerID", customerId + 1).put("AuthCode", code).put("Name", name).put("Alias", name)
				.put("Email", email).put("Password", password).put("Presenter", presenter).put("Stopped", false);
		c.putArray("Depts");
		c.putArray("Ungrouped").addObject().put("ID", empId + 1).put("Name", contact)
				.put("Initial", latin ? String.valueOf(Character.toUpperCase(first)) : "#")
				.put("Pinyin", latin ? contact.toLowerCase().replace(" ", "") : contact)
				.put("Mobile", phone).put("QQ", "").put("Email", email).put("Birthday", "").put("Emergency", "")
				.put("Job", "联系人").put("Code", "").put("AvatarUrl", "");
		companies.put(code, c);
		devices.computeIfAbsent(dev, k -> new LinkedHashMap<>()).put(code, new Member(code, ACCEPTED, empId + 1, str(form, "alias")));
		ObjectNode r = JSON.createObjectNode();
		r.put("CustomerID", customerId + 1).put("AuthCode", code).put("Name", name)
				.put("ContactName", contact).put("Mobile", phone).put("Email", email);
		return ok(r);
	}

	private String avatar(String rawIds, byte[] file) throws IOException {
		String[] ids = rawIds.split("_", -1);
		if (ids.length != 5) return error(2, "上传路径错误");
		for (int i = 0; i < ids.length; i++) ids[i] = decode(ids[i]);
		Member m = member(deviceKey(ids[0], ids[1], ids[2], ids[3]), ids[4]);
		int refused = refusal(m);
		if (refused != 0) return refuse(refused);
		if (file == null || file.length == 0) return error(99, "没有上传图片");
		String url = "/avatars/" + (avatars.size() + 1) + ".jpg";
		avatars.put(url, file);
		ObjectNode e = employee(m);
		e.put("AvatarUrl", url);
		return ok(e);
	}

	/** The stored preferences of an employee, made with defaults on first use. */
	private ObjectNode prefsOf(Member m) {
		return prefs.computeIfAbsent(m.empId, id -> JSON.createObjectNode().put("EmployeeID", id).put("Alias", m.alias)
				.put("Signature", "").put("Status", "").put("Longitude", 0.0).put("Latitude", 0.0)
				.put("ShareLocation", false).put("AutoUpdate", false).put("AutoSync", false));
	}

	private String signature(String dev, String code, String signature) throws IOException {
		boolean any = false;
		for (Member m : devices.getOrDefault(dev, new LinkedHashMap<>()).values()) {
			if (!m.state.equals(ACCEPTED) || (!code.isEmpty() && !code.equals(m.code))) continue;
			prefsOf(m).put("Signature", signature);
			any = true;
		}
		return ok(String.valueOf(any));
	}

	private static boolean flag(String v) {
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	private static double number(String v) {
		try { return Double.parseDouble(v); } catch (NumberFormatException e) { return 0; }
	}

	private String savePrefs(String dev, String code, Map<String, String> form) throws IOException {
		Member m = member(dev, code);
		int refused = refusal(m);
		if (refused != 0) return refuse(refused);
		ObjectNode p = prefsOf(m);
		if (form.containsKey("alias")) p.put("Alias", str(form, "alias"));
		if (form.containsKey("status")) p.put("Status", str(form, "status"));
		if (form.containsKey("signature")) p.put("Signature", str(form, "signature"));
		if (form.containsKey("longitude")) p.put("Longitude", number(str(form, "longitude")));
		if (form.containsKey("latitude")) p.put("Latitude", number(str(form, "latitude")));
		if (form.containsKey("shareLocation")) p.put("ShareLocation", flag(str(form, "shareLocation")));
		if (form.containsKey("autoupdate")) p.put("AutoUpdate", flag(str(form, "autoupdate")));
		if (form.containsKey("autosync")) p.put("AutoSync", flag(str(form, "autosync")));
		return ok("true");
	}

	private String listPrefs(String dev, String code) throws IOException {
		Member m = member(dev, code);
		int refused = refusal(m);
		if (refused != 0) return refuse(refused);
		ArrayNode list = JSON.createArrayNode();
		for (ObjectNode e : employees(companies.get(m.code))) {
			ObjectNode p = prefs.get(e.path("ID").asInt());
			if (p != null) list.add(p);
		}
		return ok(list);
	}
}
