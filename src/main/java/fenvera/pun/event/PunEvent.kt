/*
 * Closed set of events: Hypixel join status, disconnect, and a received chat message.
 */
package fenvera.pun.event

import net.minecraft.network.chat.Component

sealed class PunEvent {
    data class HypixelJoin(val isHypixel: Boolean) : PunEvent()
    data object Disconnect : PunEvent()
    data class ChatMessage(val message: Component) : PunEvent()
}
