package fenvera.pun.kicker

import fenvera.pun.config.ConfigManager
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.KuudraTier
import fenvera.pun.utils.PlayerStatsResolver
import fenvera.pun.utils.PunLogger
import fenvera.pun.utils.WarnHelper
import kotlinx.coroutines.delay
import net.minecraft.client.Minecraft

/**
 * Checks player stats (Dungeons secrets, Kuudra completions) and kicks those who don't meet requirements
 */
object StatsKicker {
    /**
     * All the log lines below go through this one tagged logger.
     */
    private val logger = PunLogger("PUN - StatsKicker")

    /**
     * Check if a player should be kicked based on Dungeons secrets (absolute or per-run)
     *
     * @param username Player name
     * @param uuid Player UUID
     * @param playerClass Player's class (for mage bypass check)
     * @return true if kicked, false otherwise
     */
    suspend fun checkDungeonsSecrets(
        username: String,
        uuid: String,
        playerClass: String? = null
    ): Boolean {
        val config = ConfigManager.config

        // Check if mage bypass is enabled
        if (config.dungeonsAllowMageBypass && playerClass?.lowercase() == "mage") {
            logger.debugIf("$username is Mage - bypassing secrets requirement check")
            return false
        }

        // Check if using per-run mode
        if (config.dungeonsUseSecretsPerRun) {
            val requiredRatio = config.dungeonsRequiredSecretsPerRun

            // If requirement is 0, skip check
            if (requiredRatio <= 0) {
                return false
            }

            // Fetch stats
            val stats = PlayerStatsResolver.resolveStats(uuid)
            // A failed stats lookup never kicks; the player stays and only a warning is logged.
            if (stats == null) {
                logger.warn("Failed to fetch stats for $username ($uuid)")
                return false
            }

            // Zero runs gives a ratio of 0.0 rather than dividing by zero, so a player with no
            // recorded runs fails any positive requirement and is kicked.
            val playerRatio = if (stats.dungeonRuns > 0) {
                stats.secretsFound.toDouble() / stats.dungeonRuns
            } else {
                0.0
            }

            // The comparison is inclusive. For example, 300 secrets over 60 runs gives 5.00, which
            // meets a requirement of 5.0.
            if (playerRatio >= requiredRatio) {
                logger.debugIf("$username has ${String.format("%.2f", playerRatio)} S/R (required: $requiredRatio) - OK")
                return false // Requirements met
            }

            logger.infoIf("$username has only ${String.format("%.2f", playerRatio)} S/R (required: $requiredRatio) - KICKING")
            kickForSecretsPerRun(username, playerRatio, requiredRatio, stats.secretsFound, stats.dungeonRuns)
            return true
        }

        // Absolute secrets mode
        val requiredSecrets = config.dungeonsRequiredSecrets

        // If requirement is 0, skip check
        if (requiredSecrets == 0) {
            return false
        }

        // Fetch stats
        val stats = PlayerStatsResolver.resolveStats(uuid)
        if (stats == null) {
            logger.warn("Failed to fetch stats for $username ($uuid)")
            return false
        }

        if (stats.secretsFound >= requiredSecrets) {
            logger.debugIf("$username has ${stats.secretsFound} secrets (required: $requiredSecrets) - OK")
            return false // Requirements met
        }

        logger.infoIf("$username has only ${stats.secretsFound} secrets (required: $requiredSecrets) - KICKING")
        kickForSecrets(username, stats.secretsFound, requiredSecrets)
        return true
    }

    /**
     * Check if a player should be kicked based on Kuudra completions
     *
     * @param username Player name
     * @param uuid Player UUID
     * @return true if kicked, false otherwise
     */
    suspend fun checkKuudraRuns(username: String, uuid: String): Boolean {
        val config = ConfigManager.config
        val requiredTierValue = config.kuudraRequiredTier
        val requiredRuns = config.kuudraRequiredRuns

        // If requirement is 0, skip check
        if (requiredRuns == 0) {
            return false
        }

        // The configured value is mapped to a tier; the tier's value is used as the key into the
        // per-tier run counts.
        val tier = KuudraTier.fromValue(requiredTierValue)

        // Fetch stats
        val stats = PlayerStatsResolver.resolveStats(uuid)
        if (stats == null) {
            logger.warn("Failed to fetch stats for $username ($uuid)")
            return false
        }

        // Get player's runs for that tier
        val playerRuns = stats.kuudraRuns[tier.value] ?: 0

        if (playerRuns >= requiredRuns) {
            logger.debugIf("$username has $playerRuns ${tier.value} runs (required: $requiredRuns) - OK")
            return false // Requirements met
        }

        logger.infoIf("$username has only $playerRuns ${tier.value} runs (required: $requiredRuns) - KICKING")
        kickForKuudraRuns(username, tier.displayName, playerRuns, requiredRuns)
        return true
    }

    /**
     * Kick a player for insufficient secrets (absolute)
     */
    private suspend fun kickForSecrets(username: String, playerSecrets: Int, required: Int) {
        val client = Minecraft.getInstance()

        // Check if we have leader permissions
        if (!PartyListener.isPartyLeader) {
            val warnMsg = "[PUN Manual Alert] $username has insufficient secrets for my requirements ($playerSecrets < $required required). Please review and kick if needed."

            val msg = TranslationManager.tr(
                "chat.kick.not_leader_secrets",
                "user" to username,
                "current" to "$playerSecrets",
                "required" to "$required"
            )

            WarnHelper.sendNotLeaderWithWarnButton(msg, username, warnMsg)
            return
        }

        logger.info("Kicking §c§l$username§e (Secrets: $playerSecrets < $required)")

        // Send kick reason if enabled
        if (ConfigManager.config.sendKickReason) {
            // The pause before the reason message and the longer pause before the kick keep the
            // reason in party chat ahead of the kick command.
            delay(150)
            // Placeholders are replaced literally, and the name is inserted first, so a username
            // that contains "{secrets}" or "{required}" would also be substituted.
            val msg = ConfigManager.config.dungeonsSecretsKickMessage
                .replace("{user}", username)
                .replace("{secrets}", playerSecrets.toString())
                .replace("{required}", required.toString())
            // Chat commands are queued onto the client thread with execute, because this coroutine
            // may be running on another thread.
            client.execute { ChatUtils.command("pc $msg", "Kick reason for $username (secrets)") }
        }

        // Kick player
        delay(600)
        client.execute { ChatUtils.command("p kick $username", "Kick $username (secrets: $playerSecrets < $required)") }
    }

    /**
     * Kick a player for insufficient secrets per run
     */
    private suspend fun kickForSecretsPerRun(username: String, playerRatio: Double, requiredRatio: Double, secrets: Int, runs: Int) {
        val client = Minecraft.getInstance()
        val formattedRatio = String.format("%.2f", playerRatio)
        // The requirement is shown with one decimal place and the player's ratio with two, so 4.96
        // against 4.96 appears as "4.96 < 5.0" in chat.
        val formattedRequired = String.format("%.1f", requiredRatio)

        // Check if we have leader permissions
        if (!PartyListener.isPartyLeader) {
            val warnMsg = "[PUN Manual Alert] $username has insufficient secrets/run ratio for my requirements ($formattedRatio < $formattedRequired required). Please review and kick if needed."

            val msg = TranslationManager.tr(
                "chat.kick.not_leader_spr",
                "user" to username,
                "current" to formattedRatio,
                "required" to formattedRequired
            )

            WarnHelper.sendNotLeaderWithWarnButton(msg, username, warnMsg)
            return
        }

        logger.info("Kicking §c§l$username§e (S/R: $formattedRatio < $formattedRequired)")

        // Send kick reason if enabled
        if (ConfigManager.config.sendKickReason) {
            delay(150)
            val msg = ConfigManager.config.dungeonsSecretsPerRunKickMessage
                .replace("{user}", username)
                .replace("{ratio}", formattedRatio)
                .replace("{required}", formattedRequired)
                .replace("{secrets}", secrets.toString())
                .replace("{runs}", runs.toString())
            client.execute { ChatUtils.command("pc $msg", "Kick reason for $username (S/R)") }
        }

        // Kick player
        delay(600)
        client.execute { ChatUtils.command("p kick $username", "Kick $username (S/R: $formattedRatio < $formattedRequired)") }
    }

    /**
     * Kick a player for insufficient Kuudra runs
     */
    private suspend fun kickForKuudraRuns(username: String, tier: String, playerRuns: Int, required: Int) {
        val client = Minecraft.getInstance()

        // Check if we have leader permissions
        if (!PartyListener.isPartyLeader) {
            val warnMsg = "[PUN Manual Alert] $username has insufficient Kuudra $tier runs for my requirements ($playerRuns < $required required). Please review and kick if needed."

            val msg = TranslationManager.tr(
                "chat.kick.not_leader_kuudra",
                "user" to username,
                "tier" to tier,
                "current" to "$playerRuns",
                "required" to "$required"
            )

            WarnHelper.sendNotLeaderWithWarnButton(msg, username, warnMsg)
            return
        }

        logger.info("Kicking §c§l$username§e (Kuudra $tier: $playerRuns < $required)")

        // Send kick reason if enabled
        if (ConfigManager.config.sendKickReason) {
            delay(150)
            val msg = ConfigManager.config.kuudraRunsKickMessage
                .replace("{user}", username)
                .replace("{tier}", tier.uppercase())
                .replace("{runs}", playerRuns.toString())
                .replace("{required}", required.toString())
            client.execute { ChatUtils.command("pc $msg", "Kick reason for $username (kuudra)") }
        }

        // Kick player
        delay(600)
        client.execute { ChatUtils.command("p kick $username", "Kick $username (Kuudra $tier: $playerRuns < $required)") }
    }
}
