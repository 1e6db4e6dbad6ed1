package com.galbeno.app.auth

/** Where [AuthSession] keeps the refresh token between runs. */
internal interface RefreshStore {
    fun read(): String?

    fun write(token: String)

    fun clear()
}
