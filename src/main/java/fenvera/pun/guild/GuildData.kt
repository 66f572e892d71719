/*
 * Keeps one guild's name and members in memory and mirrors them to guild.json under the config
 * directory. Init loads the file on first access, and every mutating method rewrites the whole
 * file through save. Members are keyed by lowercased username, so lookups ignore case while each
 * GuildMember keeps its own spelling.
 */
package fenvera.pun.guild

import fenvera.pun.utils.PunLogger
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.fabricmc.loader.api.FabricLoader
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object GuildData {
    private val logger = PunLogger("PUN - GuildData")
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Resolved on first use, inside load during init; the PartyUnNoobifier folder is created first
     * so later writes have a parent.
     */
    private val guildFile: File by lazy {
        val configDir = FabricLoader.getInstance().configDir.resolve("PartyUnNoobifier").toFile()
        if (!configDir.exists()) {
            configDir.mkdirs()
        }
        configDir.resolve("guild.json")
    }

    private var guildName: String? = null

    // Members keyed by lowercase username for case-insensitive lookup
    private val membersByName = ConcurrentHashMap<String, GuildMember>()

    init {
        load()
    }

    val members: List<GuildMember>
        get() = membersByName.values.toList()

    val memberCount: Int
        get() = membersByName.size

    fun getGuildName(): String? = guildName

    fun isMember(username: String): Boolean {
        return membersByName.containsKey(username.lowercase())
    }

    fun getMember(username: String): GuildMember? {
        return membersByName[username.lowercase()]
    }

    fun setGuildName(name: String) {
        guildName = name
        save()
        logger.infoIf("Guild name set to: $name")
    }

    fun addMember(username: String): GuildMember {
        val member = GuildMember(username = username)
        // A name that differs only in case replaces the earlier entry: adding "Bob" after "bob"
        // leaves one member, spelled "Bob".
        membersByName[username.lowercase()] = member
        save()
        logger.infoIf("Added guild member: $username")
        return member
    }

    fun addMemberIfAbsent(username: String): GuildMember {
        // Returns the stored member without saving when the lowercased name is present; otherwise
        // it adds the member and saves.
        return membersByName[username.lowercase()] ?: addMember(username)
    }

    fun removeMember(username: String) {
        val member = membersByName.remove(username.lowercase())
        // Saves only when an entry was removed, so an unknown name causes no write.
        if (member != null) {
            save()
            logger.infoIf("Removed guild member: $username")
        }
    }

    fun clear() {
        guildName = null
        membersByName.clear()
        save()
        logger.infoIf("Cleared guild data")
    }

    fun setMembers(name: String, members: List<GuildMember>) {
        guildName = name
        // Clearing first makes the list replace all old members; names equal up to case collapse,
        // and the last one wins.
        membersByName.clear()
        members.forEach { member ->
            membersByName[member.username.lowercase()] = member
        }
        save()
        logger.infoIf("Set guild: $name with ${members.size} members")
    }

    private fun load() {
        try {
            if (guildFile.exists()) {
                val content = guildFile.readText()
                val loaded = json.decodeFromString<GuildInfo>(content)
                guildName = loaded.guildName
                loaded.members.forEach { member ->
                    membersByName[member.username.lowercase()] = member
                }
                logger.infoIf("Loaded guild: ${loaded.guildName} (${loaded.members.size} members)")
            }
        } catch (e: Exception) {
            logger.error("Failed to load guild file", e)
        }
    }

    private fun save() {
        try {
            // A null name is written as "Unknown", so after clear and a reload getGuildName
            // returns "Unknown", not null.
            val guildInfo = GuildInfo(
                guildName = guildName ?: "Unknown",
                members = membersByName.values.toList()
            )
            val content = json.encodeToString(guildInfo)
            guildFile.writeText(content)
            logger.debugIf("Saved guild data to file")
        } catch (e: Exception) {
            logger.error("Failed to save guild file", e)
        }
    }
}
