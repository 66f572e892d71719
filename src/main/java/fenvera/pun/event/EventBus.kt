/*
 * Dispatcher within the process that keeps three handler lists: chat listeners ordered by
 * priority, join handlers and disconnect handlers. Registering a handler appends it, and
 * dispatching walks the list in order. Any exception a handler throws is caught and logged, so one
 * broken handler does not stop the rest. The lists use no locking.
 */
package fenvera.pun.event

import fenvera.pun.utils.PunLogger
import net.minecraft.network.chat.Component

object EventBus {
    
    private val logger = PunLogger("PUN - EventBus")
    
    private val chatListeners = mutableListOf<ChatEventListener>()
    private val joinHandlers = mutableListOf<(PunEvent.HypixelJoin) -> Unit>()
    private val disconnectHandlers = mutableListOf<() -> Unit>()
    
    /**
     * The list is re-sorted after every add; sortBy is stable, so for priorities 100 then 50 the
     * 50 listener runs first, and equal priorities keep the order they were registered in.
     */
    fun registerChatListener(listener: ChatEventListener) {
        chatListeners.add(listener)
        if (chatListeners.size > 1) {
            chatListeners.sortBy { it.priority }
        }
    }
    
    fun onJoin(handler: (PunEvent.HypixelJoin) -> Unit) {
        joinHandlers.add(handler)
    }

    fun onDisconnect(handler: () -> Unit) {
        disconnectHandlers.add(handler)
    }

    /**
     * Stops at the first listener that returns false and returns false, so the listeners after it
     * never see the message; a listener that throws counts as continuing, and an empty list
     * returns true.
     */
    fun dispatchChat(message: Component): Boolean {
        for (listener in chatListeners) {
            try {
                if (!listener.onChatMessage(message)) return false
            } catch (e: Exception) {
                logger.error("Error in chat listener ${listener::class.simpleName}: ${e.message}")
            }
        }
        return true
    }
    
    fun dispatchJoin(event: PunEvent.HypixelJoin) {
        joinHandlers.forEach { handler ->
            try {
                handler(event)
            } catch (e: Exception) {
                logger.error("Error in join handler: ${e.message}")
            }
        }
    }
    
    fun dispatchDisconnect() {
        disconnectHandlers.forEach { handler ->
            try {
                handler()
            } catch (e: Exception) {
                logger.error("Error in disconnect handler: ${e.message}")
            }
        }
    }
}
