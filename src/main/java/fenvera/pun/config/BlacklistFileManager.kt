package fenvera.pun.config

import fenvera.pun.utils.PunLogger
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Manages the standalone blacklist file at config/PartyUnNoobifier/blacklist.json.
 * Handles loading, saving, and first-run migration from the monolithic config.json.
 */
object BlacklistFileManager {
    private val logger = PunLogger("PUN - BlacklistFileManager")

    private val configDir: Path = FabricLoader.getInstance()
        .configDir
        .resolve("PartyUnNoobifier")
    private val blacklistFile: Path = configDir.resolve("blacklist.json")
    private val configFile: Path = configDir.resolve("config.json")

    /**
     * Unknown fields in stored entries are ignored on read, and encodeDefaults writes every
     * PlayerInfo field, defaults included.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** The live blacklist map. */
    var playersInfo: MutableMap<String, PlayerInfo> = mutableMapOf()
        private set

    /**
     * Loads the blacklist from blacklist.json.
     * If blacklist.json does not exist, performs one-time migration from config.json playersInfo.
     */
    fun load() {
        try {
            if (!Files.exists(configDir)) Files.createDirectories(configDir)

            if (Files.exists(blacklistFile)) {
                val content = Files.readString(blacklistFile)
                // This replaces the whole map. If the file is malformed, the catch below leaves an
                // empty map and copies the file to blacklist.json.bak before the next save() writes
                // over it.
                playersInfo = json.decodeFromString<MutableMap<String, PlayerInfo>>(content)
                logger.infoIf("Blacklist loaded: ${playersInfo.size} entries")
            } else {
                // Migration only runs when blacklist.json is absent. The save() that follows
                // always creates the file, even with zero entries, so later loads never migrate
                // again.
                migrateFromConfig()
                save()
                logger.info("Blacklist file initialized (${playersInfo.size} entries)")
            }
        } catch (e: Exception) {
            logger.error("Failed to load blacklist", e)
            playersInfo = mutableMapOf()
            runCatching { Files.copy(blacklistFile, configDir.resolve("blacklist.json.bak"), StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    /**
     * Saves blacklist.json with current playersInfo map.
     */
    fun save() {
        try {
            val content = json.encodeToString(
                MapSerializer(String.serializer(), PlayerInfo.serializer()),
                playersInfo
            )
            // CREATE with TRUNCATE_EXISTING makes a new file or replaces the whole content of an
            // existing one.
            Files.writeString(blacklistFile, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            logger.debugIf("Blacklist saved (${playersInfo.size} entries)")
        } catch (e: Exception) {
            logger.error("Failed to save blacklist", e)
        }
    }

    /**
     * Reads playersInfo from config.json (if present) and copies it into blacklist.json.
     * Only runs on first load when blacklist.json does not yet exist.
     * After migration, removes playersInfo from config.json.
     */
    private fun migrateFromConfig() {
        if (!Files.exists(configFile)) {
            logger.infoIf("No config.json found, starting with empty blacklist")
            return
        }
        try {
            val configContent = Files.readString(configFile)
            val configJson = json.parseToJsonElement(configContent).jsonObject
            if (!configJson.containsKey("playersInfo")) {
                logger.infoIf("No playersInfo in config.json, nothing to migrate")
                return
            }
            val playersInfoJson = configJson["playersInfo"]?.jsonObject ?: return
            if (playersInfoJson.isEmpty()) {
                logger.infoIf("playersInfo in config.json is empty, nothing to migrate")
                return
            }

            // Parse entries from config
            for ((username, playerObj) in playersInfoJson) {
                // Each entry is wrapped on its own, so an entry that is not an object is logged
                // and skipped without stopping the rest.
                try {
                    val obj = playerObj.jsonObject
                    // Entries without a uuid are dropped. A missing kickReason gets the default
                    // text instead.
                    val uuid = obj["uuid"]?.jsonPrimitive?.content ?: continue
                    val kickReason = obj["kickReason"]?.jsonPrimitive?.content ?: "No reason given !"
                    playersInfo[username] = PlayerInfo(uuid, kickReason)
                } catch (e: Exception) {
                    logger.warn("Failed to migrate entry for $username: ${e.message}")
                }
            }
            logger.info("Migrated ${playersInfo.size} blacklist entries from config.json")

            // Save before removing from config
            save()

            // Remove playersInfo from config.json
            val cleanedConfig = JsonObject(configJson.filterKeys { it != "playersInfo" })
            Files.writeString(
                configFile,
                json.encodeToString(JsonElement.serializer(), cleanedConfig),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING
            )
            logger.info("Removed playersInfo from config.json")
        } catch (e: Exception) {
            // A failure after the save above leaves the entries in both files. load() still saves
            // whatever was collected.
            logger.error("Migration from config.json failed — blacklist data may be in both files", e)
        }
    }
}
