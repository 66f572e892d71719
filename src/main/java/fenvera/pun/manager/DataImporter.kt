package fenvera.pun.manager

import fenvera.pun.config.BlacklistFileManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.config.PlayerInfo
import fenvera.pun.utils.PunLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

/**
 * Merges a JSON export into the blacklist without overwriting existing usernames.
 */
object DataImporter {
    private val logger = PunLogger("PUN - DataImporter")

    fun importFromJson(filePath: String): ImportResult {
        return try {
            logger.infoIf("Starting import from: $filePath")

            val file = File(filePath)
            if (!file.exists()) {
                logger.error("File not found: $filePath")
                return ImportResult.Error("File not found: $filePath")
            }

            // Extra fields in the export are ignored, so only the keys read below matter.
            val json = Json { ignoreUnknownKeys = true }
            val jsonContent = json.parseToJsonElement(file.readText()).jsonObject

            when {
                // The new format is checked first, so a file holding both layouts is imported as
                // the new format.
                jsonContent.containsKey("playersInfo") -> importNewFormat(jsonContent)
                jsonContent.containsKey("throwers") || jsonContent.containsKey("throwernames") -> importLegacyFormat(jsonContent)
                else -> ImportResult.Error("Unknown format: missing 'playersInfo' or 'throwers' field")
            }
        } catch (e: Exception) {
            logger.error("Failed to parse JSON", e)
            ImportResult.Error("Failed to parse JSON: ${e.message}")
        }
    }

    private fun importNewFormat(jsonContent: JsonObject): ImportResult {
        val added = mutableListOf<String>()
        return try {
            val playersInfoObj = jsonContent["playersInfo"]?.jsonObject
                ?: return ImportResult.Error("Invalid playersInfo field")

            val skipped = mutableListOf<String>()

            // An entry with no uuid is dropped silently and counted neither as added nor as
            // skipped.
            playersInfoObj.forEach { (username, playerObj) ->
                val playerData = playerObj.jsonObject
                // UUIDs are stored in lower case so comparisons elsewhere do not depend on case.
                val uuid = playerData["uuid"]?.jsonPrimitive?.content?.lowercase() ?: return@forEach
                val kickReason = playerData["kickReason"]?.jsonPrimitive?.content
                    ?: ConfigManager.config.defaultKickReason

                // Username matching ignores case, so "Bob" is skipped when "bob" is already
                // listed.
                val existingUsername = BlacklistFileManager.playersInfo.keys.find {
                    it.equals(username, ignoreCase = true)
                }

                if (existingUsername == null) {
                    // Entries from the file are checked only against names already stored, not
                    // against each other.
                    BlacklistFileManager.playersInfo[username] = PlayerInfo(uuid, kickReason)
                    added.add(username)
                    logger.debugIf("Added: $username (UUID: $uuid)")
                } else {
                    skipped.add(username)
                    logger.debugIf("Skipped (already exists): $username")
                }
            }

            // The file is saved only when something was added, so an import where every name is
            // skipped leaves it untouched.
            if (added.isNotEmpty()) {
                BlacklistFileManager.save()
                logger.info("Import (new format) complete: ${added.size} added, ${skipped.size} skipped")
            }

            ImportResult.Success(added.size, skipped.size, added)
        } catch (e: Exception) {
            // Entries added before the failure are taken out again, so a failed import changes
            // nothing.
            added.forEach { BlacklistFileManager.playersInfo.remove(it) }
            logger.error("Failed to parse new format", e)
            ImportResult.Error("Failed to parse new format: ${e.message}")
        }
    }

    private fun importLegacyFormat(jsonContent: JsonObject): ImportResult {
        val added = mutableListOf<String>()
        return try {
            val throwers = jsonContent["throwers"]?.jsonArray
                ?: return ImportResult.Error("Missing 'throwers' field")
            val names = jsonContent["throwernames"]?.jsonArray
                ?: return ImportResult.Error("Missing 'throwernames' field")
            val reasons = jsonContent["reasons"]?.jsonArray
                ?: return ImportResult.Error("Missing 'reasons' field")

            // The three arrays are parallel by index, so any size mismatch rejects the whole file
            // before anything is added.
            if (throwers.size != names.size || throwers.size != reasons.size) {
                logger.error("Array size mismatch: throwers=${throwers.size}, names=${names.size}, reasons=${reasons.size}")
                return ImportResult.Error("Array sizes mismatch")
            }

            val skipped = mutableListOf<String>()

            // A non-primitive element throws and stops the loop; the catch below takes out the
            // entries added before it.
            throwers.forEachIndexed { index, uuidElement ->
                val uuid = uuidElement.jsonPrimitive.content.lowercase()
                val username = names[index].jsonPrimitive.content
                val kickReason = reasons[index].jsonPrimitive.content

                val existingUsername = BlacklistFileManager.playersInfo.keys.find {
                    it.equals(username, ignoreCase = true)
                }

                if (existingUsername == null) {
                    BlacklistFileManager.playersInfo[username] = PlayerInfo(uuid, kickReason)
                    added.add(username)
                    logger.debugIf("Added: $username (UUID: $uuid)")
                } else {
                    skipped.add(username)
                    logger.debugIf("Skipped (already exists): $username")
                }
            }

            if (added.isNotEmpty()) {
                BlacklistFileManager.save()
                logger.info("Import (legacy format) complete: ${added.size} added, ${skipped.size} skipped")
            }

            ImportResult.Success(added.size, skipped.size, added)
        } catch (e: Exception) {
            added.forEach { BlacklistFileManager.playersInfo.remove(it) }
            logger.error("Failed to parse legacy format", e)
            ImportResult.Error("Failed to parse legacy format: ${e.message}")
        }
    }
}
