/*
 * Client entry point that sets up the mod at startup in a fixed order. The config and blacklist
 * load first, then translations start with the configured locale. When the mod is enabled,
 * authentication starts, and a background IO coroutine waits for it to finish before loading ranks
 * and starting their periodic refresh, so client startup does not block on the network. Chat
 * listeners are then registered with the event bus regardless of the enabled flag, followed by the
 * other event hooks and the invite sound.
 */
package fenvera.pun

import fenvera.pun.auth.AuthManager
import fenvera.pun.config.BlacklistFileManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.event.EventBus
import fenvera.pun.event.EventRegistry
import fenvera.pun.friends.FriendsListener
import fenvera.pun.guild.GuildListener
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.message.MessageListener
import fenvera.pun.party.PartyCommandListener
import fenvera.pun.party.PartyInviteSound
import fenvera.pun.party.PartyListener
import fenvera.pun.partyfinder.PartyFinderListener
import fenvera.pun.ranks.RanksManager
import fenvera.pun.requeue.RequeueListener
import fenvera.pun.utils.PunLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import net.fabricmc.api.ClientModInitializer

object PartyUnNoobifierClient : ClientModInitializer {
    private val logger = PunLogger("PUN - ClientModInitializer")

    override fun onInitializeClient() {
        logger.info("Initializing PartyUnNoobifier Client...")

        ConfigManager.loadConfig()
        BlacklistFileManager.load()
        // This must come after loadConfig, because the locale is read from the freshly loaded
        // config.
        TranslationManager.init(ConfigManager.config.locale)
        logger.infoIf("Config loaded")

        if (ConfigManager.config.isEnabled) {
            AuthManager.initialize()
            // SupervisorJob stops a failure in this coroutine from cancelling the scope's parent
            // job, and the scope is not kept anywhere for later cancellation.
            CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                AuthManager.awaitAuthentication()
                RanksManager.initialize()
                RanksManager.startPeriodicRefresh()
            }
        }

        EventBus.registerChatListener(PartyListener)
        EventBus.registerChatListener(PartyFinderListener)
        EventBus.registerChatListener(RequeueListener)
        EventBus.registerChatListener(FriendsListener)
        EventBus.registerChatListener(GuildListener)
        EventBus.registerChatListener(PartyCommandListener)
        EventBus.registerChatListener(MessageListener)

        EventRegistry.registerAll()

        PartyInviteSound.init()

        logger.info("PartyUnNoobifier Client initialized successfully!")
    }
}
