// Stand-in for the platform's server (its sign-in, billing and game service are not rebuilt here).
// It serves HTTPS on 127.0.0.1:443 with platform.p12, a self-signed certificate for the platform's
// hosts, which the hosts file beside it points at this machine. Its answers are computed from the
// requests: the sessions it issued, the transactions it created and their statuses, and the games
// in platform-data.json. Sign-in is a page that issues a session; the purchase pages answer unpaid
// unless a test's own call marked the transaction paid. API paths may carry a /dev, /sandbox or
// /prod prefix; error bodies are {"message": ...}.
package platformserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {

    private static final String DIR = "stubs/platformserver/";
    private static final Pattern ENVIRONMENT_PREFIX = Pattern.compile("^/(dev|sandbox|prod)(?=/)");
    private static final Pattern PAGE_LINK = Pattern.compile("href='(jggsdk:[^']*)'");
    private static final Gson GSON = new Gson();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final JsonObject games;
    private final Map<String, Map<String, String>> sessions = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Transaction> transactions = Collections.synchronizedMap(new HashMap<>());
    private final AtomicInteger counter = new AtomicInteger();

    private static class Transaction {
        String status;
        boolean paid;

        Transaction(String status) {
            this.status = status;
        }
    }

    private PlatformServer(HttpsServer server, ExecutorService executor, JsonObject games) {
        this.server = server;
        this.executor = executor;
        this.games = games;
    }

    /** Starts the server with the key store that javax.net.ssl.trustStore names. */
    public static PlatformServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", DIR + "platform.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        JsonObject games = JsonParser.parseString(Files.readString(Path.of(DIR + "platform-data.json")))
                .getAsJsonObject().getAsJsonObject("games");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "platform-server");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(executor);
        PlatformServer platform = new PlatformServer(https, executor, games);
        https.createContext("/", exchange -> {
            try {
                platform.handle(exchange);
            } catch (RuntimeException e) {
                sendError(exchange, 400, "bad request: " + e);
            }
        });
        https.start();
        return platform;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A test's own call: whether a rewarded ad pays for the game's item. */
    public void setAdPaid(String gameId, String itemId, boolean adPaid) {
        JsonArray items = game(gameId).getAsJsonArray("adPaidItems");
        items.remove(new JsonPrimitive(itemId));
        if (adPaid) {
            items.add(itemId);
        }
    }

    /** A test's own call: the transaction has been paid. */
    public void markPaid(String transactionId) {
        transactions.get(transactionId).paid = true;
    }

    /** The jggsdk: link on a page, which the page's script would load; null when it has none. */
    public static String pageLink(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        Matcher link = PAGE_LINK.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        return link.find() ? link.group(1) : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = ENVIRONMENT_PREFIX.matcher(exchange.getRequestURI().getPath()).replaceFirst("");
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        Map<String, String> query = query(exchange.getRequestURI());
        String token = exchange.getRequestHeaders().getFirst("Authorization");

        if (exchange.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            switch (path) {
                case "/game/version-check":
                    versionCheck(exchange, body);
                    return;
                case "/game/keep-online-status":
                    if (sessions.get(string(body, "accessToken")) == null) {
                        sendError(exchange, 401, "the session has ended");
                    } else {
                        sendJson(exchange, 200, Map.of("status", "online"));
                    }
                    return;
                case "/transaction/create":
                case "/transaction/createZ":
                    createTransaction(exchange, token, body);
                    return;
                case "/transaction/confirmRewardTransaction":
                    confirmReward(exchange, body);
                    return;
            }
        } else if (path.startsWith("/getSdkConfigs/")) {
            JsonObject game = game(path.substring("/getSdkConfigs/".length()));
            if (sessions.get(token) == null) {
                sendError(exchange, 401, "not logged in");
            } else if (game == null) {
                sendError(exchange, 404, "unknown game");
            } else {
                sendJson(exchange, 200, game.get("sdkConfig"));
            }
            return;
        } else {
            switch (path) {
                case "/getTransactionStatus":
                    Transaction transaction = transactions.get(query.get("transactionId"));
                    if (transaction == null) {
                        sendError(exchange, 404, "unknown transaction");
                    } else {
                        sendJson(exchange, 200, Map.of("transactionId", query.get("transactionId"), "status", transaction.status));
                    }
                    return;
                case "/login":
                    loginPage(exchange, query);
                    return;
                case "/confirm-purchase":
                case "/sdk-callback":
                    purchasePage(exchange, query.get("transactionId"));
                    return;
                case "/game-support":
                case "/game-support2":
                    sendPage(exchange, 200, "Customer support", "Write to us and we will answer soon.", null);
                    return;
            }
        }
        sendError(exchange, 404, "not found: " + path);
    }

    private void versionCheck(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject game = game(string(body, "gameId"));
        if (game == null) {
            sendError(exchange, 404, "unknown game");
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("requireUpdate", body.get("version").getAsInt() < game.get("minVersion").getAsInt());
        result.put("updateUrl", game.get("updateUrl").getAsString());
        sendJson(exchange, 200, result);
    }

    private void createTransaction(HttpExchange exchange, String token, JsonObject request) throws IOException {
        Map<String, String> session = sessions.get(token);
        if (session == null) {
            sendError(exchange, 401, "not logged in");
            return;
        }
        JsonArray adPaid = game(session.get("gameId")).getAsJsonArray("adPaidItems");
        String status = "Created";
        for (JsonElement product : request.getAsJsonArray("products")) {
            if (adPaid.contains(product.getAsJsonObject().get("itemId"))) {
                status = "Rewarded";
            }
        }
        String transactionId = "T" + counter.incrementAndGet();
        transactions.put(transactionId, new Transaction(status));
        sendJson(exchange, 200, Map.of("transactionId", transactionId, "status", status));
    }

    private void confirmReward(HttpExchange exchange, JsonObject request) throws IOException {
        String transactionId = string(request, "transactionId");
        Transaction transaction = transactions.get(transactionId);
        if (transaction == null || !"Rewarded".equals(transaction.status)
                || !md5(transactionId + "jggsdk").equals(string(request, "token"))) {
            sendError(exchange, 400, "the reward can't be confirmed");
            return;
        }
        transaction.status = "Completed";
        sendJson(exchange, 200, purchaseResult(true, transactionId, transaction.status, "reward confirmed"));
    }

    /** Sign-in: the cached token's session, or a new one. */
    private void loginPage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String gameId = query.get("gameId");
        if (game(gameId) == null) {
            sendPage(exchange, 404, "Login", "Unknown game.", null);
            return;
        }
        Map<String, String> session = sessions.get(query.get("accessToken"));
        if (session == null) {
            int number = counter.incrementAndGet();
            session = new LinkedHashMap<>();
            session.put("userId", "U" + number);
            session.put("nickname", "Player" + number);
            session.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
            session.put("gameId", gameId);
            sessions.put(session.get("accessToken"), session);
        }
        sendPage(exchange, 200, "Login", "Welcome, " + session.get("nickname") + ".", GSON.toJson(session));
    }

    private void purchasePage(HttpExchange exchange, String transactionId) throws IOException {
        Transaction transaction = transactions.get(transactionId);
        Map<String, Object> result;
        if (transaction == null) {
            result = purchaseResult(false, transactionId, "Unknown", "unknown transaction");
        } else if (transaction.paid) {
            transaction.status = "Completed";
            result = purchaseResult(true, transactionId, transaction.status, "paid");
        } else {
            result = purchaseResult(false, transactionId, transaction.status, "not paid");
        }
        sendPage(exchange, 200, "Purchase", String.valueOf(result.get("message")), GSON.toJson(result));
    }

    private static Map<String, Object> purchaseResult(boolean success, String transactionId, String status, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("transactionId", transactionId);
        result.put("status", status);
        result.put("message", message);
        return result;
    }

    private JsonObject game(String gameId) {
        return gameId != null && games.has(gameId) ? games.getAsJsonObject(gameId) : null;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain page; with a payload, a link to jggsdk:{payload} that ends it. */
    private static void sendPage(HttpExchange exchange, int status, String title, String text, String payload) throws IOException {
        String link = payload == null ? "" : "<p><a href='jggsdk:" + payload + "'>Continue</a></p>";
        send(exchange, status, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                        + text + "</p>" + link + "</body></html>");
    }

    private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(value));
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        sendJson(exchange, status, Map.of("message", message));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
