package fenvera.pun.config

import kotlinx.serialization.Serializable

/**
 * Serializable data class: every field has a default, so a stored file missing any key still
 * decodes and takes the value shown here. The _section* strings are serialized like any other
 * property and carry KEY_SECTION_* constants, so they appear as marker entries in the output
 * between groups of settings. Fields declared val (the section markers, requeueDelayMs,
 * partyCommandCooldownMs) cannot be reassigned after construction; the rest are private var and
 * change only from inside the class. Timing values are in milliseconds as Int, so requeueDelayMs
 * of 10000 is 10 seconds and downtimeReminderIntervalMs of 120000 is 2 minutes. The default prefix
 * is "\$", an escaped dollar sign, because a bare $ starts a string template in Kotlin. The "$ "
 * in playerDisconnectedMessage is not followed by an identifier, so it stays a literal dollar sign
 * in the string. dungeonsRequiredSecretsPerRun is a Double so fractional thresholds such as 3.5
 * can be stored.
 */
@Serializable
data class ConfigData(
    
    private val _sectionCore: String = KEY_SECTION_CORE,
    private var isEnabled: Boolean = false,
    private var prefix: String = "\$",
    
    private val _sectionAutoKick: String = KEY_SECTION_AUTO_KICK,
    private var isAutoKickEnabled: Boolean = true,

    private var sendKickReason: Boolean = true,
    private var defaultKickReason: String = ":unlike:",
    private var blacklistedLosersKickMessage: String = ":icant:",
    private var classKickMessage: String = "bad class; w/ the associator",

    private var dungeonsSecretsKickMessage: String = ":icant: secrets",
    private var dungeonsSecretsPerRunKickMessage: String = "looser; secrets per run mismatch",
    private var kuudraRunsKickMessage: String = ":icant: runs",

    private val _sectionClassFilters: String = KEY_SECTION_CLASS_FILTERS,
    private var archerAllowed: Boolean = false,
    private var berserkerAllowed: Boolean = false,
    private var mageAllowed: Boolean = false,
    private var dungeonsAllowMageBypass: Boolean = false,   
    private var tankAllowed: Boolean = true,
    private var healerAllowed: Boolean = true,

    private val _sectionDungeonsFilters: String = KEY_SECTION_DUNGEONS_FILTERS,
    
    private var dungeonsRequiredSecrets: Int = 280,
    private var dungeonsUseSecretsPerRun: Boolean = true,
    private var dungeonsRequiredSecretsPerRun: Double = 3.5,

    private val _sectionKuudraFilters: String = KEY_SECTION_KUUDRA_FILTERS,
    
    private var kuudraRequiredTier: String = "Paid",
    private var kuudraRequiredRuns: Int = 1500,

    private val _sectionBypass: String = KEY_SECTION_BYPASS,
    
    private var friendBypassEnabled: Boolean = true,
    
    private var guildBypassEnabled: Boolean = true,
    
    private var isCustomRanksEnabled: Boolean = false,
    
    
    
    

    private val _sectionAutoRequeue: String = KEY_SECTION_AUTO_REQUEUE,
    private var isAutoRequeueEnabled: Boolean = false,
    private var isAutoRequeueDungeonsEnabled: Boolean = true,
    private var isAutoRequeueKuudraEnabled: Boolean = true,
    private val requeueDelayMs: Int = 10000,
    private var downtimeReminderIntervalMs: Int = 120000,
    private var downtimeRequestedMessage: String = "ready requested",
    private var downtimeReminderMessage: String = "waiting for the party",
    private var allReadyMessage: String = "everybody is here! running again",
    private var playerDisconnectedMessage: String = "heads up, $ just lagged",

    
    private val _sectionPartyCommands: String = KEY_SECTION_PARTY_COMMANDS,
    private var isPartyCommandsEnabled: Boolean = true,
    private var partyCommandWhitelistOnly: Boolean = false,  
    private var partyCommandWhitelist: List<String> = listOf("player_one", "player_two", "player_three"),
    private var partyCommandBlacklist: List<String> = listOf("player_four"),
    private val partyCommandCooldownMs: Int = 5000,           

    private var isPartyCmdWarpEnabled: Boolean = true,
    private var isPartyCmdTransferEnabled: Boolean = true,
    private var isPartyCmdAllInviteEnabled: Boolean = true,
    private var isPartyCmdKickEnabled: Boolean = true,
    private var isPartyCmdInviteEnabled: Boolean = true,
    
    private var isPartyCmdCoordsEnabled: Boolean = false,       
    
    private var isPartyCmdJoinFloorEnabled: Boolean = false,    
    private var isPartyCmdJoinKuudraEnabled: Boolean = false,   
    
    private var isPartyCmdHelpEnabled: Boolean = true,
    private var isPartyCmdStatsEnabled: Boolean = true,
    
    private var isPartyCmdKickOfflineEnabled: Boolean = true,   

    
    private val _sectionDMCommands: String = KEY_SECTION_DM_COMMANDS,
    private var isDMCommandsEnabled: Boolean = false,           
    private var isDMCmdInviteEnabled: Boolean = true,
    private var isDMCmdCoordsEnabled: Boolean = false,
    private var isDMCmdHelpEnabled: Boolean = true,
    private var isDMCmdStatsEnabled: Boolean = true,

    private val _sectionQol: String = KEY_SECTION_QOL,
    
    
    private var isPartyInviteSoundEnabled: Boolean = true,
    private var partyInviteSoundVolume: Int = 80,
    
    private var isPearlRefillEnabled: Boolean = false,          
    private var isPearlRefillInDungeonsEnabled: Boolean = true, 
    private var isPearlRefillInKuudraEnabled: Boolean = false,  
    private var pearlRefillTargetAmount: Int = 16,

    private val _sectionAdvanced: String = KEY_SECTION_ADVANCED,
    
    private var locale: String = "en_us",
    
    private var telemetryPromptShown: Boolean = false,

    private var isTelemetryEnabled: Boolean = false,

    private var debugMode: Boolean = false
)
