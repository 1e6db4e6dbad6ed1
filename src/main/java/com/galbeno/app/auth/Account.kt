/*
 * Holds a signed-in account built from a server JSON object.
 */
package com.galbeno.app.auth

import org.json.JSONException
import org.json.JSONObject

data class Account(val id: String, val name: String, val phone: String) {
    companion object {
        /**
         * A missing id or name throws JSONException, while an absent or null phone becomes an
         * empty string.
         */
        @Throws(JSONException::class)
        fun from(json: JSONObject) =
            Account(
                json.getString("id"),
                json.getString("name"),
                if (json.isNull("phone")) "" else json.getString("phone"),
            )
    }
}
