/*
 * Decides a boolean feature flag while a mutex lets one caller through at a time. Stored user data
 * forces true, and a value already held in memory is reused. Otherwise a background fetch on an IO
 * scope races a clamped timer. The fetch offers the stored flag first, then asks the remote
 * service and saves a valid boolean. updateFeatureFlagInMemory keeps only the first status it is
 * given, so the earliest of the stored value, network result, failure or timeout is the one that
 * sticks.
 */
package com.nortetec.app.domain.featureflag

import com.nortetec.app.provider.DispatcherProvider
import com.nortetec.app.remote.services.FeatureFlagApiService
import com.nortetec.app.storage.UNMGlobalSharedStorage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FeatureFlagInteractorImpl(
    val featureFlagApiService: FeatureFlagApiService,
    val unmGlobalSharedStorage: UNMGlobalSharedStorage,
    private val featureFlagTimeoutInMillis: Long,
    dispatcherProvider: DispatcherProvider,
) : FeatureFlagInteractor {
    /**
     * Null means not yet decided; updateFeatureFlagInMemory sets it once, but the user-data branch
     * overwrites it with true directly.
     */
    private var currentFeatureFlag: Boolean? = null
    /**
     * Fetch and timer run here on the IO dispatcher, outside the caller's coroutine, so they keep
     * running after the caller resumes.
     */
    private val coroutineScope = CoroutineScope(dispatcherProvider.io())
    private val mutex = Mutex()

    /**
     * Clamps the configured timeout into 1000..5000 ms, e.g. 300 gives 1000, 8000 gives 5000, 2500
     * stays 2500.
     */
    internal val featureFlagTimeout: Long
        get() =
            min(
                MAX_TIMEOUT_MILLIS,
                max(MIN_TIMEOUT_MILLIS, featureFlagTimeoutInMillis)
            )

    companion object {
        private const val MIN_TIMEOUT_MILLIS = 1_000L
        private const val MAX_TIMEOUT_MILLIS = 5_000L
    }

    override suspend fun getFeatureFlagStatus(): Boolean {
        return try {
            // The lock is held while waiting for the fetch, so concurrent callers queue and then
            // find the memory value already set.
            mutex.withLock {
                // Check if user data exists, if yes return true immediately
                val userData = unmGlobalSharedStorage.getUserData()
                if (userData != null) {
                    currentFeatureFlag = true // Update in-memory variable
                    return@withLock true
                }

                // Fetch only when no flag is held in memory yet
                if (currentFeatureFlag == null) {
                    // Suspends until the fetch callback or the timeout callback resumes it with a
                    // result.
                    suspendCoroutine<Boolean> { continuation ->
                        val deferredResult = CompletableDeferred<Boolean>()
                        coroutineScope.launch {
                            try {
                                // A stored flag resolves the caller at once, but the network fetch
                                // still runs; its later value is saved to storage, yet memory
                                // keeps the stored one.
                                unmGlobalSharedStorage.getFeatureFlagData()?.let {
                                    updateFeatureFlagInMemory(it)
                                    deferredResult.complete(it)
                                }

                                val response = featureFlagApiService.fetchFeatureFlag()

                                if (!response.isSuccessful) {
                                    updateFeatureFlagInMemory(false)
                                    deferredResult.complete(false)
                                    return@launch
                                }

                                val body = response.body()!!

                                // Only a successful body whose data is a Boolean counts; any other
                                // payload resolves to false.
                                if (body.isSuccess() && body.data as? Boolean != null) {
                                    val featureFlag = body.data as Boolean
                                    unmGlobalSharedStorage.upsertFeatureFlagData(featureFlag)
                                    updateFeatureFlagInMemory(featureFlag)
                                    deferredResult.complete(featureFlag)
                                } else {
                                    updateFeatureFlagInMemory(false)
                                    deferredResult.complete(false)
                                }
                            } catch (e: Throwable) {
                                // Any failure during the fetch resolves to false.
                                updateFeatureFlagInMemory(false)
                                deferredResult.complete(false)
                            }
                        }

                        val timeoutResult = CompletableDeferred<Unit>()
                        coroutineScope.launch {
                            // The timer always runs; if the fetch already set memory, this update
                            // does nothing.
                            delay(featureFlagTimeout)
                            updateFeatureFlagInMemory(false)
                            timeoutResult.complete(Unit)
                        }

                        // Whichever callback runs first resumes the caller, once
                        val resumed = AtomicBoolean(false)
                        // Register callback on the computation deferred
                        deferredResult.invokeOnCompletion {
                            // compareAndSet lets only the first finisher resume, since resuming a
                            // continuation twice throws.
                            if (resumed.compareAndSet(false, true)) {
                                // Completion has already happened inside this callback, so
                                // getCompleted returns the value.
                                continuation.resume(deferredResult.getCompleted())
                            }
                        }

                        // Register callback on the timeout deferred
                        timeoutResult.invokeOnCompletion {
                            if (resumed.compareAndSet(false, true)) {
                                continuation.resume(false)
                            }
                        }
                    }
                } else {
                    // A value already held is reused without fetching again.
                    currentFeatureFlag!!
                }
            }
        } catch (e: Throwable) {
            // Any failure while locking or waiting is reported as false and kept in memory if
            // nothing was set yet.
            updateFeatureFlagInMemory(false)
            false
        }
    }

    // Stores the status only if no flag has been set in memory yet
    @Synchronized
    internal fun updateFeatureFlagInMemory(status: Boolean) {
        // Check and set happen under the monitor, so the fetch and timer coroutines cannot both
        // write.
        if (currentFeatureFlag == null) {
            currentFeatureFlag = status
        }
    }
}
