/*
 * Serializable id and username strings, both required, nested inside PlayerDBData.
 */
package fenvera.pun.utils

import kotlinx.serialization.Serializable

@Serializable
data class PlayerDBPlayer(
    val id: String,
    val username: String
)
