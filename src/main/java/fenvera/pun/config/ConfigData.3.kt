package fenvera.pun.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigData(
    // CORE SETTINGS
    val _sectionCore: String = "==================== Core Settings ====================",
    var isEnabled: Boolean = true,
    var prefix: String = "!pun",
    
    // AUTO KICK SETTINGS
    val _sectionAutoKick: String = "================= Auto Kick Settings =================",
    var isAutoKickEnabled: Boolean = true,
    var sendKickReason: Boolean = true,
    var defaultKickReason: String = "Not meeting requirements.",
    var blacklistedLosersKickMessage: String = "Blacklisted Loser.",
    var classKickMessage: String = "Class filtered.",
    var dungeonsSecretsKickMessage: String = "Not meeting secrets requirement.",
    var dungeonsSecretsPerRunKickMessage: String = "Not meeting secrets/run requirement.",
    var kuudraRunsKickMessage: String = "Not meeting Kuudra runs requirement.",
    
    // CLASS FILTERS
    val _sectionClassFilters: String = "=================== Class Filters ===================",
    var archerAllowed: Boolean = true,
    var berserkerAllowed: Boolean = true,
    var mageAllowed: Boolean = true,
    var dungeonsAllowMageBypass: Boolean = true,
    var tankAllowed: Boolean = true,
    var healerAllowed: Boolean = true,
    
    // DUNGEONS FILTERS
    val _sectionDungeonsFilters: String = "================ Dungeons Filters ================",
    var dungeonsRequiredSecrets: Int = 0,
    var dungeonsUseSecretsPerRun: Boolean = false,
    var dungeonsRequiredSecretsPerRun: Double = 0.0,
    
    // KUUDRA FILTERS
    val _sectionKuudraFilters: String = "================ Kuudra Filters ================",
    var kuudraRequiredTier: String = "HOT",
    var kuudraRequiredRuns: Int = 0,
    
    // BYPASS OPTIONS
    val _sectionBypass: String = "================== Bypass Options ==================",
    var friendBypassEnabled: Boolean = true,
    var guildBypassEnabled: Boolean = false,
    var isCustomRanksEnabled: Boolean = true,
    
    // AUTO REQUEUE SETTINGS
    val _sectionAutoRequeue: String = "================= Auto Requeue Settings =================",
    var isAutoRequeueEnabled: Boolean = true,
    var isAutoRequeueDungeonsEnabled: Boolean = true,
    var isAutoRequeueKuudraEnabled: Boolean = true,
    val requeueDelayMs: Int = 3000,
    var downtimeReminderIntervalMs: Int = 10,
    var downtimeRequestedMessage: String = "Waiting for party leader to kick players...",
    var downtimeReminderMessage: String = "Still waiting for party leader to kick players...",
    var allReadyMessage: String = "All players meets requirements, still waiting for party leader...",
    var playerDisconnectedMessage: String = "A player disconnected, kicked player has been requeued",
    
    // PARTY COMMANDS
    val _sectionPartyCommands: String = "================= Party Commands Settings =================",
    var isPartyCommandsEnabled: Boolean = true,
    var partyCommandWhitelistOnly: Boolean = false,
    var partyCommandWhitelist: List<String> = emptyList(),
    var partyCommandBlacklist: List<String> = emptyList(),
    val partyCommandCooldownMs: Int = 5000,
    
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
    
    // DM COMMANDS
    @SerialName("==================== DM Commands Settings ====================")
    val _sectionDMCommands: String = "",
    var isDMCommandsEnabled: Boolean = true,
    var isDMCmdInviteEnabled: Boolean = true,
    var isDMCmdCoordsEnabled: Boolean = true,
    var isDMCmdHelpEnabled: Boolean = true,
    var isDMCmdStatsEnabled: Boolean = true,
    
    // QOL FEATURES
    @SerialName("========================= QOL Settings =========================")
    val _sectionQol: String = "",
    var isPartyInviteSoundEnabled: Boolean = false,
    var partyInviteSoundVolume: Int = 100,
    
    var isPearlRefillEnabled: Boolean = false,
    var isPearlRefillInDungeonsEnabled: Boolean = false,
    var isPearlRefillInKuudraEnabled: Boolean = false,
    
    var pearlRefillTargetAmount: Int = 16,
    
    // ADVANCED SETTINGS
    @SerialName("====================== Advanced Settings ======================")
    val _sectionAdvanced: String = "",
    var locale: String = "en_us",
    var telemetryPromptShown: Boolean = false,
    var isTelemetryEnabled: Boolean = false,
    var debugMode: Boolean = false
)
