/*
 * Holds a player's uuid and username, decoded with kotlinx.serialization.
 */
package fenvera.pun.utils

import kotlinx.serialization.Serializable

@Serializable
data class AshconResponse(
    val uuid: String,
    val username: String
)
