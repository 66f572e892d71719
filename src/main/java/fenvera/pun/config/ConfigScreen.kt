/*
 * Holds the mod's editable settings as a tree of nested option groups that the Lattice library
 * turns into a config screen, and copies them to and from ConfigManager.config. Each annotated var
 * becomes one option; custom-widget annotations name, by string, a private method that builds the
 * control, and show-if annotations name a predicate that hides dependent options while a parent
 * toggle is off. The expected order is loadFromConfig to fill the tree from the stored config,
 * then edits through the widgets, then saveToConfig to write every field back and persist once.
 * Some values are held here as richer types (enums, SupportedLocale) and converted to stored
 * values or codes on the way in and out, and the prefix has its & characters rewritten to § on
 * save.
 */
package fenvera.pun.config

import com.moulberry.lattice.LatticeDynamicFrequency
import com.moulberry.lattice.WidgetFunction
import com.moulberry.lattice.annotation.LatticeCategory
import com.moulberry.lattice.annotation.LatticeOption
import com.moulberry.lattice.annotation.constraint.LatticeIntRange
import com.moulberry.lattice.annotation.constraint.LatticeShowIf
import com.moulberry.lattice.annotation.widget.LatticeWidgetCustom
import com.moulberry.lattice.annotation.widget.LatticeWidgetSlider
import com.moulberry.lattice.annotation.widget.LatticeWidgetTextArea
import com.moulberry.lattice.annotation.widget.LatticeWidgetTextField

import fenvera.pun.config.widget.CustomDropdownWidget
import fenvera.pun.config.widget.MageSettingsWidget
import fenvera.pun.config.widget.SecretsThresholdWidget
import fenvera.pun.config.widget.StyledToggleWidget
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.i18n.TranslationManager.SupportedLocale
import fenvera.pun.utils.KuudraTier
import fenvera.pun.utils.RequiredKuudraRuns
import fenvera.pun.utils.RequiredSecrets
import fenvera.pun.utils.RequiredSecretsPerRun

import java.util.function.Consumer
import java.util.function.Supplier

/**
 * Each top-level var is the root of one category, and every nested group is built eagerly with its
 * defaults, so a fresh instance shows default values until loadFromConfig overwrites them.
 */
class ConfigScreen {
  /**
   * Category names, option titles and descriptions are passed as translation keys with translate =
   * true, so the text shown depends on the active locale rather than on these strings.
   */
  @LatticeCategory(name = "config.general.title", translate = true)
  var general = General()

  /**
   * Master switch, chat prefix and custom-ranks toggle; all three are plain fields copied
   * one-to-one by loadFromConfig and saveToConfig, except that the prefix is rewritten on save.
   */
  class General {
    @LatticeOption(title = "config.general.enable_mod", description = "config.general.enable_mod.desc", translate = true)
    @LatticeWidgetCustom(function = "enableModWidget")
    var isEnabled: Boolean = true

    // Typed with & codes. saveToConfig passes it through convertColorCodes, so the default "&aPUN
    // &r&b> " is stored as "§aPUN §r§b> "; loadFromConfig copies the stored text back unchanged,
    // so after a save and reload the field holds § characters instead of &.
    @LatticeOption(title = "config.general.prefix", description = "config.general.prefix.desc", translate = true)
    @LatticeWidgetTextField
    var prefix: String = "&aPUN &r&b> "

    // Persisted under isCustomRanksEnabled; the option title key and the field name differ, so
    // search by the config property when tracing its use.
    @LatticeOption(title = "config.general.puncosmetics", description = "config.general.puncosmetics.desc", translate = true)
    @LatticeWidgetCustom(function = "customRanksWidget")
    var customRanksEnabled: Boolean = true

    // Found through the string in @LatticeWidgetCustom rather than by a Kotlin call, which is why
    // the unused warning is suppressed; renaming the method without changing that string breaks
    // the link. It receives the option's getter and setter and hands both to a styled toggle
    // labelled with the translated title key, and every other toggle-builder in this tree follows
    // the same pattern.
    @Suppress("unused")
    private fun enableModWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.general.enable_mod"), s, c)

    @Suppress("unused")
    private fun customRanksWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.general.puncosmetics"), s, c)
  }

  /**
   * Everything in this category except the autoKick toggle itself is hidden while auto-kick is
   * off.
   */
  @LatticeCategory(name = "config.filters.title", translate = true)
  var filters = Filters()

  /**
   * The autoKickEnabled toggle gates the send-reason option and all four sub-categories through
   * one shared predicate, so adding a new group here needs the same show-if annotation to follow
   * that switch.
   */
  class Filters {
    @LatticeOption(title = "config.filters.autokick.enable", description = "config.filters.autokick.enable.desc", translate = true)
    @LatticeWidgetCustom(function = "autoKickWidget")
    var autoKickEnabled: Boolean = true

    // Predicate looked up by name from the show-if annotations below. With EVERY_TICK frequency it
    // is re-checked each tick, so flipping the toggle shows or hides the dependent entries at
    // once. Hidden entries keep their values, and saveToConfig still writes them.
    private fun checkIsAutoKickEnabled() = autoKickEnabled

    @LatticeShowIf(function = "checkIsAutoKickEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeOption(title = "config.filters.autokick.send_reason", description = "config.filters.autokick.send_reason.desc", translate = true)
    @LatticeWidgetCustom(function = "sendKickReasonWidget")
    var sendKickReason = true

    // A sub-category accepts the same show-if as a single option, so the whole Bypass group
    // disappears together with the toggle.
    @LatticeShowIf(function = "checkIsAutoKickEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeCategory(name = "config.bypass.title", translate = true)
    var bypass = Bypass()

    @LatticeShowIf(function = "checkIsAutoKickEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeCategory(name = "config.filters.dungeons.title", translate = true)
    var dungeons = Dungeons()

    @LatticeShowIf(function = "checkIsAutoKickEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeCategory(name = "config.filters.kuudra.title", translate = true)
    var kuudra = Kuudra()

    @LatticeShowIf(function = "checkIsAutoKickEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeCategory(name = "config.kick_messages.title", translate = true)
    var kickMessages = KickMessages()

    @Suppress("unused")
    private fun autoKickWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.filters.autokick.enable"), s, c)

    @Suppress("unused")
    private fun sendKickReasonWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.filters.autokick.send_reason"), s, c)

    // Two independent toggles, both off by default, persisted as friendBypassEnabled and
    // guildBypassEnabled.
    class Bypass {
      @LatticeOption(title = "config.bypass.friend", description = "config.bypass.friend.desc", translate = true)
      @LatticeWidgetCustom(function = "friendBypassWidget")
      var friendBypassEnabled: Boolean = false

      @LatticeOption(title = "config.bypass.guild", description = "config.bypass.guild.desc", translate = true)
      @LatticeWidgetCustom(function = "guildBypassWidget")
      var guildBypassEnabled: Boolean = false

      @Suppress("unused")
      private fun friendBypassWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.bypass.friend"), s, c)

      @Suppress("unused")
      private fun guildBypassWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.bypass.guild"), s, c)
    }

    // Four class toggles are ordinary fields bound by the library. Mage and the secrets rules are
    // instead edited through composite widgets attached to Int placeholder options, so
    // mageAllowed, dungeonsBypassMageSecrets, useSecretsPerRun, requiredSecrets and
    // requiredSecretsPerRun carry no annotation and reach the screen only through those widgets.
    class Dungeons {
      @LatticeOption(title = "config.filters.allow_archer", description = "config.filters.allow_archer.desc", translate = true)
      @LatticeWidgetCustom(function = "archerWidget")
      var archerAllowed: Boolean = true

      @LatticeOption(title = "config.filters.allow_berserker", description = "config.filters.allow_berserker.desc", translate = true)
      @LatticeWidgetCustom(function = "berserkerWidget")
      var berserkerAllowed: Boolean = true

      // Placeholder option; its widget edits mageAllowed and dungeonsBypassMageSecrets
      @LatticeOption(title = "config.filters.allow_mage", description = "config.filters.allow_mage.desc", translate = true)
      @LatticeWidgetCustom(function = "mageSettingsWidget")
      var mageSettingsDummy: Int = 0

      /**
       * Unannotated, so the library does not render it directly; MageSettingsWidget reads and
       * writes it through the closures in mageSettingsWidget, and load and save copy it like any
       * other field.
       */
      var mageAllowed: Boolean = true

      /**
       * Persisted under dungeonsAllowMageBypass; the name differs between this field and the
       * config property.
       */
      var dungeonsBypassMageSecrets: Boolean = true

      @LatticeOption(title = "config.filters.allow_tank", description = "config.filters.allow_tank.desc", translate = true)
      @LatticeWidgetCustom(function = "tankWidget")
      var tankAllowed: Boolean = true

      @LatticeOption(title = "config.filters.allow_healer", description = "config.filters.allow_healer.desc", translate = true)
      @LatticeWidgetCustom(function = "healerWidget")
      var healerAllowed: Boolean = true

      /**
       * Edited together with both threshold fields by SecretsThresholdWidget and persisted as
       * dungeonsUseSecretsPerRun.
       */
      var useSecretsPerRun: Boolean = false

      /**
       * Held as an enum here; saveToConfig stores its .value and loadFromConfig rebuilds it with
       * RequiredSecrets.fromValue. Default NONE.
       */
      var requiredSecrets: RequiredSecrets = RequiredSecrets.NONE

      /**
       * Same round trip as requiredSecrets, through RequiredSecretsPerRun.value and
       * RequiredSecretsPerRun.fromValue.
       */
      var requiredSecretsPerRun: RequiredSecretsPerRun = RequiredSecretsPerRun.NONE

      // Placeholder option; its widget edits the secrets requirements above
      @LatticeOption(title = "config.filters.secrets_threshold", description = "config.filters.secrets_threshold.desc", translate = true)
      @LatticeWidgetCustom(function = "secretsThresholdWidget")
      var secretsThresholdDummy: Int = 0

      @Suppress("unused")
      private fun archerWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.filters.allow_archer"), s, c)

      @Suppress("unused")
      private fun berserkerWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.filters.allow_berserker"), s, c)

      /**
       * Returns a WidgetFunction that the library calls with a font, title, description and width;
       * it builds a MageSettingsWidget at 0,0, 20 pixels high and as wide as given. The getters
       * and setters are closures over this Dungeons instance, so the widget edits mageAllowed and
       * dungeonsBypassMageSecrets directly; the Int supplier and consumer for the placeholder
       * option are not passed on.
       */
      @Suppress("unused")
      private fun mageSettingsWidget(supplier: Supplier<Int>, consumer: Consumer<Int>) =
        WidgetFunction { font, title, description, width ->
          MageSettingsWidget(
            0, 0, width, 20, font,
            { mageAllowed },
            { mageAllowed = it },
            { dungeonsBypassMageSecrets },
            { dungeonsBypassMageSecrets = it }
          )
        }

      @Suppress("unused")
      private fun tankWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.filters.allow_tank"), s, c)

      @Suppress("unused")
      private fun healerWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.filters.allow_healer"), s, c)

      /**
       * Same pattern as mageSettingsWidget, but it also forwards the library's title and binds
       * three getter/setter pairs in order: total-secrets threshold, per-run threshold, then the
       * per-run flag. The constructor takes them positionally, so reordering these lambdas would
       * wire the wrong field to each control.
       */
      @Suppress("unused")
      private fun secretsThresholdWidget(supplier: Supplier<Int>, consumer: Consumer<Int>) =
        WidgetFunction { font, title, description, width ->
          SecretsThresholdWidget(
            0, 0, width, 20, font, title,
            { requiredSecrets },
            { requiredSecrets = it },
            { requiredSecretsPerRun },
            { requiredSecretsPerRun = it },
            { useSecretsPerRun },
            { useSecretsPerRun = it }
          )
        }
    }

    // Both options are enums shown with slider widgets; saveToConfig stores each as its .value and
    // loadFromConfig rebuilds it with fromValue. Defaults are KuudraTier.ALL and
    // RequiredKuudraRuns.NONE.
    class Kuudra {
      @LatticeOption(title = "config.filters.kuudra.tier", description = "config.filters.kuudra.tier.desc", translate = true)
      @LatticeWidgetSlider
      var requiredTier: KuudraTier = KuudraTier.ALL

      @LatticeOption(title = "config.filters.kuudra.runs", description = "config.filters.kuudra.runs.desc", translate = true)
      @LatticeWidgetSlider
      var requiredRuns: RequiredKuudraRuns = RequiredKuudraRuns.NONE
    }

    // Free-text templates edited in text areas. The defaults contain brace tokens such as {user}
    // and {required}; the text is stored verbatim, with no & to § rewrite as is done for the
    // prefix.
    class KickMessages {
      @LatticeOption(title = "config.kick_messages.blacklist", description = "config.kick_messages.blacklist.desc", translate = true)
      @LatticeWidgetTextArea
      var blacklistedLosersKickMessage: String = "[Jarvis] Blacklisted player, Kicking {user}..."

      @LatticeOption(title = "config.kick_messages.class_filter", description = "config.kick_messages.class_filter.desc", translate = true)
      @LatticeWidgetTextArea
      var classKickMessage: String = "[Jarvis] {class} not allowed! Kicking {user}..."

      /**
       * Persisted under dungeonsSecretsKickMessage, and the per-run and Kuudra messages below
       * likewise map to differently named config properties.
       */
      @LatticeOption(title = "config.kick_messages.secrets", description = "config.kick_messages.secrets.desc", translate = true)
      @LatticeWidgetTextArea
      var secretsKickMessage: String = "[Jarvis] {user} doesn't meet secret requirement ({secrets} < {required})!"

      @LatticeOption(title = "config.kick_messages.secrets_per_run", description = "config.kick_messages.secrets_per_run.desc", translate = true)
      @LatticeWidgetTextArea
      var secretsPerRunKickMessage: String = "[Jarvis] {user} doesn't meet Secrets Per Run requirement ({ratio} < {required}) !"

      @LatticeOption(title = "config.kick_messages.kuudra_runs", description = "config.kick_messages.kuudra_runs.desc", translate = true)
      @LatticeWidgetTextArea
      var runsKickMessage: String = "[Jarvis] {user} doesn't meet Kuudra {tier} requirement ({runs} < {required})!"
    }
  }

  @LatticeCategory(name = "config.requeue.title", translate = true)
  var autoRequeue = AutoRequeue()

  /**
   * Master toggle is off by default; the two mode toggles and the four message templates are all
   * hidden through checkIsEnabled while it is off, yet still saved.
   */
  class AutoRequeue {
    @LatticeOption(title = "config.requeue.enable", description = "config.requeue.enable.desc", translate = true)
    @LatticeWidgetCustom(function = "autoRequeueEnabledWidget")
    var isEnabled: Boolean = false

    // Same name-based predicate lookup and per-tick re-check as in Filters.
    private fun checkIsEnabled() = isEnabled

    @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeOption(title = "config.requeue.dungeons", description = "config.requeue.dungeons.desc", translate = true)
    @LatticeWidgetCustom(function = "dungeonsRequeueWidget")
    var isDungeonsEnabled: Boolean = true

    @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeOption(title = "config.requeue.kuudra", description = "config.requeue.kuudra.desc", translate = true)
    @LatticeWidgetCustom(function = "kuudraRequeueWidget")
    var isKuudraEnabled: Boolean = true

    // Message templates with {players} or {player} tokens, stored verbatim like the kick messages.
    @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeOption(title = "config.requeue.downtime_msg", description = "config.requeue.downtime_msg.desc", translate = true)
    @LatticeWidgetTextArea
    var downtimeRequestedMessage: String = "[Jarvis] Downtime requested by {players}. Please use !r or !ready when you're all set!"

    @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeOption(title = "config.requeue.reminder_msg", description = "config.requeue.reminder_msg.desc", translate = true)
    @LatticeWidgetTextArea
    var downtimeReminderMessage: String = "[Jarvis] Waiting for {players} to be ready..."

    @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeOption(title = "config.requeue.all_ready_msg", description = "config.requeue.all_ready_msg.desc", translate = true)
    @LatticeWidgetTextArea
    var allReadyMessage: String = "[Jarvis] Everyone's ready! Re-enabling Auto-Requeue..."

    @LatticeShowIf(function = "checkIsEnabled", frequency = LatticeDynamicFrequency.EVERY_TICK)
    @LatticeOption(title = "config.requeue.player_disconnected_msg", description = "config.requeue.player_disconnected_msg.desc", translate = true)
    @LatticeWidgetTextArea
    var playerDisconnectedMessage: String = "[Jarvis] {player} disconnected from the server. Auto-requeue is paused until they rejoin...."

    @Suppress("unused")
    private fun autoRequeueEnabledWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.requeue.enable"), s, c)

    @Suppress("unused")
    private fun dungeonsRequeueWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.requeue.dungeons"), s, c)

    @Suppress("unused")
    private fun kuudraRequeueWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.requeue.kuudra"), s, c)
  }

  /**
   * Replaces every '&', not only those followed by a code character: "A&B" becomes "A§B". Only
   * saveToConfig calls it, and only for the prefix.
   */
  private fun convertColorCodes(text: String): String = text.replace('&', '§')

  @LatticeCategory(name = "config.chat_commands.title", translate = true)
  var chatCommands = ChatCommands()

  /**
   * Holds no options of its own, only the party and direct-message command groups, each with its
   * own master toggle.
   */
  class ChatCommands {
    @LatticeCategory(name = "config.party_commands.title", translate = true)
    var partyCommands = PartyCommands()

    // The enable toggle gates both the whitelist option and the per-command sub-category.
    class PartyCommands {
      @LatticeOption(title = "config.party_commands.enable", description = "config.party_commands.enable.desc", translate = true)
      @LatticeWidgetCustom(function = "enabledWidget")
      var isEnabled = true

      private fun checkIsPartyCommandsEnabled() = isEnabled

      // checkIsPartyCommandsEnabled is re-evaluated every tick, so this option tracks the enable
      // toggle immediately.
      @LatticeShowIf(
        function = "checkIsPartyCommandsEnabled",
        frequency = LatticeDynamicFrequency.EVERY_TICK
      )
      // The title key speaks of friends only, while the field is whitelistOnly and is persisted as
      // partyCommandWhitelistOnly.
      @LatticeOption(title = "config.party_commands.friends_only", description = "config.party_commands.friends_only.desc", translate = true)
      @LatticeWidgetCustom(function = "friendsOnlyWidget")
      var whitelistOnly = false

      @LatticeShowIf(
        function = "checkIsPartyCommandsEnabled",
        frequency = LatticeDynamicFrequency.EVERY_TICK
      )
      @LatticeCategory(name = "config.party_commands.individual.title", translate = true)
      var individualCommands = IndividualCommands()

      @Suppress("unused")
      private fun enabledWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.party_commands.enable"), s, c)

      @Suppress("unused")
      private fun friendsOnlyWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.party_commands.friends_only"), s, c)

      // Option titles and toggle labels here are literal command text rather than translation
      // keys, while descriptions are still keys. Each field maps to an isPartyCmd...Enabled config
      // property.
      class IndividualCommands {
        @LatticeOption(title = "!warp", description = "config.party_commands.warp.desc", translate = true)
        @LatticeWidgetCustom(function = "warpWidget")
        var warpEnabled: Boolean = true

        @LatticeOption(title = "!pt", description = "config.party_commands.pt.desc", translate = true)
        @LatticeWidgetCustom(function = "transferWidget")
        var transferEnabled: Boolean = true

        @LatticeOption(title = "!allinv", description = "config.party_commands.allinv.desc", translate = true)
        @LatticeWidgetCustom(function = "allinvWidget")
        var allInviteEnabled: Boolean = true

        @LatticeOption(title = "!kick", description = "config.party_commands.kick.desc", translate = true)
        @LatticeWidgetCustom(function = "kickWidget")
        var kickEnabled: Boolean = true

        @LatticeOption(title = "!kickoffline", description = "config.party_commands.kickoffline.desc", translate = true)
        @LatticeWidgetCustom(function = "kickOfflineWidget")
        var kickOfflineEnabled: Boolean = true

        @LatticeOption(title = "!inv", description = "config.party_commands.inv.desc", translate = true)
        @LatticeWidgetCustom(function = "invWidget")
        var inviteEnabled: Boolean = true

        @LatticeOption(title = "!loc", description = "config.party_commands.loc.desc", translate = true)
        @LatticeWidgetCustom(function = "locWidget")
        var coordsEnabled: Boolean = true

        @LatticeOption(title = "!stats", description = "config.party_commands.stats.desc", translate = true)
        @LatticeWidgetCustom(function = "statsWidget")
        var statsEnabled: Boolean = true

        // One toggle covers every floor command listed in the title; saved as
        // isPartyCmdJoinFloorEnabled.
        @LatticeOption(title = "!f1-7, !m1-7", description = "config.party_commands.floor.desc", translate = true)
        @LatticeWidgetCustom(function = "floorWidget")
        var joinFloorEnabled: Boolean = true

        @LatticeOption(title = "!t1-5", description = "config.party_commands.kuudra.desc", translate = true)
        @LatticeWidgetCustom(function = "kuudraWidget")
        var joinKuudraEnabled: Boolean = true

        @Suppress("unused")
        private fun warpWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!warp", s, c)

        @Suppress("unused")
        private fun transferWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!pt", s, c)

        @Suppress("unused")
        private fun allinvWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!allinv", s, c)

        @Suppress("unused")
        private fun kickWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!kick", s, c)

        @Suppress("unused")
        private fun kickOfflineWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!kickoffline", s, c)

        @Suppress("unused")
        private fun invWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!inv", s, c)

        @Suppress("unused")
        private fun locWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!loc", s, c)

        @Suppress("unused")
        private fun statsWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!stats", s, c)

        @Suppress("unused")
        private fun floorWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!f/m1-7", s, c)

        @Suppress("unused")
        private fun kuudraWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!t1-5", s, c)
      }
    }

    // Mirrors PartyCommands, but has no whitelist option.
    @LatticeCategory(name = "config.dm_commands.title", translate = true)
    var dmCommands = DmCommands()

    class DmCommands {
      // Saved as isDMCommandsEnabled; hiding the sub-category while it is off uses
      // checkIsDmCommandsEnabled below.
      @LatticeOption(title = "config.dm_commands.enable", description = "config.dm_commands.enable.desc", translate = true)
      @LatticeWidgetCustom(function = "enabledWidget")
      var isEnabled = true

      private fun checkIsDmCommandsEnabled() = isEnabled

      @LatticeShowIf(
        function = "checkIsDmCommandsEnabled",
        frequency = LatticeDynamicFrequency.EVERY_TICK
      )
      // The sub-category title reuses the party-commands key, so both command groups show the same
      // heading.
      @LatticeCategory(name = "config.party_commands.individual.title", translate = true)
      var individualCommands = IndividualCommands()

      @Suppress("unused")
      private fun enabledWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
        StyledToggleWidget.create(TranslationManager.tr("config.dm_commands.enable"), s, c)

      // Literal command titles and labels as in the party group; each field maps to an
      // isDMCmd...Enabled property.
      class IndividualCommands {
        @LatticeOption(title = "!pme / !inv", description = "config.dm_commands.invite.desc", translate = true)
        @LatticeWidgetCustom(function = "dmInviteWidget")
        var dmInviteEnabled: Boolean = true

        @LatticeOption(title = "!loc", description = "config.dm_commands.loc.desc", translate = true)
        @LatticeWidgetCustom(function = "dmLocWidget")
        var dmCoordsEnabled: Boolean = true

        @LatticeOption(title = "!stats", description = "config.dm_commands.stats.desc", translate = true)
        @LatticeWidgetCustom(function = "dmStatsWidget")
        var dmStatsEnabled: Boolean = true

        @LatticeOption(title = "!help", description = "config.dm_commands.help.desc", translate = true)
        @LatticeWidgetCustom(function = "dmHelpWidget")
        var dmHelpEnabled: Boolean = true

        @Suppress("unused")
        private fun dmInviteWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!pme / !inv", s, c)

        @Suppress("unused")
        private fun dmLocWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!loc", s, c)

        @Suppress("unused")
        private fun dmStatsWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!stats", s, c)

        @Suppress("unused")
        private fun dmHelpWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
          StyledToggleWidget.create("!help", s, c)
      }
    }
  }

  @LatticeCategory(name = "config.qol.title", translate = true)
  var qol = Qol()

  /**
   * Two feature toggles, each gating its own dependent options through a per-tick predicate.
   */
  class Qol {
    @LatticeOption(title = "config.qol.party_invite_sound", description = "config.qol.party_invite_sound.desc", translate = true)
    @LatticeWidgetCustom(function = "partyInviteSoundWidget")
    var isPartyInviteSoundEnabled: Boolean = true

    private fun checkIsPartyInviteSoundEnabled() = isPartyInviteSoundEnabled

    @LatticeShowIf(
      function = "checkIsPartyInviteSoundEnabled",
      frequency = LatticeDynamicFrequency.EVERY_TICK
    )
    // The 0 to 100 range constrains the slider, default 12. loadFromConfig assigns the stored
    // value without clamping it to that range.
    @LatticeOption(title = "config.qol.party_invite_sound_volume", description = "config.qol.party_invite_sound_volume.desc", translate = true)
    @LatticeIntRange(min = 0, max = 100)
    @LatticeWidgetSlider
    var partyInviteSoundVolume: Int = 12

    @LatticeOption(title = "config.qol.pearl_refill", description = "config.qol.pearl_refill.desc", translate = true)
    @LatticeWidgetCustom(function = "pearlRefillWidget")
    var isPearlRefillEnabled: Boolean = false

    private fun checkIsPearlRefillEnabled() = isPearlRefillEnabled

    @LatticeShowIf(
      function = "checkIsPearlRefillEnabled",
      frequency = LatticeDynamicFrequency.EVERY_TICK
    )
    // Slider limited to 1..64, default 16; as with the volume, the loaded value is assigned
    // without clamping.
    @LatticeOption(title = "config.qol.pearl_refill_target", description = "config.qol.pearl_refill_target.desc", translate = true)
    @LatticeIntRange(min = 1, max = 64)
    @LatticeWidgetSlider
    var pearlRefillTargetAmount: Int = 16

    @LatticeShowIf(
      function = "checkIsPearlRefillEnabled",
      frequency = LatticeDynamicFrequency.EVERY_TICK
    )
    // The dungeons and Kuudra toggles both default to true but only appear while pearl refill
    // itself is enabled.
    @LatticeOption(title = "config.qol.pearl_refill_dungeons", description = "config.qol.pearl_refill_dungeons.desc", translate = true)
    @LatticeWidgetCustom(function = "pearlRefillDungeonsWidget")
    var isPearlRefillInDungeonsEnabled: Boolean = true

    @LatticeShowIf(
      function = "checkIsPearlRefillEnabled",
      frequency = LatticeDynamicFrequency.EVERY_TICK
    )
    @LatticeOption(title = "config.qol.pearl_refill_kuudra", description = "config.qol.pearl_refill_kuudra.desc", translate = true)
    @LatticeWidgetCustom(function = "pearlRefillKuudraWidget")
    var isPearlRefillInKuudraEnabled: Boolean = true

    @Suppress("unused")
    private fun partyInviteSoundWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.qol.party_invite_sound"), s, c)

    @Suppress("unused")
    private fun pearlRefillWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.qol.pearl_refill"), s, c)

    @Suppress("unused")
    private fun pearlRefillDungeonsWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.qol.pearl_refill_dungeons"), s, c)

    @Suppress("unused")
    private fun pearlRefillKuudraWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.qol.pearl_refill_kuudra"), s, c)
  }

  @LatticeCategory(name = "config.advanced.title", translate = true)
  var advanced = Advanced()

  /**
   * Debug, language and telemetry settings; the language option is the only one whose change takes
   * effect before saveToConfig runs.
   */
  class Advanced {
    @LatticeOption(title = "config.advanced.debug", description = "config.advanced.debug.desc", translate = true)
    @LatticeWidgetCustom(function = "debugModeWidget")
    var debugMode: Boolean = false

    // Has no description key; its description and help text are passed to the dropdown by
    // languageWidget instead.
    @LatticeOption(title = "config.advanced.language", translate = true)
    @LatticeWidgetCustom(function = "languageWidget")
    var language: SupportedLocale = SupportedLocale.ENGLISH

    @LatticeOption(title = "config.advanced.telemetry", description = "config.advanced.telemetry.desc", translate = true)
    @LatticeWidgetCustom(function = "telemetryWidget")
    var telemetryEnabled: Boolean = false

    // The label is the translated key with fixed § formatting sequences placed before and after
    // it.
    @Suppress("unused")
    private fun debugModeWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create("§4§kd§r" + TranslationManager.tr("config.advanced.debug") + "§4§ka", s, c)

    // Builds a dropdown listing every SupportedLocale entry in declaration order, each labelled by
    // languageDisplayName. The title, description and help strings are translated once, when this
    // function runs, so they stay in the locale active at that moment.
    @Suppress("unused")
    private fun languageWidget(
      s: Supplier<SupportedLocale>,
      c: Consumer<SupportedLocale>
    ): WidgetFunction {
      val title = TranslationManager.tr("config.advanced.language")
      return CustomDropdownWidget.create(
        title,
        SupportedLocale.entries.toTypedArray(),
        s,
        { newLocale ->
          c.accept(newLocale)
          // Besides writing the field through c, the selection sets the stored locale code and
          // switches TranslationManager at once, so the new language applies before saveToConfig
          // runs; this callback does not call saveConfig itself.
          ConfigManager.config.locale = newLocale.code
          TranslationManager.setLocale(newLocale.code)
        },
        { languageDisplayName(it) },
        TranslationManager.tr("config.advanced.language.desc"),
        TranslationManager.tr("config.advanced.language.help_translate"),
        "https://translations.example/langs"
      )
    }

    @Suppress("unused")
    private fun telemetryWidget(s: Supplier<Boolean>, c: Consumer<Boolean>) =
      StyledToggleWidget.create(TranslationManager.tr("config.advanced.telemetry"), s, c)

    // Appends the credit after one space only when it is non-empty: displayName "Español" with
    // credit "[credit]" gives "Español [credit]", and an empty credit gives "Español".
    private fun languageDisplayName(locale: SupportedLocale): String =
      if (locale.credit.isNotEmpty()) "${locale.displayName} ${locale.credit}" else locale.displayName
  }

  /**
   * Copies every value from ConfigManager.config into this tree, converting only the enums
   * (fromValue) and the locale (fromCode). Call it before the screen is shown so the widgets start
   * from saved values; calling it later throws away unsaved edits.
   */
  @Suppress("LongMethod")
  fun loadFromConfig() {
    // Everything else is copied as stored, including the prefix, which is not converted back from
    // § to &.
    general.isEnabled = ConfigManager.config.isEnabled
    general.prefix = ConfigManager.config.prefix
    general.customRanksEnabled = ConfigManager.config.isCustomRanksEnabled

    filters.autoKickEnabled = ConfigManager.config.isAutoKickEnabled
    filters.sendKickReason = ConfigManager.config.sendKickReason
    filters.bypass.friendBypassEnabled = ConfigManager.config.friendBypassEnabled
    filters.bypass.guildBypassEnabled = ConfigManager.config.guildBypassEnabled

    filters.dungeons.archerAllowed = ConfigManager.config.archerAllowed
    filters.dungeons.berserkerAllowed = ConfigManager.config.berserkerAllowed
    filters.dungeons.mageAllowed = ConfigManager.config.mageAllowed
    filters.dungeons.dungeonsBypassMageSecrets = ConfigManager.config.dungeonsAllowMageBypass
    filters.dungeons.tankAllowed = ConfigManager.config.tankAllowed
    filters.dungeons.healerAllowed = ConfigManager.config.healerAllowed
    filters.dungeons.useSecretsPerRun = ConfigManager.config.dungeonsUseSecretsPerRun
    // Numbers in the config become enum constants here; saveToConfig writes back the .value of
    // each.
    filters.dungeons.requiredSecrets = RequiredSecrets.fromValue(ConfigManager.config.dungeonsRequiredSecrets)
    filters.dungeons.requiredSecretsPerRun = RequiredSecretsPerRun.fromValue(ConfigManager.config.dungeonsRequiredSecretsPerRun)

    filters.kuudra.requiredTier = KuudraTier.fromValue(ConfigManager.config.kuudraRequiredTier)
    filters.kuudra.requiredRuns = RequiredKuudraRuns.fromValue(ConfigManager.config.kuudraRequiredRuns)

    filters.kickMessages.blacklistedLosersKickMessage = ConfigManager.config.blacklistedLosersKickMessage
    filters.kickMessages.classKickMessage = ConfigManager.config.classKickMessage
    filters.kickMessages.secretsKickMessage = ConfigManager.config.dungeonsSecretsKickMessage
    filters.kickMessages.secretsPerRunKickMessage = ConfigManager.config.dungeonsSecretsPerRunKickMessage
    filters.kickMessages.runsKickMessage = ConfigManager.config.kuudraRunsKickMessage

    autoRequeue.isEnabled = ConfigManager.config.isAutoRequeueEnabled
    autoRequeue.isDungeonsEnabled = ConfigManager.config.isAutoRequeueDungeonsEnabled
    autoRequeue.isKuudraEnabled = ConfigManager.config.isAutoRequeueKuudraEnabled
    autoRequeue.downtimeRequestedMessage = ConfigManager.config.downtimeRequestedMessage
    autoRequeue.downtimeReminderMessage = ConfigManager.config.downtimeReminderMessage
    autoRequeue.allReadyMessage = ConfigManager.config.allReadyMessage
    autoRequeue.playerDisconnectedMessage = ConfigManager.config.playerDisconnectedMessage

    // The locale is stored as a code string; fromCode turns it back into the enum, and .code is
    // the inverse used on save and in the dropdown callback.
    advanced.language = SupportedLocale.fromCode(ConfigManager.config.locale)
    advanced.telemetryEnabled = ConfigManager.config.isTelemetryEnabled
    advanced.debugMode = ConfigManager.config.debugMode

    chatCommands.partyCommands.isEnabled = ConfigManager.config.isPartyCommandsEnabled
    chatCommands.partyCommands.whitelistOnly = ConfigManager.config.partyCommandWhitelistOnly
    chatCommands.partyCommands.individualCommands.warpEnabled = ConfigManager.config.isPartyCmdWarpEnabled
    chatCommands.partyCommands.individualCommands.transferEnabled = ConfigManager.config.isPartyCmdTransferEnabled
    chatCommands.partyCommands.individualCommands.allInviteEnabled = ConfigManager.config.isPartyCmdAllInviteEnabled
    chatCommands.partyCommands.individualCommands.kickEnabled = ConfigManager.config.isPartyCmdKickEnabled
    chatCommands.partyCommands.individualCommands.kickOfflineEnabled = ConfigManager.config.isPartyCmdKickOfflineEnabled
    chatCommands.partyCommands.individualCommands.inviteEnabled = ConfigManager.config.isPartyCmdInviteEnabled
    chatCommands.partyCommands.individualCommands.coordsEnabled = ConfigManager.config.isPartyCmdCoordsEnabled
    chatCommands.partyCommands.individualCommands.joinFloorEnabled = ConfigManager.config.isPartyCmdJoinFloorEnabled
    chatCommands.partyCommands.individualCommands.joinKuudraEnabled = ConfigManager.config.isPartyCmdJoinKuudraEnabled
    chatCommands.partyCommands.individualCommands.statsEnabled = ConfigManager.config.isPartyCmdStatsEnabled

    chatCommands.dmCommands.isEnabled = ConfigManager.config.isDMCommandsEnabled
    chatCommands.dmCommands.individualCommands.dmInviteEnabled = ConfigManager.config.isDMCmdInviteEnabled
    chatCommands.dmCommands.individualCommands.dmCoordsEnabled = ConfigManager.config.isDMCmdCoordsEnabled
    chatCommands.dmCommands.individualCommands.dmStatsEnabled = ConfigManager.config.isDMCmdStatsEnabled
    chatCommands.dmCommands.individualCommands.dmHelpEnabled = ConfigManager.config.isDMCmdHelpEnabled

    qol.isPartyInviteSoundEnabled = ConfigManager.config.isPartyInviteSoundEnabled
    qol.partyInviteSoundVolume = ConfigManager.config.partyInviteSoundVolume
    qol.isPearlRefillEnabled = ConfigManager.config.isPearlRefillEnabled
    qol.isPearlRefillInDungeonsEnabled = ConfigManager.config.isPearlRefillInDungeonsEnabled
    qol.isPearlRefillInKuudraEnabled = ConfigManager.config.isPearlRefillInKuudraEnabled
    qol.pearlRefillTargetAmount = ConfigManager.config.pearlRefillTargetAmount
  }

  /**
   * Writes every field back into ConfigManager.config in memory, applies the chosen locale, and
   * only then persists once at the end. Fields of hidden options are written too, so hiding an
   * option never resets it.
   */
  fun saveToConfig() {
    ConfigManager.config.isEnabled = general.isEnabled
    // The only converted write: with the default prefix "&aPUN &r&b> ", "§aPUN §r§b> " is stored.
    ConfigManager.config.prefix = convertColorCodes(general.prefix)
    ConfigManager.config.isCustomRanksEnabled = general.customRanksEnabled
    ConfigManager.config.isAutoKickEnabled = filters.autoKickEnabled
    ConfigManager.config.sendKickReason = filters.sendKickReason
    ConfigManager.config.friendBypassEnabled = filters.bypass.friendBypassEnabled
    ConfigManager.config.guildBypassEnabled = filters.bypass.guildBypassEnabled

    ConfigManager.config.archerAllowed = filters.dungeons.archerAllowed
    ConfigManager.config.berserkerAllowed = filters.dungeons.berserkerAllowed
    ConfigManager.config.mageAllowed = filters.dungeons.mageAllowed
    ConfigManager.config.dungeonsAllowMageBypass = filters.dungeons.dungeonsBypassMageSecrets
    ConfigManager.config.tankAllowed = filters.dungeons.tankAllowed
    ConfigManager.config.healerAllowed = filters.dungeons.healerAllowed
    ConfigManager.config.dungeonsUseSecretsPerRun = filters.dungeons.useSecretsPerRun
    // Enum selections are flattened to their .value for storage, matching the fromValue calls in
    // loadFromConfig.
    ConfigManager.config.dungeonsRequiredSecrets = filters.dungeons.requiredSecrets.value
    ConfigManager.config.dungeonsRequiredSecretsPerRun = filters.dungeons.requiredSecretsPerRun.value

    ConfigManager.config.kuudraRequiredTier = filters.kuudra.requiredTier.value
    ConfigManager.config.kuudraRequiredRuns = filters.kuudra.requiredRuns.value

    ConfigManager.config.blacklistedLosersKickMessage = filters.kickMessages.blacklistedLosersKickMessage
    ConfigManager.config.classKickMessage = filters.kickMessages.classKickMessage
    ConfigManager.config.dungeonsSecretsKickMessage = filters.kickMessages.secretsKickMessage
    ConfigManager.config.dungeonsSecretsPerRunKickMessage = filters.kickMessages.secretsPerRunKickMessage
    ConfigManager.config.kuudraRunsKickMessage = filters.kickMessages.runsKickMessage
    ConfigManager.config.isAutoRequeueEnabled = autoRequeue.isEnabled
    ConfigManager.config.isAutoRequeueDungeonsEnabled = autoRequeue.isDungeonsEnabled
    ConfigManager.config.isAutoRequeueKuudraEnabled = autoRequeue.isKuudraEnabled
    ConfigManager.config.downtimeRequestedMessage = autoRequeue.downtimeRequestedMessage
    ConfigManager.config.downtimeReminderMessage = autoRequeue.downtimeReminderMessage
    ConfigManager.config.allReadyMessage = autoRequeue.allReadyMessage
    ConfigManager.config.playerDisconnectedMessage = autoRequeue.playerDisconnectedMessage

    // The locale is re-applied here even if the dropdown already did it, so the active translation
    // follows the saved value even when the field changed without that callback, for example
    // through loadFromConfig.
    ConfigManager.config.locale = advanced.language.code
    TranslationManager.setLocale(advanced.language.code)

    ConfigManager.config.isTelemetryEnabled = advanced.telemetryEnabled
    ConfigManager.config.debugMode = advanced.debugMode

    ConfigManager.config.isPartyCommandsEnabled = chatCommands.partyCommands.isEnabled
    ConfigManager.config.partyCommandWhitelistOnly = chatCommands.partyCommands.whitelistOnly
    ConfigManager.config.isPartyCmdWarpEnabled = chatCommands.partyCommands.individualCommands.warpEnabled
    ConfigManager.config.isPartyCmdTransferEnabled = chatCommands.partyCommands.individualCommands.transferEnabled
    ConfigManager.config.isPartyCmdAllInviteEnabled = chatCommands.partyCommands.individualCommands.allInviteEnabled
    ConfigManager.config.isPartyCmdKickEnabled = chatCommands.partyCommands.individualCommands.kickEnabled
    ConfigManager.config.isPartyCmdKickOfflineEnabled = chatCommands.partyCommands.individualCommands.kickOfflineEnabled
    ConfigManager.config.isPartyCmdInviteEnabled = chatCommands.partyCommands.individualCommands.inviteEnabled
    ConfigManager.config.isPartyCmdCoordsEnabled = chatCommands.partyCommands.individualCommands.coordsEnabled
    ConfigManager.config.isPartyCmdJoinFloorEnabled = chatCommands.partyCommands.individualCommands.joinFloorEnabled
    ConfigManager.config.isPartyCmdJoinKuudraEnabled = chatCommands.partyCommands.individualCommands.joinKuudraEnabled
    ConfigManager.config.isPartyCmdStatsEnabled = chatCommands.partyCommands.individualCommands.statsEnabled

    ConfigManager.config.isDMCommandsEnabled = chatCommands.dmCommands.isEnabled
    ConfigManager.config.isDMCmdInviteEnabled = chatCommands.dmCommands.individualCommands.dmInviteEnabled
    ConfigManager.config.isDMCmdCoordsEnabled = chatCommands.dmCommands.individualCommands.dmCoordsEnabled
    ConfigManager.config.isDMCmdStatsEnabled = chatCommands.dmCommands.individualCommands.dmStatsEnabled
    ConfigManager.config.isDMCmdHelpEnabled = chatCommands.dmCommands.individualCommands.dmHelpEnabled

    ConfigManager.config.isPartyInviteSoundEnabled = qol.isPartyInviteSoundEnabled
    // Stored exactly as the slider left it; the 0..100 and 1..64 limits are enforced only by the
    // widgets.
    ConfigManager.config.partyInviteSoundVolume = qol.partyInviteSoundVolume
    ConfigManager.config.isPearlRefillEnabled = qol.isPearlRefillEnabled
    ConfigManager.config.isPearlRefillInDungeonsEnabled = qol.isPearlRefillInDungeonsEnabled
    ConfigManager.config.isPearlRefillInKuudraEnabled = qol.isPearlRefillInKuudraEnabled
    ConfigManager.config.pearlRefillTargetAmount = qol.pearlRefillTargetAmount

    // Called after every assignment above so that it sees the full set of updates; moving it
    // earlier would leave the later fields out of what it writes.
    ConfigManager.saveConfig()
  }
}
