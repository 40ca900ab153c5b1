package com.nortetec.app.result

// Outcome of an operation: a success with a value, a failure with an error,
// or a cancellation.
sealed class UNMResult<out T, out E> {

    data class Success<out T>(val value: T) : UNMResult<T, Nothing>()

    data class Failure<out E>(val error: E) : UNMResult<Nothing, E>()

    object Cancelled : UNMResult<Nothing, Nothing>()

    fun isSuccess() = this is Success

    fun isError() = this is Failure

    fun isCancel() = this is Cancelled

    companion object {
        fun <T> success(value: T) = Success(value)

        fun <E> failure(error: E) = Failure(error)
    }
}
