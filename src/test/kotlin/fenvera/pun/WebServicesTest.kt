/*
 * Runs the mod's web-backed features against the host's data file: sign-in and ranks, party finder
 * kicks, blacklist name lookups, the update check and stats replies. Checks that need fetched data
 * wait for sign-in first.
 */
package fenvera.pun

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WebServicesTest {
    @Test
    fun `sign-in gives the token the ranks are fetched with`() {
        Host(Host.configWith("isCustomRanksEnabled" to true)).use { host ->
            host.answerPartyListSync()
            host.awaitSignIn()
            host.resendUntil("[MVP+] Bob: hi", "[chat] [PUN] Bob: hi")
        }
    }

    @Test
    fun `party finder joins are kicked for blacklist, class, secrets and kuudra runs, friends and mages pass`() {
        // Archer is the only class not allowed. The thresholds are 5000 secrets and 100 T5 Kuudra
        // runs, and both friends and mages may bypass them.
        val config = Host.configWith(
            "archerAllowed" to false, "berserkerAllowed" to true, "mageAllowed" to true,
            "tankAllowed" to true, "healerAllowed" to true, "dungeonsRequiredSecrets" to 5000,
            "kuudraRequiredTier" to "t5", "kuudraRequiredRuns" to 100, "friendBypassEnabled" to true,
            "dungeonsAllowMageBypass" to true
        )
        Files.writeString(config.resolve("PartyUnNoobifier/friends.json"), """[{"nickname": "Frank"}]""")
        Files.writeString(
            config.resolve("PartyUnNoobifier/blacklist.json"),
            """{"erin": {"uuid": "85bd460a-256b-3c2e-a2e4-cf58580daba7", "kickReason": "griefing"}}"""
        )
        Host(config).use { host ->
            host.answerPartyListSync()
            host.send("Party Leader: [MVP+] Alice ●")
            host.send("Party Finder > Bob joined the dungeon group! (Archer Level 30)")
            host.await("[server] /pc P1 FILTER [Wrong Class]")
            host.await("[server] /p kick Bob")
            host.send("Party Finder > Erin joined the dungeon group! (Berserk Level 42)")
            host.await("[server] /pc P1 FILTER [Blacklisted Loser]")
            host.await("[server] /p kick Erin")
            host.awaitSignIn()
            // The class and blacklist kicks came before sign-in. Carol as a Mage passes even
            // though her 450 secrets, as the stats test shows, fall under 5000; as a Berserk she
            // is kicked for secrets.
            host.send("Party Finder > Carol joined the dungeon group! (Mage Level 12)")
            host.assertNone("/p kick Carol")
            host.send("Party Finder > Carol joined the dungeon group! (Berserk Level 24)")
            host.await("[server] /pc P1 FILTER [Not Enough Secrets]")
            host.await("[server] /p kick Carol")
            // A join to "the group" rather than "the dungeon group" must be checked against Kuudra
            // runs.
            host.send("Party Finder > Dave joined the group! (Combat Level 40)")
            host.await("[server] /pc P1 FILTER [Not Enough Kuudra Runs]")
            host.await("[server] /p kick Dave")
            // Frank is an Archer but is listed in friends.json, so the friend bypass keeps him in
            // the party.
            host.send("Party Finder > Frank joined the dungeon group! (Archer Level 25)")
            host.assertNone("/p kick Frank")
        }
    }

    @Test
    fun `when not leader the warn button messages the leader`() {
        Host(Host.configWith("archerAllowed" to false)).use { host ->
            host.answerPartyListSync()
            host.send("Party Leader: [MVP+] Erin ●")
            host.send("Party Finder > Bob joined the dungeon group! (Archer Level 30)")
            // The player is not the leader here, so the mod only warns and offers a clickable
            // button that messages the leader.
            host.await("Bob plays Archer, which is not allowed, but you are not the party leader. [Warn leader]")
            host.assertNone("/p kick Bob", 500)
            host.send("#clickchat Warn leader")
            host.await("[server] /msg Erin [PUN Manual Alert] Bob joined with a disallowed class: Archer.")
        }
    }

    @Test
    fun `pun add resolves the player, reports unknown names, and scan finds renames`() {
        val config = Files.createTempDirectory("pun-host")
        val modDir = Files.createDirectories(config.resolve("PartyUnNoobifier"))
        Files.writeString(
            modDir.resolve("blacklist.json"),
            """{"oldfrank": {"uuid": "6ae9f2b800b03749a576b5a51f6417b9", "kickReason": "afk"},
               "Frank": {"uuid": "80333097598c3d5f9b994ef1a3920f06", "kickReason": "toxic"}}"""
        )
        Host(config).use { host ->
            host.send("/pun scan")
            host.await("Scan done: 2 names updated.")
            // Scan looks up each entry by uuid: oldfrank becomes Frank and the old Frank entry
            // becomes Dave, so checking Frank gives afk and checking Dave gives toxic.
            host.await("oldfrank → Frank")
            host.send("/pun check Frank", "/pun check Dave")
            host.await("Frank is blacklisted (reason: afk)")
            host.await("Dave is blacklisted (reason: toxic)")
            host.send("/pun add Bob griefing")
            host.await("Added Bob to the blacklist (reason: griefing)")
            // The added entry must hold the uuid the lookup returned for Bob.
            assertTrue(Files.readString(modDir.resolve("blacklist.json")).contains("faa5dca3c3d4354bae1bdde9e5a14b3b"))
            host.send("/pun add Nobody123 spam")
            host.await("Failed to resolve username : Nobody123")
        }
    }

    @Test
    fun `checkupdate shows a newer version, else says up to date`() {
        Host(Host.configWith("telemetryPromptShown" to true)).use { host ->
            host.send("/pun checkupdate")
            host.await("Checking for updates...")
            // The running version 1.0.0 is older than the 1.1.0 in the data, so the notice, a
            // changelog line and both links appear.
            host.await("Update available: 1.0.0 → 1.1.0")
            host.await("+ Faster party sync")
            host.await("[Download] [Version page]")
        }
        val example = Files.readString(Path.of("stubs/web/example-data.json"))
        val onlyCurrent = Files.createTempFile("pun-data", ".json")
        // Lowering the listed version to 0.9.0 leaves nothing newer than 1.0.0; the replace needs
        // the exact text as it is spaced in the file.
        Files.writeString(onlyCurrent, example.replace("\"version_number\": \"1.1.0\"", "\"version_number\": \"0.9.0\""))
        Host(data = onlyCurrent).use { host ->
            host.send("/pun checkupdate")
            host.await("No update found for version 1.0.0")
        }
    }

    @Test
    fun `party and DM !stats answer with the stats summary`() {
        Host(Host.configWith("isPartyCommandsEnabled" to true, "isDMCommandsEnabled" to true)).use { host ->
            host.answerPartyListSync()
            host.send("Party Leader: [MVP+] Alice ●", "Party Members: Bob ● Erin ●")
            host.awaitSignIn()
            // "eri" is a prefix of the member Erin, and the reply names her in full.
            host.send("Party > [VIP] Bob: !stats eri")
            host.await("[Erin] Cata 42 | 18.0k secrets (11.3 S/R) | Bers 42 | T5: 200")
            // A DM !stats is answered by /msg to the sender, and Carol's line has no T5 part.
            host.send("From [VIP] Bob: !stats Carol")
            host.await("[server] /msg Bob PUN > [Carol] Cata 24 | 450 secrets (1.5 S/R) | Bers 24")
        }
    }
}
