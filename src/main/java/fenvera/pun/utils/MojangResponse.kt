/*
 * Holds an id and name string pair; kotlinx.serialization requires both fields when decoding.
 */
package fenvera.pun.utils

import kotlinx.serialization.Serializable

@Serializable
data class MojangResponse(
    val id: String,
    val name: String
)
