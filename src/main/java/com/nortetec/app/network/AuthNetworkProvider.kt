/*
 * Builds a Retrofit client whose calls carry client, channel and user-agent headers but get no
 * session token and no token refresh. The client is created once, on the first read of retrofit,
 * from the configured API URL and a Gson converter. Its OkHttp client runs MandatoryInterceptor
 * first, then any interceptors from the config in list order.
 */
package com.nortetec.app.network

import com.nortetec.app.core.UNMSDK
import com.nortetec.app.provider.useragent.UserAgentProvider
import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthNetworkProvider(
    private val params: UNMSDK.Params,
    private val userAgentProvider: UserAgentProvider,
) {
    val retrofit: Retrofit by lazy {
        createClient()
    }

    private fun createClient(): Retrofit {
        val builder = Retrofit.Builder()
        builder.baseUrl(params.config.apiUrl)
        builder.client(createHttpClient())
        builder.addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
        return builder.build()
    }

    private fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(MandatoryInterceptor(params.clientID, userAgentProvider))
        params.config.httpInterceptors.forEach {
            builder.addInterceptor(it)
        }
        return builder.build()
    }
}
