package com.galbeno.app.auth

/** A failure identified by a string [key]. */
class AuthFailure(val key: String) : Exception(key)
