/*
 * Adds the stored session access token as a bearer header to each request, reading storage again
 * on every call.
 */
package com.nortetec.app.network

import com.nortetec.app.network.NetworkConstant.HEADER_AUTHORIZATION
import com.nortetec.app.storage.UNMGlobalSharedStorage

import okhttp3.Interceptor
import okhttp3.Response

class SessionInterceptor(
    private val unmGlobalSharedStorage: UNMGlobalSharedStorage
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val accessToken = unmGlobalSharedStorage.getUserData()?.session?.accessToken
        // With no user data, no session or no token, the request goes out unchanged.
        if (accessToken == null) {
            return chain.proceed(chain.request())
        }

        val requestBuilder = chain.request().newBuilder()
        requestBuilder.header(HEADER_AUTHORIZATION, "Bearer $accessToken")
        return chain.proceed(requestBuilder.build())
    }
}
