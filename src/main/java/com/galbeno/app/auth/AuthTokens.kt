package com.galbeno.app.auth

/** Token pair retained in memory; only [refresh] is persisted by [AuthSession]. */
internal data class AuthTokens(
    val access: String,
    val refresh: String,
    val expiresIn: Int,
    val account: Account,
)
