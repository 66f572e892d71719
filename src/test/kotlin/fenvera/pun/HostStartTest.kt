/*
 * Starts the host with the mod and checks its chat commands, the blacklist file and party tracking
 * from chat lines. Results are read from printed lines, and in the blacklist test also from
 * blacklist.json.
 */
package fenvera.pun

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostStartTest {
    @Test
    fun `the mod starts with its commands, chat mixin and config screen`() {
        Host().use { host ->
            host.send("/pun help")
            host.await("[chat]") // the gradient header line
            host.await("[chat] /pun add <username> [reason] - add a player to the blacklist")
            host.send("/pun foo")
            host.await("[chat] Unknown or incomplete command")
            host.send("/pun")
            host.await("[screen] opened LatticeConfigScreen")
        }
    }

    @Test
    fun `blacklist commands read, rewrite and import into blacklist json`() {
        val configDir = Files.createTempDirectory("pun-host")
        val modDir = Files.createDirectories(configDir.resolve("PartyUnNoobifier"))
        // Keys are in lower case; the later check of Bob and import of Carol depend on names
        // matching them without regard to case.
        Files.writeString(
            modDir.resolve("blacklist.json"),
            """{"bob": {"uuid": "0f0e0d0c00004000800000000000000b", "kickReason": "griefing"},
               "carol": {"uuid": "0f0e0d0c00004000800000000000000c", "kickReason": "afk"}}"""
        )
        Host(configDir).use { host ->
            host.send("/pun list")
            host.await("Showing 1-2 of 2")
            // Page 7 is past the end, and the reply falls back to page 1 of 1.
            host.send("/pun list 7")
            host.await("Page 1 of 1")
            host.await("Showing 1-2 of 2")
            host.send("/pun check Bob")
            host.await("bob is blacklisted (reason: griefing)")
            host.send("/pun remove bob")
            host.await("Removed bob from the blacklist")
            val import = Files.writeString(
                configDir.resolve("import.json"),
                """{"playersInfo": {"Dave": {"uuid": "80333097598c3d5f9b994ef1a3920f06", "kickReason": "toxic"},
                   "Carol": {"uuid": "0af3f783cbb932f0953c0d7e29e82d58"}}}"""
            )
            host.send("/pun import $import")
            // Dave is new and Carol already has an entry as carol, so one entry is added and one
            // skipped.
            host.await("Import done: 1 added, 1 skipped.")
            val saved = Files.readString(modDir.resolve("blacklist.json"))
            assertFalse(saved.contains("\"bob\""))
            assertTrue(saved.contains("\"carol\""))
            assertTrue(saved.contains("\"Dave\""))
        }
        val broken = Files.createDirectories(Files.createTempDirectory("pun-host").resolve("PartyUnNoobifier"))
        // The trailing comma makes this file invalid JSON. Adding a player must still work, and
        // the old text must be kept in blacklist.json.bak.
        Files.writeString(broken.resolve("blacklist.json"), """{"bob": {"uuid": "0f0e0d0c00004000800000000000000b"},}""")
        // Host takes the config folder, which is the parent of PartyUnNoobifier.
        Host(broken.parent).use { host ->
            host.send("/pun add Carol afk")
            host.await("Added Carol to the blacklist")
            assertTrue(Files.readString(broken.resolve("blacklist.json.bak")).contains("\"bob\""))
        }
    }

    @Test
    fun `party tracking from chat changes the leader and members`() {
        Host().use { host ->
            host.answerPartyListSync()
            host.send("Party Leader: [MVP+] Bob ●", "Party Members: Carol ● [VIP] Dave ●", "/pun debug")
            host.await("Party leader: Bob")
            // The count includes the leader, so Bob, Carol and Dave make 3; after Erin joins and
            // Carol leaves it stays at 3.
            host.await("Party members (3)")
            host.send("[VIP] Erin joined the party.", "Carol has left the party.", "/pun debug")
            host.await("Party leader: Bob")
            host.await("Party members (3): ")
            host.send("The party was transferred to Erin by [MVP+] Bob", "/pun debug")
            host.await("Party leader: Erin")
            host.send("[MVP+] Erin has disbanded the party!", "/pun debug")
            host.await("Party leader: None")
        }
    }
}
