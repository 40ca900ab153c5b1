/*
 * Contract for resolving whether a feature flag is on, suspending until decided.
 */
package com.nortetec.app.domain.featureflag

interface FeatureFlagInteractor {
    suspend fun getFeatureFlagStatus(): Boolean
}
