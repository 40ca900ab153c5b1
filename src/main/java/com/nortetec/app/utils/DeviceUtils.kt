/*
 * Builds a readable device name and the OS release string from Build.
 */
package com.nortetec.app.utils

import android.os.Build
import java.util.Locale

internal object DeviceUtils {
  fun getDeviceType(): String {
    val manufacturer = Build.MANUFACTURER
    val locale = Locale.getDefault()
    val model = Build.MODEL.replaceFirstChar {
      if (it.isLowerCase()) it.titlecase(locale) else it.toString()
    }
    // Avoids repeating the manufacturer: model "abc x1" with manufacturer "abc" yields "Abc x1",
    // while model "x1" yields "Abc X1".
    return if (model.lowercase(locale).startsWith(manufacturer.lowercase(locale))) {
      model
    } else {
      "${manufacturer.replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(locale) else it.toString()
      }} $model"
    }
  }

  val osVersion: String
    get() = Build.VERSION.RELEASE
}
