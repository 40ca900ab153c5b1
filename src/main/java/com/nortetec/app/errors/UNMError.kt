/*
 * Flat result of every toUNMError mapper, and Parcelize generates its Parcelable implementation.
 */
package com.nortetec.app.errors

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UNMError(
    val code: Int,
    val domain: String,
    val message: String?,
) : Parcelable
