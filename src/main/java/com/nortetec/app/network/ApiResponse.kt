/*
 * Holds a server reply, with fields mapped from the named JSON keys.
 */
package com.nortetec.app.network

import com.google.gson.annotations.SerializedName

class ApiResponse<T>(
    @SerializedName("code") val code: String?,
    @SerializedName("data") val data: T?,
    @SerializedName("message") val message: String?,
    @SerializedName("errors") val errors: List<String>?,
    @SerializedName("serverTime") val serverTime: Long?
) {
    /**
     * Any other code, or a null code, counts as failure.
     */
    fun isSuccess() = code == "SUCCESS"

    /**
     * Throws NullPointerException when data is null.
     */
    fun get(): T = data!!
}
