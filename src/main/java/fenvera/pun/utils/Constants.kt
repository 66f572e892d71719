/*
 * Holds a shared minimum interval between scans, in milliseconds.
 */
package fenvera.pun.utils

object Constants {
    const val SCAN_RATE_LIMIT_MS: Long = 1200
}
