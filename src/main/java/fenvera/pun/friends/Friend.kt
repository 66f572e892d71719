/*
 * Serializable friend record; bestFriend defaults to false and can be changed in place.
 */
package fenvera.pun.friends

import kotlinx.serialization.Serializable

@Serializable
data class Friend(
    val nickname: String,
    var bestFriend: Boolean = false
)
