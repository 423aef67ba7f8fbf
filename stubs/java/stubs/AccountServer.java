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
        return newSession(find(a -> a.email.equalsIgnoreCase(email)));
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

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/account/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Account session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        int status = 200;
        String reply = "";
        try {
            if (failStatus != 0) {
                status = failStatus;
            } else if (path.equals("register")) {
                reply = register(new JSONObject(body).getJSONObject("UserSummary"));
                status = reply.startsWith("{") ? 200 : 400;
            } else if (path.equals("user-info")) {
                if (session == null) status = 401;
                else reply = new JSONObject().put("Gender", session.gender).put("Nickname", session.nickname).toString();
            } else if (path.equals("logout")) {
                if (session == null) status = 401;
                else sessions.values().remove(session);
            } else {
                Map<String, String> form = form(body);
                switch (path) {
                    case "device-login":
                        Account account = find(a -> a.email.equalsIgnoreCase(form.get("Email"))
                                && a.password.equals(form.get("Password")));
                        if (account == null) status = 401;
                        else reply = loginReply(account);
                        break;
                    case "device-login-demo":
                        reply = demoLogin(form);
                        status = reply.startsWith("{") ? 200 : Integer.parseInt(reply);
                        break;
                    case "forgot-password":
                        if (find(a -> a.email.equalsIgnoreCase(form.get("Email"))) == null) status = 404;
                        break;
                    case "device-register":
                        String firebaseToken = form.get("FirebaseToken");
                        if (session == null || firebaseToken == null || firebaseToken.isEmpty()) {
                            status = 401;
                        } else {
                            String token = exchange.getRequestHeaders().getFirst("Authorization");
                            pushTokens.put(token, firebaseToken + " " + form.get("DeviceData"));
                        }
                        break;
                    default:
                        status = 404;
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = "Bad request";
        }
        if (status != 200 && reply.isEmpty()) reply = "Error " + status;
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String register(JSONObject user) throws JSONException {
        String email = user.getString("Email"), nickname = user.getString("AvatarName");
        if (find(a -> a.email.equalsIgnoreCase(email)) != null) {
            return "This e-mail address is already registered.";
        }
        if (find(a -> a.nickname.equalsIgnoreCase(nickname)) != null) {
            return "This nickname is already in use.";
        }
        user.getString("DateOfBirth"); // required
        addAccount(email, user.getString("Password"), nickname, "0");
        return new JSONObject().put("Email", email).put("Nickname", nickname).toString();
    }

    /** The reply's JSON, or the failing status as text. */
    private String demoLogin(Map<String, String> form) throws JSONException {
        String nickname = form.get("Nickname"), email = form.getOrDefault("Email", "");
        if (!demoCodes.contains(form.get("Code"))) return "401";
        if (find(a -> a.nickname.equalsIgnoreCase(nickname)
                || (!email.isEmpty() && a.email.equalsIgnoreCase(email))) != null) return "400";
        Account account = new Account(email, "", nickname, "0");
        accounts.add(account);
        return loginReply(account);
    }

    private String loginReply(Account account) throws JSONException {
        return new JSONObject().put("Token", newSession(account)).put("Gender", account.gender).toString();
    }

    private String newSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    private Account find(java.util.function.Predicate<Account> test) {
        return accounts.stream().filter(test).findFirst().orElse(null);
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
