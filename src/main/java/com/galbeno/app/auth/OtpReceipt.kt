package com.galbeno.app.auth

/** The server's answer to a code request: the code's lifetime and the wait before another, in seconds. */
internal class OtpReceipt(val expiresIn: Int, val retryAfter: Int)
