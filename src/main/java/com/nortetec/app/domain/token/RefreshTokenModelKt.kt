/*
 * Converts a refresh-token API response into RefreshTokenModel through get(), turning each null
 * entity field into an empty string.
 */
package com.nortetec.app.domain.token

import com.nortetec.app.network.ApiResponse
import com.nortetec.app.remote.entities.RefreshTokenEntity

fun ApiResponse<RefreshTokenEntity>.toTokenModel(): RefreshTokenModel {
    val entity = this.get()
    return RefreshTokenModel(
        id = entity.sessionId ?: "",
        accessToken = entity.sessionAccessToken ?: "",
        refreshToken = entity.sessionRefreshToken ?: "",
    )
}
