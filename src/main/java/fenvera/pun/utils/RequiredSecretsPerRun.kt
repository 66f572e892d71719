/*
 * Lists the allowed secrets-per-run thresholds as Double values with display text, which toString
 * returns.
 */
package fenvera.pun.utils

// Required secrets per run (S/R) levels
enum class RequiredSecretsPerRun(val value: Double, val displayName: String) {
    NONE(0.0, "No Requirement"),
    SPR_3(3.0, "3 S/R"),
    SPR_5(5.0, "5 S/R"),
    SPR_7_5(7.5, "7.5 S/R"),
    SPR_10(10.0,  "10 S/R"),
    SPR_12(12.0,  "12 S/R"),
    SPR_14(14.0,  "14 S/R");

    companion object {
        /**
         * Matching uses exact Double equality, so 7.5 finds SPR_7_5 while 7.49 falls back to NONE.
         */
        fun fromValue(value: Double): RequiredSecretsPerRun {
            return entries.firstOrNull { it.value == value } ?: NONE
        }
    }

    override fun toString(): String = displayName
}
