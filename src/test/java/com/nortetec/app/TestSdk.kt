/*
 * Provides the shared test harness: TestSdk restarts the SDK for each test, and RequestRecorder
 * keeps the requests passed through the config's interceptor list. TestSdk.start resets the SDK's
 * private state by reflection and lets the app's own package call the local provider. It then runs
 * UNMSDK.init and waits for init's background jobs, so every test begins with a settled SDK. grant
 * and otherAppProvider supply the calling-package checks that Android would make on a device.
 */
package com.nortetec.app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.ProviderInfo
import androidx.fragment.app.FragmentActivity
import com.nortetec.app.auth.AuthenticationManager
import com.nortetec.app.configuration.UNMConfig
import com.nortetec.app.contentprovider.PermittedPackages
import com.nortetec.app.contentprovider.UNMContentProvider
import com.nortetec.app.core.UNMSDK
import com.nortetec.app.errors.UNMError
import com.nortetec.app.provider.DomainProvider
import com.nortetec.app.result.UNMResult
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import stubs.SignInServerStub

/** A config interceptor that keeps every request it sees. */
class RequestRecorder : Interceptor {
    val requests = CopyOnWriteArrayList<Request>()

    /**
     * The request is recorded before it is passed on, so it is kept even when the call then fails.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.request().let { requests.add(it); chain.proceed(it) }
}

/** Starts the SDK as the host app does, with the app's own provider answering the app. */
object TestSdk {
    const val APP = "com.nortetec.app.example"
    const val CLIENT_ID = "example"

    /**
     * Every override is a constructor property, so a test sets only what it needs; by default only
     * APP is permitted and the flag timeout is 1000 ms.
     */
    class Config(
        override val apiUrl: String,
        override val webUrl: String,
        override val httpInterceptors: List<Interceptor> = emptyList(),
        override val enableLogging: Boolean = false,
        override val customPackageNames: Set<String> = setOf(APP),
        override val featureFlagTimeoutInMillis: Long = 1000L,
    ) : UNMConfig()

    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The arguments are positional: interceptors and logging fill httpInterceptors and
     * enableLogging, and the rest keep Config's defaults.
     */
    fun config(stub: SignInServerStub, interceptors: List<Interceptor> = emptyList(), logging: Boolean = false) =
        Config(stub.apiUrl, stub.webUrl, interceptors, logging)

    /** Each test gets a new application, so the SDK object starts over with it. */
    fun start(config: UNMConfig, onCompletion: (() -> Unit)? = null) {
        /**
         * reset must run first, because an init after a completed one is ignored, as StartTest's
         * second init shows.
         */
        reset()
        /**
         * grant comes before init because init's background fetch of the user reads through the
         * local provider.
         */
        grant(localAuthority)
        UNMSDK.init(context, UNMSDK.Params(CLIENT_ID, config), onCompletion)
        awaitBackgroundFetches()
    }

    /** Init fetches the flag and the user in the background; tests start once both are done. */
    private fun awaitBackgroundFetches() {
        // Reads the backing Lazy of UNMSDK's private supervisedJob through the field name Kotlin
        // gives a delegated property; renaming the property, or making it no longer lazy, breaks
        // this lookup.
        val field = UNMSDK::class.java.getDeclaredField("supervisedJob\$delegate").apply { isAccessible = true }
        val job = (field.get(null) as Lazy<*>).value as Job
        // Only the children present at this point are joined; a job launched later is not waited
        // for.
        runBlocking { job.children.forEach { it.join() } }
    }

    fun reset() {
        // Sets UNMSDK's private mIsInitialized back to false, so that the next init runs again.
        val field = UNMSDK::class.java.getDeclaredField("mIsInitialized").apply { isAccessible = true }
        (field.get(null) as AtomicBoolean).set(false)
        // The cached singletons, the saved PKCE model and the extra permitted packages are dropped
        // too, so nothing from an earlier test carries over.
        DomainProvider.resetSingletons()
        AuthenticationManager.resetPKCEModel()
        PermittedPackages.setCustomEntityPackageNames(emptySet())
    }

    /**
     * The authority of the local provider: the prefix followed by the app's package name.
     */
    val localAuthority get() = PermittedPackages.prefixContentProvider + context.packageName

    /** On a device the caller's package reaches the provider; under Robolectric the host gives it. */
    fun grant(authority: String, callingPackage: String = APP) {
        context.contentResolver.acquireContentProviderClient(authority)!!.use {
            // The provider's caller check then sees callingPackage, and the default APP is in
            // Config's default customPackageNames.
            shadowOf(it.localContentProvider!!).setCallingPackage(callingPackage)
        }
    }

    /** Stands in another permitted app's provider, with that app's own package and preferences. */
    fun otherAppProvider(packageName: String): UNMContentProvider {
        // Prefixing preference names with the package keeps this provider's data apart from the
        // local provider's, since both share the same application.
        val otherContext = object : ContextWrapper(context) {
            override fun getPackageName() = packageName
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("$packageName-$name", mode)
        }
        val authority = PermittedPackages.prefixContentProvider + packageName
        val provider = UNMContentProvider()
        // attachInfo binds the provider to the wrapped context and the authority, and the provider
        // is then registered with Robolectric's resolver so that queries for that authority reach
        // it.
        provider.attachInfo(otherContext, ProviderInfo().apply { this.authority = authority })
        ShadowContentResolver.registerProviderInternal(authority, provider)
        // The local app is the caller this provider sees.
        shadowOf(provider).setCallingPackage(APP)
        return provider
    }

    /**
     * Throws ClassCastException if the result is not a Failure or its error is not a UNMError.
     */
    fun failureCode(result: UNMResult<*, *>) = ((result as UNMResult.Failure<*>).error as UNMError).code

    fun hostActivity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
}
