/*
 * Exercises the SDK's server jobs (profile fetch, logout, token refresh and the feature flag)
 * against a SignInServerStub, usually after a full sign-in run through DeviceStub. Tests start the
 * SDK through TestSdk, and where they check traffic they pass a RequestRecorder interceptor and
 * inspect the requests it kept. The stub is closed after each test. Two feature-flag tests take
 * other routes: one builds FeatureFlagInteractorImpl directly on a dispatcher that runs everything
 * at once, and the other slows every request with a sleeping interceptor to probe the timeout.
 */
package com.nortetec.app

import com.nortetec.app.accountmanager.UNMAuthenticatedUserData
import com.nortetec.app.auth.AuthHelper
import com.nortetec.app.auth.model.Credential
import com.nortetec.app.auth.model.LoginParam
import com.nortetec.app.core.UNMSDK
import com.nortetec.app.domain.featureflag.FeatureFlagInteractorImpl
import com.nortetec.app.errors.UNMErrorCodes
import com.nortetec.app.network.ApiResponse
import com.nortetec.app.provider.DispatcherProvider
import com.nortetec.app.remote.services.FeatureFlagApiService
import com.nortetec.app.result.UNMResult
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import stubs.DeviceStub
import stubs.SignInServerStub

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server and recorder.
     */
    private val stub = SignInServerStub()
    private val recorder = RequestRecorder()
    /**
     * A CopyOnWriteArrayList, so the test can iterate it while calls may still append to it.
     */
    private val requests = recorder.requests

    @After
    fun stop() = stub.close()

    private fun start() = TestSdk.start(TestSdk.config(stub, listOf(recorder)))

    /**
     * Runs the login intent through DeviceStub to completion and unwraps the success; the cast
     * throws if sign-in failed, which fails the calling test.
     */
    private fun signIn(): UNMAuthenticatedUserData {
        val host = TestSdk.hostActivity()
        val intent = UNMSDK.getAuthManager(host).getLoginIntent(LoginParam(credential = Credential.Email("ana@example.com")))
        val (code, data) = DeviceStub.runForResult(host, intent)
        return (AuthHelper.getResultFromIntent(code, data) as UNMResult.Success).value
    }

    @Test
    fun profileIsSavedWithTheStoredUserIdAndSession() {
        start()
        val user = signIn()
        val profile = (runBlocking { UNMSDK.getAccountManager().fetchAuthenticatedUser() } as UNMResult.Success).value

        // The fetched profile must keep the signed-in user's id and session, and it must also
        // become the stored user.
        assertEquals(user.userInfo!!.userId, profile.userInfo!!.userId)
        assertEquals(user.session, profile.session)
        assertEquals(true, profile.userInfo!!.isEmailVerified)
        assertEquals(profile, UNMSDK.getAuthenticatedUser())
    }

    @Test
    fun profileWithoutStoredUserFailsWithoutRequest() {
        start()
        // Nothing is stored right after start, so the fetch fails with PROFILE_DETAILS_FAILURE,
        // and the recorder must show that no profile/details request was sent.
        val result = runBlocking { UNMSDK.fetchAuthenticatedUser() }
        assertEquals(UNMErrorCodes.PROFILE_DETAILS_FAILURE, TestSdk.failureCode(result))
        assertTrue(requests.none { it.url.encodedPath.endsWith("/profile/details") })
    }

    @Test
    fun logoutEndsTheSessionAndAnUnknownSessionCountsAsLoggedOut() {
        start()
        signIn()
        // The callback form of logout is awaited through a future with a ten-second bound, so a
        // callback that never fires fails the test instead of hanging it.
        val done = CompletableFuture<UNMResult<Boolean, *>>()
        UNMSDK.getAccountManager().logout { done.complete(it) }
        assertEquals(UNMResult.Success(true), done.get(10, TimeUnit.SECONDS))
        // The stand-in no longer knows the session: it answers INVALID_SESSION.
        assertEquals(UNMResult.Success(true), runBlocking { UNMSDK.getAccountManager().logout() })
    }

    @Test
    fun logoutWithoutTokenFailsWithTheHttpCode() {
        start()
        // No sign-in happens first, so logout runs with no stored token and must fail with code
        // 3401.
        assertEquals(3401, TestSdk.failureCode(runBlocking { UNMSDK.getAccountManager().logout() }))
    }

    @Test
    fun refreshStoresAndReturnsRotatedTokens() {
        start()
        val user = signIn()
        val tokens = (runBlocking { UNMSDK.getTokenManager().refreshToken() } as UNMResult.Success).value

        // Refresh must rotate the access token and write both new tokens into the stored user's
        // session.
        assertNotEquals(user.session!!.accessToken, tokens.accessToken)
        assertEquals(tokens.accessToken, UNMSDK.getAuthenticatedUser()!!.session!!.accessToken)
        assertEquals(tokens.refreshToken, UNMSDK.getAuthenticatedUser()!!.session!!.refreshToken)
    }

    @Test
    fun refreshWithoutStoredRefreshTokenFails() {
        start()
        // Without a sign-in there is no stored refresh token, so refresh fails with
        // REFRESH_TOKEN_UNAVAILABLE.
        assertEquals(UNMErrorCodes.REFRESH_TOKEN_UNAVAILABLE, TestSdk.failureCode(runBlocking { UNMSDK.getTokenManager().refreshToken() }))
    }

    @Test
    fun expiredAccessTokenIsRefreshedOn401AndTheCallRetried() {
        start()
        val user = signIn()
        // From here on, the stub rejects the access token that sign-in issued, so the first
        // profile request fails and must lead to a refresh and a retry.
        stub.expireAccessTokens()
        val profile = runBlocking { UNMSDK.getAccountManager().fetchAuthenticatedUser() }

        // The stand-in answers only the current access token, so the retry carried the new one.
        assertTrue(profile.isSuccess())
        assertNotEquals(user.session!!.accessToken, UNMSDK.getAuthenticatedUser()!!.session!!.accessToken)
    }

    @Test
    fun featureFlagIsTrueWithAStoredUser() {
        start()
        signIn()
        assertTrue(runBlocking { UNMSDK.getFeatureFlagManager().getFeatureFlagStatus() })
    }

    @Test
    fun featureFlagComesFromTheServerAndIsStored() {
        // The flag is set before start because init already fetches it in the background; the
        // value read must then also be in shared storage.
        stub.featureFlag = true
        start()
        assertTrue(runBlocking { UNMSDK.getFeatureFlagManager().getFeatureFlagStatus() })
        assertEquals(true, UNMSDK.unmGlobalSharedStorage.getFeatureFlagData())
    }

    /** Runs each task and each delay at once on the calling thread. */
    @OptIn(InternalCoroutinesApi::class)
    private object AtOnce : CoroutineDispatcher(), Delay {
        /**
         * The block runs inline and every delay resumes at once, so the fetch and the timeout can
         * finish in the same step.
         */
        override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) =
            continuation.resume(Unit)
    }

    @Test
    fun featureFlagAnswersWhenTheFetchAndTheTimeoutEndTogether() {
        start()
        val service = object : FeatureFlagApiService {
            override suspend fun fetchFeatureFlag() = Response.success(ApiResponse("SUCCESS", true, null, null, null))
        }
        val dispatchers = object : DispatcherProvider {
            override fun main() = AtOnce
            override fun io() = AtOnce
        }
        // A 1000 ms timeout is passed, but AtOnce resumes the delay immediately, so the timeout
        // ends together with the already-successful fetch.
        val interactor = FeatureFlagInteractorImpl(service, UNMSDK.unmGlobalSharedStorage, 1000L, dispatchers)
        val answer = CoroutineScope(AtOnce).async { interactor.getFeatureFlagStatus() }

        // Everything ran inline, so the Deferred must already be complete; if the two endings left
        // the coroutine suspended, it would still be active here.
        assertTrue(answer.isCompleted)
    }

    @Test
    fun featureFlagIsFalseWhenTheServerFails() {
        stub.featureFlag = true
        // Closing the stub before start makes every request fail, including init's background
        // fetch, so the flag reads false even though featureFlag is true.
        stub.close()
        start()
        assertFalse(runBlocking { UNMSDK.getFeatureFlagManager().getFeatureFlagStatus() })
    }

    /**
     * Starts the SDK with every request delayed by delayMillis and a configured flag timeout of
     * 300 ms, then reads the flag through the manager.
     */
    private fun flagWithServerDelay(delayMillis: Long): Boolean {
        stub.featureFlag = true
        val slow = Interceptor { chain -> Thread.sleep(delayMillis); chain.proceed(chain.request()) }
        TestSdk.start(TestSdk.Config(stub.apiUrl, stub.webUrl, listOf(slow), featureFlagTimeoutInMillis = 300))
        return runBlocking { UNMSDK.getFeatureFlagManager().getFeatureFlagStatus() }
    }

    @Test
    fun featureFlagTimeoutIsClampedToOneSecond() {
        // A 600 ms delay is longer than the 300 ms in the config, yet the flag is true; together
        // with the 1500 ms case below, this bounds the timeout actually used between 600 and 1500
        // ms.
        assertTrue(flagWithServerDelay(600))
    }

    @Test
    fun featureFlagIsFalsePastTheTimeout() {
        // At 1500 ms the fetch runs past that limit, so the flag falls back to false.
        assertFalse(flagWithServerDelay(1500))
    }
}
