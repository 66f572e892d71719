/*
 * Lists the Kuudra tiers, pairing each lookup key with the label that toString returns. fromValue
 * maps a key back to its tier, and any unknown key falls back to ALL.
 */
package fenvera.pun.utils

enum class KuudraTier(val value: String, val displayName: String) {
    ALL("total", "All tiers (total runs)"),
    T1("t1", "T1 - Basic"),
    T2("t2", "T2 - Hot"),
    T3("t3", "T3 - Burning"),
    T4("t4", "T4 - Fiery"),
    T5("t5", "T5 - Infernal");

    companion object {
        fun fromValue(value: String): KuudraTier {
            return entries.find { it.value == value } ?: ALL
        }
    }

    override fun toString(): String = displayName
}
