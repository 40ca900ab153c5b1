/*
 * Drives the browser sign-in and register flows end to end. Each test starts the SDK against a
 * fresh SignInServerStub and builds the login or register intent for a host FragmentActivity.
 * DeviceStub then plays the browser and the redirect back to the app. The optional lambda passed
 * to runForResult replaces the browser step, so a test can inspect the opened page, return a bare
 * redirect or return no redirect at all. Results are read back with AuthHelper.getResultFromIntent
 * and, for failures, by their UNMError code.
 */
package com.nortetec.app

import android.app.Activity
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.nortetec.app.auth.AuthConstants
import com.nortetec.app.auth.AuthHelper
import com.nortetec.app.auth.model.Credential
import com.nortetec.app.auth.model.LoginParam
import com.nortetec.app.auth.model.RegisterParam
import com.nortetec.app.core.UNMSDK
import com.nortetec.app.errors.UNMErrorCodes
import com.nortetec.app.result.UNMResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DeviceStub
import stubs.SignInServerStub

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val stub = SignInServerStub()
    private lateinit var host: FragmentActivity

    @Before
    fun start() {
        TestSdk.start(TestSdk.config(stub))
        host = TestSdk.hostActivity()
    }

    @After
    fun stop() = stub.close()

    private fun loginIntent() = UNMSDK.getAuthManager(host)
        .getLoginIntent(LoginParam(dvId = "device-1", credential = Credential.Email("ana@example.com")))

    /**
     * Takes runForResult's pair of result code and data intent and returns the UNMError code; it
     * throws if the result is not a Failure.
     */
    private fun failureCode(result: Pair<Int, android.content.Intent?>) =
        TestSdk.failureCode(AuthHelper.getResultFromIntent(result.first, result.second))

    @Test
    fun loginIntentOpensTheLoginPageWithTheChallengeAndCredential() {
        // A separate host activity and a phone-number credential are used so that every query
        // parameter the login page receives can be checked.
        val intent = UNMSDK.getAuthManager(TestSdk.hostActivity()).getLoginIntent(
            LoginParam(
                migrateToken = "mt", dvId = "dv", credential = Credential.PhoneNumber("62", "8123"),
                extraParams = mapOf("lang" to "id")
            )
        )
        // The outer intent wraps the Custom Tab intent under KEY_AUTH_INTENT; the URL under test
        // is that inner intent's data.
        @Suppress("DEPRECATION")
        val tab = intent.getParcelableExtra<android.content.Intent>(AuthConstants.KEY_AUTH_INTENT)!!.data!!
        assertEquals(stub.webUrl + "login", tab.toString().substringBefore('?'))
        // A 32-byte SHA-256 digest in base64url without padding is 43 characters long, since 256
        // bits at 6 bits per character round up to 43.
        assertEquals(43, tab.getQueryParameter("codeChallenge")!!.length)
        assertEquals(TestSdk.CLIENT_ID, tab.getQueryParameter("clientId"))
        // ref is the redirect URI, whose scheme is unm followed by the client id.
        assertEquals("unm${TestSdk.CLIENT_ID}://loginResult", tab.getQueryParameter("ref"))
        assertEquals("sdk", tab.getQueryParameter("unmSource"))
        // The second PhoneNumber argument goes in oneField and the first in phoneCode, while
        // extraParams are appended as plain query parameters.
        assertEquals("8123", tab.getQueryParameter("oneField"))
        assertEquals("62", tab.getQueryParameter("phoneCode"))
        assertEquals("dv", tab.getQueryParameter("dvId"))
        assertEquals("mt", tab.getQueryParameter("migrateToken"))
        assertEquals("id", tab.getQueryParameter("lang"))
    }

    @Test
    fun signInThroughTheBrowserStoresAndReturnsTheUser() {
        val (code, data) = DeviceStub.runForResult(host, loginIntent())
        val result = AuthHelper.getResultFromIntent(code, data)

        assertEquals(Activity.RESULT_OK, code)
        val user = (result as UNMResult.Success).value
        assertEquals("ana@example.com", user.userInfo!!.email)
        assertNotNull(user.session!!.accessToken)
        // The returned user must equal the one the SDK stored.
        assertEquals(user, UNMSDK.getAuthenticatedUser())
    }

    @Test
    fun signInWritesNoSessionTokenToTheLog() {
        val lines = java.util.concurrent.CopyOnWriteArrayList<String>()
        UNMSDK.addLogger { lines.add(it) }
        // The logger is added before start, and start runs init again with logging enabled so that
        // the sign-in lines are written.
        TestSdk.start(TestSdk.config(stub, logging = true))
        val (code, data) = DeviceStub.runForResult(host, loginIntent())
        val session = (AuthHelper.getResultFromIntent(code, data) as UNMResult.Success).value.session!!

        // This first check shows that logging was active during sign-in, so the second check, that
        // no line contains either token, has lines to test.
        assertTrue(lines.any { "handleAuthorizationSuccess" in it })
        assertTrue(lines.none { session.accessToken!! in it || session.refreshToken!! in it })
    }

    @Test
    fun registerRunsTheSameFlowOnTheRegisterPage() {
        val intent = UNMSDK.getAuthManager(host).getRegisterIntent(RegisterParam(dvId = "dv"))
        var page: Uri? = null
        // The custom step records the page URL and then passes the tab on to
        // DeviceStub.openInBrowser, so the flow still completes.
        val (code, data) = DeviceStub.runForResult(host, intent) { tab ->
            page = tab.data
            DeviceStub.openInBrowser(tab)
        }

        assertEquals("/register", page!!.path)
        val user = (AuthHelper.getResultFromIntent(code, data) as UNMResult.Success).value
        assertEquals(user, UNMSDK.getAuthenticatedUser())
    }

    @Test
    fun redirectWithoutAuthCodeFailsWithAuthenticationError() {
        // The browser step returns the redirect URI with no query, so there is no auth code to
        // exchange.
        val result = DeviceStub.runForResult(host, loginIntent()) { Uri.parse("unm${TestSdk.CLIENT_ID}://loginResult") }
        assertEquals(UNMErrorCodes.AUTHENTICATION_ERROR, failureCode(result))
    }

    @Test
    fun comingBackWithoutRedirectIsCancelled() {
        // Returning null means the user came back without any redirect, and the SDK reports this
        // as Cancelled rather than as a failure.
        val (code, data) = DeviceStub.runForResult(host, loginIntent()) { null }
        assertEquals(UNMResult.Cancelled, AuthHelper.getResultFromIntent(code, data))
    }

    @Test
    fun noBrowserFailsWithCustomTabNotSupported() {
        // With checkActivities on, Robolectric refuses to start activities that nothing resolves,
        // so the tab cannot open.
        shadowOf(TestSdk.context as android.app.Application).checkActivities(true)
        assertEquals(UNMErrorCodes.CUSTOM_TAB_NOT_SUPPORTED, failureCode(DeviceStub.runForResult(host, loginIntent())))
    }

    @Test
    fun verifierThatDoesNotMatchTheChallengeFailsWithTheServersAnswer() {
        // The verifier extra is overwritten after the intent is built, so the exchange sends a
        // verifier that does not match the challenge; the result must fail with code 3400 and
        // nothing may be stored.
        val intent = loginIntent().putExtra(AuthConstants.KEY_CODE_VERIFIER, "not-the-verifier")
        assertEquals(3400, failureCode(DeviceStub.runForResult(host, intent)))
        assertEquals(null, UNMSDK.getAuthenticatedUser())
    }
}
