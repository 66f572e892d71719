package fenvera.pun.event

import net.minecraft.network.chat.Component

/**
 * Listeners can veto a game message; the first false stops the rest from seeing it.
 */
interface ChatEventListener {
    /**
     * Called when a non-overlay game message is received.
     * Return true to continue processing, false to suppress the message.
     */
    fun onChatMessage(message: Component): Boolean = true
    
    /**
     * Priority for ordering (lower = first)
     */
    val priority: Int get() = 100
}
