/*
 * Answers an authentication failure by refreshing the token and rebuilding the failed request with
 * the new bearer header.
 */
package com.nortetec.app.network

import com.nortetec.app.domain.token.TokenInteractor
import com.nortetec.app.network.NetworkConstant.HEADER_AUTHORIZATION

import kotlinx.coroutines.runBlocking

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class RefreshTokenAuthenticator(
    private val tokenInteractor: TokenInteractor
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // Refresh the token synchronously and retry with the new one, or give up
        return runBlocking {
            val result = tokenInteractor.refreshToken()
            val accessToken = result.getOrNull()?.accessToken.orEmpty()
            // A failed refresh or a blank token returns null, which tells OkHttp to stop retrying
            // and deliver the failing response.
            if (result.isSuccess && accessToken.isNotBlank()) {
                response.request.newBuilder()
                    .header(HEADER_AUTHORIZATION, "Bearer $accessToken")
                    .build()
            } else {
                null
            }
        }
    }
}
