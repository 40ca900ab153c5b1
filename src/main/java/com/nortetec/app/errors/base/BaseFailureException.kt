package com.nortetec.app.errors.base

import com.nortetec.app.utils.ErrorUtils

/**
 * Digunakan khusus untuk error yang memiliki data tambahan seperti:
 * - `responseCode` dari server (misalnya `HTTP 400 Bad Request`)
 * - `error` message dari API
 * - `errors` detail error array
 *
 * atau untuk membungkus [Throwable] yang terjadi saat proses berjalan.
 */
open class BaseFailureException : Exception {
    /**
     * Digunakan ketika repository menerima respons non-berhasil dari server.
     */
    constructor(domain: String, responseCode: Int, responseCodeMessage: String?, errors: List<String>?) : super(domain + ";" + ErrorUtils.concatCodeAndErrors(responseCodeMessage, errors)) {
        this.domain = domain
        // code is the value ErrorUtils.transformPrefixCode derives from responseCode, so it need
        // not equal the raw HTTP status. The message always starts with domain followed by ';'.
        code = ErrorUtils.transformPrefixCode(responseCode)
    }

    /**
     * Digunakan untuk membungkus exception; pesan berisi domain, tipe exception, dan pesannya.
     */
    constructor(domain: String, throwable: Throwable) : super(domain + ";" + throwable.javaClass.simpleName + ";" + ErrorUtils.getMessageForSpecificException(throwable)) {
        this.domain = domain
        // Here code is derived from the wrapped throwable, not from any server response.
        code = ErrorUtils.getCodeForSpecificException(throwable)
    }

    /**
     *  domain → kategori error.
     */
    val domain: String
    val code: Int
}
