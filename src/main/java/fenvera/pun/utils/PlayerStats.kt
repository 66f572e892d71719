package fenvera.pun.utils

// Data class to store player statistics
data class PlayerStats(
    val secretsFound: Int,
    val dungeonRuns: Int,
    val kuudraRuns: Map<String, Int>
)
