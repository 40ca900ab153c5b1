/*
 * Stamps every outgoing request with the client id, the ANDROID channel id and the current user
 * agent, then passes it down the chain.
 */
package com.nortetec.app.network

import com.nortetec.app.network.NetworkConstant.ANDROID
import com.nortetec.app.network.NetworkConstant.HEADER_CHANNEL_ID
import com.nortetec.app.network.NetworkConstant.HEADER_CLIENT_ID
import com.nortetec.app.network.NetworkConstant.HEADER_USER_AGENT
import com.nortetec.app.provider.useragent.UserAgentProvider

import okhttp3.Interceptor
import okhttp3.Response

class MandatoryInterceptor(
    private val clientId: String,
    private val userAgentProvider: UserAgentProvider
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        // header replaces any existing value of the same name, so these values override headers
        // the caller already set.
        requestBuilder.header(HEADER_CLIENT_ID, clientId)
        requestBuilder.header(HEADER_CHANNEL_ID, ANDROID)
        // The user agent is read from the provider on each request, not cached here.
        requestBuilder.header(HEADER_USER_AGENT, userAgentProvider.userAgent)
        return chain.proceed(requestBuilder.build())
    }
}
