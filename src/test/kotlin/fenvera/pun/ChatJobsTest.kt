/*
 * Drives the mod through chat scenarios in a separate host process. Each test writes a config
 * folder, feeds chat and command lines to the host, and waits for the server commands, chat lines
 * or saved files that should follow. Awaits are ordered: each one searches only past the last
 * matched line, and assertNone looks only at lines printed after that point. Most tests first
 * answer the party list request sent on joining, so later party chat is read against a known
 * leader and member list.
 */
package fenvera.pun

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatJobsTest {
    /**
     * These settings turn party commands on, with a cooldown of 0 ms, because the tests send
     * commands back to back.
     */
    private val partyCommands = arrayOf<Pair<String, Any>>(
        "isPartyCommandsEnabled" to true, "partyCommandCooldownMs" to 0, "prefix" to "§a[Pun] "
    )

    /**
     * Makes the host player Alice the leader of a party with the given members. Names are joined
     * with the separator the party list line uses, e.g. ("Bob", "Carol") gives "Party Members: Bob
     * ● Carol ●".
     */
    private fun Host.leadParty(vararg members: String) {
        answerPartyListSync()
        send("Party Leader: [MVP+] Alice ●", "Party Members: " + members.joinToString(" ● ") + " ●")
    }

    @Test
    fun `party chat commands as leader, with chains and blocked senders`() {
        // Mallory is blacklisted in lower case while chat names her Mallory, so the test expects
        // names to match without regard to case.
        val config = Host.configWith(
            *partyCommands, "isPartyCmdAllInviteEnabled" to false, "partyCommandBlacklist" to listOf("mallory")
        )
        Host(config).use { host ->
            host.leadParty("Bob", "Carol", "Mallory")
            host.send("Party > [MVP+] Bob: !warp")
            host.await("[server] /pc [Pun] Warping party!")
            host.await("[server] /p warp")
            // "car" is only a prefix, and the reply and the kick must name Carol in full.
            host.send("Party > Bob: !kick car")
            host.await("[server] /pc [Pun] Kicking Carol")
            host.await("[server] /p kick Carol")
            host.send("Party > Bob: !pt car")
            host.await("[server] /p transfer Carol")
            host.send("Party > Bob: !ptme")
            host.await("[server] /p transfer Bob")
            // None of these three lines may bring a warp: !allinv is turned off, Mallory is
            // blacklisted, and the last line is a public chat line whose text only imitates party
            // chat.
            host.send("Party > Bob: !allinv", "Party > Mallory: !warp", "[VIP] Mallory: Party > Bob: !warp")
            host.assertNone("[server] /p warp")
            // A chain of three steps joined by &&, which must bring the kick and then the invite
            // of the same player.
            host.send("Party > Bob: !kick bob && sleep 1s && !inv same")
            host.await("[server] /p kick Bob")
            host.await("[server] /p invite Bob")
            host.send("Party > Bob: !warp && !dance")
            host.await("[server] /pc [Pun] Chain failed at command 2/2: !dance is unknown")
            host.send("Party > Bob: !help kick")
            val help = host.await("[server] /pc [Pun] !kick [name] - Kicks a player (smart match").removePrefix("[server] /pc ")
            // The reply is kept without its "[server] /pc " part and sent back as the leader's own
            // party line before the plain !help, and the full command list must still follow.
            host.send("Party > Alice: $help", "Party > Bob: !help")
            host.await("[server] /pc [Pun] !warp, !ptme, !pt, !kick, !inv, !loc, !f1-7, !m1-7, !t1-5, !stats, !kickoffline")
            host.await("[server] /pc Type !help [cmd] for details")
        }
    }

    @Test
    fun `whitelist-only mode answers only whitelisted senders`() {
        val config = Host.configWith(*partyCommands, "partyCommandWhitelistOnly" to true, "partyCommandWhitelist" to listOf("bob"))
        Host(config).use { host ->
            host.leadParty("Bob", "Carol")
            host.send("Party > Carol: !warp")
            host.assertNone("[server] /p warp")
            host.send("Party > Bob: !warp")
            host.await("[server] /p warp")
        }
    }

    @Test
    fun `DM commands invite, share the position and help, but not for blacklisted senders`() {
        val config = Host.configWith("isDMCommandsEnabled" to true)
        // The blacklist file is written before the host starts, keyed in lower case, while the DM
        // sender is Mallory.
        Files.writeString(
            config.resolve("PartyUnNoobifier/blacklist.json"),
            """{"mallory": {"uuid": "0f0e0d0c00004000800000000000000d", "kickReason": "spam"}}"""
        )
        Host(config).use { host ->
            host.send("From [VIP] Bob: !inv")
            host.await("[server] /msg Bob PUN > ")
            host.await("[server] /p invite Bob")
            host.send("From Bob: !loc")
            host.await("[server] /msg Bob x: 0, y: 64, z: 0")
            host.send("From Bob: !help")
            host.await("[server] /msg Bob PUN > !pme / !inv [player], !loc, !stats [player]")
            host.send("From [MVP+] Mallory: !inv")
            host.await("Mallory is blacklisted, ignoring !command")
            host.assertNone("/p invite Mallory")
        }
    }

    @Test
    fun `auto-requeue after a completion, held by downtime, paused by a disconnect, toggled by command`() {
        val config = Host.configWith("isAutoRequeueEnabled" to true, "isAutoRequeueDungeonsEnabled" to true)
        Host(config).use { host ->
            host.leadParty("Bob", "Carol", "Dave", "Erin")
            // Entering a floor and then the boss defeat line mark a completed run, which must
            // bring /instancerequeue; the cooldown failure that follows must bring it again.
            host.send("Alice entered The Catacombs, Floor VII!", "☠ Defeated Maxor, Storm, Goldor, and Necron in 5m 10s")
            host.await("[server] /instancerequeue")
            host.send("Command Failed: This command is on cooldown! Try again in about a second!")
            host.await("[server] /instancerequeue")
            host.send("#wait 5000", "Party > [VIP] Bob: !dt food", "☠ Defeated Maxor, Storm, Goldor, and Necron in 5m 11s")
            host.await("[server] /pc [Pun]Pause until Bob!")
            // While a member is on downtime the requeue is held, so no /instancerequeue may appear
            // within 800 ms.
            host.assertNone("/instancerequeue", 800)
            host.send("/pun requeue cancelDT")
            host.await("Downtime cancelled.")
            host.await("[server] /instancerequeue")
            host.send("#wait 5000", "Party > [VIP] Bob: !dt food", "☠ Defeated Maxor, Storm, Goldor, and Necron in 5m 12s")
            host.await("[server] /pc [Pun]Pause until Bob!")
            host.send("Party > [VIP] Bob: !ready")
            host.await("[server] /pc [Pun]All players ready for Kuudra!")
            host.await("[server] /instancerequeue")
            host.send("#wait 5000", "Party > [VIP] Bob: !dt", "☠ Defeated Maxor, Storm, Goldor, and Necron in 5m 13s")
            host.await("[server] /pc [Pun]Pause until Bob!")
            // Bob leaves while on downtime and Carol then disconnects, so the party is incomplete
            // and the next completion must bring no requeue.
            host.send("Bob has left the party.")
            host.await("The party is incomplete (4/5).")
            host.send("#wait 5000", "Carol has disconnected, they have 5 minutes to rejoin before they are removed from the party.")
            host.await("[Pun]Carol disconnected, removing from ready list.")
            host.send("☠ Defeated Maxor, Storm, Goldor, and Necron in 5m 15s")
            host.assertNone("/instancerequeue")
            host.send("/pun requeue status")
            host.await("Auto-requeue status:")
            // Without an argument the command toggles auto-requeue, and the new value must be
            // written to config.json in its "key": value form.
            host.send("/pun requeue")
            host.await("Auto-requeue: Disabled")
            assertTrue(Files.readString(config.resolve("PartyUnNoobifier/config.json")).contains("\"isAutoRequeueEnabled\": false"))
        }
    }

    @Test
    fun `friends and guild lists sync on join and follow chat`() {
        val config = Host.configWith("telemetryPromptShown" to true)
        val modDir = config.resolve("PartyUnNoobifier")
        // friends.json starts with Zed, and with Dave as best friend; after the sync Zed must be
        // gone, since he is not on the friends page, and Dave's bestFriend flag must remain.
        Files.writeString(modDir.resolve("friends.json"), """[{"nickname": "Zed"}, {"nickname": "Dave", "bestFriend": true}]""")
        Host(config).use { host ->
            host.answerPartyListSync()
            host.await("[server] /g list")
            host.send(
                "-----------------------------------------------------", "                Guild Name: Noobs",
                "-- Guild Master --", "[MVP+] Alice ●", "-- Member --", "[VIP] Bob ●  Carol ●",
                "Total Members: 3", "-----------------------------------------------------"
            )
            host.await("[server] /f list 1")
            // The friends page stays on one stdin line with \n escapes, because send ends each
            // line at a real newline.
            host.send(
                "-----------------------------------------------------\\n           Friends (Page 1 of 1)\\n" +
                    "[VIP] Dave is in a Skyblock Lobby\\nErin is currently offline\\n-----------------------------------------------------"
            )
            // A friend added from chat must be saved, while the guild leave line comes from a
            // player in public chat and Bob must stay in guild.json.
            host.send("You are now friends with [VIP] Frank", "Mallory: Bob left the guild!", "#wait 500")
            // The test waits for the help reply before reading the files.
            host.send("/pun help")
            host.await("[chat] ")
            val friends = Files.readString(modDir.resolve("friends.json"))
            for (name in listOf("Dave", "Erin", "Frank")) assertTrue(friends.contains(name), friends)
            assertFalse(friends.contains("Zed"), friends)
            assertTrue(friends.contains("\"bestFriend\": true"), friends)
            val guild = Files.readString(modDir.resolve("guild.json"))
            for (name in listOf("Noobs", "Alice", "Bob", "Carol")) assertTrue(guild.contains(name), guild)
        }
    }

    @Test
    fun `invite sound, pearl refill and the throttle retry`() {
        val config = Host.configWith(
            *partyCommands, "isAutoRequeueEnabled" to true, "isPearlRefillEnabled" to true,
            "isPearlRefillInDungeonsEnabled" to true, "partyInviteSoundVolume" to 6
        )
        Host(config).use { host ->
            host.leadParty("Bob")
            host.answerGuildAndFriendSyncs()
            host.send("[MVP+] Bob has invited you to join their party!")
            // An invite must bring a bell sound, printed with volume 0.5 and pitch 1.5 for the
            // configured volume of 6.
            host.await("[sound] minecraft:block.note_block.bell volume 0.5 pitch 1.5")
            host.send("Alice entered The Catacombs, Floor III!")
            host.await("[server] /gfs ender_pearl 16")
            host.send("Party > Bob: !warp")
            host.await("[server] /p warp")
            // The server's rate limit message must make the mod send /p warp again.
            host.send("Woah slow down, you're doing that too fast!")
            host.await("[server] /p warp")
        }
    }
}
