/*
 * Lists the allowed Kuudra run thresholds, each pairing a count with the text that toString shows
 * in place of the constant name.
 */
package fenvera.pun.utils

enum class RequiredKuudraRuns(val value: Int, val displayName: String) {
    NONE(0, "No Requirement"),
    RUNS_100(100, "100 Runs"),
    RUNS_200(200, "200 Runs"),
    RUNS_300(300, "300 Runs"),
    RUNS_500(500, "500 Runs"),
    RUNS_750(750,  "750 Runs"),
    RUNS_1000(1000,  "1 000 Runs");

    companion object {
        /**
         * Any count that matches no entry, such as 150, falls back to NONE.
         */
        fun fromValue(value: Int): RequiredKuudraRuns {
            return entries.firstOrNull { it.value == value } ?: NONE
        }
    }

    override fun toString(): String = displayName
}
