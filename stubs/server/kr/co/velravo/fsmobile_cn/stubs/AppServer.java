/*
 * Replacement for the app's web server, which can't be had: one small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) that answers the addresses in publicDefine from the data it
 * is given at start, and keeps the files uploaded to it.
 *
 * Data (Properties): resultCode of the JSON replies other than upload's ("ok" unless given),
 * OS_VERSION, MK_URL, PUSH_FLAG, PUSH_START_INFO, PUSH_REPEAT_INFO, NEW_COUPON_CNT.<user_id>,
 * and PUSH.<user_id>.<push_id>=<message>|<link> for that user's pushes.
 * By itself: mvn -q compile && java -cp target/classes stubs/server/kr/co/velravo/fsmobile_cn/stubs/AppServer.java 8080 stubs/server/app.properties
 */
package kr.co.velravo.fsmobile_cn.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.velravo.fsmobile_cn.define.publicDefine;

public class AppServer {

	public final Properties data;
	/** Uploaded files by "<user_id>/<doc_id>". */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public AppServer(Properties data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, byte[]> form = type.startsWith("multipart/") ? multipart(body, type) : form(body);
		String user = text(form.get("user_id"));
		String reply;
		String contentType = "application/json; charset=UTF-8";

		if (path.equals(publicDefine.VersionInfo)) {
			reply = ok(fields("OS_VERSION", "MK_URL"));
		} else if (path.equals(publicDefine.pushInterval)) {
			reply = ok(fields("PUSH_FLAG", "PUSH_START_INFO", "PUSH_REPEAT_INFO"));
		} else if (path.equals(publicDefine.Badge)) {
			reply = ok("{\"NEW_COUPON_CNT\":" + q(data.getProperty("NEW_COUPON_CNT." + user, "0")) + "}");
		} else if (path.equals(publicDefine.unPushInfo) || path.equals(publicDefine.PUSHCALL)) {
			reply = ok(pushes(user));
		} else if (path.equals(publicDefine.upLoadPage)) {
			reply = upload(user, text(form.get("doc_id")), form.get("upload"));
		} else if (path.equals(publicDefine.StartPage.split("\\?")[0])) {
			reply = "<html><body><p>" + user.replace("<", "&lt;") + "</p></body></html>";
			contentType = "text/html; charset=UTF-8";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		byte[] out = reply.getBytes(UTF_8);
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private String upload(String user, String docId, byte[] file) {
		if (file == null || file.length == 0)
			return "{\"resultStats\":{\"resultCode\":\"error\",\"resultMsg\":\"没有上传的文件。\"}}";
		uploads.put(user + "/" + docId, file);
		return "{\"resultStats\":{\"resultCode\":\"success\"},\"fileInfo\":{\"doc_id\":" + q(docId) + "}}";
	}

	private String pushes(String user) {
		StringBuilder list = new StringBuilder();
		String prefix = "PUSH." + user + ".";
		for (String key : new TreeSet<String>(data.stringPropertyNames())) {
			if (!key.startsWith(prefix))
				continue;
			String[] push = data.getProperty(key).split("\\|", 2);
			list.append(list.length() == 0 ? "" : ",").append("{\"OS_DIV_CD\":").append(q(publicDefine.OS))
				.append(",\"PUSH_LINK\":").append(q(push.length > 1 ? push[1] : ""))
				.append(",\"DEVICE_TOKEN\":\"\",\"PUSH_MSG\":").append(q(push[0]))
				.append(",\"PUSH_ID\":").append(q(key.substring(prefix.length()))).append("}");
		}
		return "[" + list + "]";
	}

	private String fields(String... keys) {
		StringBuilder object = new StringBuilder();
		for (String key : keys)
			object.append(object.length() == 0 ? "{" : ",").append(q(key)).append(":").append(q(data.getProperty(key, "")));
		return object.append("}").toString();
	}

	private String ok(String result) {
		return "{\"resultStats\":{\"resultCode\":" + q(data.getProperty("resultCode", "ok")) + ",\"result\":" + result + "}}";
	}

	private static String q(String value) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : value.toCharArray())
			quoted.append(c == '"' || c == '\\' || c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return quoted.append('"').toString();
	}

	private static String text(byte[] value) {
		return value == null ? "" : new String(value, UTF_8);
	}

	private static Map<String, byte[]> form(byte[] body) {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		for (String pair : new String(body, UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8).getBytes(UTF_8));
		}
		return form;
	}

	private static Map<String, byte[]> multipart(byte[] body, String type) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part);
			if (end > 0 && name.find() && name.start() < end)
				parts.put(name.group(1), part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1));
		}
		return parts;
	}

	public static void main(String[] args) throws IOException {
		Properties data = new Properties();
		if (args.length > 1) {
			try (FileReader reader = new FileReader(args[1], UTF_8)) {
				data.load(reader);
			}
		}
		AppServer server = new AppServer(data, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("AppServer: " + server.url());
	}
}
