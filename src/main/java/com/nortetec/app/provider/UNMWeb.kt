package com.nortetec.app.provider

import android.net.Uri
import android.os.Build
import com.nortetec.app.core.UNMSDK
import com.nortetec.app.helper.Logger
import com.nortetec.app.storage.UNMGlobalSharedStorage
import java.net.HttpCookie

class UNMWeb internal constructor(
    private val params: UNMSDK.Params,
    private val unmGlobalSharedStorage: UNMGlobalSharedStorage
) {
    val accountUrl: String by lazy {
        Uri.parse(params.config.webUrl)
            .buildUpon()
            .path("/account")
            .build()
            .toString()
    }

    val infoPageUrl: String by lazy {
        Uri.parse(params.config.webUrl)
            .buildUpon()
            .path("/info")
            .build()
            .toString()
    }

    /**
     * Returns null when there is no user data, no session, or a null or blank access token;
     * otherwise the cookie is built fresh on each call from the current token.
     */
    fun getWebViewCookie(): HttpCookie? = run {
        val accessToken = unmGlobalSharedStorage.getUserData()?.session?.accessToken

        if (accessToken.isNullOrBlank()) {
            null
        } else {
            // These parts are joined with ";" into one string that becomes the cookie value, with
            // the token first and the attributes after it.
            val values = mutableListOf(
                "session_access_token=$accessToken",
                "Path=/",
                "SameSite=Lax",
                "Secure",
            )
            // HttpOnly is added only on Android N and later, matching the isHttpOnly setter below,
            // which is also called only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                values.add("HttpOnly")
            }
            HttpCookie(
                "https://.ticketing.example",
                values.joinToString(";")
            ).apply {
                domain = "https://.ticketing.example"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    isHttpOnly = true
                }
                secure = true
            }
        }
    }.also {
        // The cookie value carries the access token, so only its name is logged
        Logger.log("getWebViewCookie - ${it?.name}")
    }
}
