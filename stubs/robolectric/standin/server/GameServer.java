/*
 * Stand-in for the game's report and config server (not rebuilt): an HTTPS server on
 * 127.0.0.1:443 that keeps each report POSTed to /.req_out.php (its fields and its file parts) and
 * serves at /conf/gift.conf the gift config that the run gives it. stubs/hosts points
 * reports.example and static.game.example here; its key is the build's keystore, which the run
 * also trusts (javax.net.ssl.trustStore).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {
	public static final class Report {
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	}

	private static HttpsServer s_server = null;
	private static final List<Report> s_reports = new ArrayList<Report>();
	private static int s_reportStatus = 200;
	private static byte[] s_giftConfig = null;

	public static synchronized void start() throws Exception {
		if (s_server != null) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType"));
		InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		s_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		s_server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		s_server.createContext("/.req_out.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Report report = new Report();
				byte[] body = exchange.getRequestBody().readAllBytes();
				String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
				if (contentType.startsWith("multipart/form-data")) {
					readMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), report);
				} else {
					for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
						String[] nameValue = pair.split("=", 2);
						report.fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
					}
				}
				synchronized (GameServer.class) {
					s_reports.add(report);
				}
				answer(exchange, s_reportStatus, "OK".getBytes(StandardCharsets.UTF_8));
			}
		});
		s_server.createContext("/conf/gift.conf", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] config = s_giftConfig;
				answer(exchange, config == null ? 404 : 200, config == null ? new byte[0] : config);
			}
		});
		s_server.start();
	}

	public static synchronized void reset() {
		s_reports.clear();
		s_reportStatus = 200;
		s_giftConfig = null;
	}

	/** The status that reports are answered with. */
	public static synchronized void setReportStatus(int status) {
		s_reportStatus = status;
	}

	public static synchronized void setGiftConfig(String config) {
		s_giftConfig = config.getBytes(StandardCharsets.UTF_8);
	}

	public static synchronized List<Report> getReports() {
		return new ArrayList<Report>(s_reports);
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void readMultipart(byte[] body, String boundary, Report report) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0 && body[start + delimiter.length] != '-') {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, partStart);
			int contentStart = indexOf(body, headerEnd, partStart) + headerEnd.length;
			String headers = new String(body, partStart, contentStart - partStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, contentStart, next - 2);
			String name = attribute(headers, "name");
			if (attribute(headers, "filename") != null) {
				report.files.put(name, content);
			} else {
				report.fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String attribute(String headers, String name) {
		Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern)) {
				return i;
			}
		}
		return -1;
	}
}
