/*
 * Stand-in for gssync's contacts server, which is not available. JDK only.
 * Run: java stubs/ContactsServer.java PORT DATAFILE; it listens on 127.0.0.1 (port 0: a free one).
 * DATAFILE has tab-separated lines: "user NAME PASSWORD", then that user's contacts as
 * "contact LAST FIRST PHONE ID [INFO]" (no INFO column: no info; an empty one: empty info).
 * POST /login and /contacts take the form fields username and pwhash (hex SHA-256 of
 * "username:password"); a wrong one gets 401. /contacts answers the user's contacts as JSON.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsServer {
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Map<String, List<String[]>> contacts = new HashMap<String, List<String[]>>();

    public static void main(String[] args) throws Exception {
        String user = null;
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("user")) {
                user = f[1];
                passwords.put(user, f[2]);
                contacts.put(user, new ArrayList<String[]>());
            } else if (f[0].equals("contact")) {
                contacts.get(user).add(f);
            }
        }
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<String, String>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                String user = form.get("username");
                String body = "refused";
                int code = 401;
                if (passwords.containsKey(user) && hash(user + ":" + passwords.get(user)).equals(form.get("pwhash"))) {
                    code = 200;
                    body = "OK";
                    if (exchange.getRequestURI().getPath().equals("/contacts")) {
                        StringBuilder json = new StringBuilder("[");
                        for (String[] f : contacts.get(user)) {
                            json.append(json.length() > 1 ? "," : "").append("{\"lastname\":").append(quote(f[1]))
                                    .append(",\"firstname\":").append(quote(f[2])).append(",\"phone\":").append(quote(f[3]))
                                    .append(",\"id\":").append(quote(f[4]))
                                    .append(f.length > 5 ? ",\"info\":" + quote(f[5]) : "").append("}");
                        }
                        body = json.append("]").toString();
                    }
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", handler);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
