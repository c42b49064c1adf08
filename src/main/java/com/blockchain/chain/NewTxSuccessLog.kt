/*
 * Formats a log message lazily that names a saved transaction by its hash alone.
 */
package com.blockchain.chain

import com.blockchain.entity.Transaction

internal class NewTxSuccessLog(
    private val tx: Transaction
) : () -> String {
    override fun invoke(): String {
        return "new tx from net successfully save - ${tx.hash}"
    }
}
