package com.nortetec.app.configuration

import okhttp3.Interceptor

/**
 * Base for environment settings. Subclasses must supply apiUrl and webUrl. Logging, the 1000 ms
 * flag timeout, interceptors and custom package names all have defaults.
 */
abstract class UNMConfig {
    /**
     * [enableLogging] specifies whether logging is enabled or not
     *
     * Default `false`
     */
    open val enableLogging = false

    /**
     * [featureFlagTimeoutInMillis] is the feature flag timeout in milliseconds
     * The default value is 1 second
     */
    open val featureFlagTimeoutInMillis = 1000L

    /**
     * [apiUrl] is the base url for your API
     */
    abstract val apiUrl: String

    /**
     * [webUrl] is the base url for your web
     */
    abstract val webUrl: String

    /**
     * [httpInterceptors] is the list of custom HTTP interceptors
     *
     * Default List[Interceptor] = List.emptyList()
     */
    open val httpInterceptors: List<Interceptor> get() = emptyList()

    /**
     * [customPackageNames] is the set of custom package names
     *
     * Default Set[String] = setOf()
     */
    open val customPackageNames: Set<String> get() = setOf()
}
