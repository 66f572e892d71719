package fenvera.pun.manager

sealed class ImportResult {
    /**
     * Gives the counts of added and skipped entries, plus the names that were added.
     */
    data class Success(val added: Int, val skipped: Int, val names: List<String>) : ImportResult()
    data class Error(val message: String) : ImportResult()
}
