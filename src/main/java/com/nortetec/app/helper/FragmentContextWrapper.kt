/*
 * The fragment form of UNMContextWrapper; it resolves to the child manager, the view lifecycle
 * owner and the host activity.
 */
package com.nortetec.app.helper

import androidx.fragment.app.Fragment

internal class FragmentContextWrapper(val fragment: Fragment): UNMContextWrapper()
