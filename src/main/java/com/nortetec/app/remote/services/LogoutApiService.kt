/*
 * Retrofit endpoint that posts a logout with no body and returns a Boolean wrapped in ApiResponse.
 */
package com.nortetec.app.remote.services

import com.nortetec.app.network.ApiResponse
import retrofit2.Response
import retrofit2.http.POST

internal interface LogoutApiService {
    @POST("gks-unm-go-be/api/v1/entity/auth/logout")
    suspend fun logout(): Response<ApiResponse<Boolean>>
}
