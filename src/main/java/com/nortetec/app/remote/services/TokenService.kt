/*
 * Retrofit endpoint that posts a refresh-token body and returns the new token entity inside
 * ApiResponse and the raw Response; unlike the other services here, this interface is public, not
 * internal.
 */
package com.nortetec.app.remote.services

import com.nortetec.app.network.ApiResponse
import com.nortetec.app.remote.entities.RefreshTokenEntity
import com.nortetec.app.remote.entities.RefreshTokenRequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface TokenService {
    @POST("gks-unm-go-be/api/v1/auth/refresh")
    suspend fun refreshToken(@Body body: RefreshTokenRequestBody)
    : Response<ApiResponse<RefreshTokenEntity>>
}
