/*
 * Builds a delTX message from the exception's string form when invoked.
 */
package com.blockchain.chain

internal class DelTxLog(private val e: Exception) : () -> String {
    override fun invoke() = "delTX - $e"
}
