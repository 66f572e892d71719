package fenvera.pun.manager

import kotlin.Pair

/**
 * Gives the number of updated entries and each name change as a pair.
 */
data class ScanResult(val updated: Int, val nameChanges: List<Pair<String, String>>)
