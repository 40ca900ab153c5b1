/*
 * Gson model holding a session id with its access token and refresh token.
 */
package com.nortetec.app.remote.entities

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys here carry the session prefix, unlike those in SessionEntity.
 */
data class RefreshTokenEntity
    (
    @SerializedName("sessionId")
    val sessionId: String?,
    @SerializedName("sessionAccessToken")
    val sessionAccessToken: String?,
    @SerializedName("sessionRefreshToken")
    val sessionRefreshToken: String?
)
