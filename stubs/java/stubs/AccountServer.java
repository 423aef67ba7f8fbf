/*
 * Stand-in for the account server that the app's requests call (the real one can't be had here):
 * a small HTTP server on 127.0.0.1, on the port of the base URL setting (equatorial.base.url),
 * serving the url_* paths of src/main/res/values/strings.xml under /api/. Accounts, sessions
 * (tokens), demo codes and push tokens live in memory; seed accounts and demo codes are given by
 * whoever starts it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {

    /** An account: e-mail (may be empty for a demo account), password, nickname, gender. */
    private static final class Account {
        final String email, password, nickname;
        final String gender;

        Account(String email, String password, String nickname, String gender) {
            this.email = email;
            this.password = password;
            this.nickname = nickname;
            this.gender = gender;
        }
    }

    private final HttpServer server;
    private final Set<Account> accounts = ConcurrentHashMap.newKeySet();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Set<String> demoCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private volatile int failStatus;

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/account/", this::handle);
        server.start();
    }

    /** Starts it on the port of the equatorial.base.url setting. */
    public static AccountServer start() throws IOException {
        return new AccountServer(URI.create(System.getProperty("equatorial.base.url")).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    public void addAccount(String email, String password, String nickname, String gender) {
        accounts.add(new Account(email, password, nickname, gender));
    }

    public void addDemoCode(String code) {
        demoCodes.add(code);
    }

    /** Signs the account with this e-mail in, as a login would, and gives its session token. */
    public String signIn(String email) {
        return newSession(byEmail(email));
    }

    public boolean hasSession(String token) {
        return sessions.containsKey(token);
    }

    /** The push token kept for a session, or null. */
    public String pushToken(String sessionToken) {
        return pushTokens.get(sessionToken);
    }

    /** From now on every call fails with this HTTP status (0: serve again), as a broken server. */
    public void failWith(int status) {
        failStatus = status;
    }

    /** A status and its body. */
    private record Reply(int status, String body) {
        static final Reply OK = new Reply(200, "");

        static Reply json(JSONObject json) {
            return new Reply(200, json.toString());
        }

        static Reply error(int status, String text) {
            return new Reply(status, text);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/account/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Reply reply;
        try {
            reply = failStatus != 0 ? Reply.error(failStatus, "Server error") : serve(path, body, token);
        } catch (JSONException | RuntimeException e) {
            reply = Reply.error(400, "Bad request");
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply serve(String path, String body, String token) throws JSONException {
        Account session = sessions.get(token);
        if (path.equals("register")) {
            return register(new JSONObject(body).getJSONObject("UserSummary"));
        }
        if (path.startsWith("check-token/")) {
            // A registration link's e-mail is good while no account has it.
            String email = path.substring("check-token/".length());
            return byEmail(email) == null ? Reply.OK : Reply.error(400, "Already registered");
        }
        Map<String, String> form = form(body);
        switch (path) {
            case "device-login":
                Account account = find(a -> a.email.equalsIgnoreCase(form.get("Email"))
                        && a.password.equals(form.get("Password")));
                return account == null ? Reply.error(401, "Wrong e-mail or password") : loginReply(account);
            case "device-login-demo":
                return demoLogin(form);
            case "forgot-password":
                return byEmail(form.get("Email")) == null
                        ? Reply.error(404, "Unknown e-mail") : Reply.OK;
        }
        if (session == null) {
            return Reply.error(path.matches("user-info|logout|device-register") ? 401 : 404, "Not found");
        }
        switch (path) {
            case "user-info":
                return Reply.json(new JSONObject().put("Gender", session.gender).put("Nickname", session.nickname));
            case "logout":
                sessions.remove(token);
                return Reply.OK;
            case "device-register":
                String firebaseToken = form.get("FirebaseToken");
                if (firebaseToken == null || firebaseToken.isEmpty()) return Reply.error(400, "No token");
                pushTokens.put(token, firebaseToken + " " + form.get("DeviceData"));
                return Reply.OK;
            default:
                return Reply.error(404, "Not found");
        }
    }

    private Reply register(JSONObject user) throws JSONException {
        String email = user.getString("Email"), nickname = user.getString("AvatarName");
        if (byEmail(email) != null) {
            return Reply.error(400, "This e-mail address is already registered.");
        }
        if (find(a -> a.nickname.equalsIgnoreCase(nickname)) != null) {
            return Reply.error(400, "This nickname is already in use.");
        }
        user.getString("DateOfBirth"); // required
        addAccount(email, user.getString("Password"), nickname, "0");
        return Reply.json(new JSONObject().put("Email", email).put("Nickname", nickname));
    }

    private Reply demoLogin(Map<String, String> form) throws JSONException {
        String nickname = form.get("Nickname"), email = form.getOrDefault("Email", "");
        if (!demoCodes.contains(form.get("Code"))) return Reply.error(401, "Unknown code");
        if (find(a -> a.nickname.equalsIgnoreCase(nickname)
                || (!email.isEmpty() && a.email.equalsIgnoreCase(email))) != null) {
            return Reply.error(400, "Nickname or e-mail in use");
        }
        Account account = new Account(email, "", nickname, "0");
        accounts.add(account);
        return loginReply(account);
    }

    private Reply loginReply(Account account) throws JSONException {
        return Reply.json(new JSONObject().put("Token", newSession(account)).put("Gender", account.gender));
    }

    private String newSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    private Account find(Predicate<Account> test) {
        return accounts.stream().filter(test).findFirst().orElse(null);
    }

    private Account byEmail(String email) {
        return find(a -> a.email.equalsIgnoreCase(email));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
