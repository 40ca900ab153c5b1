/*
 * Names the HTTP headers that the interceptors and the authenticator set, and the channel value
 * sent.
 */
package com.nortetec.app.network

object NetworkConstant {
    const val HEADER_CLIENT_ID = "X-Client-Id"
    const val HEADER_CHANNEL_ID = "X-Channel-Id"
    const val HEADER_USER_AGENT = "User-Agent"
    const val HEADER_AUTHORIZATION = "Authorization"
    const val ANDROID = "ANDROID"
}
