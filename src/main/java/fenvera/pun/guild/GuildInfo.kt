/*
 * Shape of guild.json: the guild name plus the member list.
 */
package fenvera.pun.guild

import kotlinx.serialization.Serializable

@Serializable
data class GuildInfo(
    val guildName: String,
    val members: List<GuildMember>
)
