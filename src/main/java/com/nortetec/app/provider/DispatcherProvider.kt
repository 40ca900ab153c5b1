/*
 * Abstracts which coroutine dispatchers code runs on, so callers can take a provider instead of
 * using Dispatchers directly; default() returns an object that maps main() to Dispatchers.Main and
 * io() to Dispatchers.IO.
 */
package com.nortetec.app.provider

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface DispatcherProvider {
    fun main(): CoroutineDispatcher
    fun io(): CoroutineDispatcher

    companion object {
        fun default(): DispatcherProvider = object : DispatcherProvider {
            override fun main(): CoroutineDispatcher {
                return Dispatchers.Main
            }

            override fun io(): CoroutineDispatcher {
                return Dispatchers.IO
            }
        }
    }
}
