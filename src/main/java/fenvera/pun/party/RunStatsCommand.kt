/*
 * Fetches a player's stats by name and posts either a summary or an error message to party chat,
 * always through client.execute. A 404 triggers one retry with a strict match among the current
 * party members. Any thrown exception is logged and reported as a generic failure.
 */
package fenvera.pun.party

import fenvera.pun.utils.PlayerStatsResolver
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun PartyCommands.runStatsCommand(rawInput: String) {
    try {
        val firstResult = PlayerStatsResolver.fetchStatsByName(rawInput)

        firstResult.onSuccess { json ->
            val displayName = json["username"]?.jsonPrimitive?.contentOrNull ?: rawInput
            client.execute { sendPartyChat(PlayerStatsResolver.formatStatsSummary(displayName, json)) }
            // onSuccess is inline, so this return leaves runStatsCommand entirely and skips the
            // error handling below.
            return
        }

        val error = firstResult.exceptionOrNull()
        val msg = error?.message ?: ""
        // The error message is read as an HTTP status. For example, "503" becomes 503, while a
        // non-numeric message becomes -1 and leads to "ERROR -1".
        val code = msg.toIntOrNull() ?: -1

        when {
            msg == "Not authenticated" -> {
                client.execute { sendPartyChat("Not authenticated, please reconnect") }
            }
            code == 404 -> {
                val partyMatch = PlayerStatsResolver.findStrictMatch(rawInput.lowercase(), PartyListener.members)
                // The retry is skipped when the match equals the input ignoring case, because that
                // request would fail the same way.
                if (partyMatch != null && !partyMatch.equals(rawInput, ignoreCase = true)) {
                    logger.infoIf("Stats: '$rawInput' not found, retrying with party match '$partyMatch'")
                    val retryResult = PlayerStatsResolver.fetchStatsByName(partyMatch)
                    retryResult.onSuccess { json ->
                        val displayName = json["username"]?.jsonPrimitive?.contentOrNull ?: partyMatch
                        client.execute { sendPartyChat(PlayerStatsResolver.formatStatsSummary(displayName, json)) }
                        return
                    }
                }
                // Reached when there is no party match, when the match equals the input, or when
                // the retry also failed.
                client.execute { sendPartyChat("Player not found: $rawInput") }
            }
            else -> {
                val errorMsg = when {
                    code in 500..599 -> "API error ($code), try again later"
                    else -> "Failed to fetch stats (ERROR $code)"
                }
                client.execute { sendPartyChat(errorMsg) }
            }
        }
    } catch (e: Exception) {
        logger.error("Failed to fetch stats for $rawInput: ${e.message}", e)
        client.execute { sendPartyChat("Failed to fetch stats for $rawInput") }
    }
}
