/*
 * Plays a bell ping when a game chat message contains the party invite phrase. init registers a
 * handler on Fabric's game-message event. That handler checks both config switches, strips §
 * formatting codes and looks for the phrase. On a match, playPingSound turns the configured volume
 * percent into either one scaled play or several full-volume plays at the player's position.
 */
package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.PunLogger
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource

object PartyInviteSound {

    private val logger = PunLogger("PUN - PartyInviteSound")

    private const val INVITE_PATTERN = "has invited you to join their party!"

    /**
     * Percents up to this value give one quieter play; anything higher is played as repeated
     * full-volume pings.
     */
    private const val SINGLE_PLAY_THRESHOLD = 12

    fun init() {
        ClientReceiveMessageEvents.GAME.register { message, _ ->
            if (!ConfigManager.config.isEnabled) return@register
            if (!ConfigManager.config.isPartyInviteSoundEnabled) return@register

            // Removes each § together with the single character after it.
            val raw = message.string.replace(Regex("§."), "")
            if (raw.contains(INVITE_PATTERN)) {
                playPingSound(ConfigManager.config.partyInviteSoundVolume)
            }
        }
        logger.infoIf("PartyInviteSound initialized")
    }

    private fun playPingSound(volumePercent: Int) {
        if (volumePercent <= 0) return

        val mc = Minecraft.getInstance()
        // With no player, for example outside a world, no sound is played.
        val player = mc.player ?: return

        val playCount: Int
        val perPlayVolume: Float

        if (volumePercent <= SINGLE_PLAY_THRESHOLD) {
            playCount = 1
            // For example, 6 gives one play at 0.5, and 12 gives one play at 1.0.
            perPlayVolume = volumePercent / SINGLE_PLAY_THRESHOLD.toFloat()
        } else {
            // This is a ceiling of percent/12 clamped to 2..8: 13 gives 2 plays, 25 gives 3, and
            // 100 gives 9, which is clamped to 8.
            playCount = ((volumePercent - 1) / SINGLE_PLAY_THRESHOLD + 1).coerceIn(2, 8)
            perPlayVolume = 1.0f
        }

        repeat(playCount) {
            mc.soundManager.play(
                SimpleSoundInstance(
                    SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.MASTER,
                    perPlayVolume,
                    1.5f,
                    RandomSource.create(),
                    player.x, player.y, player.z
                )
            )
        }

        logger.debugIf("Party invite ping: ${playCount}x at volume $perPlayVolume")
    }
}
