/*
 * Builds the Retrofit client for session calls, with the same base URL and Gson converter as
 * AuthNetworkProvider. It also adds a bearer token from shared storage and a token refresh on
 * authentication failure. retrofit builds it once, on first read.
 */
package com.nortetec.app.network

import com.nortetec.app.core.UNMSDK
import com.nortetec.app.domain.token.TokenInteractor
import com.nortetec.app.provider.useragent.UserAgentProvider
import com.nortetec.app.storage.UNMGlobalSharedStorage
import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkProvider(
    private val params: UNMSDK.Params,
    private val userAgentProvider: UserAgentProvider,
    private val unmGlobalSharedStorage: UNMGlobalSharedStorage,
    private val tokenInteractor: TokenInteractor
) {
    val retrofit: Retrofit by lazy {
        createClient()
    }

    private fun createClient(): Retrofit {
        val builder = Retrofit.Builder()
        builder.baseUrl(params.config.apiUrl)
        builder.client(createOkHTTPClient())
        builder.addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
        return builder.build()
    }

    private fun createOkHTTPClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(MandatoryInterceptor(params.clientID, userAgentProvider))
        builder.addInterceptor(SessionInterceptor(unmGlobalSharedStorage))
        // OkHttp calls the authenticator on a 401 reply. The retry it returns does not pass
        // through these application interceptors again, so it keeps the headers of the failed
        // request.
        builder.authenticator(RefreshTokenAuthenticator(tokenInteractor))
        // Config interceptors run after the session header is set, so they can see it or replace
        // it.
        params.config.httpInterceptors.forEach {
            builder.addInterceptor(it)
        }
        return builder.build()
    }
}
