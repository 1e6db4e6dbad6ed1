/*
 * Lazily builds one client that pairs the HTTP API with a session whose refresh store is keyed by
 * the API origin, then returns that cached instance on every later call.
 */
package com.galbeno.app.auth

import android.content.Context
import com.galbeno.app.BuildConfig
import com.galbeno.app.ui.AppLanguage

/** Builds the shared auth client and its refresh store once. */
internal object AuthRuntime {
    class Client(
        val api: AuthApi,
        val session: AuthSession,
    )

    private var client: Client? = null

    /**
     * Synchronized so concurrent first calls create only one client.
     */
    @Synchronized
    fun get(context: Context): Client {
        client?.let { return it }
        val app = context.applicationContext
        val api = HttpAuthApi(BuildConfig.AUTH_ORIGIN, { AppLanguage.selected(app) }, BuildConfig.DEBUG)
        val created = Client(api = api, session = AuthSession(api, KeystoreRefreshStore(app, api.origin)))
        client = created
        return created
    }
}
