/*
 * Points the API and web base URLs at the production host.
 */
package com.nortetec.app.configuration

class ProductionUNMConfig : UNMConfig() {
    override val apiUrl: String get() = "https://account.sso-host.example/gateway/"
    override val webUrl: String get() = "https://account.sso-host.example/"
}
