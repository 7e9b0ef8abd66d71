/*
 * Stand-in for the app's API server (ValvonexAPI), for trying the app locally.
 * Not the real service: accounts, tokens and push tokens are held in memory only
 * and are lost when it stops. Menu, intro cards and Google codes are read at start
 * from menu.json, intro.json and google_codes.txt beside this file.
 *
 * Start (JDK 17, no other libraries), from the repository root:
 *     java stubs/server/ApiServer.java [port]
 * It listens on http://127.0.0.1:8089 unless a port is given.
 * Demo account: demo@valvonex.com / demo1234
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves the app's API over HTTP from memory: main reads the menu and intro JSON (with {base}
 * replaced by the server address) and the Google codes, makes a 32-pixel PNG, creates the demo
 * account, then hands every request to handle. handle parses the query and, for POST, the form
 * body, and routes by method and path to an endpoint that returns a JSON string; unknown routes
 * give 404 and any exception gives 500. Login, register and Google login mint a random
 * 48-hex-digit token mapped to the account in tokens; logout, menu, push-token and page look the
 * user up by that token. Accounts and tokens are guarded by locking the accounts map, and each
 * Google code works once because it is removed when used.
 */
public class ApiServer {

    static class Account {
        int id;
        String email, password, name, pushToken;
    }

    static final Map<String, Account> accounts = new HashMap<>(); // by lower-case e-mail
    static final Map<String, Account> tokens = new HashMap<>();
    static final Map<String, String[]> googleCodes = new HashMap<>(); // code -> {email, name}
    static final SecureRandom random = new SecureRandom();
    static int nextId = 1;
    static String base, menuJson, introJson;
    static byte[] png;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        base = "http://127.0.0.1:" + port;
        Path dir = Files.exists(Path.of("stubs/server/menu.json")) ? Path.of("stubs/server") : Path.of(".");
        menuJson = Files.readString(dir.resolve("menu.json"), StandardCharsets.UTF_8).replace("{base}", base);
        introJson = Files.readString(dir.resolve("intro.json"), StandardCharsets.UTF_8).replace("{base}", base);
        for (String line : Files.readAllLines(dir.resolve("google_codes.txt"), StandardCharsets.UTF_8)) {
            String[] p = line.trim().split("\\s+", 3);
            if (p.length < 2 || p[0].startsWith("#")) continue;
            googleCodes.put(p[0], new String[] {p[1], p.length > 2 ? p[2] : null});
        }
        png = makePng();
        createAccount("demo@valvonex.com", "demo1234", "Demo User");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("API server on " + base);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if (method.equals("POST")) {
                Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                switch (path) {
                    case "/register": json(ex, 200, register(f)); return;
                    case "/login": json(ex, 200, login(f)); return;
                    case "/google": json(ex, 200, google(f)); return;
                    case "/password": json(ex, 200, password(f)); return;
                }
            } else if (method.equals("GET")) {
                switch (path) {
                    case "/logout": json(ex, 200, logout(q)); return;
                    case "/menu": json(ex, 200, menu(q)); return;
                    case "/page/intro": json(ex, 200, introJson); return;
                    case "/register_push_token": json(ex, 200, pushToken(q)); return;
                    case "/page/all": case "/page/calendar": case "/page/notifications":
                        send(ex, 200, "text/html; charset=utf-8", page(path, q).getBytes(StandardCharsets.UTF_8));
                        return;
                    case "/image.png": send(ex, 200, "image/png", png); return;
                }
            }
            json(ex, 404, status("error", "Not found"));
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, status("error", "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    // ---- endpoints ----

    static String register(Map<String, String> f) {
        for (String field : List.of("email", "password", "phone"))
            if (empty(f.get(field))) return status("error", "The " + field + " is required");
        String email = f.get("email").trim();
        synchronized (accounts) {
            if (accounts.containsKey(email.toLowerCase()))
                return status("error", "The email " + email + " is already registered");
            Account a = createAccount(email, f.get("password"), null);
            return loginResult(a, f.get("push_token"), "Account created");
        }
    }

    static String login(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        synchronized (accounts) {
            Account a = accounts.get(email.toLowerCase());
            if (a == null) return status("error", "No account for the email " + email);
            if (a.password == null || !a.password.equals(f.get("password")))
                return status("error", "Wrong password");
            return loginResult(a, f.get("push_token"), "Logged in");
        }
    }

    static String google(Map<String, String> f) {
        synchronized (accounts) {
            String[] entry = googleCodes.remove(f.getOrDefault("code", ""));
            if (entry == null) return status("error", "Invalid code");
            Account a = accounts.get(entry[0].toLowerCase());
            if (a == null) a = createAccount(entry[0], null, entry[1]);
            return loginResult(a, f.get("push_token"), "Logged in with Google");
        }
    }

    static String password(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        synchronized (accounts) {
            if (!accounts.containsKey(email.toLowerCase()))
                return status("error", "No account for the email " + email);
        }
        return status("ok", "Instructions to reset your password were sent to " + email);
    }

    static String logout(Map<String, String> q) {
        synchronized (accounts) {
            if (tokens.remove(q.getOrDefault("token", "")) == null) return status("error", "Invalid token");
        }
        return status("ok", null);
    }

    static String menu(Map<String, String> q) {
        Account a = user(q);
        if (a == null) return status("error", "Invalid token");
        return menuJson.replace("{user}", esc(a.name));
    }

    static String pushToken(Map<String, String> q) {
        synchronized (accounts) {
            Account a = tokens.get(q.getOrDefault("token", ""));
            if (a == null) return status("error", "Invalid token");
            if (!empty(q.get("push_token"))) a.pushToken = q.get("push_token");
        }
        return status("ok", null);
    }

    static String page(String path, Map<String, String> q) {
        Account a = user(q);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(path)).append("</title></head><body>\n<h1>Page ").append(html(path)).append("</h1>\n<p>User: ")
                .append(a == null ? "no user" : html(a.name) + " (" + html(a.email) + ")").append("</p>\n<ul>\n");
        for (Map.Entry<String, String> e : q.entrySet()) {
            String v = e.getKey().equals("token") ? "***" : e.getValue();
            sb.append("<li>").append(html(e.getKey())).append(" = ").append(html(v)).append("</li>\n");
        }
        return sb.append("</ul>\n</body></html>\n").toString();
    }

    // ---- helpers ----

    static Account createAccount(String email, String password, String name) {
        synchronized (accounts) {
            Account a = new Account();
            a.id = nextId++;
            a.email = email;
            a.password = password;
            int at = email.indexOf('@');
            a.name = !empty(name) ? name : at < 0 ? email : email.substring(0, at);
            accounts.put(email.toLowerCase(), a);
            return a;
        }
    }

    static String loginResult(Account a, String pushToken, String message) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        String token = t.toString();
        synchronized (accounts) {
            tokens.put(token, a);
            if (!empty(pushToken)) a.pushToken = pushToken;
        }
        return "{\"status\":\"ok\",\"message\":" + str(message) + ",\"token\":" + str(token)
                + ",\"url\":" + str(base + "/page/all") + ",\"user\":{\"id\":" + a.id + ",\"email\":" + str(a.email)
                + ",\"name\":" + str(a.name) + ",\"company_id\":1,\"type\":\"user\"}}";
    }

    static Account user(Map<String, String> q) {
        synchronized (accounts) {
            return tokens.get(q.getOrDefault("token", ""));
        }
    }

    static String status(String status, String message) {
        return "{\"status\":" + str(status) + ",\"message\":" + str(message) + "}";
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }

    static String str(String s) {
        return s == null ? "null" : "\"" + esc(s) + "\"";
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] makePng() throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2a7ab0));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
