package fenvera.pun.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The _section* properties hold no settings; their serial names act as section headers in the saved config.
@Serializable
data class ConfigData(
    @SerialName("========================= Core Settings =========================")
    val _sectionCore: String = "",
    var isEnabled: Boolean = false,
    var prefix: String = "§6§lPUN §r§b» ",

    @SerialName("======================= Auto-Kick Settings =======================")
    val _sectionAutoKick: String = "",
    var isAutoKickEnabled: Boolean = true,
    var sendKickReason: Boolean = true,
    var defaultKickReason: String = "No reason given !",
    var blacklistedLosersKickMessage: String = "[Jarvis] Kicking {user}... Reason: {reason}",
    var classKickMessage: String = "[Jarvis] {class} not allowed! Kicking {user}...",
    var dungeonsSecretsKickMessage: String = "[Jarvis] {user} doesn't have enough Secrets ({secrets} < {required})! Kicking...",
    var dungeonsSecretsPerRunKickMessage: String = "[Jarvis] {user} doesn't meet Secrets per Run requirement ({ratio} < {required} S/R)!",
    var kuudraRunsKickMessage: String = "[Jarvis] {user} doesn't have enough {tier} runs ({runs} < {required})! Kicking...",

    @SerialName("======================= Class Filters =======================")
    val _sectionClassFilters: String = "",
    var archerAllowed: Boolean = true,
    var berserkerAllowed: Boolean = true,
    var mageAllowed: Boolean = true,
    var dungeonsAllowMageBypass: Boolean = true,
    var tankAllowed: Boolean = true,
    var healerAllowed: Boolean = true,

    @SerialName("===================== Dungeons Filters ======================")
    val _sectionDungeonsFilters: String = "",
    var dungeonsRequiredSecrets: Int = 0,
    var dungeonsUseSecretsPerRun: Boolean = false,
    var dungeonsRequiredSecretsPerRun: Double = 0.0,

    @SerialName("====================== Kuudra Filters ======================")
    val _sectionKuudraFilters: String = "",
    var kuudraRequiredTier: String = "total",
    var kuudraRequiredRuns: Int = 0,

    @SerialName("======================= Bypass Settings =======================")
    val _sectionBypass: String = "",
    var friendBypassEnabled: Boolean = false,
    var guildBypassEnabled: Boolean = false,
    var isCustomRanksEnabled: Boolean = true,

    @SerialName("==================== Auto-Requeue Settings ====================")
    val _sectionAutoRequeue: String = "",
    var isAutoRequeueEnabled: Boolean = false,
    var isAutoRequeueDungeonsEnabled: Boolean = true,
    var isAutoRequeueKuudraEnabled: Boolean = true,
    val requeueDelayMs: Int = 500,
    var downtimeReminderIntervalMs: Int = 30000,
    var downtimeRequestedMessage: String = "[Jarvis] Downtime requested by {players}. Please use !r or !ready when you're all set!",
    var downtimeReminderMessage: String = "[Jarvis] Waiting for {players}. Use !ready to start the run...",
    var allReadyMessage: String = "[Jarvis] Everyone's ready! Re-enabling Auto-Requeue...",
    var playerDisconnectedMessage: String = "[Jarvis] {player} disconnected from the server. Auto-requeue is paused until they rejoin....",

    @SerialName("=================== Chat Commands Settings ===================")
    val _sectionPartyCommands: String = "",
    var isPartyCommandsEnabled: Boolean = true,
    var partyCommandWhitelistOnly: Boolean = false,
    var partyCommandWhitelist: MutableList<String> = mutableListOf(),
    var partyCommandBlacklist: MutableList<String> = mutableListOf(),
    val partyCommandCooldownMs: Int = 200,
    var isPartyCmdWarpEnabled: Boolean = true,
)
