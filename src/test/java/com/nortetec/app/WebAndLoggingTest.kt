/*
 * Checks two things: the web helpers build their URLs on webUrl and put the stored access token in
 * the cookie, and added loggers receive SDK lines only while enableLogging is on.
 */
package com.nortetec.app

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.core.UNMSDK
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SignInServerStub

@RunWith(RobolectricTestRunner::class)
class WebAndLoggingTest {
    private val stub = SignInServerStub()

    @After
    fun stop() = stub.close()

    @Test
    fun webUrlsComeFromWebUrlAndTheCookieHoldsTheStoredToken() {
        TestSdk.start(TestSdk.config(stub))
        assertEquals(stub.webUrl + "account", UNMSDK.web.accountUrl)
        assertEquals(stub.webUrl + "info", UNMSDK.web.infoPageUrl)
        // No user is stored yet, so there is no cookie.
        assertNull(UNMSDK.web.getWebViewCookie())

        UNMSDK.unmGlobalSharedStorage.upsertUserData(
            UNMAuthenticatedUserData(session = UNMAuthenticatedUserData.SessionData("s", "the-access-token", "r"))
        )
        assertTrue(UNMSDK.web.getWebViewCookie()!!.value.startsWith("session_access_token=the-access-token;"))
    }

    @Test
    fun loggersGetTheSdkLinesOnlyWhileLoggingIsEnabled() {
        val lines = CopyOnWriteArrayList<String>()
        // The logger is added once, before start, and it still receives lines after updateParams.
        UNMSDK.addLogger { lines.add(it) }
        TestSdk.start(TestSdk.config(stub, logging = false))
        UNMSDK.getAuthenticatedUser()
        assertTrue(lines.toString(), lines.isEmpty())

        // updateParams turns logging on without a new init, so the next read logs its start line.
        UNMSDK.updateParams(UNMSDK.Params(TestSdk.CLIENT_ID, TestSdk.config(stub, logging = true)))
        UNMSDK.getAuthenticatedUser()
        assertTrue(lines.contains("UNMGlobalStorageContentProvider - start getUserData"))
    }
}
