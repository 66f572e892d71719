/*
 * Holds shared API settings: a fixed endpoint and a lazily read mod version, which also forms the
 * user agent string.
 */
package fenvera.pun.utils

import net.fabricmc.loader.api.FabricLoader

object APIData {
    const val API_ENDPOINT = "https://pun-api.example"

    val MOD_VERSION: String by lazy {
        // Yields "unknown" when the mod container is absent or the loader lookup throws.
        try {
            FabricLoader.getInstance()
                .getModContainer("partyunnoobifier")
                .map { it.metadata.version.friendlyString }
                .orElse("unknown")
        } catch (e: Exception) {
            "unknown"
        }
    }

    val USER_AGENT: String by lazy {
        "PartyUnNoobifier/$MOD_VERSION"
    }
}
