/*
 * Holds one string status constant, INVALID_SESSION, whose value equals its name.
 */
package com.nortetec.app.errors

object UNMStatusCode {
    const val INVALID_SESSION = "INVALID_SESSION"
}
