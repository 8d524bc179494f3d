package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's update server and its mirror, which can't be had here: a plain-http
 * server on 127.0.0.1 (a free port) that answers the update check (?ota_json=1) and the changelog
 * (?changelog_json=1) in the JSON the app parses, built from the APK and the changelog text it is
 * given, and serves that APK for the download (?download=build). Debian's aapt reads the APK's
 * version. The app reaches it through the setting "update_host" = getHost().
 */
public class UpdateServer {
    private final HttpServer server;
    private final File apk;
    private final String changes;
    private final int build;
    private final String name;
    private int garbled;

    public UpdateServer(File apk, String changes) throws IOException, InterruptedException {
        this.apk = apk;
        this.changes = changes;
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        aapt.waitFor();
        Matcher m = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
        if (!m.find()) throw new IOException("no version in " + apk + ": " + badging);
        build = Integer.parseInt(m.group(1));
        name = m.group(2);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apktool/", this::answer);
        server.start();
    }

    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next n JSON answers break off halfway, as through a failing proxy. */
    public void garble(int n) {
        garbled = n;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        byte[] body;
        try {
            if (query.startsWith("download=")) {
                body = Files.readAllBytes(apk.toPath());
            } else if (query.startsWith("ota_json=1")) {
                body = json(new JSONObject().put("build", build).put("name", name)
                        .put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(apk.lastModified())))
                        .put("size", (apk.length() + 1023) / 1024 + " KB")
                        .put("loadurl", "http://" + getHost() + "/apktool/?download=" + build)
                        .put("changes", changes));
            } else if (query.startsWith("changelog_json=1")) {
                body = json(new JSONObject().put("changes", changes).put("strip_changes", changes.replaceAll("<[^>]*>", "")));
            } else {
                body = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] json(JSONObject json) {
        String text = json.toString();
        if (garbled > 0) {
            garbled--;
            text = text.substring(0, text.length() / 2);
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
