/*
 * Checks the mod's config screens through the host. Clicks are sent as screen coordinates, and
 * #widgets prints each widget's index, position, size and label for the test to wait on. After the
 * screen closes, config.json is read back and compared value by value.
 */
package fenvera.pun

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConfigScreenTest {
    private fun savedConfig(configDir: Path): JsonObject =
        Json.parseToJsonElement(Files.readString(configDir.resolve("PartyUnNoobifier/config.json"))).jsonObject

    /**
     * Gives a saved value as plain text, so booleans and numbers compare as "true" or "1000"; a
     * missing key throws.
     */
    private fun JsonObject.value(key: String) = this[key]!!.jsonPrimitive.content

    @Test
    fun `options edited on the config screen are saved to config json on close`() {
        val config = Host.configWith(
            "telemetryPromptShown" to true, "isPartyCommandsEnabled" to true, "isPartyCmdStatsEnabled" to false
        )
        Host(config).use { host ->
            host.send("/pun", "#click 200 44", "#click 200 92", "#widgets")
            host.await("[widget] 5 at 50,140 size 300x20: No Requirement | S")
            // A click at x 60 and one at x 340 on the Allow Mage row each turn on one half of it;
            // these are saved as mageAllowed and dungeonsAllowMageBypass.
            host.send("#click 60 140", "#click 60 68", "#click 340 68", "#widgets")
            host.await("[widget] 2 at 50,68 size 300x20: Allow Mage: §a§lON | §a§lBP")
            // The label shows "1 000" with a space, while config.json holds the number 1000.
            host.await("[widget] 5 at 50,140 size 300x20: 1 000 Secrets | S")
            // The prefix typed into widget 1 uses & codes, and the saved value has each & turned
            // into §.
            host.send("#click 200 164", "#click 200 20", "#type 1 &bPUN &r> ", "#click 200 92")
            host.send("#click 200 44", "#click 200 20", "#widgets")
            host.await("[widget] 0 at 50,20 size 300x20: Auto-kick: §c§lOFF")
            host.await("[widget] 1 at 50,44 size 300x20: Back")
            host.send("#click 200 44", "#click 200 92", "#click 200 20", "#click 200 68", "#widgets")
            host.await("[widget] 7 at 50,188 size 300x20: !stats: §c§lOFF")
            host.send("#click 200 188", "#close")
            host.await("[screen] closed")
            host.send("/pun help")
            host.await("[chat] ")
            val saved = savedConfig(config)
            assertEquals("false", saved.value("isAutoKickEnabled"))
            assertEquals("1000", saved.value("dungeonsRequiredSecrets"))
            assertEquals("true", saved.value("mageAllowed"))
            assertEquals("true", saved.value("dungeonsAllowMageBypass"))
            assertEquals("§bPUN §r> ", saved.value("prefix"))
            assertEquals("true", saved.value("isPartyCmdStatsEnabled"))
        }
    }

    @Test
    fun `choosing a language rebuilds the screen and translates chat`() {
        Host(Host.configWith("telemetryPromptShown" to true)).use { host ->
            host.send("#modmenu", "#click 200 140", "#click 200 48", "#click 200 85")
            host.await("[screen] opened LatticeConfigScreen")
            host.send("#widgets")
            host.await("[widget] 0 at 50,20 size 300x20: §4§kd§rMode debug§4§ka: §c§lOFF")
            host.send("/pun help")
            host.await("[chat] /pun - ouvrir la configuration")
            // The second language choice must bring the help reply back in English.
            host.send("#click 200 48", "#click 200 72", "#close", "/pun help")
            host.await("[chat] /pun - open the config screen")
        }
    }

    @Test
    fun `the telemetry prompt asks once, and accepting starts the heartbeat`() {
        // A fresh folder has no config.json, so the prompt opens on the first join.
        val accepted = Files.createTempDirectory("pun-host")
        Host(accepted).use { host ->
            host.answerPartyListSync()
            host.await("[screen] opened TelemetryOptInScreen")
            host.awaitSignIn()
            host.send("#widgets")
            host.await("[widget] 0 at 95,198 size 100x20: §a✔ Accept")
            // The accept button spans x 95 to 195 and y 198 to 218, so (100, 200) falls on it;
            // (210, 200) in the second run lies to its right.
            host.send("#click 100 200")
            host.await("[screen] closed")
            host.send("/internalcommandsforpun admin online")
            host.await(" Alice (v1.0.0)")
            assertEquals("true", savedConfig(accepted).value("isTelemetryEnabled"))
            assertEquals("true", savedConfig(accepted).value("telemetryPromptShown"))
            host.send("#disconnect", "#join")
            // With telemetryPromptShown saved, rejoining must not reopen the prompt within 4 s.
            host.assertNone("[screen] opened TelemetryOptInScreen", 4000)
        }
        val declined = Files.createTempDirectory("pun-host")
        Host(declined).use { host ->
            host.await("[screen] opened TelemetryOptInScreen")
            host.send("#click 210 200")
            host.await("[screen] closed")
            assertEquals("false", savedConfig(declined).value("isTelemetryEnabled"))
            assertEquals("true", savedConfig(declined).value("telemetryPromptShown"))
        }
    }
}
