/*
 * Sends commands and chat messages through the local player's connection, and does nothing when
 * there is no player.
 */
package fenvera.pun.utils

import net.minecraft.client.Minecraft

object ChatUtils {

    private val logger = PunLogger("PUN - ChatUtils")

    private fun getClient(): Minecraft = Minecraft.getInstance()

    fun command(cmd: String, description: String? = null): Boolean {
        val cleanCmd = cmd.removePrefix("/")
        // The command is registered with ThrottleHandler before the player check, so registration
        // happens even when sending then fails.
        if (description != null) {
            ThrottleHandler.registerCommand(cleanCmd, description)
        }
        val player = getClient().player
        if (player == null) {
            logger.warn("Cannot send /$cleanCmd - player is null (disconnected?)")
            return false
        }
        // The method returns true only after the command reaches the connection.
        player.connection.sendCommand(cleanCmd)
        return true
    }

    fun chat(message: String) {
        val player = getClient().player ?: return
        val networkHandler = player.connection ?: return
        networkHandler.sendChat(message)
    }
}
