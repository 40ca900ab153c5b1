/*
 * Declares conversion between objects and JSON text in both directions.
 */
package com.nortetec.app.helper.json

interface JsonAdapter {
    fun <T> fromJson(jsonString: String?, targetClass: Class<T>): T
    fun <T> toJson(any: T): String
}
