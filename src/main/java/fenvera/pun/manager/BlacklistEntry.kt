/*
 * Immutable data record holding a uuid string, a name and a reason.
 */
package fenvera.pun.manager

data class BlacklistEntry(
    val uuid: String,
    val name: String,
    val reason: String
)
