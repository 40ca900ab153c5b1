/*
 * Implements JsonAdapter by handing both directions to a Gson instance, injected by the caller or
 * a default Gson.
 */
package com.nortetec.app.helper.json

import com.google.gson.Gson

class GsonAdapter(
    private val gson: Gson = Gson()
) : JsonAdapter {
    override fun <T> fromJson(
        jsonString: String?,
        targetClass: Class<T>
    ): T {
        return gson.fromJson(jsonString, targetClass)
    }

    override fun <T> toJson(any: T): String {
        return gson.toJson(any)
    }
}
