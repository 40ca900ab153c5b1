/*
 * Retrofit GET endpoint that returns one feature-flag Boolean wrapped in ApiResponse and the raw
 * HTTP Response.
 */
package com.nortetec.app.remote.services

import com.nortetec.app.network.ApiResponse
import retrofit2.Response
import retrofit2.http.GET

internal interface FeatureFlagApiService {
    @GET("gks-unm-go-be/api/v1/flag/unm")
    suspend fun fetchFeatureFlag()
    : Response<ApiResponse<Boolean>>
}
