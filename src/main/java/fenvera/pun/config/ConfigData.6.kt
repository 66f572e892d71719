package fenvera.pun.config

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a stored config missing any key still decodes, and a newly added
 * setting takes its default value instead of failing the load. The empty private _section strings
 * carry no settings. They only add named entries to the serialized form, one before each group,
 * and nothing in this class reads them. Placeholders in braces, such as {user}, {reason},
 * {secrets} and {required}, are substituted by the code that sends each message. The list fields
 * are mutable and default to new empty lists, so each instance starts with lists of its own. The
 * two cooldown and delay settings are declared val, so they are read only after load, while every
 * other setting can be changed at runtime. Time intervals are in milliseconds: 30000 is 30 seconds
 * between downtime reminders, and 500 is half a second before a requeue.
 */
@Serializable
class ConfigData(
    private val _sectionCore: String = "",
    var isEnabled: Boolean = false,
    var prefix: String = "§6§lPUN §r§b» ",
    private val _sectionAutoKick: String = "",
    var isAutoKickEnabled: Boolean = true,
    var sendKickReason: Boolean = true,
    var defaultKickReason: String = "No reason given !",
    var blacklistedLosersKickMessage: String = "[Jarvis] Kicking {user}... Reason: {reason}",
    var classKickMessage: String = "[Jarvis] {class} not allowed! Kicking {user}...",
    var dungeonsSecretsKickMessage: String = "[Jarvis] {user} doesn't have enough Secrets ({secrets} < {required})! Kicking...",
    var dungeonsSecretsPerRunKickMessage: String = "[Jarvis] {user} doesn't meet Secrets per Run requirement ({ratio} < {required} S/R)!",
    var kuudraRunsKickMessage: String = "[Jarvis] {user} doesn't have enough {tier} runs ({runs} < {required})! Kicking...",
    // Class filters
    private val _sectionClassFilters: String = "",
    var archerAllowed: Boolean = true,
    var berserkerAllowed: Boolean = true,
    var mageAllowed: Boolean = true,
    var dungeonsAllowMageBypass: Boolean = true,
    var tankAllowed: Boolean = true,
    var healerAllowed: Boolean = true,
    // Dungeons filters
    private val _sectionDungeonsFilters: String = "",
    var dungeonsRequiredSecrets: Int = 0,
    var dungeonsUseSecretsPerRun: Boolean = false,
    var dungeonsRequiredSecretsPerRun: Double = 0.0,
    // Kuudra filters
    private val _sectionKuudraFilters: String = "",
    var kuudraRequiredTier: String = "total",
    var kuudraRequiredRuns: Int = 0,
    // Bypass
    private val _sectionBypass: String = "",
    var friendBypassEnabled: Boolean = false,
    var guildBypassEnabled: Boolean = false,
    var isCustomRanksEnabled: Boolean = true,
    // Auto-requeue
    private val _sectionAutoRequeue: String = "",
    var isAutoRequeueEnabled: Boolean = false,
    var isAutoRequeueDungeonsEnabled: Boolean = true,
    var isAutoRequeueKuudraEnabled: Boolean = true,
    val requeueDelayMs: Int = 500,
    var downtimeReminderIntervalMs: Int = 30000,
    var downtimeRequestedMessage: String = "[Jarvis] Downtime requested by {players}. Please use !r or !ready when you're all set!",
    var downtimeReminderMessage: String = "[Jarvis] Waiting for {players}. Use !ready to start the run...",
    var allReadyMessage: String = "[Jarvis] Everyone's ready! Re-enabling Auto-Requeue...",
    var playerDisconnectedMessage: String = "[Jarvis] {player} disconnected from the server. Auto-requeue is paused until they rejoin....",
    // Party commands
    private val _sectionPartyCommands: String = "",
    var isPartyCommandsEnabled: Boolean = true,
    var partyCommandWhitelistOnly: Boolean = false,
    var partyCommandWhitelist: MutableList<String> = mutableListOf(),
    var partyCommandBlacklist: MutableList<String> = mutableListOf(),
    val partyCommandCooldownMs: Int = 200,
    var isPartyCmdWarpEnabled: Boolean = true,
    var isPartyCmdTransferEnabled: Boolean = true,
    var isPartyCmdAllInviteEnabled: Boolean = true,
    var isPartyCmdKickEnabled: Boolean = true,
    var isPartyCmdInviteEnabled: Boolean = true,
    var isPartyCmdCoordsEnabled: Boolean = true,
    var isPartyCmdJoinFloorEnabled: Boolean = true,
    var isPartyCmdJoinKuudraEnabled: Boolean = true,
    var isPartyCmdHelpEnabled: Boolean = true,
    var isPartyCmdStatsEnabled: Boolean = true,
    var isPartyCmdKickOfflineEnabled: Boolean = true,
    // DM commands
    private val _sectionDMCommands: String = "",
    var isDMCommandsEnabled: Boolean = false,
    var isDMCmdInviteEnabled: Boolean = true,
    var isDMCmdCoordsEnabled: Boolean = true,
    var isDMCmdHelpEnabled: Boolean = true,
    var isDMCmdStatsEnabled: Boolean = true,
    // QOL
    private val _sectionQol: String = "",
    var isPartyInviteSoundEnabled: Boolean = true,
    var partyInviteSoundVolume: Int = 12,
    var isPearlRefillEnabled: Boolean = false,
    var isPearlRefillInDungeonsEnabled: Boolean = true,
    var isPearlRefillInKuudraEnabled: Boolean = true,
    var pearlRefillTargetAmount: Int = 16,
    // Advanced
    private val _sectionAdvanced: String = "",
    var locale: String = "en_us",
    var telemetryPromptShown: Boolean = false,
    var isTelemetryEnabled: Boolean = false,
    var debugMode: Boolean = false
)
