/*
 * Wraps any nullable payload with a code defaulting to 0 and "success".
 */
package com.blockchain.util.response

data class APIResponse(
    val data: Any?,
    val code: Int = 0,
    val desc: String = "success"
)
