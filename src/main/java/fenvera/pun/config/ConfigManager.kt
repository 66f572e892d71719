package fenvera.pun.config

import fenvera.pun.utils.PunLogger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Singleton manager for mod configuration.
 * Handles loading, saving, and migration of the configuration file.
 */
object ConfigManager {
    private val logger = PunLogger("PUN - ConfigManager")

    // Config directory: config/PartyUnNoobifier/
    private val configDir: Path = FabricLoader.getInstance()
        .configDir
        .resolve("PartyUnNoobifier")
    private val configFile: Path = configDir.resolve("config.json")

    // JSON serializer with pretty print
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Current configuration instance
    var config: ConfigData = ConfigData()
        private set

    // Key renames: map of old key name -> new key name for config migration
    private val KEY_RENAMES = mapOf(
        "customRanksEnabled" to "isCustomRanksEnabled",
        "partyCommandsEnabled" to "isPartyCommandsEnabled",
        "cmdWarpEnabled" to "isPartyCmdWarpEnabled",
        "cmdTransferEnabled" to "isPartyCmdTransferEnabled",
        "cmdAllInviteEnabled" to "isPartyCmdAllInviteEnabled",
        "cmdKickEnabled" to "isPartyCmdKickEnabled",
        "cmdInviteEnabled" to "isPartyCmdInviteEnabled",
        "cmdCoordsEnabled" to "isPartyCmdCoordsEnabled",
        "cmdJoinFloorEnabled" to "isPartyCmdJoinFloorEnabled",
        "cmdJoinKuudraEnabled" to "isPartyCmdJoinKuudraEnabled",
        "cmdHelpEnabled" to "isPartyCmdHelpEnabled",
        "cmdStatsEnabled" to "isPartyCmdStatsEnabled",
        "cmdKickOfflineEnabled" to "isPartyCmdKickOfflineEnabled",
        "telemetryEnabled" to "isTelemetryEnabled"
    )

    // Obsolete and renamed keys that should be removed from config when found
    private val obsoleteKeys: Set<String> = setOf("secretsTrackerEnabled") + KEY_RENAMES.keys

    /**
     * Loads the configuration from the file system.
     * Creates a default config if the file doesn't exist.
     * Handles migration from the legacy format if detected.
     */
    fun loadConfig() {
        try {
            // Ensure config directory exists
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir)
                logger.info("Created config directory: $configDir")
            }

            // Load or create config file
            if (Files.exists(configFile)) {
                var jsonContent = Files.readString(configFile)

                // Check for renamed keys and migrate them first
                val (hasMigratedKeys, migratedJson) = migrateRenamedKeys(jsonContent)
                if (hasMigratedKeys) {
                    jsonContent = migratedJson
                    logger.info("Migrated renamed config keys")
                }

                // Check if this is the legacy format
                val needsMigration = checkOwnModLegacyFormat(jsonContent)

                if (needsMigration) {
                    logger.infoIf("Detected legacy format, migrating...")
                    config = migrateLegacyConfig(jsonContent)
                    saveConfig()
                    logger.infoIf("Migration complete")
                } else {
                    // Unknown keys are ignored here. They stay in the file until saveConfig
                    // re-encodes from config, which writes only the properties ConfigData
                    // declares.
                    config = json.decodeFromString<ConfigData>(jsonContent)
                    logger.infoIf("Config loaded from $configFile")

                    // Remove all obsolete keys if they exist (migrated or just cleanup)
                    if (hasMigratedKeys || hasObsoleteKeys(jsonContent)) {
                        logger.infoIf("Cleaning up obsolete/migrated config keys...")
                        saveConfig()
                    }
                }
            } else {
                // Create default config
                saveConfig()
                logger.info("Created default config at $configFile")
            }
        } catch (e: Exception) {
            // The default config is used in memory only; the unreadable file is left as it was.
            logger.error("Failed to load config", e)
            // Use default config on error
            config = ConfigData()
        }
    }

    private fun hasObsoleteKeys(jsonContent: String): Boolean {
        return try {
            val jsonElement = json.parseToJsonElement(jsonContent).jsonObject
            obsoleteKeys.any { jsonElement.containsKey(it) }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Any one of the three array keys marks the file as legacy. A parse error returns false, and
     * the decode that follows then throws.
     */
    private fun checkOwnModLegacyFormat(jsonContent: String): Boolean {
        return try {
            val jsonElement = json.parseToJsonElement(jsonContent).jsonObject
            // Check for old parallel arrays format
            jsonElement.containsKey("throwers") ||
                    jsonElement.containsKey("throwerNames") ||
                    jsonElement.containsKey("reasons")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Migrates old config key names to new names (one-time migration).
     * Returns Pair<hasChanges, updatedJsonContent>
     */
    private fun migrateRenamedKeys(jsonContent: String): Pair<Boolean, String> {
        return try {
            val jsonElement = json.parseToJsonElement(jsonContent).jsonObject
            val mutableMap = jsonElement.toMutableMap()
            var hasChanges = false

            // If both names are present, the old key's value wins. For example,
            // {"telemetryEnabled": false, "isTelemetryEnabled": true} becomes
            // {"isTelemetryEnabled": false}.
            for ((oldKey, newKey) in KEY_RENAMES) {
                if (mutableMap.containsKey(oldKey)) {
                    val value = mutableMap[oldKey]!!
                    mutableMap[newKey] = value
                    mutableMap.remove(oldKey)
                    hasChanges = true
                }
            }

            if (hasChanges) {
                val updatedJson = json.encodeToString(
                    JsonObject(mutableMap)
                )
                Pair(true, updatedJson)
            } else {
                Pair(false, jsonContent)
            }
        } catch (e: Exception) {
            // On failure the original text is returned unchanged, so loading goes on with the old
            // names.
            logger.warn("Failed to migrate renamed config keys", e)
            Pair(false, jsonContent)
        }
    }

    private fun migrateLegacyConfig(jsonContent: String): ConfigData {
        val jsonElement = json.parseToJsonElement(jsonContent).jsonObject
        val newConfig = json.decodeFromString<ConfigData>(jsonContent)

        // Migrate blacklist data from parallel arrays to map
        val throwers = jsonElement["throwers"]?.jsonArray
        val throwerNames = jsonElement["throwerNames"]?.jsonArray
        val reasons = jsonElement["reasons"]?.jsonArray

        // All three arrays must be present. Otherwise nothing is migrated, but the decoded config
        // is still returned and saved.
        if (throwers != null && throwerNames != null && reasons != null) {
            // Arrays of unequal length are cut to the shortest. With 5 throwers, 5 names and 3
            // reasons, indices 0 to 2 migrate and the rest are dropped.
            val size = minOf(throwers.size, throwerNames.size, reasons.size)
            var migratedCount = 0
            for (i in 0 until size) {
                try {
                    // The uuid and username are lowercased and the reason is kept as is. An
                    // element that is not a primitive throws and only that index is skipped.
                    val uuid = throwers[i].jsonPrimitive.content.lowercase()
                    val username = throwerNames[i].jsonPrimitive.content.lowercase()
                    val reason = reasons[i].jsonPrimitive.content
                    // An entry already in the blacklist is never overwritten. Within the arrays,
                    // the first index of a repeated name wins.
                    if (!BlacklistFileManager.playersInfo.containsKey(username)) {
                        BlacklistFileManager.playersInfo[username] = PlayerInfo(uuid, reason)
                        migratedCount++
                    }
                } catch (e: Exception) {
                    logger.warn("Failed to migrate entry at index $i", e)
                }
            }
            // blacklist.json is only rewritten when at least one entry was added.
            if (migratedCount > 0) {
                BlacklistFileManager.save()
            }
            logger.infoIf("Migrated $migratedCount blacklist from legacy format")
        }

        return newConfig
    }

    /**
     * Saves the current configuration to the file system.
     */
    fun saveConfig() {
        try {
            val jsonContent = json.encodeToString(config)
            Files.writeString(
                configFile,
                jsonContent,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
            )
            logger.debugIf("Config saved to $configFile")
        } catch (e: Exception) {
            logger.error("Failed to save config", e)
        }
    }

    /**
     * Reloads the configuration from the file system.
     */
    fun reload() {
        // This reruns the full load, including renames and legacy migration. On error, config
        // falls back to defaults.
        loadConfig()
    }
}
