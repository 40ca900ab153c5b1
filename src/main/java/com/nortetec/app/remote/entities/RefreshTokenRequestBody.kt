/*
 * Gson request body that sends a refresh token under the key sessionRefreshToken.
 */
package com.nortetec.app.remote.entities

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequestBody(
    @SerializedName("sessionRefreshToken")
    val sessionRefreshToken: String
)
