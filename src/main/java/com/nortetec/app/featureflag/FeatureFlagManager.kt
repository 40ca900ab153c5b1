/*
 * Gives the feature flag status from FeatureFlagInteractor, either as a suspend call or as a
 * callback run in a coroutine that this class starts itself.
 */
package com.nortetec.app.featureflag

import com.nortetec.app.domain.featureflag.FeatureFlagInteractor
import com.nortetec.app.helper.Logger
import com.nortetec.app.provider.DispatcherProvider
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FeatureFlagManager(
    private val featureFlagInteractor: FeatureFlagInteractor,
    private val dispatcherProvider: DispatcherProvider
) {


    fun getFeatureFlagStatus(callback: ((Boolean) -> Unit)): Job {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            Logger.log("Feature flag error by system: ${exception.message}")
        }
        // Every call makes a new scope on the io dispatcher, so the callback runs there and the
        // returned Job is the only way to cancel it; a failure skips the callback and is only
        // logged.
        return CoroutineScope(dispatcherProvider.io()).launch(exceptionHandler) {
            callback(featureFlagInteractor.getFeatureFlagStatus())
        }
    }

    suspend fun getFeatureFlagStatus(): Boolean {
        return featureFlagInteractor.getFeatureFlagStatus()
    }

}
