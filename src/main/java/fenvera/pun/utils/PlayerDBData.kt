/*
 * Wraps one required PlayerDBPlayer under the serialized key player.
 */
package fenvera.pun.utils

import kotlinx.serialization.Serializable

@Serializable
data class PlayerDBData(
    val player: PlayerDBPlayer
)
