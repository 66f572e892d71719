/*
 * Lists the allowed secrets thresholds, each pairing a count with its display text, which toString
 * returns in place of the constant name.
 */
package fenvera.pun.utils

enum class RequiredSecrets(val value: Int, val displayName: String) {
    NONE(0, "No Requirement"),
    SECRETS_1000(1000, "1 000 Secrets"),
    SECRETS_2000(2000, "2 000 Secrets"),
    SECRETS_5000(5000, "5 000 Secrets"),
    SECRETS_7500(7500, "7 500 Secrets"),
    SECRETS_10000(10000,"10 000 Secrets"),
    SECRETS_15000(15000,"15 000 Secrets"),
    SECRETS_20000(20000,"20 000 Secrets");

    companion object {
        /**
         * An unlisted count such as 3000 yields NONE rather than an error.
         */
        fun fromValue(value: Int): RequiredSecrets {
            return entries.firstOrNull { it.value == value } ?: NONE
        }
    }

    override fun toString(): String = displayName
}
