/*
 * Immutable login state whose defaults describe a logged-out user with empty fields.
 */
package com.sollafen.ganadera.data.repository

data class UserSession(
    val isLoggedIn: Boolean = false,
    val usuario: String = "",
    val cargo: String = ""
)
