/*
 * Stand-in for the shop's mobile API, an outside server that can't be had here. It serves the
 * three calls the app makes (profile, updateDeviceInfo, logout) on 127.0.0.1, for the users in a
 * data file keyed by the site's "au" cookie, which the app sends as webAuthCookie. Every known
 * cookie starts with a live session; profile issues an auth token for it. updateDeviceInfo and
 * logout take only that token (else HTTP 401): updateDeviceInfo stores the device info and issues
 * the next token, logout ends the session, after which profile answers success false.
 *
 * Run alone (README): main takes PORT [USERS_JSON].
 */
package shopapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ShopApiServer {
    public static final String DEFAULT_USERS_FILE = "stubs/server/shopapi/users.json";

    private final HttpServer server;
    private final Map<String, JsonObject> users;
    private final Set<String> endedSessions = new HashSet<>();
    private final Map<String, String> issuedAuth = new HashMap<>();
    private final Map<String, JsonObject> deviceInfo = new HashMap<>();

    public ShopApiServer(int port, Path usersFile) throws IOException {
        users = new Gson().fromJson(new String(Files.readAllBytes(usersFile), StandardCharsets.UTF_8),
                new TypeToken<Map<String, JsonObject>>() {}.getType());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/mobile/profile", exchange -> handle(exchange, "profile"));
        server.createContext("/api/mobile/updateDeviceInfo", exchange -> handle(exchange, "updateDeviceInfo"));
        server.createContext("/api/mobile/logout", exchange -> handle(exchange, "logout"));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String call) throws IOException {
        JsonObject answer = new JsonObject();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                String cookie = string(body, "webAuthCookie");
                boolean live = cookie != null && users.containsKey(cookie) && !endedSessions.contains(cookie);
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                } else if (call.equals("profile")) {
                    answer.addProperty("success", live);
                    if (live) {
                        answer.addProperty("auth", issueAuth(cookie));
                        answer.add("userInfo", users.get(cookie));
                    }
                } else if (!live || issuedAuth.get(cookie) == null || !issuedAuth.get(cookie).equals(string(body, "auth"))) {
                    status = 401;
                } else if (call.equals("updateDeviceInfo")) {
                    deviceInfo.put(cookie, body.getAsJsonObject("deviceInfo"));
                    answer.addProperty("success", true);
                    answer.addProperty("auth", issueAuth(cookie));
                } else {
                    endedSessions.add(cookie);
                    issuedAuth.remove(cookie);
                    answer.addProperty("success", true);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        if (status != 200) {
            answer.addProperty("success", false);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** What the site's login does: a new auth token for the cookie's session. */
    public synchronized String issueAuth(String cookie) {
        String auth = UUID.randomUUID().toString();
        issuedAuth.put(cookie, auth);
        return auth;
    }

    /** The token that the next call for this cookie must bring; null once logged out. */
    public synchronized String issuedAuth(String cookie) {
        return issuedAuth.get(cookie);
    }

    public synchronized JsonObject deviceInfo(String cookie) {
        return deviceInfo.get(cookie);
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static void main(String[] args) throws IOException {
        ShopApiServer server = new ShopApiServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : DEFAULT_USERS_FILE));
        System.out.println("Shop API stand-in listening at " + server.getUrl());
    }
}
