package fenvera.pun.utils

import kotlinx.serialization.Serializable

// Data class representing the structure of the response from PlayerDB API
@Serializable
data class PlayerDBResponse(
    val code: String,
    val message: String,
    val data: PlayerDBData,
    val success: Boolean
)
