package fenvera.pun.manager

/**
 * One page of blacklist entries, with the page position and totals across all pages.
 */
data class BlacklistPage(
    val entries: List<BlacklistEntry>,
    val currentPage: Int,
    val totalPages: Int,
    val totalCount: Int
)
