/*
 * Builds a getTX message; a null argument prints as null.
 */
package com.blockchain.chain

internal class GetTxLog(private val hash: Any?) : () -> String {
    override fun invoke() = "getTX - $hash"
}
