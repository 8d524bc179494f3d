package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the online translation services (which cannot be reached here), serving the
 * protocol TranslatorInitTask and TextTranslator speak on 127.0.0.1: GET /init?service=N opens
 * a session ("key=..." line); POST /translate (form: key, service, from, to, index, text)
 * translates the text word by word with the word table it is given (unknown words stay) and
 * answers {"text": ...}, or {"error": ...} for a missing session key or field.
 */
public class TranslateServer {

	private static final Pattern WORD = Pattern.compile("\\p{L}+");

	private final HttpServer server;
	private final Map<String, String> words;
	private final Set<String> sessions = new HashSet<>();

	public TranslateServer(Map<String, String> words) throws IOException {
		this.words = words;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/init", this::init);
		server.createContext("/translate", this::translate);
		server.start();
	}

	/** host:port, for the "translate_host" setting. */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	private void init(HttpExchange exchange) throws IOException {
		String key = UUID.randomUUID().toString();
		synchronized (sessions) {
			sessions.add(key);
		}
		send(exchange, 200, "key=" + key + "\n");
	}

	private void translate(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
		}
		boolean known;
		synchronized (sessions) {
			known = sessions.contains(form.get("key"));
		}
		JSONObject answer = new JSONObject();
		try {
			if (!known) {
				answer.put("error", "no session");
			} else if (form.get("text") == null || form.get("to") == null) {
				answer.put("error", "missing text or target language");
			} else {
				Matcher m = WORD.matcher(form.get("text"));
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					String word = words.get(m.group().toLowerCase());
					m.appendReplacement(sb, Matcher.quoteReplacement(word != null ? word : m.group()));
				}
				m.appendTail(sb);
				answer.put("text", sb.toString());
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(exchange, answer.has("error") ? 400 : 200, answer.toString());
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
