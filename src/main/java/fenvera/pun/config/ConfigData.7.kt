package fenvera.pun.config

import kotlinx.serialization.Serializable

/**
 * Serialized form; renaming properties changes the expected keys.
 */
@Serializable
data class ConfigData(
    val version: Int,
    val layouts: Map<String, LayoutConfig>,
    val overrides: Map<String, Map<String, DeviceOverrides>>
)
