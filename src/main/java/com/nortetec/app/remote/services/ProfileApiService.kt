/*
 * Retrofit GET endpoint for profile details; callers get the raw Response, so HTTP status and
 * error body stay available beside the wrapped entity.
 */
package com.nortetec.app.remote.services

import com.nortetec.app.network.ApiResponse
import com.nortetec.app.remote.entities.ProfileDetailEntity
import retrofit2.Response
import retrofit2.http.GET

internal interface ProfileApiService {
    @GET("gks-unm-go-be/api/v1/profile/details")
    suspend fun getProfileDetails(): Response<ApiResponse<ProfileDetailEntity>>
}
