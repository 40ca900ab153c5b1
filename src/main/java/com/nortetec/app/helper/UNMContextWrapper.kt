/*
 * A sealed wrapper for an activity or a fragment, whose extension properties pick the fragment
 * manager, lifecycle owner or context that fits the host.
 */
package com.nortetec.app.helper

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner

sealed class UNMContextWrapper

internal val UNMContextWrapper.fragmentManager: FragmentManager
    get() = when(this){
        is FragmentContextWrapper -> this.fragment.childFragmentManager
        is ActivityContextWrapper -> this.activity.supportFragmentManager
    }

/**
 * Reading viewLifecycleOwner throws when the fragment has no view yet or its view is gone.
 */
internal val UNMContextWrapper.lifecycleOwner: LifecycleOwner
    get() = when(this){
        is FragmentContextWrapper -> fragment.viewLifecycleOwner
        is ActivityContextWrapper -> activity
    }

/**
 * requireActivity throws if the fragment is not attached.
 */
internal val UNMContextWrapper.context: Context
    get() = when(this){
        is FragmentContextWrapper -> fragment.requireActivity()
        is ActivityContextWrapper -> activity
    }
