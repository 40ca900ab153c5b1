/*
 * Retrofit endpoint that posts a code-challenge verification body and suspends until it returns
 * the raw HTTP response wrapping an ApiResponse of the verification entity.
 */
package com.nortetec.app.remote.services

import com.nortetec.app.network.ApiResponse
import com.nortetec.app.remote.entities.VerifyCodeChallengeEntity
import com.nortetec.app.remote.entities.VerifyCodeChallengeRequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface AuthenticationService {
    @POST("gks-unm-go-be/api/v1/auth/code-challenge/verify")
    suspend fun verifyCodeChallenge(
        @Body body: VerifyCodeChallengeRequestBody
    ): Response<ApiResponse<VerifyCodeChallengeEntity>>

}
