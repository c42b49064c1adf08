/*
 * Formats a log message lazily: the exception's string, a newline, then the transaction's string
 * form.
 */
package com.blockchain.chain

import com.blockchain.entity.Transaction

internal class NewTxErrorLog(
    private val e: Exception,
    private val tx: Transaction
) : () -> String {
    override fun invoke(): String {
        return "new tx from net error - $e\n$tx"
    }
}
