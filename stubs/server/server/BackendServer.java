// Stand-in for the app's backend (HTTPS side): serves the JSON endpoints, pages, pictures and APK from Store on 127.0.0.1.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {
	private static BackendServer instance;
	/** Endpoints ("invest/noti_getall.erong") that a test makes fail as over a lost network: they answer 404. */
	public static final Set<String> failing = ConcurrentHashMap.newKeySet();

	final Properties props = new Properties();
	final String base;
	final String[] picPaths;
	final Store store;
	final HttpsServer http;
	final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	private BackendServer() throws IOException {
		System.setProperty("java.awt.headless", "true");
		InputStream in = BackendServer.class.getResourceAsStream("/realm.properties");
		if (in == null)
			throw new IOException("realm.properties not on the class path");
		props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		in.close();
		base = props.getProperty("base_web");
		picPaths = new String[] { props.getProperty("pic_user_web"), props.getProperty("pic_web"),
				props.getProperty("pic_head_web"), props.getProperty("yr_pro_web") };
		InputStream seed = BackendServer.class.getResourceAsStream("/server/seed.json");
		JsonObject json = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
		seed.close();
		store = new Store(json, props);
		String[] host = props.getProperty("host").split(":");
		http = HttpsServer.create(new InetSocketAddress(host[0], Integer.parseInt(host[1])), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(tls()));
		http.createContext("/", this);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
	}

	/** TLS with the build's self-signed certificate for 127.0.0.1 (keytool in pom.xml makes server/server.p12). */
	static SSLContext tls() throws IOException {
		InputStream in = BackendServer.class.getResourceAsStream("/server/server.p12");
		if (in == null)
			throw new IOException("server/server.p12 not on the class path: build with Maven");
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			// The first engine sets the JDK's TLS classes up: done now, before Robolectric puts Conscrypt first
			// among the providers (set up after that, they fail on Conscrypt's EC parameters).
			tls.createSSLEngine();
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/** Starts the server once per class loader and returns it; later calls return the running one. */
	public static synchronized BackendServer start() {
		if (instance == null) {
			try {
				instance = new BackendServer();
			} catch (IOException e) {
				throw new IllegalStateException("backend server did not start", e);
			}
			System.out.println("[server] listening on https://" + instance.props.getProperty("host") + instance.base);
		}
		return instance;
	}

	/** The state of the running server (null before start), for tests that read or change it. */
	public static Store state() {
		return instance == null ? null : instance.store;
	}

	public static void main(String[] args) {
		start();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			for (String pic : picPaths)
				if (path.startsWith(pic)) {
					byte[] img;
					synchronized (store) {
						img = store.images.get(path);
					}
					send(ex, img == null ? 404 : 200, "image/png", img == null ? new byte[0] : img);
					return;
				}
			if (path.startsWith("/apk/")) {
				boolean ok = path.substring(5).equals(store.version.get("downaddress"));
				send(ex, ok ? 200 : 404, "application/vnd.android.package-archive", ok ? apk() : new byte[0]);
				return;
			}
			if (!path.startsWith(base + "/")) {
				send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String op = path.substring(base.length() + 1);
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			params(ex, p, files);
			String html = null;
			if (op.equals("agreement.html"))
				html = agreement();
			else if (op.equals("invest/inst_getbyinstition.erong"))
				html = store.tutorPage(p);
			else if (op.equals("invest/acty_getbyaid.erong"))
				html = store.activityPage(p);
			else if (op.equals("invest/order_orderdetail.erong")) {
				String status = Store.s(p, "trade_status");
				boolean paid = (status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED")) && store.pay(p.get("out_trade_no"));
				send(ex, 200, "text/plain; charset=UTF-8", (paid ? "success" : "fail").getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (html != null) {
				send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object reply = op.endsWith(".erong") && !failing.contains(op) ? store.api(op.substring(0, op.length() - 6), p, files) : null;
			if (reply == null)
				send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=UTF-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 200, "application/json; charset=UTF-8",
					gson.toJson(Store.msg("1", "服务器错误")).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** Query string plus the body (urlencoded or multipart; file parts go to files). */
	static void params(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
		form(ex.getRequestURI().getRawQuery(), p);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;)
			buf.write(chunk, 0, n);
		byte[] body = buf.toByteArray();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.toLowerCase().startsWith("multipart/") && m.find())
			multipart(body, m.group(1), p, files);
		else
			form(new String(body, StandardCharsets.UTF_8), p);
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty())
				continue;
			p.put(urlDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
		}
	}

	static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, blank, start);
			if (next < 0 || head < 0 || head > next)
				break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (headers.toLowerCase().contains("filename="))
					files.put(name.group(1), data);
				else
					p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A 64x64 PNG in a colour taken from the name. */
	static byte[] placeholder(String name) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		return png(img);
	}

	/** A ticket's code picture: a 256x256 PNG of the QR code of the text. */
	static byte[] qr(String text) {
		BitMatrix m;
		try {
			m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
		} catch (WriterException e) {
			throw new IllegalStateException(e);
		}
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
		return png(img);
	}

	static byte[] png(BufferedImage img) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** Some bytes for the update download: a small zip named like the APK. */
	byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write(("Placeholder for EasyRong " + store.version.get("vnum")).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
				+ "<title>" + Store.esc(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#333;line-height:1.6}"
				+ "h2,h3{color:#c0392b}img{border-radius:4px}</style></head><body>" + body + "</body></html>";
	}

	static String agreement() {
		return page("一融网用户协议", "<h2>一融网用户注册协议</h2>"
				+ "<p>一、用户注册时应提供真实、准确的个人信息，并对账号和密码的安全负责。</p>"
				+ "<p>二、用户通过本平台预约导师、报名活动，应遵守约定的时间并按时支付相关费用。</p>"
				+ "<p>三、平台仅为用户与导师提供信息服务，导师的意见不构成投资建议，投资有风险。</p>"
				+ "<p>四、平台保护用户隐私，未经用户同意不向第三方提供用户的个人信息，法律另有规定的除外。</p>"
				+ "<p>五、用户违反本协议的，平台有权暂停或终止其账号的使用。</p>");
	}
}
