/*
 * Holds every user setting of the mod in one kotlinx-serializable data class, with a default for
 * each property, so a stored document that lacks any key still decodes and the missing settings
 * take their defaults. Settings are grouped by read-only properties whose names start with an
 * underscore; their fixed label strings only mark groups in the serialized form and carry no
 * setting. Most settings are var, so other code can change them on the live instance.
 * requeueDelayMs, partyCommandCooldownMs and the section labels are val, so they change only
 * through decoding or copy().
 */
package fenvera.pun.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigData(
    // ──── Общие ────
    @SerialName("_section_core") val _sectionCore: String = "Core Settings",
    @SerialName("isEnabled") var isEnabled: Boolean = true,
    @SerialName("prefix") var prefix: String = "&#f8baba&l[Pun] ",

    // ──── Авто-кик ────
    @SerialName("_section_auto_kick") val _sectionAutoKick: String = "Auto-Kick",
    @SerialName("isAutoKickEnabled") var isAutoKickEnabled: Boolean = true,
    @SerialName("sendKickReason") var sendKickReason: Boolean = true,
    @SerialName("defaultKickReason") var defaultKickReason: String = "Internal Kick",
    @SerialName("blacklistedLosersKickMessage") var blacklistedLosersKickMessage: String = "P1 FILTER [Blacklisted Loser]",
    @SerialName("classKickMessage") var classKickMessage: String = "P1 FILTER [Wrong Class]",
    @SerialName("dungeonsSecretsKickMessage") var dungeonsSecretsKickMessage: String = "P1 FILTER [Not Enough Secrets]",
    @SerialName("dungeonsSecretsPerRunKickMessage") var dungeonsSecretsPerRunKickMessage: String = "P1 FILTER [Not Enough Secrets Per Run]",
    @SerialName("kuudraRunsKickMessage") var kuudraRunsKickMessage: String = "P1 FILTER [Not Enough Kuudra Runs]",

    // ──── Фильтры классов ────
    @SerialName("_section_class_filters") val _sectionClassFilters: String = "Class Filters",
    @SerialName("archerAllowed") var archerAllowed: Boolean = false,
    @SerialName("berserkerAllowed") var berserkerAllowed: Boolean = false,
    @SerialName("mageAllowed") var mageAllowed: Boolean = false,
    @SerialName("dungeonsAllowMageBypass") var dungeonsAllowMageBypass: Boolean = false,
    @SerialName("tankAllowed") var tankAllowed: Boolean = false,
    @SerialName("healerAllowed") var healerAllowed: Boolean = false,

    // ──── Фильтры данженов ────
    @SerialName("_section_dungeons_filters") val _sectionDungeonsFilters: String = "Dungeons Filters",
    @SerialName("dungeonsRequiredSecrets") var dungeonsRequiredSecrets: Int = 3500,
    @SerialName("dungeonsUseSecretsPerRun") var dungeonsUseSecretsPerRun: Boolean = false,
    @SerialName("dungeonsRequiredSecretsPerRun") var dungeonsRequiredSecretsPerRun: Double = 8.5,

    // ──── Фильтры Кудры ────
    @SerialName("_section_kuudra_filters") val _sectionKuudraFilters: String = "Kuudra Filters",
    @SerialName("kuudraRequiredTier") var kuudraRequiredTier: String = "t3",
    @SerialName("kuudraRequiredRuns") var kuudraRequiredRuns: Int = 100,

    // ──── Байпасы ────
    @SerialName("_section_bypass") val _sectionBypass: String = "Bypass Settings",
    @SerialName("friendBypassEnabled") var friendBypassEnabled: Boolean = false,
    @SerialName("guildBypassEnabled") var guildBypassEnabled: Boolean = false,
    @SerialName("isCustomRanksEnabled") var isCustomRanksEnabled: Boolean = false,

    // ──── Авто-реквкет ────
    @SerialName("_section_auto_requeue") val _sectionAutoRequeue: String = "Auto-Requeue",
    @SerialName("isAutoRequeueEnabled") var isAutoRequeueEnabled: Boolean = false,
    @SerialName("isAutoRequeueDungeonsEnabled") var isAutoRequeueDungeonsEnabled: Boolean = false,
    @SerialName("isAutoRequeueKuudraEnabled") var isAutoRequeueKuudraEnabled: Boolean = false,
    @SerialName("requeueDelayMs") val requeueDelayMs: Int = 500,
    @SerialName("downtimeReminderIntervalMs") var downtimeReminderIntervalMs: Int = 3000,
    @SerialName("downtimeRequestedMessage") var downtimeRequestedMessage: String = "[Pun]Pause until {players}!",
    @SerialName("downtimeReminderMessage") var downtimeReminderMessage: String = "[Pun]Pause until {players}!",
    @SerialName("allReadyMessage") var allReadyMessage: String = "[Pun]All players ready for Kuudra!",
    @SerialName("playerDisconnectedMessage") var playerDisconnectedMessage: String = "[Pun]{player} disconnected, removing from ready list.",

    // ──── Команды в пати ────
    @SerialName("_section_party_commands") val _sectionPartyCommands: String = "Party Commands",
    @SerialName("isPartyCommandsEnabled") var isPartyCommandsEnabled: Boolean = false,
    @SerialName("partyCommandWhitelistOnly") var partyCommandWhitelistOnly: Boolean = false,
    @SerialName("partyCommandWhitelist") var partyCommandWhitelist: MutableList<String> = mutableListOf(),
    @SerialName("partyCommandBlacklist") var partyCommandBlacklist: MutableList<String> = mutableListOf(),
    @SerialName("partyCommandCooldownMs") val partyCommandCooldownMs: Int = 3000,
    @SerialName("isPartyCmdWarpEnabled") var isPartyCmdWarpEnabled: Boolean = true,
    @SerialName("isPartyCmdTransferEnabled") var isPartyCmdTransferEnabled: Boolean = true,
    @SerialName("isPartyCmdAllInviteEnabled") var isPartyCmdAllInviteEnabled: Boolean = true,
    @SerialName("isPartyCmdKickEnabled") var isPartyCmdKickEnabled: Boolean = true,
    @SerialName("isPartyCmdInviteEnabled") var isPartyCmdInviteEnabled: Boolean = true,
    @SerialName("isPartyCmdCoordsEnabled") var isPartyCmdCoordsEnabled: Boolean = true,
    @SerialName("isPartyCmdJoinFloorEnabled") var isPartyCmdJoinFloorEnabled: Boolean = true,
    @SerialName("isPartyCmdJoinKuudraEnabled") var isPartyCmdJoinKuudraEnabled: Boolean = true,
    @SerialName("isPartyCmdHelpEnabled") var isPartyCmdHelpEnabled: Boolean = true,
    @SerialName("isPartyCmdStatsEnabled") var isPartyCmdStatsEnabled: Boolean = true,
    @SerialName("isPartyCmdKickOfflineEnabled") var isPartyCmdKickOfflineEnabled: Boolean = true,

    // ──── DM-команды ────
    @SerialName("_section_dm_commands") val _sectionDMCommands: String = "DM Commands",
    @SerialName("isDMCommandsEnabled") var isDMCommandsEnabled: Boolean = false,
    @SerialName("isDMCmdInviteEnabled") var isDMCmdInviteEnabled: Boolean = true,
    @SerialName("isDMCmdCoordsEnabled") var isDMCmdCoordsEnabled: Boolean = true,
    @SerialName("isDMCmdHelpEnabled") var isDMCmdHelpEnabled: Boolean = true,
    @SerialName("isDMCmdStatsEnabled") var isDMCmdStatsEnabled: Boolean = true,

    // ──── Качество жизни ────
    @SerialName("_section_qol") val _sectionQol: String = "Quality of Life",
    @SerialName("isPartyInviteSoundEnabled") var isPartyInviteSoundEnabled: Boolean = true,
    @SerialName("partyInviteSoundVolume") var partyInviteSoundVolume: Int = 100,
    @SerialName("isPearlRefillEnabled") var isPearlRefillEnabled: Boolean = false,
    @SerialName("isPearlRefillInDungeonsEnabled") var isPearlRefillInDungeonsEnabled: Boolean = false,
    @SerialName("isPearlRefillInKuudraEnabled") var isPearlRefillInKuudraEnabled: Boolean = false,
    @SerialName("pearlRefillTargetAmount") var pearlRefillTargetAmount: Int = 16,

    // ──── Расширенное ────
    @SerialName("_section_advanced") val _sectionAdvanced: String = "Advanced",
    @SerialName("locale") var locale: String = "en_UK",
    @SerialName("telemetryPromptShown") var telemetryPromptShown: Boolean = false,
    @SerialName("isTelemetryEnabled") var isTelemetryEnabled: Boolean = false,
    @SerialName("debugMode") var debugMode: Boolean = false
)
