/*
 * Holds one session's id along with its access and refresh token pair.
 */
package com.nortetec.app.domain.token

data class RefreshTokenModel(
    val id: String,
    val accessToken: String,
    val refreshToken: String,
)
