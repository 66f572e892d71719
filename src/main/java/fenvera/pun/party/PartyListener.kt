/*
 * Tracks the local player's party from incoming chat. Each message has its formatting codes
 * stripped and is passed through the leader, join, leave, disband and queue detectors, which
 * update a shared leader name and member set and notify AutoRequeueManager when membership
 * changes. When a member list looks truncated, or a party finder event leaves the leader unknown,
 * it schedules a delayed /pl command on an IO coroutine and enters a silent sync mode on the
 * client thread. In that mode shouldHideMessage suppresses the reply's lines until a second
 * separator line or a five-second timeout ends it. requestPartyListSync exposes that sync as a
 * Deferred, which stopHiding completes.
 */
package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import fenvera.pun.event.ChatEventListener
import fenvera.pun.requeue.AutoRequeueManager
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object PartyListener : ChatEventListener {
    private val logger = PunLogger("PUN - PartyListener")

    private val client: Minecraft
        get() = Minecraft.getInstance()

    /**
     * Matches the tail added to a shortened player list; addMember treats any entry containing it
     * as a cue to fetch the full list rather than as a name.
     */
    private val TRUNCATED_PLAYER_LIST_PATTERN = Regex("and \\d+ other players?!")

    /**
     * SupervisorJob keeps one failed delayed refresh from cancelling the others; these coroutines
     * only wait, and hand the real work back to the client thread through client.execute.
     */
    private val trackerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Null means no known party, which is what isInParty reports; setLeader also puts the leader
     * into partyMembers.
     */
    private var currentLeader: String? = null
    /**
     * Names are stored case-sensitively after rank stripping, so removeMember only matches a name
     * spelled exactly as it was added.
     */
    private val partyMembers = mutableSetOf<String>()
    
    /**
     * The three sync fields are set together in executePartyList and cleared together in
     * stopHiding; the count tracks separator lines of the hidden /pl reply.
     */
    private var isSilentPartyListSync = false
    private var silentSyncSeparatorCount = 0
    /**
     * Wall-clock deadline in milliseconds, zero while no sync is active.
     */
    private var silentSyncTimeoutAt = 0L
    private const val SILENT_SYNC_TIMEOUT_MS = 5000L
    private var syncCompletion = CompletableDeferred<Unit>()
    
    val isPartyLeader: Boolean
        get() {
            val player = client.player ?: return false
            val playerName = player.name?.string ?: return false
            // Compares case-insensitively, so a leader parsed with different casing still counts;
            // false when no leader is known.
            val isLeader = currentLeader?.equals(playerName, ignoreCase = true) ?: false
            logger.debugIf("isPartyLeader check: currentLeader=$currentLeader, player=$playerName, result=$isLeader")
            return isLeader
        }
    
    val leader: String?
        get() = currentLeader
    
    val isInParty: Boolean
        get() = currentLeader != null
    
    /**
     * Returns a snapshot copy, so callers cannot change the tracked set through it.
     */
    val members: Set<String>
        get() = partyMembers.toSet()
    
    override val priority: Int = 10
    
    /**
     * Returns false to hide the message and true to let it through; when the feature is disabled
     * nothing is tracked or hidden. Every detector runs on each message, so one party finder join
     * line can both add a member and schedule a /pl.
     */
    override fun onChatMessage(message: Component): Boolean {
        if (!ConfigManager.config.isEnabled) return true
        
        // Removes section-sign formatting codes so the patterns see plain text, e.g. '§6Party
        // Leader: §bSteve ●' becomes 'Party Leader: Steve ●'.
        val rawMessage = message.string.replace(Regex("§[0-9a-fk-or]"), "")
        
        detectLeader(rawMessage)
        detectMemberJoin(rawMessage)
        detectMemberLeave(rawMessage)
        detectPartyDisband(rawMessage)
        detectPartyFinderQueue(rawMessage)
        
        // Hiding is decided after the detectors, so a suppressed /pl reply still updates leader
        // and members.
        if (shouldHideMessage(rawMessage)) {
            logger.debugIf("Hiding party list message: $rawMessage")
            return false
        }
        
        return true
    }
    
    /**
     * Patterns are tried in order and the first match ends the call; the leader and member lines
     * of a /pl reply arrive as separate messages, so each is handled on its own call.
     */
    private fun detectLeader(message: String) {
        // Pattern 1: "Party Leader: [RANK] Player ●" (from /pl command)
        Regex("Party Leader: (.+) ●").find(message)?.let { match ->
            val leader = stripRank(match.groupValues[1].trim())
            setLeader(leader)
            return
        }
        
        // Pattern 2: "You have joined [RANK] Player's party!" (joined someone else's party)
        Regex("You have joined (.+)'s? party!").find(message)?.let { match ->
            val leader = stripRank(match.groupValues[1].trim())
            setLeader(leader)
            return
        }
        
        // Pattern 3: "The party was transferred to Player by Leader"
        Regex("The party was transferred to (.+?) by").find(message)?.let { match ->
            val leader = stripRank(match.groupValues[1].trim())
            setLeader(leader)
            return
        }
        
        // Pattern 4: "Player invited Player2 to the party!" (if you're not in a party, you're creating one)
        Regex("(.+) invited .+ to the party! They have 60 seconds to accept.").find(message)?.let { match ->
            if (partyMembers.isEmpty()) {
                val leader = stripRank(match.groupValues[1].trim())
                if (leader.equals(client.player?.name?.string, ignoreCase = true)) {
                    setLeader(leader)
                }
            }
            return
        }
        
        // Pattern 5: "Player has promoted Player2 to Party Leader"
        Regex("has promoted (.+) to Party Leader").find(message)?.let { match ->
            val newLeader = stripRank(match.groupValues[1].trim())
            setLeader(newLeader)
            logger.infoIf("Detected promotion to Party Leader: $newLeader")
            return
        }
        
        // Pattern 6: "Party Members: [RANK] Player ● Player2 ● Player3 ●" (from /pl command)
        Regex("Party Members: (.+)").find(message)?.let { match ->
            val membersLine = match.groupValues[1]
            parsePartyMembersLine(membersLine)
            return
        }
        
        // Pattern 7: "Party Moderators: [RANK] Player ● Player2 ●" (from /pl command)
        Regex("Party Moderators: (.+)").find(message)?.let { match ->
            val moderatorsLine = match.groupValues[1]
            parsePartyMembersLine(moderatorsLine)
            return
        }
        
        // Pattern 8: "[RANK] Player is now a Party Moderator"
        if (Regex("is now a Party Moderator").containsMatchIn(message)) {
            // The optional leading rank group is skipped, and stripRank removes any rank still
            // inside the captured name.
            Regex("^(?:\\[.+?\\] )?(.+?) is now a Party Moderator").find(message)?.let { match ->
                val moderator = stripRank(match.groupValues[1].trim())
                addMember(moderator)
                logger.infoIf("Detected new Party Moderator: $moderator")
            }
            return
        }
    }
    
    /**
     * Splits on the bullet, e.g. '[MVP+] Alex ● Steve ●' yields Alex and Steve; the blank piece
     * after the last bullet is filtered out.
     */
    private fun parsePartyMembersLine(line: String) {
        val memberEntries = line.split("●").filter { it.isNotBlank() }
        memberEntries.forEach { entry ->
            val member = stripRank(entry.trim())
            if (member.isNotBlank()) {
                addMember(member)
            }
        }
        // The logged count is of split entries, including any that addMember later rejects.
        logger.debugIf("Parsed ${memberEntries.size} members from party list line")
    }
    
    private fun detectMemberJoin(message: String) {
        // Single member joined: "Player joined the party."
        Regex("(.+) joined the party.").find(message)?.let { match ->
            val member = stripRank(match.groupValues[1].trim())
            addMember(member)
            return
        }
        
        // Party Finder: "Party Finder > Player joined the dungeon group!"
        Regex("Party Finder > (.+) joined the dungeon group!").find(message)?.let { match ->
            val member = stripRank(match.groupValues[1].trim())
            addMember(member)
            return
        }
        
        // Party Finder group (non-dungeon): "Party Finder > Player joined the group!"
        Regex("Party Finder > (.+) joined the group!").find(message)?.let { match ->
            val member = stripRank(match.groupValues[1].trim())
            addMember(member)
            return
        }
        
        // You joined someone's party: "You'll be partying with: RANK Player, Player2, Player3"
        Regex("You'll be partying with: (.+)").find(message)?.let { match ->
            val membersRaw = match.groupValues[1]
            // Splits on commas, e.g. 'Alex, [VIP] Steve' yields Alex and Steve.
            val players = membersRaw.split(",").filter { it.isNotBlank() }
            players.forEach { 
                val member = stripRank(it.trim())
                if (member.isNotBlank()) {
                    addMember(member)
                }
            }
            // The local player is added separately because this message lists only the other
            // members.
            client.player?.gameProfile?.name?.let {
                addMember(it)
            }
            logger.infoIf("Parsed ${players.size} co-members + self from party join message")
            return
        }
    }
    
    private fun detectMemberLeave(message: String) {
        // Each leave pattern strips the rank first, so the name matches the form stored by
        // addMember.
        Regex("(.+) has left the party.").find(message)?.let { match ->
            val member = stripRank(match.groupValues[1].trim())
            removeMember(member)
            return
        }
        
        Regex("(.+) has been removed from the party.").find(message)?.let { match ->
            val member = stripRank(match.groupValues[1].trim())
            removeMember(member)
            return
        }
        
        Regex("(.+) was removed from your party because they disconnected").find(message)?.let { match ->
            val member = stripRank(match.groupValues[1].trim())
            removeMember(member)
            return
        }
        
        Regex("Kicked (.+) because they were offline").find(message)?.let { match ->
            val member = stripRank(match.groupValues[1].trim())
            removeMember(member)
            return
        }
    }
    
    private fun detectPartyDisband(message: String) {
        // Matched as plain substrings anywhere in the message. 'You are not currently in a party.'
        // is also the /pl reply when there is no party: it clears state here, and
        // shouldHideMessage hides it during a silent sync.
        val disbandPatterns = listOf(
            "has disbanded the party!",
            "The party was disbanded because all invites expired",
            "You left the party.",
            "You are not currently in a party.",
            "You have been kicked from the party",
            "The party was disbanded because the party leader disconnected"
        )
        
        if (disbandPatterns.any { message.contains(it) }) {
            disbandParty()
        }
    }
    
    private fun stripRank(name: String): String {
        // The lazy match removes each bracketed tag on its own with its trailing spaces, so '[VIP]
        // [X] Steve' becomes 'Steve' instead of losing everything up to the last bracket.
        return Regex("\\[.+?\\]\\s*").replace(name, "").trim()
    }
    
    private fun isValidMinecraftUsername(name: String): Boolean {
        // One to sixteen word characters; anything with spaces or punctuation, such as leftover
        // message text, is rejected.
        return name.matches(Regex("\\w{1,16}"))
    }
    
    private fun setLeader(leader: String) {
        // A repeated leader line changes nothing, so each /pl does not log or re-add it; the
        // previous leader stays in the member set.
        if (currentLeader != leader) {
            logger.infoIf("Party leader changed: $currentLeader -> $leader")
            currentLeader = leader
            addMember(leader)
        }
    }
    
    private fun addMember(member: String) {
        // Checked before username validation because the truncation text contains spaces and would
        // otherwise just be rejected; no new refresh is scheduled while a silent sync is already
        // active.
        if (TRUNCATED_PLAYER_LIST_PATTERN.containsMatchIn(member)) {
            logger.debugIf("Skipped truncation text from party list: '$member'")
            if (!isSilentPartyListSync) {
                logger.infoIf("Party list was truncated, fetching full list silently")
                executePartyList(500L)
            }
            return
        }

        if (!isValidMinecraftUsername(member)) {
            logger.debugIf("Skipped invalid username from party list: '$member'")
            return
        }

        // add returns false for a name already present, so AutoRequeueManager hears only about
        // members who are new.
        if (partyMembers.add(member)) {
            logger.debugIf("Added party member: $member (total: ${partyMembers.size})")
            AutoRequeueManager.clearPendingForceRequeue("new member joined: $member")
        }
    }
    
    private fun removeMember(member: String) {
        // Only an actual removal notifies AutoRequeueManager; unknown names are ignored.
        if (partyMembers.remove(member)) {
            logger.debugIf("Removed party member: $member (total: ${partyMembers.size})")
            AutoRequeueManager.removeDowntime(member)
            AutoRequeueManager.clearPendingForceRequeue("Member left: $member")
        }
    }
    
    private fun disbandParty() {
        logger.infoIf("Party disbanded. Leader: $currentLeader, Members: ${partyMembers.size}")
        currentLeader = null
        // The leader is cleared before the manager is notified and the members after; reset goes
        // through this same path.
        AutoRequeueManager.onPartyDisbanded()
        partyMembers.clear()
    }
    
    private fun detectPartyFinderQueue(message: String) {
        // A queue confirmation means this client's party was just listed, so /pl runs sooner (250
        // ms) to confirm the leader.
        val queuePattern = Regex("Party Finder > Your party has been queued in the (dungeon|party) finder!")
        if (queuePattern.containsMatchIn(message)) {
            logger.infoIf("Party Finder queue detected (created party), executing /pl to confirm leader status")
            executePartyList(250L)
        } else if (message.contains("Party Finder >") && 
            (message.contains("joined the dungeon group!") || message.contains("joined the group!")) &&
            currentLeader == null) {
            logger.infoIf("Party Finder join detected but no leader set, executing /pl")
            executePartyList(500L)
        }
    }

    /**
     * Waits off the client thread, then sets the sync flags and sends /pl inside one
     * client.execute task, so the flags are in place on the client thread before the reply
     * arrives. Each call restarts the five-second window and the separator count.
     */
    private fun executePartyList(delayMs: Long) {
        logger.debugIf("Silent party list sync scheduled (command in ${delayMs}ms)")
        trackerScope.launch {
            delay(delayMs)
            client.execute {
                isSilentPartyListSync = true
                silentSyncSeparatorCount = 0
                silentSyncTimeoutAt = System.currentTimeMillis() + SILENT_SYNC_TIMEOUT_MS
                ChatUtils.command("pl", "PartyListener - Auto party list refresh")
                logger.debugIf("Executed /pl — silent sync active (timeout in ${SILENT_SYNC_TIMEOUT_MS}ms)")
            }
        }
    }
    
    private fun shouldHideMessage(message: String): Boolean {
        if (!isSilentPartyListSync) return false
    
        // The timeout is only checked when a chat message arrives, so a sync past its deadline
        // ends, and its Deferred completes, on the next message or the closing separator.
        if (System.currentTimeMillis() > silentSyncTimeoutAt) {
            logger.debugIf("Silent sync safety timeout reached, stopping hide")
            stopHiding()
            return false
        }
    
        // Incoming invites are always shown, even during a sync.
        if (message.contains("has invited you to join their party!")) return false
    
        if (message.contains("You are not currently in a party.")) return true
    
        // A /pl reply is framed by two separators: the first sets the count to 1, the party lines
        // follow, and the second reaches 2 and stops hiding. Both separators are hidden.
        if (message.contains("-----------------------------------------------------")) {
            silentSyncSeparatorCount++
            if (silentSyncSeparatorCount >= 2) stopHiding()
            return true
        }
    
        if (message.contains("Party Members (")) return true
        if (message.contains("Party Leader:")) return true
        if (message.contains("Party Members:")) return true
        if (message.contains("Party Moderators:")) return true
    
        // Blank lines are hidden only after the opening separator has been seen.
        if (silentSyncSeparatorCount >= 1 && message.trim().isEmpty()) return true
    
        return false
    }

    /**
     * The returned Deferred completes when stopHiding runs, either at the closing separator or at
     * the timeout. A second request made before that shares the earlier caller's Deferred.
     */
    fun requestPartyListSync(): Deferred<Unit> {
        if (syncCompletion.isCompleted) syncCompletion = CompletableDeferred()
        logger.infoIf("Requesting silent party list refresh")
        // Every request schedules its own /pl, even when it shares a pending Deferred.
        executePartyList(250L)
        return syncCompletion
    }
    
    fun reset() {
        logger.infoIf("Manual party reset")
        disbandParty()
    }

    /**
     * Also completes the pending Deferred, so callers waiting on requestPartyListSync resume
     * whether the sync finished or timed out.
     */
    fun stopHiding() {
        isSilentPartyListSync = false
        silentSyncSeparatorCount = 0
        silentSyncTimeoutAt = 0L
        if (!syncCompletion.isCompleted) syncCompletion.complete(Unit)
        logger.debugIf("Stopped hiding party list messages")
    }
    
    fun cleanup() {
        // After this, coroutines launched by executePartyList are cancelled before they can send
        // /pl.
        trackerScope.cancel()
        logger.infoIf("PartyListener coroutine scope cancelled")
    }
}
