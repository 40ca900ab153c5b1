/*
 * The activity form of UNMContextWrapper; the activity itself serves as lifecycle owner and
 * context.
 */
package com.nortetec.app.helper

import androidx.fragment.app.FragmentActivity

internal class ActivityContextWrapper(val activity: FragmentActivity): UNMContextWrapper()
