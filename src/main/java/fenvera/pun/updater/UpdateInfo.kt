package fenvera.pun.updater

/**
 * A newer published version than the running one, as UpdateChecker found it.
 */
data class UpdateInfo(
    val currentVersion: String,
    val latestVersion: String,
    val downloadUrl: String?,
    val pageUrl: String,
    val changelog: String,
    val chatChangelog: List<String>
)
