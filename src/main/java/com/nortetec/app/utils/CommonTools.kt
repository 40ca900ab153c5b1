/*
 * Provides a retry loop for Retrofit calls and the jittered backoff delay it waits between
 * attempts.
 */
package com.nortetec.app.utils

import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.delay
import retrofit2.Response

fun calculateBackoffDelay(
  attempt: Int,
  baseDelayMillis: Long = 1000,
  maxDelayMillis: Long = 10000,
  multiplier: Double = 2.0
): Long {
  // Grows as attempt raised to multiplier: attempt 2 gives 4000 plus jitter in [-1000, 999], and
  // attempt 4 gives 16000, capped to 10000.
  val exponentialBackoff =
    baseDelayMillis * (attempt.toDouble().pow(multiplier).toLong()) + Random.nextLong(-1000, 1000)

  return exponentialBackoff.coerceAtMost(maxDelayMillis)
}

internal suspend fun <T : Any> tryApiCall(
  retryMaxAttempt: Int,
  apiCall: suspend () -> Response<T>
): Response<T>? {

  if (retryMaxAttempt < 0) {
    return null
  }

  var response: Response<T>? = null
  // Makes retryMaxAttempt + 1 calls. Because runCatching is inline, a successful or 401 response
  // returns from tryApiCall at once.
  for (attempt in 0..retryMaxAttempt) {
    runCatching {
      response = apiCall.invoke()
      response?.apply {
        when (isSuccessful || code() == 401) {
          true -> return response
          else -> Unit // do nothing
        }
      }
    }.onFailure {
      // Exceptions before the last attempt are swallowed and the call is retried.
      if (attempt >= retryMaxAttempt) throw it
    }
    delay(calculateBackoffDelay(attempt + 1))
  }
  return response
}
