/*
 * Covers SDK start-up: init runs only once, requests carry the mandatory headers, public calls
 * throw before init, and updateParams points later requests at a new server. Each test uses its
 * own SignInServerStub, which is closed afterwards.
 */
package com.nortetec.app

import com.nortetec.app.core.UNMSDK
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SignInServerStub

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val stub = SignInServerStub()
    private val recorder = RequestRecorder()
    private val requests = recorder.requests

    @After
    fun stop() = stub.close()

    @Test
    fun initRunsOnceAndEveryRequestCarriesTheMandatoryHeaders() {
        var completions = 0
        TestSdk.start(TestSdk.config(stub, listOf(recorder))) { completions++ }
        assertTrue(UNMSDK.isInitialized())
        // This second init, with another client id, must be ignored, so its completion never runs
        // and the count stays at 1.
        UNMSDK.init(TestSdk.context, UNMSDK.Params("other", TestSdk.config(stub))) { completions++ }
        assertEquals(1, completions)

        // Init fetched the flag in the background.
        val request = requests.single { it.url.encodedPath.endsWith("/flag/unm") }
        assertEquals(TestSdk.CLIENT_ID, request.header("X-Client-Id"))
        assertEquals("ANDROID", request.header("X-Channel-Id"))
        // The User-Agent must be UNMSDK/1.1 followed by a parenthesised part that contains
        // ";Android ".
        assertTrue(request.header("User-Agent")!!, request.header("User-Agent")!!.matches(Regex("UNMSDK/1\\.1 \\(.+;Android .+\\)")))
    }

    @Test
    fun publicCallsBeforeInitThrow() {
        // reset clears the initialized flag and runs no new init, leaving the SDK as if it had
        // never started.
        TestSdk.reset()
        assertFalse(UNMSDK.isInitialized())
        assertThrows(IllegalStateException::class.java) { UNMSDK.getAccountManager() }
        assertThrows(IllegalStateException::class.java) { UNMSDK.getTokenManager() }
        assertThrows(IllegalStateException::class.java) { UNMSDK.getAuthenticatedUser() }
        assertThrows(IllegalStateException::class.java) { runBlocking { UNMSDK.fetchAuthenticatedUser() } }
    }

    @Test
    fun updateParamsPointsTheClientsAtTheNewServer() {
        SignInServerStub().use { other ->
            TestSdk.start(TestSdk.config(stub, listOf(recorder)))
            // Requests from the first start, such as init's flag fetch, are dropped so that only
            // calls made after updateParams are checked.
            requests.clear()
            UNMSDK.updateParams(UNMSDK.Params(TestSdk.CLIENT_ID, TestSdk.config(other, listOf(recorder))))
            runBlocking { UNMSDK.getAccountManager().logout() }
            assertTrue(requests.isNotEmpty())
            // All recorded requests must go to the second stub; isNotEmpty above keeps this check
            // from passing on an empty list.
            assertTrue(requests.all { it.url.toString().startsWith(other.apiUrl) })
        }
    }
}
