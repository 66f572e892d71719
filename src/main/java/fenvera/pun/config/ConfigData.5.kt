package fenvera.pun.config

import kotlinx.serialization.Serializable

/** Serializable mod configuration; every field has a default value. */
@Serializable
data class ConfigData (
    // ── § 01 Core ─────────────────────────────────────────────────────────────
    @Comment("§ 01 — Core")
    private val _sectionCore: String = "",
    private var isEnabled: Boolean = false,
    private var prefix: String = "\u00A76\u00A7lPUN \u00A7r\u00A7b\u00BB ",

    // ── § 02 Auto Kick ────────────────────────────────────────────────────────
    @Comment("§ 02 — Auto Kick")
    private val _sectionAutoKick: String = "",
    private var isAutoKickEnabled: Boolean = true,
    private var sendKickReason: Boolean = true,
    private var defaultKickReason: String = "No reason given !",
    private var blacklistedLosersKickMessage: String =
        "[Jarvis] Kicking {user}... Reason: {reason}",
    private var classKickMessage: String =
        "[Jarvis] {class} not allowed! Kicking {user}...",
    private var dungeonsSecretsKickMessage: String =
        "[Jarvis] {user} doesn't have enough Secrets ({secrets} < {required})! Kicking...",
    private var dungeonsSecretsPerRunKickMessage: String =
        "[Jarvis] {user} doesn't meet Secrets per Run requirement ({ratio} < {required} S/R)!",
    private var kuudraRunsKickMessage: String =
        "[Jarvis] {user} doesn't have enough {tier} runs ({runs} < {required})! Kicking...",

    // ── § 03 Class Filters ────────────────────────────────────────────────────
    @Comment("§ 03 — Class Filters")
    private val _sectionClassFilters: String = "",
    private var archerAllowed: Boolean = true,
    private var berserkerAllowed: Boolean = true,
    private var mageAllowed: Boolean = true,
    private var dungeonsAllowMageBypass: Boolean = true,
    private var tankAllowed: Boolean = true,
    private var healerAllowed: Boolean = true,

    // ── § 04 Dungeon Filters ──────────────────────────────────────────────────
    @Comment("§ 04 — Dungeon Filters")
    private val _sectionDungeonsFilters: String = "",
    private var dungeonsRequiredSecrets: Int = 0,
    private var dungeonsUseSecretsPerRun: Boolean = false,
    private var dungeonsRequiredSecretsPerRun: Double = 0.0,

    // ── § 05 Kuudra Filters ───────────────────────────────────────────────────
    @Comment("§ 05 — Kuudra Filters")
    private val _sectionKuudraFilters: String = "",
    private var kuudraRequiredTier: String = "total",
    private var kuudraRequiredRuns: Int = 0,

    // ── § 06 Bypass ───────────────────────────────────────────────────────────
    @Comment("§ 06 — Bypass")
    private val _sectionBypass: String = "",
    private var friendBypassEnabled: Boolean = false,
    private var guildBypassEnabled: Boolean = false,
    private var isCustomRanksEnabled: Boolean = true,

    // ── § 07 Auto Requeue ─────────────────────────────────────────────────────
    @Comment("§ 07 — Auto Requeue")
    private val _sectionAutoRequeue: String = "",
    private var isAutoRequeueEnabled: Boolean = false,
    private var isAutoRequeueDungeonsEnabled: Boolean = true,
    private var isAutoRequeueKuudraEnabled: Boolean = true,
    private val requeueDelayMs: Int = 500,
    private var downtimeReminderIntervalMs: Int = 30000,
    private var downtimeRequestedMessage: String =
        "[Jarvis] Downtime requested by {players}. Please use !r or !ready when you're all set!",
    private var downtimeReminderMessage: String =
        "[Jarvis] Waiting for {players}. Use !ready to start the run...",
    private var allReadyMessage: String =
        "[Jarvis] Everyone's ready! Re-enabling Auto-Requeue...",
    private var playerDisconnectedMessage: String =
        "[Jarvis] {player} disconnected from the server. Auto-requeue is paused until they rejoin....",

    // ── § 08 Party Commands ───────────────────────────────────────────────────
    @Comment("§ 08 — Party Commands")
    private val _sectionPartyCommands: String = "",
    private var isPartyCommandsEnabled: Boolean = true,
    private var partyCommandWhitelistOnly: Boolean = false,
    private var partyCommandWhitelist: List<String> = mutableListOf(),
    private var partyCommandBlacklist: List<String> = mutableListOf(),
    private val partyCommandCooldownMs: Int = 200,
    private var isPartyCmdWarpEnabled: Boolean = true,
    private var isPartyCmdTransferEnabled: Boolean = true,
    private var isPartyCmdAllInviteEnabled: Boolean = true,
    private var isPartyCmdKickEnabled: Boolean = true,
    private var isPartyCmdInviteEnabled: Boolean = true,
    private var isPartyCmdCoordsEnabled: Boolean = true,
    private var isPartyCmdJoinFloorEnabled: Boolean = true,
    private var isPartyCmdJoinKuudraEnabled: Boolean = true,
    private var isPartyCmdHelpEnabled: Boolean = true,
    private var isPartyCmdStatsEnabled: Boolean = true,
    private var isPartyCmdKickOfflineEnabled: Boolean = true,

    // ── § 09 DM Commands ──────────────────────────────────────────────────────
    @Comment("§ 09 — DM Commands")
    private val _sectionDMCommands: String = "",
    private var isDMCommandsEnabled: Boolean = false,
    private var isDMCmdInviteEnabled: Boolean = true,
    private var isDMCmdCoordsEnabled: Boolean = true,
    private var isDMCmdHelpEnabled: Boolean = true,
    private var isDMCmdStatsEnabled: Boolean = true,

    // ── § 10 Quality of Life ──────────────────────────────────────────────────
    @Comment("§ 10 — Quality of Life")
    private val _sectionQol: String = "",
    private var isPartyInviteSoundEnabled: Boolean = true,
    private var partyInviteSoundVolume: Int = 12,
    private var isPearlRefillEnabled: Boolean = false,
    private var isPearlRefillInDungeonsEnabled: Boolean = true,
    private var isPearlRefillInKuudraEnabled: Boolean = true,
    private var pearlRefillTargetAmount: Int = 16,

    // ── § 11 Advanced ─────────────────────────────────────────────────────────
    @Comment("§ 11 — Advanced")
    private val _sectionAdvanced: String = "",
    private var locale: String = "en_us",
    private var telemetryPromptShown: Boolean = false,
    private var isTelemetryEnabled: Boolean = false,
    private var debugMode: Boolean = false,
) {
    
}
