/*
 * One member as stored in guild.json, holding only a username.
 */
package fenvera.pun.guild

import kotlinx.serialization.Serializable

@Serializable
data class GuildMember(
    val username: String
)
