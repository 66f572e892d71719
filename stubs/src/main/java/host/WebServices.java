// Stand-in for every web service the mod calls (its own API and the public player, session, stats
// and version APIs): one HTTPS server on 127.0.0.1:443 that answers by the Host header. Answers are
// computed from a JSON data file (players with name, uuid, rank and stats; ranks; admins; published
// versions) and from what earlier requests recorded (challenges, session joins, tokens, heartbeats).
// Unknown players get the not-found answer each API gives.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServices {
    private static final String[] KUUDRA_TIERS = {"basic", "hot", "burning", "fiery", "infernal"};

    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> sessionJoins = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> heartbeats = new ConcurrentHashMap<>();

    private record Reply(int status, String body) {}

    private WebServices(JsonObject data) {
        this.data = data;
    }

    /** Starts the server on the data file, with the key in the trust store the JVM was given. */
    public static void start(Path dataFile) throws Exception {
        WebServices services = new WebServices(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web services");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", services::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            reply = route(host, path, query(exchange.getRequestURI().getRawQuery()), body, auth);
        } catch (RuntimeException e) {
            reply = new Reply(400, error(String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private Reply route(String host, String path, Map<String, String> query, String body, String auth) {
        String[] parts = path.split("/");
        String last = parts.length > 0 ? parts[parts.length - 1] : "";
        switch (host) {
            case "pun-api.example":
                if (path.equals("/auth/request")) return authRequest(JsonParser.parseString(body).getAsJsonObject());
                if (path.equals("/auth/verify")) return authVerify(JsonParser.parseString(body).getAsJsonObject());
                break;
            case "sessionserver.mojang.com":
                if (path.equals("/session/minecraft/join")) return sessionJoin(JsonParser.parseString(body).getAsJsonObject());
                if (path.equals("/session/minecraft/hasJoined")) return hasJoined(query.get("username"), query.get("serverId"));
                break;
            case "api.mojang.com":
                if (path.startsWith("/users/profiles/minecraft/")) return mojangProfile(last);
                break;
            case "playerdb.co":
                if (path.startsWith("/api/player/minecraft/")) return playerDb(last);
                break;
            case "api.ashcon.app":
                if (path.startsWith("/mojang/v2/user/")) return ashcon(last);
                break;
            case "stats-api.example":
                return stats(path, query, auth);
            case "api.example":
                return punApi(path, body, auth);
            case "api.modrinth.com":
                if (path.equals("/v2/project/pun/version")) return versions(query);
                break;
            default:
                break;
        }
        return new Reply(404, error("Not found"));
    }

    // ---- players -------------------------------------------------------------------------

    private static String dashless(String uuid) {
        return uuid.replace("-", "").toLowerCase();
    }

    private static String dashed(String uuid) {
        String u = dashless(uuid);
        return u.substring(0, 8) + "-" + u.substring(8, 12) + "-" + u.substring(12, 16) + "-" + u.substring(16, 20) + "-" + u.substring(20);
    }

    /** The player with this name (any case) or UUID (with or without dashes), or null. */
    private JsonObject player(String nameOrUuid) {
        for (JsonElement element : data.getAsJsonArray("players")) {
            JsonObject player = element.getAsJsonObject();
            if (player.get("name").getAsString().equalsIgnoreCase(nameOrUuid)
                    || dashless(player.get("uuid").getAsString()).equals(dashless(nameOrUuid))) {
                return player;
            }
        }
        return null;
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private static JsonObject object(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof JsonElement e) object.add((String) keyValues[i], e);
            else if (value instanceof Number n) object.addProperty((String) keyValues[i], n);
            else if (value instanceof Boolean b) object.addProperty((String) keyValues[i], b);
            else object.addProperty((String) keyValues[i], (String) value);
        }
        return object;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body.toString());
    }

    private Reply mojangProfile(String name) {
        JsonObject player = player(name);
        if (player == null || !player.get("name").getAsString().equalsIgnoreCase(name)) {
            return new Reply(404, object("path", "/users/profiles/minecraft/" + name,
                    "errorMessage", "Couldn't find any profile with name " + name).toString());
        }
        return ok(object("id", dashless(player.get("uuid").getAsString()), "name", player.get("name").getAsString()));
    }

    /**
     * The real PlayerDB player object carries further fields such as raw_id and avatar, while this
     * stub returns only the dashed id and the username.
     */
    private Reply playerDb(String nameOrUuid) {
        JsonObject player = player(nameOrUuid);
        if (player == null) {
            return new Reply(400, object("code", "minecraft.invalid_username", "message",
                    "Mojang API lookup failed.", "data", new JsonObject(), "success", false).toString());
        }
        JsonObject found = object("id", dashed(player.get("uuid").getAsString()), "username", player.get("name").getAsString());
        return ok(object("code", "player.found", "message", "Successfully found player by given ID.",
                "data", object("player", found), "success", true));
    }

    /**
     * The real Ashcon answer also holds fields such as username_history and textures, while this
     * stub returns only the dashed uuid and the username.
     */
    private Reply ashcon(String nameOrUuid) {
        JsonObject player = player(nameOrUuid);
        if (player == null) {
            return new Reply(404, object("code", 404, "error", "Not Found",
                    "reason", "No user with the name '" + nameOrUuid + "' was found").toString());
        }
        return ok(object("uuid", dashed(player.get("uuid").getAsString()), "username", player.get("name").getAsString()));
    }

    // ---- sign-in ---------------------------------------------------------------------------

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private Reply authRequest(JsonObject request) {
        byte[] key = new byte[32];
        random.nextBytes(key);
        String jwt = newSecret();
        String publicKey = Base64.getEncoder().encodeToString(key);
        challenges.put(jwt, object("uuid", dashless(request.get("uuid").getAsString()),
                "username", request.get("username").getAsString(), "publicKey", publicKey));
        return ok(object("jwt", jwt, "publicKey", publicKey));
    }

    /**
     * Unlike the real session server, which answers 403 ForbiddenOperationException when the
     * accessToken is not valid for the profile, this stub never reads accessToken; it refuses only
     * a selectedProfile that matches no player, and it accepts a player name there as well as a
     * UUID.
     */
    private Reply sessionJoin(JsonObject join) {
        JsonObject player = player(join.get("selectedProfile").getAsString());
        if (player == null) {
            return new Reply(403, object("error", "ForbiddenOperationException", "errorMessage", "Invalid token").toString());
        }
        sessionJoins.put(player.get("name").getAsString().toLowerCase() + "/" + join.get("serverId").getAsString(),
                dashless(player.get("uuid").getAsString()));
        return new Reply(204, null);
    }

    /**
     * The real hasJoined also honours an optional ip parameter and returns the profile's
     * properties array with the signed skin textures, while this stub ignores ip and answers with
     * only id and name.
     */
    private Reply hasJoined(String username, String serverId) {
        String uuid = sessionJoins.get(String.valueOf(username).toLowerCase() + "/" + serverId);
        if (uuid == null) return new Reply(204, null);
        return ok(object("id", uuid, "name", player(uuid).get("name").getAsString()));
    }

    private Reply authVerify(JsonObject request) {
        JsonObject challenge = challenges.remove(request.get("jwt").getAsString());
        JsonObject mojang = request.getAsJsonObject("mojangResponse");
        if (challenge == null) return ok(object("result", "ERROR", "error", "Unknown or used challenge"));
        if (!dashless(mojang.get("id").getAsString()).equals(challenge.get("uuid").getAsString())
                || !mojang.get("name").getAsString().equals(challenge.get("username").getAsString())) {
            return ok(object("result", "ERROR", "error", "Session does not match the challenge"));
        }
        // The session must have been joined under the hash of the shared secret and the challenge's key.
        String joined = sessionJoins.remove(challenge.get("username").getAsString().toLowerCase() + "/"
                + serverId(request.get("sharedSecret").getAsString(), challenge.get("publicKey").getAsString()));
        if (!challenge.get("uuid").getAsString().equals(joined)) {
            return ok(object("result", "ERROR", "error", "No session joined for this secret"));
        }
        String token = newSecret();
        tokens.put(token, challenge.get("username").getAsString());
        return ok(object("result", "SUCCESSFUL", "token", token, "expiresAt", System.currentTimeMillis() + 3_600_000L));
    }

    /** The session server id: the signed hex SHA-1 of the secret's bytes, then the key's. */
    private static String serverId(String secretB64, String keyB64) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(Base64.getDecoder().decode(secretB64));
            digest.update(Base64.getDecoder().decode(keyB64));
            return new BigInteger(digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name the bearer token was issued to, or null. */
    private String bearer(String auth) {
        return auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
    }

    // ---- the mod's API -----------------------------------------------------------------------

    private Reply punApi(String path, String body, String auth) {
        String user = bearer(auth);
        if (user == null) return new Reply(401, error("Unauthorized"));
        switch (path) {
            case "/ranks" -> {
                JsonObject players = new JsonObject();
                for (JsonElement element : data.getAsJsonArray("players")) {
                    JsonObject player = element.getAsJsonObject();
                    if (player.has("rank")) players.add(player.get("name").getAsString(), player.get("rank"));
                }
                return ok(object("ranks", data.get("ranks"), "players", players));
            }
            case "/heartbeat" -> {
                heartbeats.put(user, JsonParser.parseString(body).getAsJsonObject().get("modVersion").getAsString());
                return ok(object("ok", true));
            }
            case "/online-users" -> {
                JsonArray users = new JsonArray();
                heartbeats.forEach((name, version) -> users.add(object("username", name, "modVersion", version)));
                return ok(object("count", users.size(), "users", users));
            }
            case "/is-admin" -> {
                boolean admin = false;
                for (JsonElement name : data.getAsJsonArray("admins")) admin |= name.getAsString().equalsIgnoreCase(user);
                return ok(object("admin", admin));
            }
            default -> {
                return new Reply(404, error("Not found"));
            }
        }
    }

    // ---- stats ---------------------------------------------------------------------------------

    private Reply stats(String path, Map<String, String> query, String auth) {
        if (bearer(auth) == null) return new Reply(401, error("Unauthorized"));
        String[] parts = path.split("/");
        JsonObject player = player(query.getOrDefault("uuid", parts.length > 2 ? parts[2] : ""));
        if (player == null) return new Reply(404, error("Player not found"));
        JsonObject stats = player.getAsJsonObject("stats");
        int secrets = stats.get("secrets").getAsInt();
        int runs = stats.get("runs").getAsInt();
        JsonObject kuudra = stats.getAsJsonObject("kuudra");
        if (path.startsWith("/secrets/")) return ok(object("secrets", secrets));
        if (path.startsWith("/stats/")) {
            JsonObject dungeons = object("cataLevel", stats.get("catacombs").getAsInt(), "secrets", secrets,
                    "secretsPerRun", runs == 0 ? 0.0 : (double) secrets / runs, "classes", stats.get("classes"));
            return ok(object("username", player.get("name").getAsString(), "dungeons", dungeons,
                    "kuudra", object("tiers", kuudra)));
        }
        JsonObject completions = kuudra.deepCopy();
        int total = 0;
        for (String tier : KUUDRA_TIERS) total += kuudra.has(tier) ? kuudra.get(tier).getAsInt() : 0;
        completions.addProperty("total", total);
        JsonObject profile = object("data", object(
                "dungeons", object("secrets_found", secrets, "total_runs", runs),
                "kuudra", object("completions", completions)));
        return ok(object("profiles", object(dashless(player.get("uuid").getAsString()).substring(0, 8), profile)));
    }

    // ---- versions ------------------------------------------------------------------------------

    private Reply versions(Map<String, String> query) {
        Gson gson = new Gson();
        List<String> loaders = List.of(gson.fromJson(query.getOrDefault("loaders", "[]"), String[].class));
        List<String> gameVersions = List.of(gson.fromJson(query.getOrDefault("game_versions", "[]"), String[].class));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("versions")) {
            JsonObject version = element.getAsJsonObject();
            if (matches(version.getAsJsonArray("loaders"), loaders) && matches(version.getAsJsonArray("game_versions"), gameVersions)) {
                matching.add(version);
            }
        }
        matching.sort(Comparator.comparing((JsonObject v) -> v.get("date_published").getAsString()).reversed());
        JsonArray result = new JsonArray();
        matching.forEach(result::add);
        return ok(result);
    }

    private static boolean matches(JsonArray values, List<String> wanted) {
        if (wanted.isEmpty()) return true;
        for (JsonElement value : values) if (wanted.contains(value.getAsString())) return true;
        return false;
    }
}
