/*
 * Runs a four-step login handshake. It asks the PUN API for a JWT and a public key, hashes a fresh
 * random 16-byte secret together with that key into a Minecraft-style server hash, asks Mojang's
 * session server whether the player has joined under that hash, and then sends the JWT, the secret
 * and Mojang's profile back to the API in exchange for a token. The steps never call one another,
 * so the caller must pass each step's output into the next, in order. They share one HttpClient,
 * one Json parser and one SecureRandom. Each public step catches Exception: steps 1 to 3 report
 * failure as null and step 4 as AuthToken.FailedToken.
 */
package fenvera.pun.auth

import fenvera.pun.utils.APIData
import fenvera.pun.utils.PunLogger
import java.math.BigInteger
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Handles authentication with the PUN API and Mojang servers.
 */
object AuthClient {
        private val logger = PunLogger("PUN - AuthClient")
        /**
         * One client is reused for every request, and send is blocking, so each step holds the
         * calling thread until its response arrives.
         */
        private val httpClient = HttpClient.newHttpClient()
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Shared generator from which every shared secret in generateServerHash is drawn.
         */
        private val secureRandom = SecureRandom()

        /**
         * Output of step 1: publicKeyB64 feeds generateServerHash, and jwt is passed later to
         * verifyAuth.
         */
        data class AuthRequestResult(val jwt: String, val publicKeyB64: String)
        /**
         * serverHash goes to callMojangHasJoined, and sharedSecret (the random bytes in Base64)
         * goes to verifyAuth.
         */
        data class SecretData(val serverHash: String, val sharedSecret: String)
        /**
         * Holds id and name exactly as Mojang's hasJoined response gave them; verifyAuth forwards
         * both unchanged.
         */
        data class MojangResponse(val id: String, val name: String)

        /**
         * Step 1: Request auth from our API using the user's UUID and name
         */
        fun requestAuth(uuid: String, username: String): AuthRequestResult? {
                try {
                        val requestBody = buildJsonObject {
                                put("uuid", uuid)
                                put("username", username)
                        }.toString()

                        val request = HttpRequest.newBuilder()
                                .uri(URI.create("https://pun-api.example/auth/request"))
                                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                                .header("Content-Type", "application/json")
                                .header("User-Agent", APIData.USER_AGENT)
                                .build()

                        val response =
                                httpClient.send(request, HttpResponse.BodyHandlers.ofString())

                        // Any status other than exactly 200, including other 2xx codes, is treated
                        // as failure, and the body is only logged.
                        if (response.statusCode() != 200) {
                                logger.warn(
                                        "Auth request failed with status ${response.statusCode()}: ${response.body()}"
                                )
                                return null
                        }

                        // A body that is not valid JSON, or not a JSON object, throws here and
                        // ends up as null through the catch below.
                        val jsonResponse = json.parseToJsonElement(response.body()).jsonObject

                        // An absent key returns null at once, while a non-primitive value such as
                        // a nested object makes jsonPrimitive throw, which also yields null.
                        val jwt = jsonResponse["jwt"]?.jsonPrimitive?.content ?: return null
                        val publicKeyB64 =
                                jsonResponse["publicKey"]?.jsonPrimitive?.content ?: return null

                        logger.debugIf("Received auth challenge with JWT")
                        return AuthRequestResult(jwt, publicKeyB64)
                } catch (e: Exception) {
                        logger.error("Failed to request auth", e)
                        return null
                }
        }

        /**
         * Step 2: Generate server hash for Mojang verification
         */
        fun generateServerHash(publicKeyB64: String): SecretData? {
                return try {
                        // Decode the Base64 public key
                        val publicKeyBytes = Base64.getDecoder().decode(publicKeyB64)

                        // Generate random 16 bytes
                        val secret = ByteArray(16)
                        // A fresh 16-byte secret is drawn on each call, so two calls with the same
                        // public key give different hashes. The secret is returned in Base64 so
                        // the API can recompute the hash.
                        secureRandom.nextBytes(secret)

                        // Compute SHA-1 hash of secret + publicKey (Minecraft-specific format)
                        val digest = MessageDigest.getInstance("SHA-1")
                        // The secret is fed before the key bytes, and the API must hash them in
                        // the same order, because swapping the two gives a different digest and
                        // Mojang would not find the session.
                        digest.update(secret)
                        digest.update(publicKeyBytes)
                        // SHA-1 always yields 20 bytes, whatever the key length.
                        val hashBytes = digest.digest()

                        // Convert to Minecraft's signed hex digest format
                        val serverHash = minecraftHexDigest(hashBytes)

                        logger.debugIf("Generated server hash for Mojang verification")
                        // The raw secret is Base64-encoded so that it can travel as a JSON string
                        // in verifyAuth.
                        return SecretData(serverHash, Base64.getEncoder().encodeToString(secret))
                } catch (e: Exception) {
                        logger.error("Failed to generate server hash", e)
                        return null
                }
        }

        /**
         * Step 3: Call Mojang's hasJoined endpoint
         */
        fun callMojangHasJoined(username: String, serverHash: String): MojangResponse? {
                try {
                        // Form encoding turns spaces into '+' and leaves '-' untouched, so a
                        // negative hash such as "-3f2a" is sent as is.
                        val encodedUsername = URLEncoder.encode(username, "UTF-8")
                        val encodedServerHash = URLEncoder.encode(serverHash, "UTF-8")

                        // The hash travels as serverId, so Mojang only returns a profile if a
                        // client session joined with this same username and hash.
                        val url =
                                "https://sessionserver.mojang.com/session/minecraft/hasJoined?username=${encodedUsername}&serverId=${encodedServerHash}"

                        val request = HttpRequest.newBuilder()
                                .uri(URI.create(url))
                                .GET()
                                .header("User-Agent", APIData.USER_AGENT)
                                .build()

                        val response =
                                httpClient.send(request, HttpResponse.BodyHandlers.ofString())

                        // 200 carries the profile, 204 means no matching join was found, and every
                        // other status is treated as failure; all three paths log the outcome.
                        when (response.statusCode()) {
                                200 -> {
                                        val jsonResponse =
                                                json.parseToJsonElement(response.body())
                                                        .jsonObject
                                        val id = jsonResponse["id"]?.jsonPrimitive?.content
                                        val name = jsonResponse["name"]?.jsonPrimitive?.content
                                        // Both fields must be present, since a profile with only
                                        // one of them is rejected.
                                        if (id != null && name != null) {
                                                logger.debugIf("Mojang hasJoined successful for $name")
                                                return MojangResponse(id, name)
                                        }
                                        logger.warn("Mojang response missing id or name")
                                        return null
                                }
                                204 -> {
                                        logger.warn("Mojang hasJoined returned 204 - session not found")
                                        return null
                                }
                                else -> {
                                        logger.warn(
                                                "Mojang hasJoined failed with status ${response.statusCode()}"
                                        )
                                        return null
                                }
                        }
                } catch (e: Exception) {
                        logger.error("Failed to call Mojang hasJoined", e)
                        return null
                }
        }

        /**
         * Step 4: Verify auth with our API using the JWT and Mojang response
         */
        fun verifyAuth(jwt: String, sharedSecret: String, mojangResponse: MojangResponse): AuthToken {
                return try {
                        val requestBody = buildJsonObject {
                                put("jwt", jwt)
                                put("sharedSecret", sharedSecret)
                                putJsonObject("mojangResponse") {
                                        put("id", mojangResponse.id)
                                        put("name", mojangResponse.name)
                                }
                        }.toString()

                        val request = HttpRequest.newBuilder()
                                .uri(URI.create("https://pun-api.example/auth/verify"))
                                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                                .header("Content-Type", "application/json")
                                .header("User-Agent", APIData.USER_AGENT)
                                .build()

                        val response =
                                httpClient.send(request, HttpResponse.BodyHandlers.ofString())

                        // The token carries only the status code, while the response body goes to
                        // the log alone.
                        if (response.statusCode() != 200) {
                                logger.warn(
                                        "Auth verification failed with status ${response.statusCode()}: ${response.body()}"
                                )
                                return AuthToken.FailedToken("Server returned ${response.statusCode()}")
                        }

                        val jsonResponse = json.parseToJsonElement(response.body()).jsonObject
                        // An absent result field leaves this null, which falls into the failure
                        // branch below.
                        val result = jsonResponse["result"]?.jsonPrimitive?.content

                        // The comparison is exact and case-sensitive, so "successful" counts as a
                        // failure.
                        if (result == "SUCCESSFUL") {
                                val token = jsonResponse["token"]?.jsonPrimitive?.content
                                val expiresAt =
                                        jsonResponse["expiresAt"]?.jsonPrimitive?.content
                                                ?.toLongOrNull()

                                if (token != null && expiresAt != null) {
                                        return AuthToken.ValidToken(token, expiresAt)
                                }
                                return AuthToken.FailedToken("Missing token or expiration in response")
                        } else {
                                val error =
                                        jsonResponse["error"]?.jsonPrimitive?.content
                                                ?: "Unknown error"
                                logger.warn("Auth verification failed: $error")
                                return AuthToken.FailedToken(error)
                        }
                } catch (e: Exception) {
                        logger.error("Failed to verify auth", e)
                        // The exception is kept as the cause, so callers can inspect it instead of
                        // relying on the message text alone.
                        return AuthToken.FailedToken("Exception during verification: ${e.message}", e)
                }
        }

        /**
         * Converts a SHA-1 digest to Minecraft's signed hex format.
         * - BigInteger interprets bytes as signed two's complement
         * - toString(16) produces lowercase hex
         * - Negative numbers get a minus sign, no padding
         */
        private fun minecraftHexDigest(bytes: ByteArray): String {
                // The bytes are read as a signed big-endian number. For example, the bytes FF 01
                // give -255, which prints as "-ff", and the bytes 00 1a give 26, which prints as
                // "1a" because leading zero bytes vanish. Hash strings therefore vary in length
                // and may start with '-'.
                val bigInteger = BigInteger(bytes)
                return bigInteger.toString(16)
        }
}
