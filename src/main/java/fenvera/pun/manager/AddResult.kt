/*
 * Sealed outcome of an add: newly added, updated existing, or an error carrying only a message.
 */
package fenvera.pun.manager

sealed class AddResult {
    data class Added(val name: String, val reason: String) : AddResult()
    data class Updated(val name: String, val reason: String) : AddResult()
    data class Error(val message: String) : AddResult()
}
