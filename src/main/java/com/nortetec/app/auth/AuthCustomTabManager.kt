package com.nortetec.app.auth

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.nortetec.app.helper.UNMContextWrapper
import com.nortetec.app.helper.context

/**
 * Keeps the browser's Custom Tabs service bound while an AuthenticationManager lives, and builds
 * the tabs that open the sign-in pages in it.
 */
internal class AuthCustomTabManager(private val contextWrapper: UNMContextWrapper) {
    private var connection: CustomTabsServiceConnection? = null
    private var session: CustomTabsSession? = null

    /**
     * Does nothing when no browser supports Custom Tabs; the tab intent then has no package.
     */
    fun bind() {
        val context = contextWrapper.context
        val packageName = getChromePackage(context) ?: return
        val serviceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0)
                session = client.newSession(null)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                session = null
            }
        }
        if (CustomTabsClient.bindCustomTabsService(context, packageName, serviceConnection)) {
            connection = serviceConnection
        }
    }

    fun createTabBuilder(url: Uri): CustomTabsIntent.Builder {
        session?.mayLaunchUrl(url, null, null)
        return CustomTabsIntent.Builder(session)
    }

    /**
     * The package of the default browser when it supports Custom Tabs, else of another one that
     * does; null when there is none.
     */
    fun getChromePackage(context: Context): String? = CustomTabsClient.getPackageName(context, null)

    fun dispose() {
        connection?.let { contextWrapper.context.unbindService(it) }
        connection = null
        session = null
    }
}
