package com.galbeno.app.ui

// A failure already resolved to a language-file key, safe to render.
class UiFailure(val key: String) : IllegalStateException(key)
