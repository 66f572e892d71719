/*
 * Writes a config.json with old key names and three parallel blacklist arrays under a fresh
 * temporary root, then loads config and blacklist in that order. It checks the values under the
 * is-prefixed names, checks that the old keys are gone from the rewritten file, and checks that
 * the arrays became saved PlayerInfo entries.
 */
package fenvera.pun.config

import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConfigMigrationTest {
    @Test
    fun `renamed keys and legacy blacklist arrays are migrated on load`() {
        val configRoot = Files.createTempDirectory("pun-config")
        FabricLoader(configRoot, emptyMap())
        val dir = Files.createDirectories(configRoot.resolve("PartyUnNoobifier"))
        Files.writeString(
            dir.resolve("config.json"),
            """{"telemetryEnabled": true, "customRanksEnabled": false, "isAutoKickEnabled": false,
               "throwers": ["0f0e0d0c-0000-4000-8000-00000000000b", "0f0e0d0c-0000-4000-8000-00000000000c"],
               "throwerNames": ["Bob", "Carol"], "reasons": ["griefing", "afk"]}"""
        )

        ConfigManager.loadConfig()
        // Only config.json exists in the new folder, so the blacklist entries checked below can
        // come only from its arrays.
        BlacklistFileManager.load()

        assertTrue(ConfigManager.config.isTelemetryEnabled)
        assertFalse(ConfigManager.config.isCustomRanksEnabled)
        assertFalse(ConfigManager.config.isAutoKickEnabled)

        val saved = Json.parseToJsonElement(Files.readString(dir.resolve("config.json"))).jsonObject
        // The rewritten file is read back as raw JSON, so these checks assert the stored key
        // names, not just the loaded values.
        assertEquals("true", saved["isTelemetryEnabled"]!!.jsonPrimitive.content)
        assertEquals("false", saved["isCustomRanksEnabled"]!!.jsonPrimitive.content)
        for (gone in listOf("telemetryEnabled", "customRanksEnabled", "throwers", "throwerNames", "reasons")) {
            assertFalse(saved.containsKey(gone), gone)
        }

        // The arrays pair up by index: throwers[0], throwerNames[0] "Bob" and reasons[0]
        // "griefing" give the entry under the lowercased key "bob".
        assertEquals(PlayerInfo("0f0e0d0c-0000-4000-8000-00000000000b", "griefing"), BlacklistFileManager.playersInfo["bob"])
        assertEquals(PlayerInfo("0f0e0d0c-0000-4000-8000-00000000000c", "afk"), BlacklistFileManager.playersInfo["carol"])
        assertTrue(Files.readString(dir.resolve("blacklist.json")).contains("griefing"))
    }
}
