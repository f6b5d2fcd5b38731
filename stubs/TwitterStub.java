/*
 * Stand-in for Twitter, which can't be reached here: a small working server for tests and tries,
 * on the JDK alone (com.sun.net.httpserver), listening on localhost over plain HTTP. It answers by
 * path; twitter4j's REST calls reach it through twitter4j.restBaseURL=http://localhost:PORT/1.1/,
 * and the app's fixed https://twitter.com/oauth/... URLs, in the tests, through a URL handler.
 * OAuth 1.0a as signpost uses it, with a PIN (signatures are not checked), and the REST calls that
 * ProgressBar makes. State lives in memory, read at start from a text file of lines:
 *   user <id> <screen_name> <name>   follow <id> <id> (the first follows the second)
 *   signin <screen_name> (who signs in on the authorize page)
 * Start: java stubs/TwitterStub.java stubs/users.txt [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TwitterStub {
    static final int PAGE = 5000;
    final SecureRandom random = new SecureRandom();
    /** id -> {screen_name, name} */
    public final Map<Long, String[]> users = new LinkedHashMap<>();
    /** {follower, followed}, oldest first */
    public final List<List<Long>> follows = new ArrayList<>();
    /** access token -> its user's id */
    public final Map<String, Long> accessTokens = new HashMap<>();
    /** request token -> the PIN that its authorize page shows */
    final Map<String, String> pins = new HashMap<>();
    long signin;
    public final HttpServer server;

    public TwitterStub(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split(" +", 4);
            switch (f[0]) {
                case "user": users.put(Long.valueOf(f[1]), new String[] {f[2], f[3]}); break;
                case "follow": follows.add(List.of(Long.valueOf(f[1]), Long.valueOf(f[2]))); break;
                case "signin": signin = idOf(f[1]); break;
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TwitterStub stub = new TwitterStub(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Twitter stand-in on http://localhost:" + stub.server.getAddress().getPort() + "/");
    }

    Long idOf(String screenName) {
        return users.entrySet().stream().filter(u -> u.getValue()[0].equals(screenName))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** "a=1&b=2" (query, form) or "OAuth a=\"1\", b=\"2\"" (Authorization header), decoded */
    static Map<String, String> params(String s, String separator) {
        Map<String, String> map = new HashMap<>();
        for (String pair : (s == null ? "" : s.replaceFirst("^OAuth ", "")).split(separator)) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2)
                map.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
        }
        return map;
    }

    String user(long id) {
        String[] u = users.get(id);
        return String.format("{\"id\":%d,\"screen_name\":\"%s\",\"name\":\"%s\"}", id, u[0],
                u[1].replace("\\", "\\\\").replace("\"", "\\\""));
    }

    static String error(int code, String message) {
        return "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = params(ex.getRequestURI().getRawQuery(), "&");
        Map<String, String> oauth = params(ex.getRequestHeaders().getFirst("Authorization"), ",");
        String oauthToken = oauth.get("oauth_token");
        if (path.equals("/oauth/request_token")) {
            String token = token();
            pins.put(token, String.format("%07d", random.nextInt(10_000_000)));
            reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && pins.containsKey(query.get("oauth_token"))) {
            // Shows the PIN at once for the configured user, with no login or consent form, unlike
            // Twitter.
            reply(ex, 200, "<html><body><p>" + users.get(signin)[0] + " allowed the app. PIN: <b>"
                    + pins.get(query.get("oauth_token")) + "</b></p></body></html>");
        } else if (path.equals("/oauth/access_token") && oauthToken != null
                && oauth.getOrDefault("oauth_verifier", "").equals(pins.get(oauthToken))) {
            pins.remove(oauthToken);
            String token = signin + "-" + token();
            accessTokens.put(token, signin);
            reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&user_id=" + signin
                    + "&screen_name=" + users.get(signin)[0]);
        } else if (path.startsWith("/oauth/")) {
            reply(ex, 401, "Invalid request token or PIN.");
        } else if (!accessTokens.containsKey(oauthToken)) {
            reply(ex, 401, error(89, "Invalid or expired token."));
        } else if (path.equals("/1.1/account/verify_credentials.json")) {
            reply(ex, 200, user(accessTokens.get(oauthToken)));
        } else if (path.equals("/1.1/friends/ids.json") || path.equals("/1.1/followers/ids.json")) {
            // Only screen_name selects the user; Twitter's ids endpoints also take user_id, which
            // this stub ignores, giving an empty list.
            Long id = idOf(query.get("screen_name"));
            int from = path.startsWith("/1.1/friends") ? 0 : 1;
            List<Long> ids = follows.stream().filter(f -> f.get(from).equals(id)).map(f -> f.get(1 - from))
                    .collect(Collectors.toList());
            long cursor = Long.parseLong(query.getOrDefault("cursor", "-1"));
            // The cursor is a plain index into the list, so a full first page answers next_cursor
            // 5000. Twitter's cursors are opaque numbers instead.
            int start = cursor == -1 ? 0 : (int) Math.min(cursor == 0 ? ids.size() : cursor, ids.size());
            int end = Math.min(start + PAGE, ids.size());
            reply(ex, 200, "{\"ids\":" + ids.subList(start, end).toString().replace(" ", "")
                    + ",\"next_cursor\":" + (end < ids.size() ? end : 0) + ",\"previous_cursor\":0}");
        } else if (path.equals("/1.1/friendships/create.json") || path.equals("/1.1/friendships/destroy.json")) {
            long target = Long.parseLong(query.getOrDefault("user_id", "0"));
            List<Long> edge = List.of(accessTokens.get(oauthToken), target);
            boolean create = path.endsWith("create.json");
            if (!users.containsKey(target)) {
                reply(ex, 404, error(108, "No user has that id."));
            } else if (create && follows.contains(edge)) {
                reply(ex, 403, error(160, "You already follow this user."));
            } else {
                if (create) follows.add(edge); else follows.remove(edge);
                reply(ex, 200, user(target));
            }
        } else {
            // No rate limits here, unlike Twitter, which answers 429 once a window's quota is
            // spent.
            reply(ex, 404, error(34, "No such page."));
        }
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (body.startsWith("<"))
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
