/*
 * Exposes one user-agent string, read through the userAgent property.
 */
package com.nortetec.app.provider.useragent

interface UserAgentProvider {
    val userAgent: String
}
