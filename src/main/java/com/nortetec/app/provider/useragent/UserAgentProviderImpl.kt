/*
 * Builds the user agent once, on first read, as "UNMSDK/<versionName> (<device type>;Android <os
 * version>)".
 */
package com.nortetec.app.provider.useragent

import com.nortetec.app.utils.DeviceUtils

internal class UserAgentProviderImpl(private val versionName: String) :
    UserAgentProvider {
    override val userAgent: String by lazy {
        "UNMSDK/$versionName (${DeviceUtils.getDeviceType()};Android ${DeviceUtils.osVersion})"
    }
}
