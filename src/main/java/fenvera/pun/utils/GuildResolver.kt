/*
 * Thin facade that forwards membership, name, count and sync calls to GuildData and GuildListener,
 * so callers touch only this object; clearCache also logs a debug line.
 */
package fenvera.pun.utils

import fenvera.pun.guild.GuildData
import fenvera.pun.guild.GuildListener

object GuildResolver {
    private val logger = PunLogger("PUN - GuildResolver")

    fun isGuildMemberByName(username: String): Boolean {
        return GuildData.isMember(username)
    }

    fun getGuildName(): String? = GuildData.getGuildName()

    fun getMemberCount(): Int = GuildData.memberCount

    fun requestSync() {
        GuildListener.requestGuildListSync()
    }

    fun forceResync() {
        GuildListener.forceResync()
    }

    fun clearCache() {
        GuildData.clear()
        logger.debugIf("Guild cache cleared")
    }
}
