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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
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
    /** The board's lists by name: the data file's arrays, and others such as "inbox/alice". */
    private static Map<String, List<JSONObject>> lists;
    /** Avatars by the path that serves them, and the files of the current post by field. */
    private static Map<String, byte[]> faces, uploads;

    /** (Re)seeds the state and starts the server once; returns it, so tests may add contexts. */
    public static synchronized HttpServer start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/board.json")), StandardCharsets.UTF_8));
        client = data.getJSONObject("client");
        tokens = new HashMap<>();
        lists = new HashMap<>();
        faces = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray array = data.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) list(key).add(array.getJSONObject(i));
        }
        if (server == null) {
            int port = URI.create(System.getProperty("smth.urlbase")).getPort();
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", BoardServer::handle);
            server.start();
        }
        return server;
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1);
        Endpoint endpoint = endpoints.get(path);
        byte[] body = faces.get(path);
        if (endpoint != null) {
            String reply;
            try {
                Map<String, String> f = form(x);
                if (!sign(f).equals(f.remove("signature"))) throw new Refusal("bad signature");
                String user = tokens.get(f.get("access_token"));
                // oauth2/password signs in, or tells the version, on the client's credentials alone.
                if (user == null && !path.equals("oauth2/password")) throw new Refusal("invalid access_token");
                reply = endpoint.serve(f, user).put("error", 0).toString();
            } catch (Exception e) {
                reply = "{\"error\": 1, \"error_description\": " + JSONObject.quote(e instanceof Refusal ? e.getMessage() : String.valueOf(e)) + "}";
            }
            body = reply.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) x.getResponseBody().write(body);
        x.close();
    }

    /** The form's fields; the files of a multipart post go to uploads. */
    private static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        uploads = new HashMap<>();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type.startsWith("multipart/")) {
            for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part);
                int start = part.indexOf("\r\n\r\n") + 4;
                if (start < 4 || !name.find()) continue;
                byte[] value = part.substring(start, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (name.group(2) != null) uploads.put(name.group(1), value);
                else f.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
            return f;
        }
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
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], JSONObject.wrap(keysAndValues[i + 1]));
        return o;
    }

    static List<JSONObject> list(String name) {
        return lists.computeIfAbsent(name, k -> new ArrayList<>());
    }

    static List<JSONObject> select(String name, Predicate<JSONObject> p) {
        return list(name).stream().filter(p).collect(Collectors.toList());
    }

    static JSONObject find(String name, Predicate<JSONObject> p, String refusal) throws Refusal {
        return list(name).stream().filter(p).findFirst().orElseThrow(() -> new Refusal(refusal));
    }

    static int num(Map<String, String> f, String key) {
        return Integer.parseInt(f.get(key));
    }

    /** The items from "from", "size" at the most. */
    static List<JSONObject> page(List<JSONObject> items, Map<String, String> f) {
        int from = Math.min(num(f, "from"), items.size());
        return items.subList(from, Math.min(from + num(f, "size"), items.size()));
    }

    static List<JSONObject> newestFirst(List<JSONObject> items) {
        items.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("id")).reversed());
        return items;
    }

    static JSONObject board(String id) throws Refusal {
        return find("boards", b -> b.optString("id").equals(id), "no such board: " + id);
    }

    /** Tells the items of the board that "board_id" names. */
    static Predicate<JSONObject> onBoard(Map<String, String> f) throws Refusal {
        String board = board(f.get("board_id")).optString("id");
        return a -> a.optString("board_id").equals(board);
    }

    static JSONObject article(Map<String, String> f, String key) throws Refusal {
        return find("articles", onBoard(f).and(a -> a.optString("id").equals(f.get(key))), "no such article");
    }

    /** The first articles of threads, each with its number of replies. */
    static List<JSONObject> threads(Predicate<JSONObject> p) throws Exception {
        List<JSONObject> threads = select("articles", a -> a.optInt("id") == a.optInt("thread_id") && p.test(a));
        for (JSONObject t : threads) t.put("reply_count", select("articles", a -> a.optInt("thread_id") == t.optInt("id")).size() - 1);
        return newestFirst(threads);
    }

    /** A new article by user on board; a new thread when replyTo is null. */
    static JSONObject post(String user, String board, JSONObject replyTo, String subject, String content) throws Exception {
        int id = list("articles").stream().mapToInt(a -> a.optInt("id")).max().orElse(0) + 1;
        JSONObject article = json("id", id, "board_id", board, "thread_id", replyTo == null ? id : replyTo.getInt("thread_id"),
                "author", user, "subject", subject, "content", content);
        list("articles").add(article);
        for (Matcher m = Pattern.compile("@(\\w+)").matcher(content); m.find(); ) {
            if (data.getJSONObject("users").has(m.group(1))) refer(m.group(1), 1, article);
        }
        if (replyTo != null) refer(replyTo.getString("author"), 2, article);
        return article;
    }

    /** Tells user of the article: mode 1 for a mention, 2 for a reply. */
    static void refer(String user, int mode, JSONObject article) throws Exception {
        list("refer" + mode + "/" + user).add(json("board_id", article.get("board_id"), "article_id", article.get("id"),
                "user", article.get("author"), "subject", article.get("subject"), "read", 0));
    }

    static List<String> ids(List<JSONObject> items) {
        return items.stream().map(i -> i.optString("id")).collect(Collectors.toList());
    }

    static Predicate<JSONObject> of(String user) {
        return i -> i.optString("user_id").equals(user);
    }

    /** What anyone may see of a user. */
    static JSONObject profile(String id) throws Exception {
        JSONObject profile = new JSONObject(user(id).toString()).put("id", id);
        profile.remove("password");
        return profile;
    }

    static JSONObject befriend(String user, String friend, boolean add) throws Exception {
        user(friend);
        list("friends/" + user).removeIf(i -> i.optString("id").equals(friend));
        if (add) list("friends/" + user).add(json("id", friend));
        JSONObject account = user(user);
        account.put("friends_ts", Math.max(System.currentTimeMillis(), account.optLong("friends_ts") + 1));
        return json();
    }

    static JSONObject guess(Map<String, String> f) throws Refusal {
        return find("guesses", g -> g.optString("id").equals(f.get("guessid")), "no such game");
    }

    /** The match, with the money staked on each of its choices. */
    static JSONObject match(Map<String, String> f) throws Exception {
        JSONObject match = find("matches", m -> m.optString("guessid").equals(f.get("guessid")) && m.optString("id").equals(f.get("matchid")), "no such match");
        if (!match.has("stakes")) match.put("stakes", new JSONArray(new int[match.getJSONArray("choices").length()]));
        return match;
    }

    static JSONObject user(String id) throws Exception {
        JSONObject account = data.getJSONObject("users").optJSONObject(id);
        if (account == null) throw new Refusal("no such user: " + id);
        return account;
    }

    /** Into the recipient's inbox, and a copy into the sender's sent box. */
    static JSONObject mail(String from, String to, String subject, String content) throws Exception {
        user(to);
        JSONObject mail = json("author", from, "recipient", to, "subject", subject, "content", content, "read", 0);
        list("inbox/" + to).add(mail);
        list("sent/" + from).add(new JSONObject(mail.toString()));
        return json();
    }

    /** The item at "position". */
    static JSONObject at(List<JSONObject> items, Map<String, String> f) throws Refusal {
        int position = num(f, "position");
        if (position < 0 || position >= items.size()) throw new Refusal("nothing at position " + position);
        return items.get(position);
    }

    static JSONObject counts(List<JSONObject> items) throws Exception {
        return json("total_count", items.size(), "new_count", items.stream().filter(i -> i.optInt("read") == 0).count());
    }

    static {
        endpoints.put("oauth2/password", (f, user) -> {
            if (!client.getString("id").equals(f.get("client_id")) || !client.getString("secret").equals(f.get("client_secret"))) throw new Refusal("unknown client");
            if (f.containsKey("appversion")) return data.getJSONObject("version");
            if (!user(f.get("username")).getString("password").equals(f.get("password"))) throw new Refusal("wrong password");
            String token = UUID.randomUUID().toString();
            tokens.put(token, f.get("username"));
            return json("access_token", token, "expires_in", 86400);
        });
        endpoints.put("session/revoke_token.json", (f, user) -> {
            tokens.remove(f.get("access_token"));
            return json();
        });
        endpoints.put("board/load_section.json", (f, user) -> json("sections", list("sections")));
        endpoints.put("board/read_section.json", (f, user) -> json("boards",
                select("boards", b -> b.optInt("section_id") == num(f, "section_id") && b.optInt("group_id") == num(f, "group_id"))));
        endpoints.put("board/load_boards.json", (f, user) -> json("list", select("boards", b -> b.optInt("group_id") == num(f, "group_id"))));
        endpoints.put("board/query.json", (f, user) -> json("boards",
                select("boards", b -> b.optString("id").contains(f.get("query")) || b.optString("name").contains(f.get("query")))));
        endpoints.put("board/get_thread.json", (f, user) -> json("count", threads(onBoard(f)).size()));
        endpoints.put("board/load_thread.json", (f, user) -> json("threads", page(threads(onBoard(f)), f)));
        endpoints.put("board/get_article.json", (f, user) -> json("count", select("articles", onBoard(f)).size()));
        endpoints.put("article/show_thread.json", (f, user) -> {
            List<JSONObject> thread = newestFirst(select("articles", onBoard(f).and(a -> a.optString("thread_id").equals(f.get("thread_id")))));
            if (thread.isEmpty()) throw new Refusal("no such article");
            if (num(f, "sort") == 0) Collections.reverse(thread); // 0: oldest first
            return json("articles", page(thread, f), "count", thread.size());
        });
        endpoints.put("article/show_article.json", (f, user) -> json("article", article(f, "article_id")));
        endpoints.put("board/search_article_title.json", (f, user) ->
                json("threads", page(newestFirst(select("articles", onBoard(f).and(a -> a.optString("subject").contains(f.get("t"))))), f)));
        endpoints.put("board/search_article_user.json", (f, user) ->
                json("threads", page(newestFirst(select("articles", onBoard(f).and(a -> a.optString("author").equals(f.get("u"))))), f)));
        endpoints.put("article/post.json", (f, user) ->
                json("article_id", post(user, board(f.get("board_id")).getString("id"), null, f.get("subject"), f.get("content")).get("id")));
        endpoints.put("article/reply.json", (f, user) -> {
            JSONObject replyTo = article(f, "reply_id");
            return json("article_id", post(user, replyTo.getString("board_id"), replyTo, f.get("subject"), f.get("content")).get("id"));
        });
        endpoints.put("article/cross.json", (f, user) -> {
            JSONObject original = article(f, "article_id");
            return json("article_id", post(user, board(f.get("target")).getString("id"), null, original.getString("subject"), original.getString("content")).get("id"));
        });
        endpoints.put("board/load_hot.json", (f, user) -> {
            List<String> boards = ids(select("boards", b -> b.optInt("section_id") == num(f, "section_id")));
            List<JSONObject> hot = threads(a -> boards.contains(a.optString("board_id")));
            hot.sort(Comparator.comparingInt((JSONObject t) -> t.optInt("reply_count")).reversed());
            return json("threads", hot);
        });
        endpoints.put("mail/send.json", (f, user) -> mail(user, f.get("recipient"), f.get("subject"), f.get("content")));
        endpoints.put("mail/count.json", (f, user) -> counts(list("inbox/" + user)));
        endpoints.put("mail/count_send.json", (f, user) -> counts(list("sent/" + user)));
        endpoints.put("mail/load.json", (f, user) -> json("mails", page(list("inbox/" + user), f)));
        endpoints.put("mail/load_send.json", (f, user) -> json("mails", page(list("sent/" + user), f)));
        endpoints.put("mail/get_content.json", (f, user) -> json("mail", at(list("inbox/" + user), f).put("read", 1)));
        endpoints.put("mail/get_send_content.json", (f, user) -> json("mail", at(list("sent/" + user), f)));
        endpoints.put("mail/reply.json", (f, user) -> mail(user, at(list("inbox/" + user), f).getString("author"), f.get("subject"), f.get("content")));
        endpoints.put("mail/forward.json", (f, user) -> {
            JSONObject mail = at(list("inbox/" + user), f);
            return mail(user, f.get("target"), mail.getString("subject"), mail.getString("content"));
        });
        endpoints.put("article/forward.json", (f, user) -> {
            JSONObject article = article(f, "article_id");
            return mail(user, f.get("target"), article.getString("subject"), article.getString("content"));
        });
        endpoints.put("refer/count.json", (f, user) -> counts(list("refer" + f.get("mode") + "/" + user)));
        endpoints.put("refer/load.json", (f, user) -> json("refers", page(list("refer" + f.get("mode") + "/" + user), f)));
        endpoints.put("refer/read.json", (f, user) -> {
            at(list("refer" + f.get("mode") + "/" + user), f).put("read", 1);
            return json();
        });
        // Favourite directories are not kept: every favourite is at the top, group 0.
        endpoints.put("profile/load_favorites.json", (f, user) -> json("favorites", num(f, "group_id") == 0 ? list("favorites/" + user) : List.of()));
        endpoints.put("profile/add_favorite_board.json", (f, user) -> {
            JSONObject board = board(f.get("board_id"));
            if (!list("favorites/" + user).contains(board)) list("favorites/" + user).add(board);
            return json();
        });
        endpoints.put("profile/delete_favorite_board.json", (f, user) -> {
            list("favorites/" + user).remove(board(f.get("board_id")));
            return json();
        });
        endpoints.put("timeline/boards_threads.json", (f, user) -> {
            // friends nonzero: threads by the user's friends; else threads on the favourite boards.
            boolean byFriends = num(f, "friends") != 0;
            List<String> wanted = ids(list((byFriends ? "friends/" : "favorites/") + user));
            int oldid = num(f, "oldid");
            boolean older = num(f, "loadold") == 1;
            List<JSONObject> threads = threads(a -> wanted.contains(a.optString(byFriends ? "author" : "board_id")) && (older ? a.optInt("id") < oldid : a.optInt("id") > oldid));
            return json("threads", threads.subList(0, Math.min(num(f, "size"), threads.size())));
        });
        endpoints.put("member/join.json", (f, user) -> {
            JSONObject board = board(f.get("board_id"));
            list("members").removeIf(onBoard(f).and(of(user)));
            list("members").add(json("board_id", board.get("id"), "user_id", user, "candidate", board.optInt("approval")));
            return json("candidate", board.optInt("approval"));
        });
        endpoints.put("member/quit.json", (f, user) -> {
            list("members").removeIf(onBoard(f).and(of(user)));
            return json();
        });
        endpoints.put("member/load_member_boards.json", (f, user) -> {
            user(f.get("user_id"));
            return json("members", page(select("members", of(f.get("user_id"))), f));
        });
        endpoints.put("user/query.json", (f, user) -> json("user", profile(f.get("user_id"))));
        endpoints.put("profile/add_friend.json", (f, user) -> befriend(user, f.get("user_id"), true));
        endpoints.put("profile/delete_friend.json", (f, user) -> befriend(user, f.get("user_id"), false));
        endpoints.put("user/load_allfriends.json", (f, user) -> {
            user(f.get("user_id"));
            return json("friends", list("friends/" + f.get("user_id")));
        });
        endpoints.put("user/friends_ts.json", (f, user) -> json("ts", user(f.get("user_id")).optLong("friends_ts")));
        endpoints.put("profile/modify_face.json", (f, user) -> {
            byte[] face = uploads.get("face");
            if (face == null) throw new Refusal("no face in the post");
            faces.put("face/" + user, face);
            user(user).put("face_url", "face/" + user).put("face_size", face.length);
            return json("user", profile(user));
        });
        endpoints.put("guess/allguess.json", (f, user) -> json("guesses", list("guesses")));
        endpoints.put("guess/show_allmatch.json", (f, user) -> json("matches", list("matches")));
        endpoints.put("guess/show_guess.json", (f, user) -> json("guess", guess(f)));
        endpoints.put("guess/show_match.json", (f, user) -> json("match", match(f)));
        endpoints.put("guess/reg_guess.json", (f, user) -> {
            JSONObject guess = guess(f);
            List<JSONObject> players = list("players/" + guess.get("id"));
            if (players.stream().anyMatch(of(user))) return json("result", 1);
            players.add(json("user_id", user, "realname", f.get("realname"), "phone", f.get("phone"), "money", guess.get("money")));
            return json("result", 0);
        });
        // Stakes money on choice sel (0 the first); result is the money left, or below 0 when refused.
        endpoints.put("guess/vote.json", (f, user) -> {
            JSONObject match = match(f);
            JSONArray stakes = match.getJSONArray("stakes");
            List<JSONObject> player = select("players/" + match.get("guessid"), of(user));
            int sel = num(f, "sel"), money = num(f, "money");
            if (player.isEmpty()) return json("result", -1);
            if (match.optInt("open") == 0) return json("result", -2);
            if (sel < 0 || sel >= stakes.length()) return json("result", -3);
            int left = player.get(0).getInt("money") - money;
            if (money < 1 || left < 0) return json("result", -4);
            stakes.put(sel, stakes.getInt(sel) + money);
            player.get(0).put("money", left);
            return json("result", left);
        });
        endpoints.put("guess/guess_top.json", (f, user) -> {
            List<JSONObject> top = new ArrayList<>();
            for (JSONObject p : list("players/" + guess(f).get("id"))) top.add(json("user_id", p.get("user_id"), "money", p.get("money")));
            top.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("money")).reversed());
            return json("top", top);
        });
    }
}
