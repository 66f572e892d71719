/*
 * Represents authentication state as one of four cases: none yet, in progress, a JWT expiring at
 * an epoch-millisecond time, or a failure with its reason.
 */
package fenvera.pun.auth

sealed class AuthToken {

    data object NullToken : AuthToken()

    data object PendingToken : AuthToken()

    data class ValidToken(
        val jwt: String,
        val expiresAt: Long
    ) : AuthToken() {

        val isExpired: Boolean
            get() = System.currentTimeMillis() >= expiresAt

        /**
         * Becomes true five minutes before expiresAt.
         */
        val isExpiringSoon: Boolean
            get() = System.currentTimeMillis() >= expiresAt - (5 * 60 * 1000)
    }

    data class FailedToken(
        val reason: String,
        val exception: Throwable? = null
    ) : AuthToken()

    fun isValid(): Boolean = this is ValidToken && !isExpired
}
