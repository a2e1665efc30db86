/*
 * Holds the signed-in account; loggedIn is true whenever userId is non-null.
 */
package com.galtedex.app

data class AccountState(
    val userId: String? = null,
    val username: String? = null,
    val ready: Boolean = false,
) { val loggedIn get() = userId != null }
