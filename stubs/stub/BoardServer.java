/*
 * Stand-in for the board's HTTP API, which can't be had here: a small working replacement on the
 * JDK's HTTP server, started by the tests and the example on the port of the smth.urlbase setting.
 * Its state lives in memory and is seeded anew from stubs/board.json at every start().
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

public class BoardServer {
    interface Endpoint {
        JSONObject serve(Map<String, String> f, String user) throws Exception;
    }

    /** A refusal, answered like any failure as {"error": 1, "error_description": message}. */
    static class Refusal extends Exception {
        Refusal(String description) {
            super(description);
        }
    }

    private static final Map<String, Endpoint> endpoints = new HashMap<>();
    private static HttpServer server;
    private static JSONObject data, client;
    private static Map<String, String> tokens;

    /** (Re)seeds the state and starts the server once; returns it, so tests may add contexts. */
    public static synchronized HttpServer start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/board.json")), StandardCharsets.UTF_8));
        client = data.getJSONObject("client");
        tokens = new HashMap<>();
        if (server == null) {
            int port = URI.create(System.getProperty("smth.urlbase")).getPort();
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", BoardServer::handle);
            server.start();
        }
        return server;
    }

    private static void handle(HttpExchange x) throws IOException {
        Endpoint endpoint = endpoints.get(x.getRequestURI().getPath().substring(1));
        if (endpoint == null) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        String reply;
        try {
            Map<String, String> f = form(x);
            synchronized (BoardServer.class) {
                if (!sign(f).equals(f.remove("signature"))) throw new Refusal("bad signature");
                String user = tokens.get(f.get("access_token"));
                if (user == null && endpoint != endpoints.get("oauth2/password")) throw new Refusal("invalid access_token");
                reply = endpoint.serve(f, user).put("error", 0).toString();
            }
        } catch (Exception e) {
            reply = "{\"error\": 1, \"error_description\": " + JSONObject.quote(e instanceof Refusal ? e.getMessage() : String.valueOf(e)) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] nv = field.split("=", 2);
            if (nv.length == 2) f.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
        }
        return f;
    }

    /** MD5, in hex, of the fields sorted by name as name=value joined with '&', then the key. */
    private static String sign(Map<String, String> f) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(f).entrySet()) {
            if (!e.getKey().equals("signature")) text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest((text + client.getString("signature")).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static {
        endpoints.put("oauth2/password", (f, user) -> {
            if (!client.getString("id").equals(f.get("client_id")) || !client.getString("secret").equals(f.get("client_secret"))) throw new Refusal("unknown client");
            if (f.containsKey("appversion")) return data.getJSONObject("version");
            JSONObject account = data.getJSONObject("users").optJSONObject(String.valueOf(f.get("username")));
            if (account == null || !account.getString("password").equals(f.get("password"))) throw new Refusal("wrong user name or password");
            String token = UUID.randomUUID().toString();
            tokens.put(token, f.get("username"));
            return json("access_token", token, "expires_in", 86400);
        });
        endpoints.put("session/revoke_token.json", (f, user) -> {
            tokens.remove(f.get("access_token"));
            return json();
        });
    }
}
