/*
 * Holds a player's UUID string and a kick reason, serializable with kotlinx.serialization.
 */
package fenvera.pun.config

import kotlinx.serialization.Serializable

@Serializable
data class PlayerInfo(val uuid: String, val kickReason: String)
