/*
 * Keeps an in-memory friends list, keyed case-insensitively by lowercased nickname, and mirrors it
 * to friends.json under the config directory. The file is read once when the object initializes,
 * and mutating calls rewrite the whole list after changing the map. Load and save errors are
 * logged, not thrown, so the map keeps whatever state it had.
 */
package fenvera.pun.friends

import fenvera.pun.utils.PunLogger
import kotlinx.serialization.json.Json
import net.fabricmc.loader.api.FabricLoader
import java.util.concurrent.ConcurrentHashMap

object FriendsData {
    private val logger = PunLogger("PUN - FriendsData")

    /**
     * ignoreUnknownKeys lets files with extra fields still load; encodeDefaults writes bestFriend
     * even when it is false.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Resolved on first load or save; it creates the PartyUnNoobifier folder if missing, so
     * writeText has a parent directory.
     */
    private val friendsFile by lazy {
        FabricLoader.getInstance().configDir.resolve("PartyUnNoobifier").toFile().apply {
            if (!exists()) mkdirs()
        }.resolve("friends.json")
    }

    // Keyed by the lowercased nickname
    private val friendsByName = ConcurrentHashMap<String, Friend>()

    init {
        load()
    }

    /**
     * Returns a copied snapshot in map order, so later changes don't alter a list already handed
     * out.
     */
    val friends: List<Friend>
        get() = friendsByName.values.toList()

    fun isFriend(name: String): Boolean {
        return friendsByName.containsKey(name.lowercase())
    }

    fun isFriendByName(name: String): Boolean {
        return friendsByName.containsKey(name.lowercase())
    }

    fun isBestFriend(name: String): Boolean {
        return friendsByName[name.lowercase()]?.bestFriend ?: false
    }

    fun getFriendByName(name: String): Friend? {
        return friendsByName[name.lowercase()]
    }

    /**
     * Overwrites any entry with the same lowercased key, so adding "Bob" after "bob" keeps only
     * "Bob" with the new flag.
     */
    fun addFriend(name: String, bestFriend: Boolean = false): Friend {
        val friend = Friend(name, bestFriend)
        friendsByName[name.lowercase()] = friend
        save()
        logger.infoIf("Added friend: $name (bestFriend: $bestFriend)")
        return friend
    }

    fun addIfAbsent(name: String): Friend {
        var added = false
        // The lambda runs only when the key is missing, so added tells whether a save is needed;
        // an existing entry keeps its original casing.
        val friend = friendsByName.getOrPut(name.lowercase()) {
            added = true
            Friend(name, false)
        }
        if (added) {
            save()
            logger.infoIf("Added friend (from chat): $name")
        }
        return friend
    }

    /**
     * A null bestFriend leaves an existing flag as it is but still saves; an unknown name is added
     * with the flag or false.
     */
    fun updateFriend(name: String, bestFriend: Boolean? = null) {
        val existing = friendsByName[name.lowercase()]
        if (existing != null) {
            bestFriend?.let { existing.bestFriend = it }
            save()
            logger.debugIf("Updated friend: $name")
        } else {
            addFriend(name, bestFriend ?: false)
        }
    }

    fun removeFriend(name: String) {
        friendsByName.remove(name.lowercase())
        save()
        logger.infoIf("Removed friend: $name")
    }

    fun removeFriends(predicate: (Friend) -> Boolean) {
        // Matches are gathered before removal, and saving happens only if at least one matched.
        val toRemove = friendsByName.values.filter(predicate)
        toRemove.forEach { friendsByName.remove(it.nickname.lowercase()) }
        if (toRemove.isNotEmpty()) {
            save()
            logger.infoIf("Removed ${toRemove.size} friends")
        }
    }

    fun clear() {
        friendsByName.clear()
        save()
        logger.infoIf("Cleared friends list")
    }

    private fun load() {
        try {
            if (!friendsFile.exists()) return
            val content = friendsFile.readText()
            val loaded = json.decodeFromString<List<Friend>>(content)
            // Nicknames differing only in case collapse to one key, and the later entry in the
            // file wins.
            loaded.forEach { friendsByName[it.nickname.lowercase()] = it }
            logger.infoIf("Loaded ${loaded.size} friends from file")
        } catch (e: Exception) {
            logger.error("Failed to load friends file", e)
        }
    }

    private fun save() {
        try {
            val content = json.encodeToString(friendsByName.values.toList())
            friendsFile.writeText(content)
            logger.debugIf("Saved ${friendsByName.size} friends to file")
        } catch (e: Exception) {
            logger.error("Failed to save friends file", e)
        }
    }
}
