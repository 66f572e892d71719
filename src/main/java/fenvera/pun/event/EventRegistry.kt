/*
 * Connects the mod to Fabric's client events: command registration, play join and disconnect, and
 * incoming game messages. On a join to Hypixel it replaces the coroutine scope and then launches
 * the telemetry prompt, telemetry startup and a one-time staggered sync of party, guild and
 * friends into that scope. A disconnect cancels that scope, stops the other managers and clears
 * the one-time flag. Each game message is passed to EventBus, and the result decides whether the
 * message is shown.
 */
package fenvera.pun.event

import fenvera.pun.auth.AuthManager
import fenvera.pun.commands.CommandRegistry
import fenvera.pun.config.ConfigManager
import fenvera.pun.guild.GuildListener
import fenvera.pun.friends.FriendsListener
import fenvera.pun.party.PartyCommands
import fenvera.pun.party.PartyListener
import fenvera.pun.ranks.RanksManager
import fenvera.pun.requeue.AutoRequeueManager
import fenvera.pun.telemetry.TelemetryManager
import fenvera.pun.telemetry.TelemetryOptInScreen
import fenvera.pun.updater.UpdateNotifier
import fenvera.pun.utils.HypixelDetector
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents

object EventRegistry {
    
    private val logger = PunLogger("PUN - EventRegistry")
    
    /**
     * Runs on the IO dispatcher; it is replaced on each Hypixel join and cancelled on disconnect,
     * and because of the SupervisorJob a failing child does not cancel its siblings.
     */
    private var syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * Ensures the initial sync runs once per connection; it is set by the join handler and cleared
     * by the disconnect handler, which can run on different threads.
     */
    @Volatile
    private var hasInitialSyncRun = false
    
    fun registerAll() {
        registerCommands()
        registerConnectionEvents()
        registerChatEvents()
        
        logger.infoIf("All Fabric events registered")
    }
    
    private fun registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            CommandRegistry.register(dispatcher)
        }
        logger.infoIf("Commands registered")
    }
    
    private fun registerConnectionEvents() {
        // HypixelDetector.onJoin runs first so that isOnHypixel describes the server just joined
        // before anything below checks it.
        ClientPlayConnectionEvents.JOIN.register { _, _, client ->
            HypixelDetector.onJoin()
            
            if (!HypixelDetector.isOnHypixel) return@register
            
            if (ConfigManager.config.isEnabled) {
                UpdateNotifier.onServerJoin()
                PartyCommands.reLaunchScope()
            }

            // Cancelling first drops jobs left over from an earlier join, such as a prompt still
            // waiting out its delay, before a fresh scope is made.
            syncScope.cancel()
            syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

            // Waits 3000 ms and then uses client.execute, because the screen has to be changed on
            // the client thread and not on the IO coroutine.
            if (!ConfigManager.config.telemetryPromptShown) {
                syncScope.launch {
                    delay(3000)
                    client.execute {
                        client.setScreenAndShow(TelemetryOptInScreen())
                    }
                }
            }

            // Runs whether or not the mod is enabled, and suspends until authentication finishes
            // before asking for admin status and starting telemetry.
            syncScope.launch {
                AuthManager.awaitAuthentication()
                TelemetryManager.fetchAdminStatus()
                TelemetryManager.start()
            }

            // The flag is set before launching, so a second join before any disconnect does not
            // start another sync; each request is awaited in turn, with party, then a 1000 ms gap,
            // guild, then a 500 ms gap, and then friends.
            if (!hasInitialSyncRun && ConfigManager.config.isEnabled) {
                hasInitialSyncRun = true
                syncScope.launch {
                    PartyListener.requestPartyListSync().await()
                    delay(1000)
                    GuildListener.requestGuildListSync().await()
                    delay(500)
                    FriendsListener.requestFriendListSync().await()
                }
            }
        }
        
        // Clearing the flag here lets the next Hypixel join run the initial sync again.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            HypixelDetector.onDisconnect()
            PartyCommands.cleanupScope()
            RanksManager.stopPeriodicRefresh()
            TelemetryManager.stop()
            syncScope.cancel()
            hasInitialSyncRun = false
        }
        
        logger.infoIf("Connection events registered")
    }
    
    private fun registerChatEvents() {
        // Returning true lets the message be shown and returning false hides it; overlay messages,
        // messages off Hypixel and messages while the mod is disabled always pass.
        ClientReceiveMessageEvents.ALLOW_GAME.register { message, isOverlay ->
            if (isOverlay || !HypixelDetector.isOnHypixel) return@register true

            if (!ConfigManager.config.isEnabled) return@register true

            // While auto-requeue is turned off, any remembered instance, dungeon floor or Kuudra
            // tier is dropped on the next game message.
            if (!ConfigManager.config.isAutoRequeueEnabled &&
                (AutoRequeueManager.isInInstance ||
                        AutoRequeueManager.lastDungeonFloor != null ||
                        AutoRequeueManager.lastKuudraTier != null)) {
                AutoRequeueManager.forgetLastKnownInstance()
            }

            // Whatever this returns becomes the callback's result, so a single listener returning
            // false hides the message.
            EventBus.dispatchChat(message)
        }
        logger.infoIf("Chat listener registered")
    }
}
