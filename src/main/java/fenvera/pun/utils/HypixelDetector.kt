package fenvera.pun.utils

import net.minecraft.client.Minecraft

/**
 * Whether the player is on Hypixel, decided on each join from the address of the server joined.
 */
object HypixelDetector {
    @Volatile
    var isOnHypixel: Boolean = false
        private set

    fun onJoin() {
        // The port and a trailing dot are dropped, so "mc.hypixel.net.:25565" becomes
        // "mc.hypixel.net". With no current server the host is null, which gives false.
        val host = Minecraft.getInstance().currentServer?.ip?.substringBefore(':')?.trimEnd('.')?.lowercase()
        isOnHypixel = host != null && host.endsWith("hypixel.net")
    }

    fun onDisconnect() {
        isOnHypixel = false
    }
}
