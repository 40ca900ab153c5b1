package com.nortetec.app.errors.base

/**
 * Semua custom exception punya properti penting:
 * 1️⃣ domain → menandakan kategori error "user", "network", "unknown", dll.
 * 2️⃣ message → deskripsi yang mudah dibaca developer/log.
 */
open class BaseException(val domain: String, override val message: String? = null) : Exception()
