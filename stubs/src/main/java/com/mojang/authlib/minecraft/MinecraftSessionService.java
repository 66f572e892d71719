// Stand-in for the game's session service (authlib): joinServer posts the join to the session
// server's join endpoint, as the game does.
package com.mojang.authlib.minecraft;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

public class MinecraftSessionService {
    private static final URI JOIN_URL = URI.create("https://sessionserver.mojang.com/session/minecraft/join");
    private final HttpClient http = HttpClient.newHttpClient();

    public void joinServer(UUID profileId, String accessToken, String serverId) throws Exception {
        String body = "{\"accessToken\":\"" + accessToken + "\",\"selectedProfile\":\""
                + profileId.toString().replace("-", "") + "\",\"serverId\":\"" + serverId + "\"}";
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(JOIN_URL)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // A reply outside 2xx throws IllegalStateException here, whereas authlib reports a refused
        // join with an AuthenticationException.
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("Session join refused: HTTP " + response.statusCode());
        }
    }
}
