package com.nortetec.app.utils

/**
 * Ensure `when` statements are used as expressions and all branches are exhaustively covered.
 *
 * This property is used to enforce exhaustive handling in `when` statements when they're used as expressions.
 * If a `when` statement is not exhaustive, this property can be called to make the compiler insist
 * that all cases are handled. It effectively provides a compile-time safety net for exhaustive checks.
 *
 * Usage Example:
 * ```
 * sealed class Result {
 *     object Success : Result()
 *     object Failure : Result()
 * }
 *
 * fun handleResult(result: Result) {
 *     val message = when(result) {
 *         is Result.Success -> "Success!"
 *         is Result.Failure -> "Failed!"
 *     }.exhaustive // Ensures that the when statement is exhaustive
 * }
 * ```
 *
 * In the above example, `.exhaustive` guarantees that all `Result` cases are handled in the `when` statement,
 * making it safer to work with sealed classes or enums where you want to ensure all branches are covered.
 */
val <T> T.exhaustive: T
  get() = this
