/*
 * Converts throwables into UNMError values, numeric codes and messages. Known domain exceptions
 * delegate to their own toUNMError, and everything else falls back to an unknown error, including
 * null. HTTP status codes are folded into the PREFIX_ERROR range by transformPrefixCode.
 */
package com.nortetec.app.utils

import com.nortetec.app.errors.AuthException
import com.nortetec.app.errors.LogoutException
import com.nortetec.app.errors.ProfileDetailsException
import com.nortetec.app.errors.RefreshTokenException
import com.nortetec.app.errors.UNMError
import com.nortetec.app.errors.UNMErrorCodes
import com.nortetec.app.errors.toUNMError
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

internal object ErrorUtils {
  fun getError(e: Throwable?): UNMError {
    return when (e) {
      is AuthException -> {
        e.toUNMError()
      }

      is RefreshTokenException -> {
        e.toUNMError()
      }

      is LogoutException -> e.toUNMError()
      is ProfileDetailsException -> e.toUNMError()

      else -> {
        UNMError(
          code = UNMErrorCodes.UNKNOWN_ERROR,
          message = "Unknown Error",
          domain = "Unknown",
        )
      }
    }
  }

  /**
   * eg: return 3401 if response code is 401
   */
  fun transformPrefixCode(code: Int): Int {
    // Only the last three digits are kept, so 1503 also maps to PREFIX_ERROR + 503; negative codes
    // map to UNKNOWN_ERROR.
    return if (code >= 0) {
      UNMErrorCodes.PREFIX_ERROR + (code % 1000)
    } else {
      UNMErrorCodes.UNKNOWN_ERROR
    }
  }

  fun concatCodeAndErrors(code: String?, errors: List<String>?): String {
    // Null parts become empty: code "E1" with errors ["a", "b"] gives "E1;a|b", and both null give
    // ";".
    return "${code ?: ""};${errors?.joinToString("|") ?: ""}"
  }

  fun getCodeForSpecificException(throwable: Throwable): Int {
    return when (throwable) {
      is ConnectException,
      is NoRouteToHostException,
      is UnknownHostException,
      is SocketException,
      is SocketTimeoutException -> {
        UNMErrorCodes.CONNECTION_UNAVAILABLE
      }

      is HttpException -> {
        // The HTTP status goes through transformPrefixCode, so a 404 becomes PREFIX_ERROR + 404.
        transformPrefixCode(throwable.code())
      }

      else -> {
        UNMErrorCodes.UNKNOWN_ERROR
      }
    }
  }

  fun getMessageForSpecificException(throwable: Throwable): String {
    return when (throwable) {
      is ConnectException,
      is NoRouteToHostException,
      is UnknownHostException,
      is SocketException,
      is SocketTimeoutException,
      is HttpException -> {
        // A null exception message becomes an empty string.
        throwable.message.orEmpty()
      }

      else -> {
        "Unknown Error"
      }
    }
  }
}
